// GcsStub: a stand-in for the Google Cloud Storage JSON API on 127.0.0.1, for runs and tests of
// gs:// sources. It plays:
//   GET /storage/v1/b/{bucket}/o?prefix=P&delimiter=/&pageToken=T   objects.list, two objects or
//                                        prefixes a page (items, prefixes, nextPageToken)
//   GET /storage/v1/b/{bucket}/o/{object}?alt=media                   the object's data
// Buckets are the folders of ROOT, object names the paths of the files below them. Requests
// need an "Authorization: Bearer ..." header (401 otherwise).
// Run: java stubs/GcsStub.java ROOT [--port N]
// The line "GcsStub listening on http://127.0.0.1:PORT" tells the port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class GcsStub {
    static File root;
    /**
     * Pages always hold two entries, with prefixes and objects counted together, and maxResults is
     * ignored, while Cloud Storage honors it.
     */
    static final int PAGE = 2;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        int port = 0;
        for (int i = 1; i < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/storage/v1/b/", GcsStub::handle);
        server.start();
        System.out.println("GcsStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }

    static void error(HttpExchange x, int status, String message) throws IOException {
        send(x, status, "application/json", ("{\"error\":{\"code\":" + status + ",\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " passes, while Cloud Storage checks it.
        if (auth == null || !auth.startsWith("Bearer ")) {
            error(x, 401, "Anonymous caller does not have storage.objects.list access.");
            return;
        }
        String rest = x.getRequestURI().getRawPath().substring("/storage/v1/b/".length());
        String[] parts = rest.split("/", 3);
        String bucket = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
        File dir = new File(root, bucket);
        if (!dir.isDirectory() || parts.length < 2 || !parts[1].equals("o")) {
            error(x, 404, "The specified bucket does not exist.");
            return;
        }
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        // A request naming an object returns its data with or without alt=media, while Cloud
        // Storage returns the object's JSON metadata when alt=media is absent.
        if (parts.length == 3) {
            File f = new File(dir, URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
            if (!f.isFile()) {
                error(x, 404, "No such object: " + bucket + "/" + URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
                return;
            }
            send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            return;
        }
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.getOrDefault("delimiter", "");
        List<String> names = new ArrayList<>();
        walk(dir, "", names);
        TreeSet<String> results = new TreeSet<>();
        for (String n : names) {
            if (!n.startsWith(prefix)) continue;
            int d = delimiter.isEmpty() ? -1 : n.indexOf(delimiter, prefix.length());
            results.add(d < 0 ? n : n.substring(0, d + delimiter.length()));
        }
        List<String> all = new ArrayList<>(results);
        int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int end = Math.min(all.size(), start + PAGE);
        StringBuilder items = new StringBuilder(), prefixes = new StringBuilder();
        for (String r : all.subList(start, end)) {
            if (r.endsWith("/")) {
                prefixes.append(prefixes.length() > 0 ? "," : "").append(js(r));
            } else {
                // Objects carry only these fields, with a fixed updated time, while Cloud Storage
                // lists each object's own metadata, such as its generation and content type.
                items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"storage#object\",\"name\":").append(js(r))
                        .append(",\"bucket\":").append(js(bucket)).append(",\"size\":\"").append(new File(dir, r).length())
                        .append("\",\"updated\":\"2024-01-02T03:04:05.000Z\"}");
            }
        }
        String body = "{\"kind\":\"storage#objects\"" + (end < all.size() ? ",\"nextPageToken\":\"" + end + "\"" : "")
                + ",\"prefixes\":[" + prefixes + "],\"items\":[" + items + "]}";
        send(x, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void walk(File dir, String prefix, List<String> names) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) walk(c, prefix + c.getName() + "/", names);
            else names.add(prefix + c.getName());
        }
    }
}
