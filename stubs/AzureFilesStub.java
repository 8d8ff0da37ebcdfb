// AzureFilesStub: a stand-in for the Azure Files (File service) REST API of one storage account
// on 127.0.0.1, for runs and tests of azurefile:// sources. It plays:
//   GET /{share}/{dir}?restype=directory&comp=list&marker=M   List Directories and Files, two
//                                        entries a page (Entries, NextMarker)
//   GET /{share}/{path}                  Get File
// Shares are the folders of ROOT. A request needs a shared access signature ("sig" in the query)
// or an "Authorization: SharedKey ACCOUNT:..." header, and x-ms-version (403 / 400 otherwise).
// Run: java stubs/AzureFilesStub.java ROOT [--port N]
// The line "AzureFilesStub listening on http://127.0.0.1:PORT" tells the port.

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
import java.util.HashMap;
import java.util.Map;

public class AzureFilesStub {
    static File root;
    static final int PAGE = 2;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        int port = 0;
        for (int i = 1; i < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AzureFilesStub::handle);
        server.start();
        System.out.println("AzureFilesStub listening on http://127.0.0.1:" + server.getAddress().getPort());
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

    static void error(HttpExchange x, int status, String code, String message) throws IOException {
        send(x, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Only the presence of a sig parameter or a SharedKey header is checked, unlike Azure,
        // which verifies the signature.
        if (!q.containsKey("sig") && (auth == null || !auth.startsWith("SharedKey "))) {
            error(x, 403, "AuthenticationFailed", "Server failed to authenticate the request.");
            return;
        }
        if (x.getRequestHeaders().getFirst("x-ms-version") == null) {
            error(x, 400, "MissingRequiredHeader", "An HTTP header that's mandatory for this request is not specified.");
            return;
        }
        String path = x.getRequestURI().getPath();
        File f = new File(root, path);
        if ("directory".equals(q.get("restype")) && "list".equals(q.get("comp"))) {
            File[] children = f.listFiles();
            if (children == null) {
                error(x, 404, "ResourceNotFound", "The specified resource does not exist.");
                return;
            }
            Arrays.sort(children);
            // The marker is the index of the next entry and a page holds two entries, whereas
            // Azure's marker is an opaque string and a page holds up to 5000.
            int start = q.containsKey("marker") ? Integer.parseInt(q.get("marker")) : 0;
            int end = Math.min(children.length, start + PAGE);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ShareName=\"")
                    .append(esc(path.split("/")[1])).append("\" DirectoryPath=\"\"><Entries>");
            for (File c : Arrays.asList(children).subList(start, end)) {
                if (c.isDirectory()) sb.append("<Directory><Name>").append(esc(c.getName())).append("</Name><Properties /></Directory>");
                else sb.append("<File><Name>").append(esc(c.getName())).append("</Name><Properties><Content-Length>").append(c.length()).append("</Content-Length></Properties></File>");
            }
            sb.append("</Entries><NextMarker>").append(end < children.length ? String.valueOf(end) : "").append("</NextMarker></EnumerationResults>");
            send(x, 200, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!f.isFile()) {
            error(x, 404, "ResourceNotFound", "The specified resource does not exist.");
            return;
        }
        send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }
}
