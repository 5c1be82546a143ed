// Stand-in for calibre desktop's "smart device app" wireless device server: listens on 127.0.0.1 at a
// given port and drives a connected app through calibre's sequence with a folder holding book files and
// metadata.json (a JSON array of calibre book metadata, each with the lpath of its file in the folder).
// Usage: java calibre.CalibreWirelessStandIn <port> <folder> [password=pw] [nocache] [send:i|delete:lpath|get:lpath|meta:i|message:text|title:i:text|cut:i|done|busy|hold]...
// (title: calibre edits a book's title and sends the book lists again; cut: calibre is lost halfway through sending a book;
// hold: stay connected, pinging, until the app hangs up)
package calibre;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalibreWirelessStandIn {
    public static final int OK = 0, SET_CALIBRE_DEVICE_INFO = 1, GET_DEVICE_INFORMATION = 3, TOTAL_SPACE = 4,
            FREE_SPACE = 5, GET_BOOK_COUNT = 6, SEND_BOOKLISTS = 7, SEND_BOOK = 8, GET_INITIALIZATION_INFO = 9,
            BOOK_DONE = 11, NOOP = 12, DELETE_BOOK = 13, GET_BOOK_FILE_SEGMENT = 14, GET_BOOK_METADATA = 15,
            SEND_BOOK_METADATA = 16, DISPLAY_MESSAGE = 17, CALIBRE_BUSY = 18, SET_LIBRARY_INFO = 19;
    /**
     * Fixed name and UUID; calibre itself sends those of the library that is open.
     */
    public static final String LIBRARY_NAME = "Stand-in Library", LIBRARY_UUID = "5a3c0de0-0000-4000-8000-000000000001";

    public final File folder;
    public final List<JSONObject> library = new ArrayList<>();
    public final List<String> ops = new ArrayList<>();
    public String password = "";
    public boolean useCache = true;

    public final List<String> errors = new ArrayList<>();
    public final List<JSONObject> deviceBooks = new ArrayList<>();
    public final Map<String, JSONObject> cache = new HashMap<>();
    public final Map<String, byte[]> filesFromDevice = new HashMap<>();
    public final Map<String, String> deletedUuids = new HashMap<>();
    public final List<JSONObject> metadataFromDevice = new ArrayList<>();
    public JSONObject initReply, deviceInfoReply;
    public int fetchedByPriKey, sessions;
    public boolean passwordRejected;

    private final ServerSocket server;
    private InputStream in;
    private OutputStream out;

    public CalibreWirelessStandIn(int port, File folder) throws IOException, JSONException {
        this.folder = folder;
        JSONArray md = new JSONArray(new String(Files.readAllBytes(new File(folder, "metadata.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < md.length(); i++)
            library.add(md.getJSONObject(i));
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    in = s.getInputStream();
                    out = s.getOutputStream();
                    session();
                } catch (Exception e) {
                    if (!server.isClosed())
                        log("connection ended: " + e);
                }
                synchronized (this) {
                    sessions++;
                    notifyAll();
                }
            }
        }, "calibre-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void awaitSessions(int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (sessions < n && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
    }

    public void close() throws IOException {
        server.close();
    }

    private void session() throws Exception {
        String challenge = password.isEmpty() ? "" : UUID.randomUUID().toString();
        JSONArray exts = new JSONArray();
        for (JSONObject b : library)
            exts.put(ext(b.getString("lpath")));
        // calibre_version is fixed here, whereas calibre reports the version that is running.
        initReply = call(GET_INITIALIZATION_INFO, new JSONObject().put("serverProtocolVersion", 1).put("validExtensions", exts)
                .put("passwordChallenge", challenge).put("currentLibraryName", LIBRARY_NAME).put("currentLibraryUUID", LIBRARY_UUID)
                .put("pubdateFormat", "MMM yyyy").put("timestampFormat", "dd MMM yyyy").put("lastModifiedFormat", "dd MMM yyyy")
                .put("calibre_version", new JSONArray("[7,0,0]")).put("canSupportUpdateBooks", true).put("canSupportLpathChanges", true));
        if (!challenge.isEmpty() && !sha1(password + challenge).equals(initReply.optString("passwordHash"))) {
            passwordRejected = true;
            call(DISPLAY_MESSAGE, new JSONObject().put("messageKind", 1).put("currentLibraryName", LIBRARY_NAME).put("currentLibraryUUID", LIBRARY_UUID));
            return;
        }
        for (String key : new String[]{"versionOK", "canStreamBooks", "canStreamMetadata", "canReceiveBookBinary", "canDeleteMultipleBooks"})
            if (!initReply.optBoolean(key))
                errors.add("init reply: " + key + " not true");
        if (initReply.optInt("maxBookContentPacketLen") <= 0)
            errors.add("init reply: maxBookContentPacketLen not > 0");
        JSONArray accepted = initReply.optJSONArray("acceptedExtensions");
        if (accepted == null || accepted.length() == 0)
            errors.add("init reply: no acceptedExtensions");
        if (!errors.isEmpty())
            return;
        if ("CalibreCompanion".equals(initReply.optString("appName")) && initReply.optInt("ccVersionNumber") < 128)
            call(DISPLAY_MESSAGE, new JSONObject().put("messageKind", 2).put("lastestKnownAppVersion", 128));

        deviceInfoReply = call(GET_DEVICE_INFORMATION, new JSONObject());
        JSONObject info = deviceInfoReply.getJSONObject("device_info");
        if (!info.has("device_store_uuid"))
            info.put("device_store_uuid", UUID.randomUUID().toString());
        info.put("device_name", info.optString("device_name", "Calibre Companion"));
        // calibre_version and date_last_connected are fixed values; calibre fills them with its
        // running version and the time of the connection.
        info.put("location_code", "main").put("last_library_uuid", LIBRARY_UUID).put("calibre_version", "7.0.0")
                .put("date_last_connected", "2026-01-01T00:00:00+00:00").put("prefix", "");
        call(SET_CALIBRE_DEVICE_INFO, info);
        call(TOTAL_SPACE, new JSONObject());
        call(FREE_SPACE, new JSONObject());
        // Only the title field is described; calibre sends the field metadata of every field in
        // the library, custom columns included.
        call(SET_LIBRARY_INFO, new JSONObject().put("libraryName", LIBRARY_NAME).put("libraryUuid", LIBRARY_UUID)
                .put("fieldMetadata", new JSONObject().put("title", new JSONObject().put("datatype", "text").put("name", "Title").put("is_custom", false)))
                .put("otherInfo", new JSONObject().put("id_link_rules", new JSONObject())));
        getBooks();
        sendBooklists();
        call(FREE_SPACE, new JSONObject());

        int sent = 0, toSend = 0;
        for (String op : ops)
            toSend += op.startsWith("send:") ? 1 : 0;
        for (String op : ops) {
            String arg = op.substring(op.indexOf(':') + 1);
            if (op.startsWith("send:")) {
                sendBook(library.get(Integer.parseInt(arg)), sent++, toSend, false);
            } else if (op.startsWith("cut:")) {
                sendBook(library.get(Integer.parseInt(arg)), 0, 1, true);
                return;
            } else if (op.startsWith("delete:")) {
                send(DELETE_BOOK, new JSONObject().put("lpaths", new JSONArray().put(arg)));
                receive();
                String uuid = receive().getJSONObject(1).optString("uuid");
                deletedUuids.put(arg, uuid);
                JSONObject b = find(arg);
                if (!uuid.equals(b == null ? "" : b.optString("uuid")))
                    errors.add("delete " + arg + ": wrong uuid " + uuid);
            } else if (op.startsWith("get:")) {
                JSONObject r = call(GET_BOOK_FILE_SEGMENT, new JSONObject().put("lpath", arg).put("position", 0).put("thisBook", 0)
                        .put("totalBooks", 1).put("canStream", true).put("canStreamBinary", true));
                byte[] data = new byte[r.getInt("fileLength")];
                for (int n = 0; n < data.length; )
                    n += Math.max(0, in.read(data, n, data.length - n));
                filesFromDevice.put(arg, data);
                log("received " + data.length + " bytes of " + arg);
            } else if (op.startsWith("meta:")) {
                metadataFromDevice.add(call(GET_BOOK_METADATA, new JSONObject().put("index", Integer.parseInt(arg))));
            } else if (op.startsWith("message:")) {
                call(DISPLAY_MESSAGE, new JSONObject().put("messageKind", 3).put("message", arg));
            } else if (op.startsWith("title:")) {
                // last_modified is set to a fixed value, whereas calibre sets it to the time of
                // the edit.
                library.get(Integer.parseInt(arg.substring(0, arg.indexOf(':')))).put("title", arg.substring(arg.indexOf(':') + 1))
                        .put("last_modified", "2026-03-01T00:00:00+00:00");
                sendBooklists();
            } else if (op.equals("hold")) {
                while (true) {
                    Thread.sleep(200);
                    call(NOOP, new JSONObject());
                }
            } else if (op.equals("done")) {
                call(BOOK_DONE, new JSONObject());
            } else if (op.equals("busy")) {
                send(CALIBRE_BUSY, new JSONObject().put("otherDevice", "Another reader"));
                return;
            }
        }
        if (sent > 0) {
            getBooks();
            sendBooklists();
            call(FREE_SPACE, new JSONObject());
        }
        call(NOOP, new JSONObject());
        try {
            call(NOOP, new JSONObject().put("ejecting", true));
        } catch (IOException e) {
            log("app hung up before eject");
        }
    }

    private void getBooks() throws Exception {
        JSONObject r = call(GET_BOOK_COUNT, new JSONObject().put("canStream", true).put("canScan", true)
                .put("willUseCachedMetadata", useCache).put("supportsSync", false).put("canSupportBookFormatSync", true));
        int count = r.getInt("count");
        deviceBooks.clear();
        List<Long> toFetch = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject b = receive().getJSONObject(1);
            if (!b.has("lpath"))
                errors.add("book list entry without lpath: " + b);
            JSONObject cached = cache.get(b.optString("lpath"));
            if (!useCache)
                deviceBooks.add(b);
            else if (cached != null && cached.optString("last_modified").equals(b.optString("last_modified")))
                deviceBooks.add(cached);
            else
                toFetch.add(b.getLong("priKey"));
        }
        if (toFetch.isEmpty())
            return;
        send(NOOP, new JSONObject().put("count", toFetch.size()));
        for (long priKey : toFetch)
            send(NOOP, new JSONObject().put("priKey", priKey));
        for (int i = 0; i < toFetch.size(); i++) {
            JSONObject b = receive().getJSONObject(1);
            cache.put(b.optString("lpath"), b);
            deviceBooks.add(b);
            fetchedByPriKey++;
        }
    }

    private void sendBooklists() throws Exception {
        List<JSONObject> onDevice = new ArrayList<>();
        JSONObject collections = new JSONObject();
        for (JSONObject d : deviceBooks) {
            JSONObject b = find(d.optString("lpath"));
            if (b == null)
                continue;
            onDevice.add(b);
            JSONArray tags = b.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                if (!collections.has(tags.getString(i)))
                    collections.put(tags.getString(i), new JSONArray());
                collections.getJSONArray(tags.getString(i)).put(b.getString("lpath"));
            }
        }
        send(SEND_BOOKLISTS, new JSONObject().put("count", onDevice.size()).put("collections", collections)
                .put("willStreamMetadata", true).put("supportsSync", false));
        for (int i = 0; i < onDevice.size(); i++)
            send(SEND_BOOK_METADATA, new JSONObject().put("index", i).put("count", onDevice.size())
                    .put("data", onDevice.get(i)).put("supportsSync", false));
    }

    private void sendBook(JSONObject book, int thisBook, int totalBooks, boolean cut) throws Exception {
        String lpath = book.getString("lpath");
        if (!initReply.getJSONArray("acceptedExtensions").toString().contains("\"" + ext(lpath) + "\"")) {
            log("app does not accept " + lpath);
            return;
        }
        byte[] data = Files.readAllBytes(new File(folder, lpath).toPath());
        call(FREE_SPACE, new JSONObject());
        JSONObject r = call(SEND_BOOK, new JSONObject().put("lpath", lpath).put("length", data.length).put("metadata", book)
                .put("thisBook", thisBook).put("totalBooks", totalBooks).put("willStreamBooks", true).put("willStreamBinary", true)
                .put("wantsSendOkToSendbook", true).put("canSupportLpathChanges", true));
        if (r.has("lpath"))
            book.put("lpath", r.getString("lpath"));
        out.write(data, 0, cut ? data.length / 2 : data.length);
        out.flush();
    }

    private JSONObject find(String lpath) {
        for (JSONObject b : library)
            if (b.optString("lpath").equals(lpath))
                return b;
        return null;
    }

    private JSONObject call(int op, JSONObject args) throws Exception {
        send(op, args);
        JSONArray r = receive();
        if (r.getInt(0) != OK)
            throw new IOException("app answered opcode " + r.getInt(0) + " to " + op);
        return r.getJSONObject(1);
    }

    private void send(int op, JSONObject args) throws IOException {
        byte[] json = new JSONArray().put(op).put(args).toString().getBytes(StandardCharsets.UTF_8);
        out.write((json.length + "").getBytes(StandardCharsets.US_ASCII));
        out.write(json);
        out.flush();
    }

    private JSONArray receive() throws Exception {
        StringBuilder len = new StringBuilder();
        int c;
        while ((c = in.read()) != '[') {
            if (c < 0)
                throw new IOException("app closed the connection");
            len.append((char) c);
        }
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        json.write('[');
        for (int n = Integer.parseInt(len.toString()) - 1; n > 0; n--) {
            if ((c = in.read()) < 0)
                throw new IOException("app closed the connection");
            json.write(c);
        }
        String s = json.toString("UTF-8");
        log("received " + s);
        return new JSONArray(s);
    }

    private static String ext(String lpath) {
        return lpath.substring(lpath.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void log(String s) {
        System.out.println("calibre stand-in: " + s);
    }

    public static void main(String[] args) throws Exception {
        CalibreWirelessStandIn calibre = new CalibreWirelessStandIn(Integer.parseInt(args[0]), new File(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("password="))
                calibre.password = args[i].substring(9);
            else if (args[i].equals("nocache"))
                calibre.useCache = false;
            else
                calibre.ops.add(args[i]);
        }
        calibre.log("listening on 127.0.0.1:" + calibre.port());
        calibre.start();
        calibre.awaitSessions(1, 24 * 3600 * 1000L);
        calibre.log("errors: " + calibre.errors);
        calibre.close();
    }
}
