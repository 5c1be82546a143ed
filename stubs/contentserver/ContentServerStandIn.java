// Stand-in for calibre's content server: the OPDS catalogue (root, navigation and category feeds with paging, search)
// and the /ajax and /get calls the app makes, over HTTP on 127.0.0.1 at a given port. It serves calibre libraries,
// each a folder of book files with metadata.json (a JSON array of calibre book metadata, each with the lpath of its
// file; a cover.jpg or cover.png beside a book is its cover). A library's id is its folder's name; the first is the
// default. Given a user and password, it asks for HTTP Basic authentication on every request.
// Usage: java contentserver.ContentServerStandIn <port> <folder>... [user:password]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServerStandIn {
    public int pageSize = 25;
    private final Map<String, File> folders = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> libraries = new LinkedHashMap<>();
    private final String defaultLibrary, auth;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private static final Pattern GET = Pattern.compile("/get/(\\w+)/(\\d+)(?:_(\\d+)_(\\d+))?(?:/([^/]+))?");

    public ContentServerStandIn(int port, String user, String password, File... libraryFolders) throws IOException, JSONException {
        for (File f : libraryFolders) {
            JSONArray md = new JSONArray(new String(Files.readAllBytes(new File(f, "metadata.json").toPath()), StandardCharsets.UTF_8));
            List<JSONObject> books = new ArrayList<>();
            for (int i = 0; i < md.length(); i++)
                books.add(md.getJSONObject(i));
            folders.put(f.getName(), f);
            libraries.put(f.getName(), books);
        }
        defaultLibrary = libraryFolders[0].getName();
        auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        List<File> dirs = new ArrayList<>();
        String user = null, pass = null;
        for (int i = 1; i < args.length; i++)
            if (new File(args[i]).isDirectory()) dirs.add(new File(args[i]));
            else { user = args[i].split(":", 2)[0]; pass = args[i].split(":", 2)[1]; }
        System.out.println("http://127.0.0.1:" + new ContentServerStandIn(Integer.parseInt(args[0]), user, pass, dirs.toArray(new File[0])).port() + "/");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            // Only HTTP Basic credentials are asked for and accepted here; calibre's server in its
            // default auto mode uses Digest authentication unless it runs over SSL, and uses Basic
            // only then.
            if (auth != null && !auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"calibre\"");
                send(x, 401, "text/plain", "Unauthorized");
                return;
            }
            String path = x.getRequestURI().getPath();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            String lib = q.getOrDefault("library_id", defaultLibrary);
            Matcher g = GET.matcher(path);
            if (path.equals("/opds"))
                send(x, 200, "application/atom+xml", root(lib));
            else if (path.startsWith("/opds/navcatalog/O"))
                send(x, 200, "application/atom+xml", books(lib, "calibre-all:" + p[2].substring(1), "By " + p[2].substring(1), sorted(lib), path, q));
            else if (path.startsWith("/opds/navcatalog/N"))
                send(x, 200, "application/atom+xml", categories(lib, p[2].substring(1)));
            else if (path.startsWith("/opds/category/"))
                send(x, 200, "application/atom+xml", books(lib, "calibre-category:" + p[2] + ":" + p[3], items(lib, p[2]).get(Integer.parseInt(p[3]) - 1), inCategory(lib, p[2], Integer.parseInt(p[3])), path, q));
            else if (path.startsWith("/opds/search/"))
                send(x, 200, "application/atom+xml", books(lib, "calibre-search:" + p[2], "Search: " + p[2], search(lib, p[2]), path, q));
            else if (path.equals("/ajax/library-info")) {
                JSONObject map = new JSONObject();
                for (String id : libraries.keySet())
                    map.put(id, id.replace('_', ' '));
                send(x, 200, "application/json", new JSONObject().put("library_map", map).put("default_library", defaultLibrary).toString());
            } else if (path.startsWith("/ajax/book/"))
                send(x, 200, "application/json", bookJson(p.length > 3 ? p[3] : defaultLibrary, p[2], q).toString());
            else if (path.startsWith("/ajax/books_in/"))
                send(x, 200, "application/json", booksIn(p.length > 4 ? p[4] : defaultLibrary, unhex(p[2]), unhex(p[3])).toString());
            else if (g.matches())
                get(x, g.group(5) == null ? defaultLibrary : g.group(5), g.group(1), Integer.parseInt(g.group(2)), g.group(3) == null ? 0 : Integer.parseInt(g.group(3)));
            else
                send(x, 404, "text/plain", "Not found: " + path);
        } catch (Exception e) {
            send(x, 404, "text/plain", "Not found: " + e);
        }
    }

    private String root(String lib) {
        StringBuilder s = new StringBuilder();
        nav(s, "By Title", "Books sorted by title", "/opds/navcatalog/Otitle?library_id=" + lib);
        nav(s, "By Author", "Books sorted by authors", "/opds/navcatalog/Nauthors?library_id=" + lib);
        nav(s, "By Tags", "Books sorted by tags", "/opds/navcatalog/Ntags?library_id=" + lib);
        return feed("urn:calibre:main", lib.replace('_', ' '), lib, s, null);
    }

    private String categories(String lib, String cat) throws JSONException {
        StringBuilder s = new StringBuilder();
        List<String> items = items(lib, cat);
        for (int i = 0; i < items.size(); i++) {
            int n = inCategory(lib, cat, i + 1).size();
            nav(s, items.get(i), n + (n == 1 ? " book" : " books"), "/opds/category/" + cat + "/" + (i + 1) + "?library_id=" + lib);
        }
        return feed("calibre-navcatalog:" + cat, "By " + cat, lib, s, null);
    }

    private String books(String lib, String id, String title, List<Integer> ids, String path, Map<String, String> q) throws JSONException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), end = Math.min(ids.size(), offset + pageSize);
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < end; i++) {
            JSONObject b = libraries.get(lib).get(ids.get(i) - 1);
            String get = "/get/%s/" + ids.get(i) + "/" + lib, content = "TAGS: " + join(b.optJSONArray("tags"), ", ");
            if (!b.optString("series").isEmpty() && !b.isNull("series"))
                content += "\nSERIES: " + b.getString("series") + " [" + b.optInt("series_index", 1) + "]";
            s.append("<entry><title>").append(esc(b.getString("title"))).append("</title><author><name>").append(esc(join(b.optJSONArray("authors"), " & ")))
                    .append("</name></author><id>urn:uuid:").append(b.getString("uuid")).append("</id><content type=\"text\">").append(esc(content)).append("</content>");
            for (String fmt : formats(lib, b).keySet())
                link(s, "http://opds-spec.org/acquisition", String.format(get, fmt));
            link(s, "http://opds-spec.org/cover", String.format(get, "cover"));
            link(s, "http://opds-spec.org/thumbnail", String.format(get, "thumb"));
            s.append("</entry>");
        }
        return feed(id, title, lib, s, end < ids.size() ? path + "?library_id=" + lib + "&offset=" + end : null);
    }

    private String feed(String id, String title, String lib, StringBuilder entries, String next) {
        StringBuilder s = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>")
                .append(esc(id)).append("</id><title>").append(esc(title)).append("</title>");
        link(s, "start", "/opds?library_id=" + lib);
        if (next != null)
            link(s, "next", next);
        return s.append(entries).append("</feed>").toString();
    }

    private static void nav(StringBuilder s, String title, String content, String href) {
        s.append("<entry><title>").append(esc(title)).append("</title><id>calibre-nav:").append(esc(href)).append("</id><content type=\"text\">")
                .append(esc(content)).append("</content><link type=\"application/atom+xml;type=feed;profile=opds-catalog\" href=\"").append(esc(href)).append("\"/></entry>");
    }

    private static void link(StringBuilder s, String rel, String href) {
        s.append("<link rel=\"").append(rel).append("\" href=\"").append(esc(href)).append("\"/>");
    }

    private List<Integer> sorted(String lib) {
        List<Integer> ids = new ArrayList<>();
        List<JSONObject> books = libraries.get(lib);
        for (int i = 0; i < books.size(); i++)
            ids.add(i + 1);
        ids.sort((a, b) -> books.get(a - 1).optString("title_sort", books.get(a - 1).optString("title"))
                .compareToIgnoreCase(books.get(b - 1).optString("title_sort", books.get(b - 1).optString("title"))));
        return ids;
    }

    private List<String> items(String lib, String cat) throws JSONException {
        TreeSet<String> items = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JSONObject b : libraries.get(lib))
            for (int i = 0; b.optJSONArray(cat) != null && i < b.getJSONArray(cat).length(); i++)
                items.add(b.getJSONArray(cat).getString(i));
        return new ArrayList<>(items);
    }

    private List<Integer> inCategory(String lib, String cat, int item) throws JSONException {
        String value = items(lib, cat).get(item - 1);
        List<Integer> ids = new ArrayList<>();
        for (int id : sorted(lib)) {
            JSONArray a = libraries.get(lib).get(id - 1).optJSONArray(cat);
            for (int i = 0; a != null && i < a.length(); i++)
                if (a.getString(i).equalsIgnoreCase(value)) { ids.add(id); break; }
        }
        return ids;
    }

    private List<Integer> search(String lib, String term) {
        List<Integer> ids = new ArrayList<>();
        for (int id : sorted(lib)) {
            JSONObject b = libraries.get(lib).get(id - 1);
            String text = b.optString("title") + " " + b.optJSONArray("authors") + " " + b.optJSONArray("tags") + " " + b.optString("series");
            if (text.toLowerCase().contains(term.toLowerCase()))
                ids.add(id);
        }
        return ids;
    }

    private int idOf(String lib, String uuidOrId) {
        List<JSONObject> books = libraries.get(lib);
        for (int i = 0; i < books.size(); i++)
            if (books.get(i).optString("uuid").equals(uuidOrId))
                return i + 1;
        return Integer.parseInt(uuidOrId);
    }

    private Map<String, File> formats(String lib, JSONObject b) throws JSONException {
        File file = new File(folders.get(lib), b.getString("lpath"));
        String stem = file.getName().replaceAll("\\.[^.]*$", "");
        Map<String, File> formats = new LinkedHashMap<>();
        formats.put(ext(file.getName()), file);
        File[] siblings = file.getParentFile().listFiles();
        for (File f : siblings == null ? new File[0] : siblings)
            if (f.getName().startsWith(stem + ".") && !formats.containsKey(ext(f.getName())))
                formats.put(ext(f.getName()), f);
        return formats;
    }

    private JSONObject bookJson(String lib, String uuid, Map<String, String> q) throws JSONException {
        int id = idOf(lib, uuid);
        JSONObject src = libraries.get(lib).get(id - 1), b = new JSONObject(src.toString());
        String get = "/get/%s/" + id + "/" + lib;
        b.remove("lpath");
        b.put("cover", String.format(get, "cover")).put("thumbnail", String.format(get, "thumb")).put("application_id", id);
        if (!"true".equals(q.get("device_compatible"))) {
            b.put("rating", src.optDouble("rating", 0) / 2);
            JSONObject main = new JSONObject(), other = new JSONObject();
            JSONArray all = new JSONArray();
            for (String fmt : formats(lib, src).keySet()) {
                (main.length() == 0 ? main : other).put(fmt, String.format(get, fmt));
                all.put(fmt);
            }
            b.put("main_format", main).put("other_formats", other).put("formats", all);
        } else {
            b.put("_series_sort_", src.isNull("series") ? "" : src.optString("series"));
            if (q.containsKey("device_for_template"))
                b.put("_filename_", src.getString("lpath").replaceAll("\\.[^./]*$", ""));
        }
        return b;
    }

    private JSONObject booksIn(String lib, String cat, String item) throws JSONException {
        // Every matching book is returned in one reply, and offset, num and sort query parameters
        // are ignored, so "offset" is always 0 and "num" equals "total_num"; calibre's books_in
        // call pages and sorts its result by those parameters.
        List<Integer> ids = cat.equals("allbooks") ? sorted(lib) : inCategory(lib, cat, Integer.parseInt(item));
        JSONArray uuids = new JSONArray(), titles = new JSONArray();
        for (int id : ids) {
            uuids.put(libraries.get(lib).get(id - 1).getString("uuid"));
            titles.put(libraries.get(lib).get(id - 1).getString("title"));
        }
        return new JSONObject().put("book_ids", new JSONArray(ids)).put("total_num", ids.size()).put("offset", 0).put("num", ids.size())
                .put("additional_fields", new JSONObject().put("uuid", uuids).put("title", titles));
    }

    private void get(HttpExchange x, String lib, String what, int id, int size) throws Exception {
        JSONObject b = libraries.get(lib).get(id - 1);
        if (!what.equals("thumb") && !what.equals("cover")) {
            send(x, 200, "application/octet-stream", Files.readAllBytes(formats(lib, b).get(what).toPath()));
            return;
        }
        File dir = new File(folders.get(lib), b.getString("lpath")).getParentFile();
        BufferedImage cover = null;
        for (String name : new String[]{"cover.jpg", "cover.png"})
            if (cover == null && new File(dir, name).exists())
                cover = ImageIO.read(new File(dir, name));
        if (cover == null) {
            cover = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = cover.createGraphics();
            g.setColor(new Color(b.getString("uuid").hashCode() & 0xffffff));
            g.fillRect(0, 0, 300, 400);
            g.dispose();
        }
        if (size == 0)
            size = what.equals("thumb") ? 100 : Math.max(cover.getWidth(), cover.getHeight());
        double scale = Math.min(1.0, Math.min((double) size / cover.getWidth(), (double) size / cover.getHeight()));
        int w = Math.max(1, (int) (cover.getWidth() * scale)), h = Math.max(1, (int) (cover.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(cover, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        send(x, 200, "image/jpeg", bytes.toByteArray());
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&"))
            if (!kv.isEmpty())
                q.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], "UTF-8") : "");
        return q;
    }

    private static String unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String join(JSONArray a, String sep) {
        List<String> s = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            s.add(a.optString(i));
        return String.join(sep, s);
    }

    private static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
