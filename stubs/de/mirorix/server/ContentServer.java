/*
 * Stand-in for the remote servers the app talks to: the content API, images, map icons and media
 * files on www.outdooractive.com, theme icons on res.oastatic.com, map tiles on
 * s0..s3.outdooractive.com, the routing engine on routing.example and the web site with its event
 * feed on www.churfranken.de. It is not part of the app. It listens on 127.0.0.1 and computes every
 * answer from the request and the small data set in data.json (next to this file). The app is
 * pointed at it with the system property mirorix.server (see de.mirorix.api.WebUtils.rewriteUrl),
 * which turns "scheme://host/path?query" into "<server>/host/path?query", so the first path
 * segment names the original host.
 */
package de.mirorix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.TourOrPoiAlphabetComparator;

public class ContentServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String DATA_FILE = "stubs/de/mirorix/server/data.json";
    private static final double EARTH_RADIUS = 6371000.0;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final JsonObject data;
    /** all categories (main and sub) by id */
    private final Map<String, JsonObject> categories = new LinkedHashMap<String, JsonObject>();
    /** sub category id -> main category id */
    private final Map<String, String> parents = new HashMap<String, String>();
    private final Map<String, JsonObject> objects = new LinkedHashMap<String, JsonObject>();
    /** region id -> the nodes from the territory down to that region */
    private final Map<String, List<JsonObject>> regionPaths = new HashMap<String, List<JsonObject>>();

    private ContentServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        for (JsonElement main : data.getAsJsonArray("categories")) {
            JsonObject m = main.getAsJsonObject();
            categories.put(m.get("id").getAsString(), m);
            for (JsonElement sub : m.getAsJsonArray("category")) {
                String id = sub.getAsJsonObject().get("id").getAsString();
                categories.put(id, sub.getAsJsonObject());
                parents.put(id, m.get("id").getAsString());
            }
        }
        for (JsonElement o : data.getAsJsonArray("objects")) {
            objects.put(o.getAsJsonObject().get("id").getAsString(), o.getAsJsonObject());
        }
        collectRegionPaths(data.getAsJsonArray("regions"), new ArrayList<JsonObject>());
        executor = Executors.newCachedThreadPool();
        if (server != null) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
        }
    }

    /** Starts the server on 127.0.0.1 and the given port (0 = any free port). */
    public static ContentServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentServer contentServer = new ContentServer(httpServer, loadData());
        httpServer.start();
        return contentServer;
    }

    /** e.g. "http://127.0.0.1:8765", the value for the system property mirorix.server */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, as raw path and query ("/host/path?query"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /**
     * Starts the server on the port in args[0] (default 8765) and prints its base URL, or, with
     * "--write-assets DIR", writes the files the app reads at its first start into DIR.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 2 && args[0].equals("--write-assets")) {
            new ContentServer(null, loadData()).writeAssets(new File(args[1]));
            return;
        }
        ContentServer contentServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(contentServer.baseUrl());
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("data.json");
        if (in == null) {
            in = new FileInputStream(DATA_FILE);
        }
        try {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    private void collectRegionPaths(JsonArray nodes, List<JsonObject> above) {
        if (nodes == null) {
            return;
        }
        for (JsonElement e : nodes) {
            JsonObject node = e.getAsJsonObject();
            List<JsonObject> path = new ArrayList<JsonObject>(above);
            path.add(node);
            regionPaths.put(node.get("id").getAsString(), path);
            collectRegionPaths(node.getAsJsonArray("region"), path);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        try {
            // "/host/rest": split off the original host
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseQuery(rawQuery);

            if (host.equals("www.outdooractive.com") && rest.startsWith("/api/")) {
                JsonElement answer = api(segments(rest.substring("/api/".length())), params);
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (host.equals("www.outdooractive.com") && rest.startsWith("/img/")) {
                // /img//{w}/{h}/[fit/]{id}/t
                List<String> parts = new ArrayList<String>();
                for (String s : rest.substring("/img/".length()).split("/")) {
                    if (s.length() > 0) {
                        parts.add(s);
                    }
                }
                if (parts.size() >= 4 && parts.get(0).matches("\\d+") && parts.get(1).matches("\\d+")) {
                    String id = parts.get(parts.size() - 2);
                    send(exchange, 200, "image/jpeg", image(Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1)), id));
                    return;
                }
            } else if ((host.equals("www.outdooractive.com") && rest.startsWith("/icons/")) || host.equals("res.oastatic.com")) {
                send(exchange, 200, "image/png", icon(rest));
                return;
            } else if (host.equals("www.outdooractive.com") && rest.startsWith("/media/")) {
                send(exchange, 200, "application/octet-stream", media(rest));
                return;
            } else if (host.matches("s[0-3]\\.outdooractive\\.com") && rest.matches("/.+/\\d+/\\d+/\\d+\\.png")) {
                send(exchange, 200, "image/png", tile(rest));
                return;
            } else if (host.equals("routing.example") && rest.equals("/routingengine/getroute")) {
                send(exchange, 200, "application/json; charset=utf-8", route(rawQuery, params).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (host.equals("www.churfranken.de") && rest.equals("/veranstaltungen/rss.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
                return;
            } else if (host.equals("www.churfranken.de") && rest.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain; charset=utf-8", ("not served: " + uri).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** "a/b/" -> [a, b, ""]: a trailing empty segment is kept (an empty id list) */
    private static List<String> segments(String path) {
        return new ArrayList<String>(Arrays.asList(path.split("/", -1)));
    }

    /** The first value of each parameter, decoded once. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!params.containsKey(name)) {
                    params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ content API

    /**
     * Both URL forms: /api/project/{P}/{route}?... and /api/{route}?...&proj={P}.
     * Returns null for an unknown route.
     */
    private JsonElement api(List<String> seg, Map<String, String> params) {
        if (seg.size() >= 2 && seg.get(0).equals("project")) {
            seg = seg.subList(2, seg.size());
        }
        int n = seg.size();
        String route = n > 0 ? seg.get(0) : "";
        if (route.equals("category") && n == 4 && seg.get(1).equals("tree") && seg.get(3).equals("pruned")) {
            return categoryTree(seg.get(2));
        } else if (route.equals("category") && n == 3 && (seg.get(2).equals("tours") || seg.get(2).equals("pois"))) {
            String type = seg.get(2).equals("tours") ? "tour" : "poi";
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonObject o : objectsOf(seg.get(1))) {
                if (type(o).equals(type)) {
                    found.add(o);
                }
            }
            return idList(found);
        } else if (route.equals("category") && n == 3 && seg.get(2).equals("oois")) {
            return objectList(modifiedAfter(objectsOf(seg.get(1)), params.get("lastModifiedAfter")), params.get("display"));
        } else if (route.equals("category") && n == 2) {
            // theme topic: a category or top-tip tag id
            return idList(modifiedAfter(objectsOf(seg.get(1)), params.get("lmf_d")));
        } else if (route.equals("toptipps") && n == 1) {
            return topTips();
        } else if (route.equals("oois") && n <= 2) {
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (String id : (n == 2 ? seg.get(1) : "").split(",")) {
                if (objects.containsKey(id)) {
                    found.add(objects.get(id));
                }
            }
            return objectList(found, params.get("display"));
        } else if (route.equals("search") && n == 2) {
            return search(seg.get(1), params.get("q"));
        } else if (route.equals("region") && n == 2 && seg.get(1).equals("tree")) {
            JsonArray region = new JsonArray();
            for (JsonElement territory : data.getAsJsonArray("regions")) {
                if (territory.getAsJsonObject().get("id").getAsString().equals(params.get("territory"))) {
                    region.add(territory.deepCopy());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("region", region);
            return answer;
        }
        return null;
    }

    /** The objects of a category (main: all its sub categories) or of a top-tip tag, in data order. */
    private List<JsonObject> objectsOf(String id) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement tag : data.getAsJsonArray("tags")) {
            if (tag.getAsJsonObject().get("id").getAsString().equals(id)) {
                for (JsonElement oid : tag.getAsJsonObject().getAsJsonArray("ids")) {
                    if (objects.containsKey(oid.getAsString())) {
                        found.add(objects.get(oid.getAsString()));
                    }
                }
                return found;
            }
        }
        for (JsonObject o : objects.values()) {
            String category = o.get("category").getAsString();
            if (category.equals(id) || id.equals(parents.get(category))) {
                found.add(o);
            }
        }
        return found;
    }

    /** Objects changed after the given time in ms; all of them when it is missing or not a number (the app sends "null"). */
    private static List<JsonObject> modifiedAfter(List<JsonObject> list, String millis) {
        if (millis == null || !millis.matches("\\d+")) {
            return list;
        }
        long after = Long.parseLong(millis);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject o : list) {
            String lastModified = o.getAsJsonObject("meta").getAsJsonObject("date").get("lastModified").getAsString();
            if (LocalDateTime.parse(lastModified).toInstant(ZoneOffset.UTC).toEpochMilli() > after) {
                found.add(o);
            }
        }
        return found;
    }

    private JsonObject categoryTree(String type) {
        JsonArray mains = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject main = e.getAsJsonObject();
            if (!main.get("type").getAsString().equals(type)) {
                continue;
            }
            JsonArray subs = new JsonArray();
            for (JsonElement s : main.getAsJsonArray("category")) {
                // pruned: only categories that hold objects
                String id = s.getAsJsonObject().get("id").getAsString();
                if (!objectsOf(id).isEmpty()) {
                    subs.add(categoryRef(id));
                }
            }
            if (subs.size() > 0) {
                JsonObject m = new JsonObject();
                m.addProperty("id", main.get("id").getAsString());
                m.addProperty("name", main.get("name").getAsString());
                m.add("category", subs);
                mains.add(m);
            }
        }
        JsonObject tree = new JsonObject();
        tree.add("category", mains);
        return tree;
    }

    private JsonObject categoryRef(String id) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", categories.get(id).get("name").getAsString());
        c.addProperty("iconMapUrl", String.format(data.get("iconMapUrl").getAsString(), id));
        return c;
    }

    private JsonObject topTips() {
        JsonArray tags = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tags")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            JsonObject tag = new JsonObject();
            tag.addProperty("id", id);
            tag.addProperty("title", e.getAsJsonObject().get("title").getAsString());
            tag.add("data", idList(objectsOf(id)).get("data"));
            tags.add(tag);
        }
        JsonObject answer = new JsonObject();
        answer.add("tag", tags);
        return answer;
    }

    /** {"data":[{"id":".."}, ...]} – exactly one member per element (the search reader needs that) */
    private static JsonObject idList(List<JsonObject> list) {
        JsonArray ids = new JsonArray();
        for (JsonObject o : list) {
            JsonObject id = new JsonObject();
            id.addProperty("id", o.get("id").getAsString());
            ids.add(id);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", ids);
        return answer;
    }

    /** Objects of the category whose title holds every word of q (decoded once with the query). */
    private JsonObject search(String categoryId, String q) {
        String words = q == null ? "" : q;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject o : objectsOf(categoryId)) {
            String title = o.get("title").getAsString().toLowerCase(Locale.GERMAN);
            boolean all = true;
            for (String word : words.trim().toLowerCase(Locale.GERMAN).split("\\s+")) {
                all &= title.contains(word);
            }
            if (all && words.trim().length() > 0) {
                found.add(o);
            }
        }
        return idList(found);
    }

    /** {"tour":[...]} when every object is a tour (or none was found), else {"poi":[...]} */
    private JsonObject objectList(List<JsonObject> list, String display) {
        JsonArray array = new JsonArray();
        boolean tours = true;
        for (JsonObject o : list) {
            array.add(apiObject(o, display == null ? "verbose" : display));
            tours &= type(o).equals("tour");
        }
        JsonObject answer = new JsonObject();
        answer.add(tours ? "tour" : "poi", array);
        return answer;
    }

    private static String type(JsonObject o) {
        return o.get("frontendtype").getAsString();
    }

    /**
     * An object as the API sends it. "minimal" has what a map marker or list entry needs, "list"
     * adds the tour figures, "verbose" (default) is the whole object with texts, track, images,
     * linked POIs and meta data.
     */
    private JsonObject apiObject(JsonObject o, String display) {
        boolean verbose = !display.equals("minimal") && !display.equals("list");
        boolean tour = type(o).equals("tour");
        JsonObject r = new JsonObject();
        r.addProperty("id", o.get("id").getAsString());
        r.addProperty("frontendtype", type(o));
        r.addProperty("title", o.get("title").getAsString());
        r.add("category", categoryRef(o.get("category").getAsString()));
        JsonArray images = o.getAsJsonArray("images");
        if (images != null && images.size() > 0) {
            JsonObject primary = new JsonObject();
            primary.addProperty("id", images.get(0).getAsJsonObject().get("id").getAsString());
            r.add("primaryImage", primary);
        }
        if (tour) {
            List<double[]> points = lonLats(o.get("geometry").getAsString());
            JsonObject start = new JsonObject();
            start.addProperty("lat", points.get(0)[1]);
            start.addProperty("lon", points.get(0)[0]);
            r.add("startingPoint", start);
            if (!display.equals("minimal")) {
                r.addProperty("length", Math.round(pathLength(points)));
                for (String key : new String[] {"time", "elevation", "rating"}) {
                    r.add(key, o.get(key).deepCopy());
                }
            }
        }
        if (!tour || verbose) {
            r.addProperty("geometry", o.get("geometry").getAsString());
        }
        JsonArray regions = new JsonArray();
        Set<String> seen = new LinkedHashSet<String>();
        for (JsonElement id : o.getAsJsonArray("regions")) {
            for (JsonObject node : regionPaths.get(id.getAsString())) {
                if (seen.add(node.get("id").getAsString())) {
                    JsonObject region = new JsonObject();
                    region.addProperty("id", node.get("id").getAsString());
                    region.addProperty("name", node.get("name").getAsString());
                    regions.add(region);
                }
            }
        }
        JsonObject regionsObject = new JsonObject();
        regionsObject.add("region", regions);
        r.add("regions", regionsObject);
        if (o.has("media")) {
            r.add("media", o.get("media").deepCopy());
        }
        if (verbose) {
            JsonObject meta = o.getAsJsonObject("meta");
            JsonArray image = new JsonArray();
            for (JsonElement e : images) {
                JsonObject i = e.getAsJsonObject().deepCopy();
                JsonObject imageMeta = new JsonObject();
                imageMeta.add("author", meta.get("author").deepCopy());
                imageMeta.add("source", meta.get("source").deepCopy());
                i.add("meta", imageMeta);
                image.add(i);
            }
            JsonObject imagesObject = new JsonObject();
            imagesObject.add("image", image);
            r.add("images", imagesObject);
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (!r.has(e.getKey())) {
                    r.add(e.getKey(), e.getValue().deepCopy());
                }
            }
        }
        return r;
    }

    // ------------------------------------------------------------------ geometry and routing

    /** "lon,lat lon,lat ..." -> [lon, lat] pairs */
    private static List<double[]> lonLats(String geometry) {
        List<double[]> points = new ArrayList<double[]>();
        for (String pair : geometry.trim().split("\\s+")) {
            String[] lonLat = pair.split(",");
            points.add(new double[] {Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])});
        }
        return points;
    }

    /** great-circle distance in metres between two [lon, lat] points */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double pathLength(List<double[]> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        return length;
    }

    /**
     * getroute?costff=(sport-preset NET network SPEED)&...&q=from:LAT,LON+to:LAT,LON[+to:...]
     * -> a path through the points (each leg cut into ten pieces), its length and the time at
     * SPEED km/h.
     */
    private static String route(String rawQuery, Map<String, String> params) {
        JsonObject answer = new JsonObject();
        String q = null;
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("q=")) {
                q = pair.substring(2);
            }
        }
        String costff = params.get("costff");
        String speed = costff == null ? "" : costff.replaceAll(".*?(\\d+(\\.\\d+)?)\\s*\\)\\s*$", "$1");
        if (q == null || !q.startsWith("from:") || !speed.matches("\\d+(\\.\\d+)?")) {
            answer.addProperty("status", "INVALID_REQUEST");
            return GSON.toJson(answer);
        }
        List<double[]> stops = new ArrayList<double[]>();
        for (String latLon : decode(q.substring("from:".length()).replace("+", "%2B")).split("\\+to:")) {
            String[] parts = latLon.split(",");
            stops.add(new double[] {Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())});
        }
        // The route runs in straight lines between the given stops, where a routing engine follows
        // the paths of its network; the costff preset and network are read only for the speed.
        List<double[]> path = new ArrayList<double[]>();
        path.add(stops.get(0));
        for (int i = 1; i < stops.size(); i++) {
            double[] a = stops.get(i - 1);
            double[] b = stops.get(i);
            for (int k = 1; k <= 10; k++) {
                path.add(new double[] {a[0] + (b[0] - a[0]) * k / 10, a[1] + (b[1] - a[1]) * k / 10});
            }
        }
        StringBuilder geom = new StringBuilder();
        for (double[] p : path) {
            geom.append(geom.length() > 0 ? " " : "").append(String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]));
        }
        double metres = pathLength(path);
        double seconds = metres / (Double.parseDouble(speed) / 3.6);

        JsonObject step = new JsonObject();
        JsonObject distance = new JsonObject();
        distance.addProperty("value", Math.round(metres));
        JsonObject duration = new JsonObject();
        duration.addProperty("value", Math.round(seconds));
        step.add("distance", distance);
        step.add("duration", duration);
        step.addProperty("geom", geom.toString());
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return GSON.toJson(answer);
    }

    // ------------------------------------------------------------------ images, icons, tiles, media

    /** a plain colour picked from the text */
    private static Color colour(String text, float saturation, float brightness) {
        return new Color(Color.HSBtoRGB((text.hashCode() & 0xffff) / 65536f, saturation, brightness));
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * Every picture is one flat colour taken from the hash of the id, at the requested width and
     * height, where a real image server sends the photo; a "fit" segment in the path changes
     * nothing here.
     */
    private static byte[] image(int width, int height, String id) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(id, 0.5f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image, "jpg");
    }

    /** a 32-px round marker on a transparent ground */
    private static byte[] icon(String path) throws IOException {
        // The path only picks the colour: every icon comes out as the same white-edged disc of 32
        // px, where a real icon host sends the drawn symbol.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillOval(1, 1, 30, 30);
        g.setColor(colour(path, 0.8f, 0.7f));
        g.fillOval(4, 4, 24, 24);
        g.dispose();
        return encode(image, "png");
    }

    /** /{layer}/{z}/{x}/{y}.png -> 256 px; the cycle-way layer is an overlay, so it is see-through */
    private static byte[] tile(String path) throws IOException {
        // Layer, zoom, x and y only pick one flat colour per tile, with no map drawn on it, where
        // a real tile server sends the rendered map.
        boolean overlay = path.startsWith("/osm/radwege/");
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color c = colour(path, 0.25f, 0.95f);
        g.setColor(overlay ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 64) : c);
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        return encode(image, "png");
    }

    /** a WAV tone whose length (2 to 5 s) and pitch come from the file name */
    private static byte[] media(String path) {
        // The path only picks the length and pitch of a generated sine tone, where a real media
        // host sends the stored file.
        int hash = path.hashCode() & 0x7fffffff;
        int rate = 8000;
        int samples = rate * (2 + hash % 4);
        double pitch = 220 + hash % 440;
        byte[] wav = new byte[44 + samples];
        byte[] header = ("RIFF____WAVEfmt ").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, wav, 0, header.length);
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1; // PCM
        wav[22] = 1; // mono
        putInt(wav, 24, rate);
        putInt(wav, 28, rate); // bytes per second
        wav[32] = 1; // block size
        wav[34] = 8; // bits per sample
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / rate));
        }
        return wav;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    // ------------------------------------------------------------------ web site and event feed

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The events by date (only those still to come unless pastToo); each event's date is "days" from
     * today at "time". The feed lists past events too, as a site's feed does; the app drops them.
     */
    private List<Object[]> comingEvents(boolean pastToo) {
        List<Object[]> coming = new ArrayList<Object[]>();
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            // Event dates move with the current day, being "days" from today, so the feed and page
            // never show the fixed dates a real site would list.
            LocalDateTime date = LocalDate.now().plusDays(event.get("days").getAsLong())
                    .atTime(LocalTime.parse(event.get("time").getAsString()));
            if (pastToo || date.isAfter(now)) {
                coming.add(new Object[] {event, date});
            }
        }
        coming.sort((a, b) -> ((LocalDateTime) a[1]).compareTo((LocalDateTime) b[1]));
        return coming;
    }

    private String feed() {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        String title = data.getAsJsonObject("site").get("title").getAsString();
        rss.append("<title>Veranstaltungen in ").append(escape(title)).append("</title>\n");
        rss.append("<link>http://www.churfranken.de/</link>\n");
        rss.append("<description>").append(escape(data.getAsJsonObject("site").get("text").getAsString())).append("</description>\n");
        for (Object[] coming : comingEvents(true)) {
            JsonObject event = (JsonObject) coming[0];
            rss.append("<item>\n");
            rss.append("<title>").append(escape(event.get("title").getAsString())).append("</title>\n");
            rss.append("<link>http://www.churfranken.de/#event-").append(event.get("id").getAsString()).append("</link>\n");
            rss.append("<date>").append(format.format((LocalDateTime) coming[1])).append("</date>\n");
            rss.append("<description>").append(escape(event.get("description").getAsString())).append("</description>\n");
            if (event.has("image")) {
                String image = String.format(data.get("imageUrl").getAsString(), 200, 150, event.get("image").getAsString());
                rss.append("<enclosure url=\"").append(escape(image)).append("\" type=\"image/jpeg\"/>\n");
            }
            rss.append("</item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private String page() {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        String title = escape(data.getAsJsonObject("site").get("title").getAsString());
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body>\n<h1>").append(title).append("</h1>\n<p>")
                .append(escape(data.getAsJsonObject("site").get("text").getAsString())).append("</p>\n<h2>Veranstaltungen</h2>\n");
        for (Object[] coming : comingEvents(false)) {
            JsonObject event = (JsonObject) coming[0];
            html.append("<h3 id=\"event-").append(event.get("id").getAsString()).append("\">")
                    .append(escape(event.get("title").getAsString())).append("</h3>\n<p>")
                    .append(format.format((LocalDateTime) coming[1])).append(" Uhr: ")
                    .append(escape(event.get("description").getAsString())).append("</p>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    // ------------------------------------------------------------------ assets for the first start

    /**
     * Writes ApiCache/*.gz.ogg: the tour, POI and top-tip trees, the region tree (DE) and the object
     * list of every sub category, in the form the app keeps them after a download.
     */
    private void writeAssets(File dir) throws IOException {
        dir.mkdirs();
        writeGzip(new File(dir, "tourtree-full-de.gz.ogg"), GSON.toJson(categoryTree("tour")));
        writeGzip(new File(dir, "poitree-full-de.gz.ogg"), GSON.toJson(categoryTree("poi")));
        // the top-tip tree as OAApi.updateAndSaveTopTippsTree stores it
        JsonArray tipCategories = new JsonArray();
        for (JsonElement tag : topTips().getAsJsonArray("tag")) {
            JsonObject category = new JsonObject();
            category.add("id", tag.getAsJsonObject().get("id"));
            category.add("name", tag.getAsJsonObject().get("title"));
            tipCategories.add(category);
        }
        JsonObject tipTree = new JsonObject();
        tipTree.add("category", tipCategories);
        writeGzip(new File(dir, "toptiptree-full-de.gz.ogg"), GSON.toJson(tipTree));
        // the region tree as OAApi.cacheRegionTreeToInternalStorage stores it: an array of territories
        Map<String, String> germany = new HashMap<String, String>();
        germany.put("territory", "-1762293082529569188");
        writeGzip(new File(dir, "regiontree-de-1.gz.ogg"), GSON.toJson(api(segments("region/tree"), germany).getAsJsonObject().get("region")));
        // the object list of each sub category as the app caches it after loading it (OAApi.cacheGsonsToInternalStorage:
        // TourOrPoi made by WebTourOrPoi.transform, sorted by title); the region filter greys regions by it
        for (String id : parents.keySet()) {
            ArrayList<TourOrPoi> list = new ArrayList<TourOrPoi>();
            for (JsonObject o : objectsOf(id)) {
                list.add(GSON.fromJson(apiObject(o, "verbose"), WebTourOrPoi.class).transform());
            }
            Collections.sort(list, new TourOrPoiAlphabetComparator());
            writeGzip(new File(dir, "oids-de-" + id + ".gz.ogg"), GSON.toJson(list, new TypeToken<ArrayList<TourOrPoi>>() {
            }.getType()));
        }
    }

    private static void writeGzip(File file, String text) throws IOException {
        OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        System.out.println(file);
    }
}
