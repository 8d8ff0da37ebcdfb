// GraphStub: a stand-in for the Microsoft Graph drive API (OneDrive and SharePoint document
// libraries) on 127.0.0.1, for runs and tests of onedrive:// and sp:// sources. The folders and
// files of ROOT are the drive (the user's drive, and the "Documents" library of any site). It
// plays, under /v1.0/drive/, /v1.0/sites/{site-id}/drive/ and /v1.0/sites/{site-id}/drives/{id}/:
//   GET root/children, root:/{path}:/children   the children, two a page (@odata.nextLink)
//   GET root:/{path}                            the item (a "folder" facet for folders)
//   GET root:/{path}:/content                   the file's data
// and GET /v1.0/sites/{host}:/{site-path} (the site, id "site1"), GET /v1.0/sites/site1/drives/
// (one library, "Documents", id "drive1"). Paths match without regard to case. Requests need an
// "Authorization: Bearer ..." header (401 otherwise).
// Run: java stubs/GraphStub.java ROOT [--port N]
// The line "GraphStub listening on http://127.0.0.1:PORT" tells the port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GraphStub {
    static File root;
    static int port;
    /**
     * Pages always hold two children and $top is ignored, while Graph honors it.
     */
    static final int PAGE = 2;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        for (int i = 1; i < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1.0/", GraphStub::handle);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("GraphStub listening on http://127.0.0.1:" + port);
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    static void notFound(HttpExchange x) throws IOException {
        json(x, 404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}");
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // the file of a drive path, matching each name without regard to case
    static File find(String path) {
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File[] children = f.listFiles();
            if (children == null) return null;
            File match = null;
            for (File c : children) if (c.getName().equalsIgnoreCase(part)) match = c;
            if (match == null) return null;
            f = match;
        }
        return f;
    }

    static String item(File f) {
        // Ids are hashes of local paths and both times are fixed, unlike the ids and timestamps
        // Graph keeps for each item.
        String s = "{\"id\":" + js(Integer.toHexString(f.getPath().hashCode())) + ",\"name\":" + js(f.getName())
                + ",\"lastModifiedDateTime\":\"2024-01-02T03:04:05Z\",\"createdDateTime\":\"2024-01-01T00:00:00Z\"";
        if (f.isDirectory()) {
            String[] c = f.list();
            return s + ",\"folder\":{\"childCount\":" + (c == null ? 0 : c.length) + "}}";
        }
        // Every file reports "application/octet-stream", while Graph reports a type that depends
        // on the file.
        return s + ",\"size\":" + f.length() + ",\"file\":{\"mimeType\":\"application/octet-stream\"}}";
    }

    static void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " passes, while Graph checks it.
        if (auth == null || !auth.startsWith("Bearer ")) {
            json(x, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty.\"}}");
            return;
        }
        String raw = x.getRequestURI().getRawPath();
        String path = URLDecoder.decode(raw.substring("/v1.0/".length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        String query = x.getRequestURI().getRawQuery();
        String rest;
        if (path.startsWith("drive/")) {
            rest = path.substring("drive/".length());
        } else if (path.startsWith("sites/")) {
            String s = path.substring("sites/".length());
            if (s.contains(":/") && !s.contains("/drive")) {
                // Any host and site path resolve to the same site, "site1", while Graph returns an
                // error for a site that does not exist.
                json(x, 200, "{\"id\":\"site1\",\"name\":\"team\",\"webUrl\":\"http://127.0.0.1:" + port + "/sites/team\"}");
                return;
            }
            if (s.equals("site1/drives/") || s.equals("site1/drives")) {
                json(x, 200, "{\"value\":[{\"id\":\"drive1\",\"name\":\"Documents\",\"webUrl\":\"http://127.0.0.1:" + port + "/sites/team/Shared%20Documents\"}]}");
                return;
            }
            if (s.startsWith("site1/drive/")) rest = s.substring("site1/drive/".length());
            else if (s.startsWith("site1/drives/drive1/")) rest = s.substring("site1/drives/drive1/".length());
            else { notFound(x); return; }
        } else {
            notFound(x);
            return;
        }
        String itemPath;
        String op = "";
        if (rest.equals("root/children")) {
            itemPath = "";
            op = "children";
        } else if (rest.startsWith("root:")) {
            itemPath = rest.substring("root:".length());
            if (itemPath.endsWith(":/children")) { op = "children"; itemPath = itemPath.substring(0, itemPath.length() - ":/children".length()); }
            else if (itemPath.endsWith(":/content")) { op = "content"; itemPath = itemPath.substring(0, itemPath.length() - ":/content".length()); }
        } else {
            notFound(x);
            return;
        }
        File f = find(itemPath);
        if (f == null) { notFound(x); return; }
        // The data comes back with status 200, while Graph answers a content request with a 302
        // redirect to a download URL.
        if (op.equals("content")) {
            if (!f.isFile()) { notFound(x); return; }
            byte[] b = Files.readAllBytes(f.toPath());
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
            return;
        }
        if (op.isEmpty()) { json(x, 200, item(f)); return; }
        File[] children = f.listFiles();
        if (children == null) { notFound(x); return; }
        Arrays.sort(children);
        // The skip token is read only when it is the whole query or its first parameter.
        int start = query != null && query.startsWith("$skiptoken=") ? Integer.parseInt(query.substring("$skiptoken=".length())) : 0;
        int end = Math.min(children.length, start + PAGE);
        StringBuilder sb = new StringBuilder("{");
        if (end < children.length) {
            sb.append("\"@odata.nextLink\":").append(js("http://127.0.0.1:" + port + raw + "?$skiptoken=" + end)).append(",");
        }
        sb.append("\"value\":[");
        for (int i = start; i < end; i++) sb.append(i > start ? "," : "").append(item(children[i]));
        json(x, 200, sb.append("]}").toString());
    }
}
