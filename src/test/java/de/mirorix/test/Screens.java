/*
 * Renders an activity's window into a PNG file and collects the texts a user would see on a screen
 * or dialog. visibleTexts walks the view tree depth-first and returns the non-empty texts of shown
 * TextViews, in child order.
 */
package de.mirorix.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: draws an activity into a PNG and collects the texts a user sees. */
public final class Screens {
    private Screens() {
    }

    public static Bitmap screenshot(Activity a, File png) throws IOException {
        View root = a.getWindow().getDecorView();
        // Before a first layout the window has zero size. Measuring with EXACTLY at the display's
        // width and height then gives it the full screen.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int w = a.getResources().getDisplayMetrics().widthPixels;
            int h = a.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        // Uses ARGB_8888 at the view's size, so the image keeps transparency and full colour.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }

    /** Texts of all shown TextViews (list rows, buttons, title bar), in drawing order. */
    public static List<String> visibleTexts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** Texts of all shown TextViews below the given view. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected along with labels and list
        // rows.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order, so texts come out in drawing order, with a
            // parent before its children.
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
