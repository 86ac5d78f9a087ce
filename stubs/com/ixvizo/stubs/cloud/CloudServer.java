/*
 * Stand-in for the lighting cloud API that InterFaceManager calls (control, device and catalog hosts) and for a
 * device's access point firmware endpoint (/device). A small HTTP server on loopback: it keeps accounts, projects,
 * managers, shares and each project's uploaded rooms, devices and rules (with the data version the client sent) in
 * memory and answers from what it was sent, in the envelope {StatusCode, Message, Result} the app parses. The SKU
 * catalogue and trigger abilities come from cloud-catalog.json beside this class; firmware files are published by
 * publishFirmware. Start: CloudServer.start(0) sets the settings ixvizo.cloud.url and ixvizo.ap.url to its address.
 */
package com.ixvizo.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudServer {
    public static final int OK = 200;
    public static final int TOKEN_INVALID = 104;
    public static final int NOT_FOUND = 404;
    public static final int BAD_CODE = 500;
    /** Nothing newer than the version the client holds (the app takes it as "no download needed"). */
    public static final int NOT_NEWER = 205;
    /** No share in the project (the app takes it as an empty list). */
    public static final int NO_SHARE = 127;
    /** The upload is older than the cloud's data. */
    public static final int VERSION_CONFLICT = 303;

    /** Mails the server would have sent: "to|subject|body". */
    public final List<String> outbox = new ArrayList<>();
    /** Firmware bodies uploaded to the access point endpoint. */
    public final List<byte[]> apUploads = new ArrayList<>();
    public volatile String latestAppVersion = "1.0.0";
    public volatile String minAppVersion = "0.0.0";

    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> projects = new LinkedHashMap<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final List<JsonObject> firmware = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final JsonObject catalog;
    private final Random random = new Random();
    private int nextUser;
    private HttpServer server;

    public CloudServer() {
        InputStream in = CloudServer.class.getResourceAsStream("cloud-catalog.json");
        catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cloud.server.createContext("/", cloud::handle);
        cloud.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        cloud.server.start();
        System.setProperty("ixvizo.cloud.url", cloud.url());
        System.setProperty("ixvizo.ap.url", cloud.url() + "/device");
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes a firmware file that GetOtaFileList lists and /files serves. */
    public synchronized void publishFirmware(int proClass, int proSku, int sourceType, int version, byte[] body) {
        String name = proClass + "-" + proSku + "-" + sourceType + "-" + version + ".bin";
        files.put(name, body);
        JsonObject item = new JsonObject();
        item.addProperty("ProClass", proClass);
        item.addProperty("ProSku", proSku);
        item.addProperty("SourceType", sourceType);
        item.addProperty("Version", version);
        item.addProperty("VersionType", 0);
        item.addProperty("Url", url() + "/files/" + name);
        firmware.removeIf(f -> f.get("ProClass").getAsInt() == proClass && f.get("ProSku").getAsInt() == proSku
                && f.get("SourceType").getAsInt() == sourceType);
        firmware.add(item);
    }

    /** The last code mailed to an address, as a person would read it from the mail. */
    public synchronized String codeFor(String email) {
        return codes.get(email);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                byte[] body = files.get(path.substring(7));
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
                return;
            }
            if (path.equals("/device")) {
                synchronized (this) {
                    apUploads.add(filePart(raw));
                }
                send(ex, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(raw, StandardCharsets.UTF_8);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(form(text));
            }
            JsonObject answer;
            synchronized (this) {
                answer = route(path.toLowerCase(), q, text);
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, envelope(BAD_CODE, String.valueOf(e), null).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String path, Map<String, String> q, String body) {
        switch (path) {
            case "/api/useraccount/sendemailcode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(q.get("email"), code);
                outbox.add(q.get("email") + "|code|" + code);
                return ok(null);
            }
            case "/api/bsdevice/userregister":
                return login(q.get("userid"), q.get("verifycode"));
            case "/api/bsdevice/checkappversion":
                return ok(new Gson().toJsonTree(compare(q.get("version"), minAppVersion) >= 0));
            case "/api/bsdevice/isneedota": {
                JsonObject r = new JsonObject();
                r.addProperty("Result", compare(latestAppVersion, q.get("version")) > 0);
                r.addProperty("Message", "latest " + latestAppVersion);
                r.addProperty("Version", latestAppVersion);
                return ok(r);
            }
            case "/api/device/getotafilelist":
                return otaFiles(JsonParser.parseString(body).getAsJsonObject());
            case "/api/device/findtriggerabilitybyclasssku":
                return triggers(q.get("classSkuList"));
            case "/api/classsku/getlist":
                return ok(catalog.get("skus"));
            case "/api/bsdevice/sharedown":
                return shareDown(q.get("sharecode"));
            default:
                break;
        }
        JsonObject user = users.get(q.get("userid"));
        if (user == null || !user.get("IxvizoToken").getAsString().equals(q.get("token"))) {
            return envelope(TOKEN_INVALID, "token invalid", null);
        }
        String me = q.get("userid");
        String opcode = first(q, "opcode", "Opcode");
        JsonObject project = opcode == null ? null : projects.get(opcode);
        switch (path) {
            case "/api/useraccount/checktoken":
                return ok(null);
            case "/api/bsdevice/usercancel":
                users.remove(me);
                projects.values().removeIf(p -> me.equals(p.get("owner").getAsString()));
                return ok(null);
            case "/api/bsdevice/registeropcode": {
                String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                JsonObject p = new JsonObject();
                p.addProperty("OpCode", code);
                p.addProperty("OpName", q.get("opname"));
                p.addProperty("OpPwd", String.format("%06d", random.nextInt(1000000)));
                p.addProperty("owner", me);
                p.add("managers", new JsonArray());
                p.add("devices", new JsonArray());
                p.addProperty("version", 0);
                projects.put(code, p);
                return ok(new Gson().toJsonTree(code));
            }
            case "/api/bsdevice/getopcodelist": {
                JsonArray list = new JsonArray();
                for (JsonObject p : projects.values()) {
                    if (me.equals(p.get("owner").getAsString()) || hasManager(p, user.get("email").getAsString())) {
                        JsonObject item = new JsonObject();
                        item.add("OpCode", p.get("OpCode"));
                        item.add("OpName", p.get("OpName"));
                        item.add("OpPwd", p.get("OpPwd"));
                        list.add(item);
                    }
                }
                return ok(list);
            }
            default:
                break;
        }
        if (path.equals("/api/bsdevice/updatemanager")) {
            return renameManager(me, q.get("email"), q.get("username"));
        }
        if (project == null) {
            return envelope(NOT_FOUND, "no such project", null);
        }
        return projectCall(path, q, project, user);
    }

    private JsonObject projectCall(String path, Map<String, String> q, JsonObject p, JsonObject user) {
        switch (path) {
            case "/api/bsdevice/updateopcode":
                p.addProperty("OpName", q.get("newopname"));
                return ok(null);
            case "/api/bsdevice/deleteopcode":
                projects.remove(p.get("OpCode").getAsString());
                return ok(null);
            case "/api/bsdevice/transferproject": {
                JsonObject dest = userByEmail(q.get("destemail"));
                p.addProperty("owner", dest.get("IxvizoId").getAsString());
                return ok(null);
            }
            case "/api/bsdevice/getprojectinfo": {
                JsonObject r = new JsonObject();
                r.addProperty("DeviceCount", p.getAsJsonArray("devices").size());
                r.add("ProjectCode", p.get("OpCode"));
                r.add("ProjectName", p.get("OpName"));
                r.addProperty("ProjectInstaller", users.get(p.get("owner").getAsString()).get("email").getAsString());
                r.add("UserCloudID", user.get("IxvizoId"));
                r.add("UserEmail", user.get("email"));
                r.add("UserLevel", user.get("Level"));
                return ok(r);
            }
            case "/api/bsdevice/sendprojectinfotoemail":
                outbox.add(q.get("destemail") + "|project|" + p.get("OpCode").getAsString() + " " + p.get("OpName").getAsString());
                return ok(null);
            case "/api/bsdevice/addmanager":
                return addManager(p, q.get("email"), q.get("username"));
            case "/api/bsdevice/getmanagerlist":
                return ok(p.getAsJsonArray("managers"));
            case "/api/bsdevice/deletemanager":
                return removeManager(p, q.get("Manageremail")) ? ok(null) : envelope(NOT_FOUND, "no such manager", null);
            case "/api/bsdevice/transfermanager":
                if (!removeManager(p, q.get("Oldemail"))) {
                    return envelope(NOT_FOUND, "no such manager", null);
                }
                return addManager(p, q.get("Newemail"), q.get("Username"));
            case "/api/bsdevice/add":
                return saveDevices(p, q);
            case "/api/bsdevice/getdevicelist":
                return devices(p, q.get("version"));
            case "/api/bsdevice/saveroom":
                return saveTable(p, "rooms", q);
            case "/api/ifttt/saveifttt":
                return saveTable(p, "ifttts", q);
            case "/api/ifttt/saveiftttdevicemap":
                return saveTable(p, "deviceifttts", q);
            case "/api/bsdevice/getroom":
                return table(p, "rooms", q.get("version"));
            case "/api/ifttt/getifttt":
                return table(p, "ifttts", q.get("version"));
            case "/api/ifttt/getiftttdevicemap":
                return table(p, "deviceifttts", q.get("version"));
            case "/api/bsdevice/share": {
                String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                JsonObject s = new JsonObject();
                s.addProperty("sharecode", code);
                s.addProperty("sharename", q.get("sharename"));
                s.addProperty("sharetype", q.get("sharetype"));
                s.add("opcode", p.get("OpCode"));
                s.add("info", JsonParser.parseString(q.get("shareinfo")));
                shares.put(code, s);
                return ok(new Gson().toJsonTree(code));
            }
            case "/api/bsdevice/findshare": {
                JsonArray list = new JsonArray();
                for (JsonObject s : shares.values()) {
                    if (s.get("opcode").equals(p.get("OpCode"))) {
                        JsonObject item = new JsonObject();
                        item.add("sharecode", s.get("sharecode"));
                        item.add("sharename", s.get("sharename"));
                        list.add(item.toString());
                    }
                }
                return list.size() == 0 ? envelope(NO_SHARE, "no share", null) : ok(list);
            }
            case "/api/bsdevice/deleteshare":
                for (String code : q.get("sharecodes").split(",")) {
                    shares.remove(code.trim());
                }
                return ok(null);
            case "/api/bsdevice/sendsharecodeemail":
                for (JsonObject s : shares.values()) {
                    if (s.get("opcode").equals(p.get("OpCode"))) {
                        outbox.add(q.get("destemail") + "|share|" + s.get("sharecode").getAsString());
                    }
                }
                return ok(null);
            default:
                return envelope(NOT_FOUND, "unknown " + path, null);
        }
    }

    private JsonObject login(String email, String code) {
        if (email == null || code == null || !code.equals(codes.get(email))) {
            return envelope(127, "verify code wrong", null);
        }
        codes.remove(email);
        JsonObject user = userByEmail(email);
        user.addProperty("IxvizoToken", UUID.randomUUID().toString());
        user.addProperty("Level", level(user));
        JsonObject result = user.deepCopy();
        result.remove("email");
        return ok(result);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (u.get("email").getAsString().equals(email)) {
                u.addProperty("isNew", false);
                return u;
            }
        }
        JsonObject u = new JsonObject();
        String id = "U" + (1000 + nextUser++);
        u.addProperty("IxvizoId", id);
        u.addProperty("IxvizoToken", UUID.randomUUID().toString());
        u.addProperty("email", email);
        u.addProperty("Level", 0);
        u.addProperty("isNew", true);
        u.addProperty("InstallerId", id);
        users.put(id, u);
        return u;
    }

    /** 0 installer (owns a project or none yet), 1 manager (only manages others' projects). */
    private int level(JsonObject user) {
        boolean manages = false;
        for (JsonObject p : projects.values()) {
            if (user.get("IxvizoId").equals(p.get("owner"))) {
                return 0;
            }
            manages |= hasManager(p, user.get("email").getAsString());
        }
        return manages ? 1 : 0;
    }

    private boolean hasManager(JsonObject p, String email) {
        for (JsonElement m : p.getAsJsonArray("managers")) {
            if (m.getAsJsonObject().get("UserId").getAsString().equals(email)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject addManager(JsonObject p, String email, String name) {
        if (email == null || hasManager(p, email)) {
            return envelope(BAD_CODE, "manager exists", null);
        }
        JsonObject m = new JsonObject();
        m.addProperty("UserId", email);
        m.addProperty("UserName", name);
        p.getAsJsonArray("managers").add(m);
        return ok(null);
    }

    /** UpdateManager names no project: the manager is renamed in every project of the caller. */
    private JsonObject renameManager(String me, String email, String name) {
        boolean found = false;
        for (JsonObject p : projects.values()) {
            for (JsonElement m : p.getAsJsonArray("managers")) {
                if (me.equals(p.get("owner").getAsString()) && m.getAsJsonObject().get("UserId").getAsString().equals(email)) {
                    m.getAsJsonObject().addProperty("UserName", name);
                    found = true;
                }
            }
        }
        return found ? ok(null) : envelope(NOT_FOUND, "no such manager", null);
    }

    private boolean removeManager(JsonObject p, String email) {
        JsonArray managers = p.getAsJsonArray("managers");
        for (int i = 0; i < managers.size(); i++) {
            if (managers.get(i).getAsJsonObject().get("UserId").getAsString().equals(email)) {
                managers.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Devices come as UpdateDeviceVO rows; they are kept as the DeviceVO rows GetDeviceList answers. */
    private JsonObject saveDevices(JsonObject p, Map<String, String> q) {
        JsonObject conflict = takeVersion(p, q.get("version"));
        if (conflict != null) {
            return conflict;
        }
        JsonArray devices = new JsonArray();
        for (JsonElement e : JsonParser.parseString(q.get("data")).getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            if (!d.has("jsondata")) {
                continue; // the empty row an upload of no devices carries
            }
            JsonObject row = new JsonObject();
            row.addProperty("deviceid", d.has("deviceid") ? d.get("deviceid").getAsString() : "");
            row.add("devicename", d.get("devicename"));
            row.add("mac", d.get("mac"));
            row.add("jsondata", d.get("jsondata"));
            row.addProperty("permission", "1");
            row.addProperty("isshare", false);
            devices.add(row);
        }
        p.add("devices", devices);
        return ok(p.get("version"));
    }

    private JsonObject saveTable(JsonObject p, String table, Map<String, String> q) {
        JsonObject conflict = takeVersion(p, q.get("version"));
        if (conflict != null) {
            return conflict;
        }
        p.addProperty(table, q.get("jsondata"));
        return ok(p.get("version"));
    }

    private JsonObject devices(JsonObject p, String sent) {
        if (p.getAsJsonArray("devices").size() == 0 || !newer(p, sent)) {
            return envelope(NOT_NEWER, "no newer data", null);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement d : p.getAsJsonArray("devices")) {
            JsonObject row = d.getAsJsonObject().deepCopy();
            row.add("version", p.get("version"));
            rows.add(row);
        }
        return ok(rows);
    }

    private JsonObject table(JsonObject p, String table, String sent) {
        if (!newer(p, sent)) {
            return envelope(NOT_NEWER, "no newer data", null);
        }
        JsonObject t = new JsonObject();
        t.addProperty("JsonData", p.has(table) ? p.get(table).getAsString() : "[]");
        t.add("Version", p.get("version"));
        return ok(t);
    }

    private static boolean newer(JsonObject p, String sent) {
        return sent == null || p.get("version").getAsInt() != Integer.parseInt(sent);
    }

    /**
     * The project's data version becomes the client's; an older one is refused. -100 comes with an empty
     * upload and leaves the version as it is.
     */
    private static JsonObject takeVersion(JsonObject p, String sent) {
        int current = p.get("version").getAsInt();
        int client = sent == null ? -100 : Integer.parseInt(sent);
        if (client != -100 && client < current) {
            return envelope(VERSION_CONFLICT, "version conflict", new Gson().toJsonTree("the cloud holds version " + current));
        }
        if (client != -100) {
            p.addProperty("version", client);
        }
        return null;
    }

    private JsonObject shareDown(String code) {
        JsonObject s = code == null ? null : shares.get(code);
        if (s == null) {
            return envelope(NOT_FOUND, "no such share", null);
        }
        JsonObject p = projects.get(s.get("opcode").getAsString());
        if (p == null) {
            return envelope(NOT_FOUND, "project deleted", null);
        }
        JsonObject info = s.getAsJsonObject("info");
        JsonObject r = new JsonObject();
        r.add("opcode", p.get("OpCode"));
        r.add("oppleid", p.get("owner"));
        r.add("oppwd", p.get("OpPwd"));
        r.add("roominfo", info.get("roominfo"));
        r.add("ifftttinfo", info.get("iftttinfo"));
        r.add("iftttdevicemapinfo", info.get("iftttdevicemapinfo"));
        JsonArray shared = new JsonArray();
        for (JsonElement e : JsonParser.parseString(info.get("deviceinfo").getAsString()).getAsJsonArray()) {
            String mac = e.getAsJsonObject().get("mac").getAsString();
            for (JsonElement d : p.getAsJsonArray("devices")) {
                if (mac.equals(d.getAsJsonObject().get("mac").getAsString())) {
                    JsonObject row = d.getAsJsonObject().deepCopy();
                    row.addProperty("isshare", true);
                    row.add("permission", e.getAsJsonObject().get("permission"));
                    shared.add(row);
                }
            }
        }
        r.addProperty("deviceinfo", shared.toString());
        return ok(r);
    }

    private JsonObject otaFiles(JsonObject query) {
        JsonArray out = new JsonArray();
        for (JsonElement c : query.getAsJsonArray("Conditions")) {
            JsonObject cond = c.getAsJsonObject();
            for (JsonObject f : firmware) {
                if (f.get("ProClass").getAsInt() == cond.get("ProClass").getAsInt()
                        && f.get("ProSku").getAsInt() == cond.get("ProSku").getAsInt()) {
                    out.add(f);
                }
            }
        }
        return ok(out);
    }

    private JsonObject triggers(String classSkuList) {
        JsonArray out = new JsonArray();
        JsonObject abilities = catalog.getAsJsonObject("triggers");
        for (String classSku : classSkuList == null ? new String[0] : classSkuList.split(",")) {
            if (abilities.has(classSku.trim())) {
                JsonObject item = new JsonObject();
                item.addProperty("classSku", classSku.trim());
                item.addProperty("version", 1);
                item.add("triggerList", abilities.get(classSku.trim()));
                out.add(item);
            }
        }
        return ok(out);
    }

    private static int compare(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? number(x[i]) : 0, v = i < y.length ? number(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String first(Map<String, String> q, String a, String b) {
        return q.containsKey(a) ? q.get(a) : q.get(b);
    }

    private static JsonObject ok(JsonElement result) {
        return envelope(OK, "success", result);
    }

    private static JsonObject envelope(int code, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", code);
        o.addProperty("Message", message);
        o.add("Result", result);
        return o;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The body of the first part of a multipart/form-data request. */
    private static byte[] filePart(byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
