// Stand-in for the cloud storage services of the app's Cloud providers: their OAuth2 sign-in (an authorize page that
// redirects straight back with a code, and a token endpoint) and the Dropbox API v2, OneDrive v1.0, Box 2.0, Google
// Drive v3 and Amazon Cloud Drive v1 file APIs, all serving one folder it is given (holding calibre libraries) as the
// account's root. Listens on 127.0.0.1; the app reaches it through the "App settings" value OAuthCloudAPI.SERVER_URL.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {
    private final File root;
    private final HttpServer server;
    /**
     * Access tokens stay valid for the server's lifetime; expires_in is only reported, whereas the
     * real services reject an expired token.
     */
    private final Set<String> codes = ConcurrentHashMap.newKeySet(), tokens = ConcurrentHashMap.newKeySet(), refreshTokens = ConcurrentHashMap.newKeySet();

    public CloudStandIn(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new CloudStandIn(new File(args[0]), Integer.parseInt(args[1])).url());
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // No sign-in or consent takes place, and client_id is not checked, unlike the real
            // services.
            if (path.matches(".*(authorize|/auth|_authorize\\.srf|/ap/oa)")) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                String state = q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), "UTF-8") : "";
                x.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code + state);
                reply(x, 302, "");
            } else if (path.matches(".*token(\\.srf)?")) {
                token(x, params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                reply(x, 401, "{\"error\":\"invalid_token\"}");
            } else if (path.startsWith("/2/files/")) {
                dropbox(x, path);
            } else if (path.startsWith("/v1.0/drive/root:")) {
                onedrive(x, path.substring("/v1.0/drive/root:".length()));
            } else if (path.startsWith("/2.0/") || path.startsWith("/drive/v3/files")) {
                boxOrGoogle(x, path, q);
            } else if (path.startsWith("/drive/v1/") || path.startsWith("/cdproxy/nodes/")) {
                amazon(x, path, q);
            } else {
                reply(x, 404, "{\"error\":\"not_found\"}");
            }
        } catch (FileNotFoundException e) {
            reply(x, path.startsWith("/2/") ? 409 : 404, "{\"error_summary\":\"path/not_found/\",\"error\":{\"code\":\"itemNotFound\"}}");
        } catch (Exception e) {
            reply(x, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    /**
     * client_id and client_secret in the form are ignored; the real token endpoints require valid
     * client credentials.
     */
    private void token(HttpExchange x, Map<String, String> form) throws IOException {
        String refresh = form.get("refresh_token");
        boolean ok = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.get("code"))
                : "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(refresh);
        if (!ok) {
            reply(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        if (refresh == null)
            refreshTokens.add(refresh = UUID.randomUUID().toString());
        JsonObject j = new JsonObject();
        String access = UUID.randomUUID().toString();
        tokens.add(access);
        j.addProperty("access_token", access);
        j.addProperty("refresh_token", refresh);
        j.addProperty("token_type", "bearer");
        j.addProperty("expires_in", 3600);
        reply(x, 200, j.toString());
    }

    private void dropbox(HttpExchange x, String path) throws IOException {
        boolean download = path.equals("/2/files/download");
        String arg = download ? x.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        File f = file(new Gson().fromJson(arg, JsonObject.class).get("path").getAsString());
        if (download)
            content(x, f);
        else if (path.equals("/2/files/get_metadata"))
            reply(x, 200, entry(f, "dropbox").toString());
        else {
            JsonObject j = new JsonObject();
            j.add("entries", children(f, "dropbox"));
            // Every entry comes in one reply, whereas Dropbox pages long listings and returns
            // has_more with a usable cursor.
            j.addProperty("has_more", false);
            j.addProperty("cursor", "");
            reply(x, 200, j.toString());
        }
    }

    private void onedrive(HttpExchange x, String path) throws IOException {
        if (path.endsWith(":/content"))
            content(x, file(path.substring(0, path.length() - 9)));
        else if (path.endsWith(":/children")) {
            JsonObject j = new JsonObject();
            j.add("value", children(file(path.substring(0, path.length() - 10)), "onedrive"));
            reply(x, 200, j.toString());
        } else
            reply(x, 200, entry(file(path), "onedrive").toString());
    }

    private void boxOrGoogle(HttpExchange x, String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        if (path.startsWith("/2.0/folders/") || path.equals("/drive/v3/files")) {
            boolean box = path.startsWith("/2.0/");
            Matcher m = Pattern.compile("'([^']*)' in parents").matcher(box ? "" : q.getOrDefault("q", ""));
            JsonObject j = new JsonObject();
            JsonArray a = children(fromId(box ? parts[3] : m.find() ? m.group(1) : "root"), box ? "box" : "google");
            j.add(box ? "entries" : "files", a);
            // No paging takes place: Box pages with offset and limit, and Drive returns
            // nextPageToken for long listings.
            j.addProperty("total_count", a.size());
            reply(x, 200, j.toString());
        } else if (path.endsWith("/content") || "media".equals(q.get("alt")))
            content(x, fromId(parts[path.startsWith("/2.0/") ? 3 : 4]));
        else
            reply(x, 200, entry(fromId(parts[4]), "google").toString());
    }

    private void amazon(HttpExchange x, String path, Map<String, String> q) throws IOException {
        if (path.endsWith("/content")) {
            content(x, fromId(path.split("/")[3]));
            return;
        }
        JsonObject j = new JsonObject();
        if (path.endsWith("/account/endpoint")) {
            j.addProperty("metadataUrl", url() + "/drive/v1/");
            j.addProperty("contentUrl", url() + "/cdproxy/");
            reply(x, 200, j.toString());
            return;
        }
        JsonArray all = new JsonArray(), page = new JsonArray();
        if ("isRoot:true".equals(q.get("filters")))
            all.add(entry(root, "amazon"));
        else
            all = children(fromId(path.split("/")[4]), "amazon");
        int start = Integer.parseInt(q.getOrDefault("startToken", "0")), end = Math.min(all.size(), start + 200);
        for (int i = start; i < end; i++)
            page.add(all.get(i));
        if (end < all.size())
            j.addProperty("nextToken", String.valueOf(end));
        j.add("data", page);
        reply(x, 200, j.toString());
    }

    private File file(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        if (!f.exists() || !f.toPath().startsWith(root.toPath()))
            throw new FileNotFoundException(path);
        return f;
    }

    private String rel(File f) { return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'); }

    private String id(File f) {
        StringBuilder b = new StringBuilder();
        for (byte c : rel(f).getBytes(StandardCharsets.UTF_8))
            b.append(String.format("%02x", c));
        return b.length() == 0 ? "0" : b.toString();
    }

    private File fromId(String id) throws IOException {
        if (id.equals("0") || id.equals("root"))
            return root;
        byte[] b = new byte[id.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        return file(new String(b, StandardCharsets.UTF_8));
    }

    private JsonArray children(File folder, String shape) throws IOException {
        File[] files = folder.listFiles();
        if (files == null)
            throw new FileNotFoundException(folder.getPath());
        Arrays.sort(files);
        JsonArray a = new JsonArray();
        for (File f : files)
            a.add(entry(f, shape));
        return a;
    }

    private JsonObject entry(File f, String shape) {
        JsonObject j = new JsonObject();
        // Built from the modification time and the size rather than the file content, so it is not
        // the SHA-1 that Box reports or the MD5 that Google Drive and Amazon report.
        String rev = Long.toHexString(f.lastModified()) + Long.toHexString(f.length());
        boolean dir = f.isDirectory();
        j.addProperty("name", f.getName());
        j.addProperty("id", id(f));
        j.addProperty("size", f.length());
        if (shape.equals("dropbox")) {
            j.addProperty(".tag", dir ? "folder" : "file");
            j.addProperty("path_display", "/" + rel(f));
            j.addProperty("path_lower", "/" + rel(f).toLowerCase());
        } else if (shape.equals("onedrive")) {
            j.addProperty("eTag", rev);
            j.add(dir ? "folder" : "file", new JsonObject());
        } else if (shape.equals("box"))
            j.addProperty("type", dir ? "folder" : "file");
        else if (shape.equals("amazon"))
            j.addProperty("kind", dir ? "FOLDER" : "FILE");
        else
            j.addProperty("mimeType", dir ? "application/vnd.google-apps.folder" : "application/octet-stream");
        if (!dir && shape.equals("amazon")) {
            JsonObject properties = new JsonObject();
            properties.addProperty("md5", rev);
            j.add("contentProperties", properties);
        } else if (!dir && !shape.equals("onedrive"))
            j.addProperty(shape.equals("dropbox") ? "rev" : shape.equals("box") ? "sha1" : "md5Checksum", rev);
        return j;
    }

    private void content(HttpExchange x, File f) throws IOException {
        if (!f.isFile())
            throw new FileNotFoundException(f.getPath());
        x.sendResponseHeaders(200, f.length());
        try (OutputStream os = x.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }
}
