// LicenseStub: a stand-in licence server on 127.0.0.1, for runs and tests of the driver's licence
// activation (the console LicenseActivator.activate and the ActivateLicense / InstallTrialLicense
// procedures, op coreInstallLicense). It plays the activation page the driver asks for licence
// data: GET /lic/?prod=..&nodeid=..&name=..&email=..&a=itrial|xset&sno=..&setup=true
// It ALWAYS REFUSES: it never sends licence data. Its answer is the refusal the driver parses: a
// first line with an address for manual activation, then the message.
// Run: java stubs/LicenseStub.java [--port N]
// The line "LicenseStub listening on http://127.0.0.1:PORT" tells the port. Point the driver at
// it with the system property rest.license.url=http://127.0.0.1:PORT/lic/ . Each request is
// printed on standard output ("request: a=... prod=... nodeid=...").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseStub {
    static String base;

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", LicenseStub::handle);
        server.start();
        System.out.println("LicenseStub listening on " + base);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            System.out.println("request: a=" + q.get("a") + " prod=" + q.get("prod") + " nodeid=" + q.get("nodeid")
                    + " name=" + q.get("name") + " email=" + q.get("email") + " key given=" + (q.get("sno") != null));
            System.out.flush();
            String message;
            if ("itrial".equals(q.get("a"))) {
                message = "Activation refused: this licence server grants no trial licences.";
            } else if (q.get("sno") != null) {
                message = "Activation refused: the product key was not accepted by this licence server.";
            } else {
                message = "Activation refused: the request names neither a product key nor a trial.";
            }
            String manual = base + "/lic/manual?prod=" + enc(q.get("prod")) + "&nodeid=" + enc(q.get("nodeid"));
            send(ex, 200, manual + "\r\n" + message + "\r\n");
        } catch (Exception e) {
            send(ex, 500, base + "/lic/manual\r\nActivation refused: " + e + "\r\n");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) {
            return m;
        }
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            String v = eq < 0 ? "" : p.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) {
        return s == null ? "" : java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
