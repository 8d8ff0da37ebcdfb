// S3Stub: a stand-in for the Amazon S3 REST API (path-style, as S3-compatible endpoints and
// Wasabi serve it) on 127.0.0.1, for runs and tests of s3:// and wasabi:// sources. It plays:
//   GET /{bucket}?list-type=2&prefix=P&delimiter=/&continuation-token=T   ListObjectsV2, two keys
//                                        or prefixes a page (IsTruncated, NextContinuationToken)
//   GET /{bucket}/{key}                  GetObject
// Buckets are the folders of ROOT, keys the paths of the files below them. A request without an
// "AWS4-HMAC-SHA256" Authorization header is refused (403) when --require-signature is given.
// Run: java stubs/S3Stub.java ROOT [--port N] [--require-signature]
// The line "S3Stub listening on http://127.0.0.1:PORT" tells the port.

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

/**
 * Serves path-style ListObjectsV2 and GetObject from ROOT's folders, but more loosely than Amazon
 * S3. Any method and any query on a bucket get the V2 listing, and max-keys, start-after and Range
 * are ignored. Pages hold two entries instead of up to 1000. With --require-signature only the
 * Authorization scheme is checked, never the signature itself.
 */
public class S3Stub {
    static File root;
    static boolean requireSignature;
    static final int PAGE = 2;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        int port = 0;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            if (args[i].equals("--require-signature")) requireSignature = true;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", S3Stub::handle);
        server.start();
        System.out.println("S3Stub listening on http://127.0.0.1:" + server.getAddress().getPort());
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

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (requireSignature && (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 "))) {
                send(x, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>No signature.</Message></Error>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = x.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            File dir = new File(root, bucket);
            if (bucket.isEmpty() || !dir.isDirectory()) {
                send(x, 404, "application/xml", "<Error><Code>NoSuchBucket</Code><Message>The specified bucket does not exist</Message></Error>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (key.isEmpty()) {
                list(x, dir, bucket, query(x.getRequestURI().getRawQuery()));
                return;
            }
            File f = new File(dir, key);
            if (!f.isFile()) {
                send(x, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void walk(File dir, String prefix, List<String> keys) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) walk(c, prefix + c.getName() + "/", keys);
            else keys.add(prefix + c.getName());
        }
    }

    static void list(HttpExchange x, File dir, String bucket, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.getOrDefault("delimiter", "");
        List<String> keys = new ArrayList<>();
        walk(dir, "", keys);
        TreeSet<String> results = new TreeSet<>();
        for (String k : keys) {
            if (!k.startsWith(prefix)) continue;
            int d = delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
            results.add(d < 0 ? k : k.substring(0, d + delimiter.length()));
        }
        List<String> all = new ArrayList<>(results);
        // The continuation token is a plain decimal index into the sorted results, not S3's opaque
        // string, and a token that is not a number gives a 500 text reply from handle rather than
        // an S3 XML error.
        int start = q.containsKey("continuation-token") ? Integer.parseInt(q.get("continuation-token")) : 0;
        int end = Math.min(all.size(), start + PAGE);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
        sb.append("<Name>").append(esc(bucket)).append("</Name><Prefix>").append(esc(prefix)).append("</Prefix><KeyCount>").append(end - start).append("</KeyCount>");
        sb.append("<IsTruncated>").append(end < all.size()).append("</IsTruncated>");
        if (end < all.size()) sb.append("<NextContinuationToken>").append(end).append("</NextContinuationToken>");
        for (String r : all.subList(start, end)) {
            if (r.endsWith("/") && !new File(dir, r).isFile()) {
                sb.append("<CommonPrefixes><Prefix>").append(esc(r)).append("</Prefix></CommonPrefixes>");
            } else {
                File f = new File(dir, r);
                // Every entry carries the same fixed LastModified and no ETag, while S3 reports
                // each object's own modification time and ETag.
                sb.append("<Contents><Key>").append(esc(r)).append("</Key><LastModified>2024-01-02T03:04:05.000Z</LastModified><Size>")
                        .append(f.length()).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        sb.append("</ListBucketResult>");
        send(x, 200, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
