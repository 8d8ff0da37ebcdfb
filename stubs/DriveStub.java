// DriveStub: a stand-in for the Google Drive API v3 on 127.0.0.1, for runs and tests of gdrive://
// sources. The folders and files of ROOT are the user's drive (ids are their encoded paths, the
// root folder is "0ROOT"). It plays:
//   GET /drive/v3/files/{id}?fields=...  files.get (the metadata of root, a folder or a file)
//   GET /drive/v3/files/{id}?alt=media   files.get with the file's data
//   GET /drive/v3/files?q=Q&pageToken=T  files.list: q is "mimeType='application/vnd.google-apps.folder'"
//                                        (all folders), "'ID' in parents or ..." (the files in
//                                        those folders) or "sharedWithMe=true" (none); two
//                                        files a page (nextPageToken)
//   GET /drive/v3/drives                 drives.list (no shared drives)
// Requests need an "Authorization: Bearer ..." header (401 otherwise).
// Run: java stubs/DriveStub.java ROOT [--port N]
// The line "DriveStub listening on http://127.0.0.1:PORT" tells the port.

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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStub {
    static File root;
    /**
     * Pages always hold two results and any pageSize parameter is ignored, while Drive honors it.
     */
    static final int PAGE = 2;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        int port = 0;
        for (int i = 1; i < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/drive/v3/", DriveStub::handle);
        server.start();
        System.out.println("DriveStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static String id(String rel) {
        return rel.isEmpty() ? "0ROOT" : "p" + Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    static String rel(String id) {
        return id.equals("0ROOT") || id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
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

    static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String item(String rel) {
        File f = new File(root, rel);
        String parent = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
        // Every response carries the same fields whatever "fields" asks for, with fixed created
        // and modified times and the mimeType "application/json" for every file whatever its
        // content, while Drive returns only the requested fields and each file's own values.
        return "{\"id\":" + js(id(rel)) + ",\"name\":" + js(rel.isEmpty() ? "My Drive" : f.getName()) + ",\"parents\":[" + js(id(parent)) + "],\"mimeType\":"
                + js(f.isDirectory() ? "application/vnd.google-apps.folder" : "application/json")
                + ",\"shared\":false,\"ownedByMe\":true,\"modifiedTime\":\"2024-01-02T03:04:05.000Z\",\"createdTime\":\"2024-01-01T00:00:00.000Z\"}";
    }

    static void walk(File dir, String prefix, boolean folders, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            String rel = prefix.isEmpty() ? c.getName() : prefix + "/" + c.getName();
            if (c.isDirectory()) {
                if (folders) out.add(rel);
                walk(c, rel, folders, out);
            } else if (!folders) {
                out.add(rel);
            }
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " passes, while Drive rejects a token it cannot validate.
        if (auth == null || !auth.startsWith("Bearer ")) {
            json(x, 401, "{\"error\":{\"code\":401,\"message\":\"Request is missing required authentication credential.\"}}");
            return;
        }
        String path = x.getRequestURI().getPath().substring("/drive/v3/".length());
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        if (path.equals("drives")) {
            json(x, 200, "{\"drives\":[]}");
            return;
        }
        if (path.startsWith("files/")) {
            String rel = rel(path.substring("files/".length()));
            File f = new File(root, rel);
            if (!f.exists()) {
                json(x, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + path + "\"}}");
            } else if ("media".equals(q.get("alt"))) {
                send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else {
                json(x, 200, item(rel));
            }
            return;
        }
        if (path.equals("files")) {
            String query = q.getOrDefault("q", "");
            List<String> all = new ArrayList<>();
            // The q string is matched by substrings rather than parsed as Drive's query language,
            // so any other terms in it are ignored.
            if (query.contains("sharedWithMe=true")) {
                // nothing is shared with the stub's user
            } else if (query.contains("mimeType='application/vnd.google-apps.folder'")) {
                walk(root, "", true, all);
            } else {
                Set<String> parents = new HashSet<>();
                Matcher m = Pattern.compile("'([^']+)' in parents").matcher(query);
                while (m.find()) parents.add(rel(m.group(1)));
                List<String> files = new ArrayList<>();
                walk(root, "", false, files);
                for (String rel : files) {
                    String parent = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
                    if (parents.contains(parent)) all.add(rel);
                }
            }
            int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
            int end = Math.min(all.size(), start + PAGE);
            StringBuilder sb = new StringBuilder("{");
            if (end < all.size()) sb.append("\"nextPageToken\":\"").append(end).append("\",");
            sb.append("\"files\":[");
            for (int i = start; i < end; i++) sb.append(i > start ? "," : "").append(item(all.get(i)));
            json(x, 200, sb.append("]}").toString());
            return;
        }
        json(x, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
    }
}
