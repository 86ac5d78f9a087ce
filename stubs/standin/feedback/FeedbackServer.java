/*
 * Stand-in for the feedback server of questionfeedback (Constants: help/v2/cls_job/list and
 * help/v2/replay): a small HTTP server on loopback. The classification and job lists come from a
 * JSON data file, one section per language ("lang" header, "en" when absent). Each accepted form
 * is stored as <store>/<no>/form.json with its uploaded zip beside it. Forms are checked as a server
 * would: required fields, a known classification with that sub-classification, a known job and a
 * readable zip; a refused form gets HTTP 400 with the reason in "desc".
 * Start: see README (settings feedback.port, feedback.data, feedback.store).
 */
package standin.feedback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Rereads the language section of the data file on every request and checks a multipart upload
 * against it. Each accepted form is numbered as the count of entries already in the store plus
 * one, under a lock on the server.
 */
public class FeedbackServer {

    private static final String[] REQUIRED = {"uid", "qu_cls", "qu_sub_cls", "qu_desc", "sdate", "edate", "job", "name", "contact"};
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final HttpServer server;
    private final File dataFile;
    private final File store;

    public FeedbackServer(int port, File dataFile, File store) throws IOException {
        this.dataFile = dataFile;
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/help/v2/cls_job/list", this::list);
        server.createContext("/help/v2/replay", this::replay);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the app, e.g. "http://127.0.0.1:8091/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private JsonObject section(HttpExchange exchange) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String lang = exchange.getRequestHeaders().getFirst("lang");
        return data.has(lang == null ? "" : lang) ? data.getAsJsonObject(lang) : data.getAsJsonObject("en");
    }

    private void list(HttpExchange exchange) throws IOException {
        JsonObject section = section(exchange);
        JsonObject lists = new JsonObject();
        lists.add("qu", section.get("qu"));
        lists.add("job", section.get("job"));
        answer(exchange, 200, "ok", lists);
    }

    private void replay(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only", null);
            return;
        }
        JsonObject section = section(exchange);
        Map<String, String> fields = new LinkedHashMap<>();
        Part logs;
        try {
            logs = parseMultipart(exchange, fields);
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, e.getMessage(), null);
            return;
        }
        String refusal = check(fields, logs, section);
        if (refusal != null) {
            answer(exchange, 400, refusal, null);
            return;
        }
        int number;
        synchronized (this) {
            String[] stored = store.list();
            number = (stored == null ? 0 : stored.length) + 1;
            File folder = new File(store, String.valueOf(number));
            folder.mkdirs();
            JsonObject form = GSON.toJsonTree(fields).getAsJsonObject();
            form.addProperty("logs", logs.filename);
            form.add("logs_entries", GSON.toJsonTree(zipEntries(logs.body)));
            Files.write(new File(folder, "form.json").toPath(), GSON.toJson(form).getBytes(StandardCharsets.UTF_8));
            Files.write(new File(folder, new File(logs.filename).getName()).toPath(), logs.body);
        }
        answer(exchange, 200, String.format(section.get("reply").getAsString(), number), null);
    }

    /** The reason a form is refused, or null. */
    private static String check(Map<String, String> fields, Part logs, JsonObject section) {
        for (String name : REQUIRED) {
            if (fields.get(name) == null || fields.get(name).trim().isEmpty()) {
                return "missing field " + name;
            }
        }
        JsonObject classify = findById(section.getAsJsonArray("qu"), fields.get("qu_cls"));
        if (classify == null) {
            return "unknown qu_cls " + fields.get("qu_cls");
        }
        if (findById(classify.getAsJsonArray("subs"), fields.get("qu_sub_cls")) == null) {
            return "qu_sub_cls " + fields.get("qu_sub_cls") + " is not a sub-classification of " + fields.get("qu_cls");
        }
        if (findById(section.getAsJsonArray("job"), fields.get("job")) == null) {
            return "unknown job " + fields.get("job");
        }
        if (logs == null || zipEntries(logs.body) == null) {
            return "logs must be a zip file";
        }
        return null;
    }

    private static JsonObject findById(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** Entry names of a zip, or null when the bytes are no zip. */
    private static List<String> zipEntries(byte[] zip) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        } catch (IOException e) {
            return null;
        }
        return names.isEmpty() ? null : names;
    }

    private static final class Part {
        String filename;
        byte[] body;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Puts the text parts into fields and returns the "logs" file part (null if none). */
    private static Part parseMultipart(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            throw new IllegalArgumentException("multipart/form-data expected");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Part logs = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new IllegalArgumentException("unterminated multipart body");
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find() && "logs".equals(name.group(1))) {
                    logs = new Part();
                    logs.filename = filename.group(1);
                    logs.body = content;
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return logs;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, String desc, JsonElement data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("desc", desc);
        if (data != null) {
            reply.add("data", data);
        }
        System.out.println("feedback server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " => " + code + " " + desc);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("feedback.port", "8091"));
        File data = new File(System.getProperty("feedback.data", "stubs/standin/feedback/cls_job.json"));
        File store = new File(System.getProperty("feedback.store", "target/feedback-forms"));
        FeedbackServer server = new FeedbackServer(port, data, store);
        server.start();
        System.out.println("feedback server at " + server.baseUrl() + ", forms stored in " + store.getAbsolutePath());
    }
}
