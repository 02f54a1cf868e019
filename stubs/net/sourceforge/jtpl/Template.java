/* Replacement for net.sourceforge.jtpl.Template (jtpl template engine, Apache-2.0; not available
 * from any registry): own code, same use. Variables are written {name}; blocks are
 * <!-- BEGIN: name --> ... <!-- END: name -->, nested and addressed by a dotted path such as
 * "block2.difficulty". The whole file is an implicit main block: out() returns its text with each
 * top-level block replaced by what its parse() calls produced. parse(path) appends the block's text
 * with the variables as assigned at that moment and the output of its parsed sub-blocks, which are
 * then reset; a block never parsed produces nothing. Assigned values are inserted as they are;
 * unassigned variables stay in the output as {name}. */
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

    private static final Pattern BLOCK_TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.-]+)\\s*-->");
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.-]+)\\}");

    /** A block: its text split into text pieces (String) and sub-blocks (Block), and its output so far. */
    private static class Block {
        final List<Object> parts = new ArrayList<Object>();
        final StringBuilder parsed = new StringBuilder();
    }

    private final Block main = new Block();
    private final Map<String, Block> blocks = new HashMap<String, Block>();
    private final Map<String, String> variables = new HashMap<String, String>();

    public Template(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        reader.close();
        split(text.toString());
    }

    private void split(String text) {
        Deque<Block> open = new ArrayDeque<Block>();
        Deque<String> paths = new ArrayDeque<String>();
        open.push(main);
        Matcher tag = BLOCK_TAG.matcher(text);
        int end = 0;
        while (tag.find()) {
            open.peek().parts.add(text.substring(end, tag.start()));
            end = tag.end();
            if (tag.group(1).equals("BEGIN")) {
                String path = paths.isEmpty() ? tag.group(2) : paths.peek() + "." + tag.group(2);
                Block block = new Block();
                open.peek().parts.add(block);
                blocks.put(path, block);
                open.push(block);
                paths.push(path);
            } else if (!paths.isEmpty()) {
                open.pop();
                paths.pop();
            }
        }
        open.peek().parts.add(text.substring(end));
    }

    public void assign(String variable, String value) {
        variables.put(variable, value);
    }

    /** Renders the block at the dotted path with the current variables; an unknown path does nothing. */
    public void parse(String blockPath) {
        Block block = blocks.get(blockPath);
        if (block != null) {
            render(block, block.parsed, true);
        }
    }

    /** The implicit main block with everything parsed so far. */
    public String out() {
        StringBuilder result = new StringBuilder();
        render(main, result, false);
        return result.toString();
    }

    private void render(Block block, StringBuilder into, boolean resetSubBlocks) {
        for (Object part : block.parts) {
            if (part instanceof Block) {
                Block sub = (Block) part;
                into.append(sub.parsed);
                if (resetSubBlocks) {
                    sub.parsed.setLength(0);
                }
            } else {
                substitute((String) part, into);
            }
        }
    }

    private void substitute(String text, StringBuilder into) {
        Matcher variable = VARIABLE.matcher(text);
        int end = 0;
        while (variable.find()) {
            String value = variables.get(variable.group(1));
            into.append(text, end, variable.start()).append(value != null ? value : variable.group());
            end = variable.end();
        }
        into.append(text, end, text.length());
    }
}
