package NorvaNo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The HTTP side of a connection: it writes the connection's log (Logfile at Verbosity), keeps
 * values the connection's operations share while it is open, and owns the HTTP clients that do
 * the wire work (java.net.http), one per combination of proxy, timeout, redirect and certificate
 * settings, so that requests with the same settings reuse connections.
 * <p>
 * Proxy settings come from the request (proxy_server, proxy_port ... inputs) and, when it has
 * none, from the connection (ProxyServer, ProxyPort, ProxyUser, ProxyPassword,
 * ProxyAutoDetect, ProxyExceptions).
 */
public class HttpTransport {
    private final ConnectionBase connection;
    /**
     * Names are lowercased on every access, so "Token" and "token" are the same value. Hashtable
     * rejects null values, which is why setValue removes the entry instead.
     */
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();
    /**
     * One client per settings key; ConcurrentHashMap lets parallel requests look up and add
     * clients.
     */
    private final ConcurrentHashMap<String, HttpClient> clients = new ConcurrentHashMap<String, HttpClient>();

    public HttpTransport(ConnectionBase connection) {
        this.connection = connection;
    }

    /** The connection this transport belongs to (null for a transport without one). */
    public ConnectionBase getConnection() {
        return connection;
    }

    // ------------------------------------------------------------------------------------------
    // Log

    /** Writes a message to the connection's log at the level (0 always, 1-5 by Verbosity). */
    public void log(int level, LogCategory category, String message) {
        if (connection != null) {
            connection.log(level, category, message);
        }
    }

    /** Writes a pattern with its arguments ({0}, {1} ...) to the connection's log. */
    public void log(int level, LogCategory category, String pattern, Object... args) {
        if (connection != null) {
            connection.log(level, category, pattern, args);
        }
    }

    /** Writes an error and its causes to the connection's log. */
    public void log(int level, LogCategory category, Exception error) {
        // A missing error logs nothing rather than an empty line.
        if (connection == null || error == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Throwable t = error;
        while (t != null) {
            if (sb.length() > 0) {
                sb.append(" Caused by: ");
            }
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
            // Stops when a throwable names itself as its cause.
            t = t.getCause() == t ? null : t.getCause();
        }
        connection.log(level, category, sb.toString());
    }

    // ------------------------------------------------------------------------------------------
    // Settings and shared values

    /** A value stored with setValue under that name, else the connection setting, or null. */
    public String getSetting(String name) {
        Object v = getValue(name);
        if (v != null) {
            return v.toString();
        }
        return connection == null ? null : connection.getSetting(name);
    }

    /** A value an operation stored on the connection while it is open, or null. */
    public Object getValue(String name) {
        return name == null ? null : values.get(name.toLowerCase());
    }

    /** Stores a value on the connection for the other operations; null removes it. */
    public void setValue(String name, Object value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            values.remove(name.toLowerCase());
        } else {
            values.put(name.toLowerCase(), value);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Clients

    /**
     * The client for the request's settings (proxy, timeout, redirects, certificate trust). The
     * server certificate is judged by the request's SSL certificate, else the connection's
     * SSLServerCert: "*" accepts any certificate; a certificate, a certificate file, a public key
     * or a thumbprint is accepted besides the certificates the platform trusts (see
     * {@link AbstractOperation#verifyCertificate}); with none the platform's trust decides.
     */
    HttpClient clientFor(HttpRequestSettings settings) throws java.security.GeneralSecurityException {
        // The proxy host and port are read even when the URL is on the exception list, because
        // both are part of the client key.
        String proxyHost = proxyHost(settings);
        int proxyPort = proxyPort(settings);
        // The exception list is consulted only when there is a proxy to bypass.
        boolean proxyExcluded = proxyHost != null && isExcepted(settings);
        // The request's certificate setting wins over the connection's SSLServerCert.
        String serverCert = StringUtil.isNullOrEmpty(settings.getSslCert()) ? connectionValue("SSLServerCert") : settings.getSslCert();
        // Trimming lets " * " count as "*"; blank becomes null, which leaves the decision to the
        // platform's trust.
        serverCert = StringUtil.isNullOrEmpty(serverCert) ? null : serverCert.trim();
        boolean trustAll = "*".equals(serverCert) || settings.isAllowAnyCertificate()
                || (settings.getLogger() != null && settings.getLogger().isVerified());
        // Under trustAll the certificate text is dropped, so it does not split the client key.
        String accepted = trustAll ? null : serverCert;
        int timeout = settings.getTimeout();
        boolean redirects = settings.getMaxRedirects() > 0;
        String version = settings.getHttpVersion();
        // For example, proxy "px" on 3128, no trustAll, timeout 30, redirects on, version "1.1"
        // and no certificate give "px:3128|false|30|true|1.1|". An excluded proxy contributes an
        // empty first part.
        String key = (proxyExcluded ? "" : proxyHost + ":" + proxyPort) + "|" + trustAll + "|" + timeout + "|" + redirects + "|" + version
                + "|" + (accepted == null ? "" : accepted);
        // Requests with the same key share one client and its pooled connections.
        HttpClient client = clients.get(key);
        if (client != null) {
            return client;
        }
        HttpClient.Builder builder = HttpClient.newBuilder();
        builder.followRedirects(redirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
        // A timeout of 0 or less leaves the builder's connect timeout unset.
        if (timeout > 0) {
            builder.connectTimeout(Duration.ofSeconds(timeout));
        }
        // Only the exact text "2.0" selects HTTP/2; null or any other text gives HTTP/1.1.
        builder.version("2.0".equals(version) ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1);
        if (proxyHost != null && !proxyExcluded) {
            // A port of 0 or less still ends up as 80, because the connection's ProxyPort may be
            // set to such a value.
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80)));
        } else if (proxyHost == null && "true".equalsIgnoreCase(String.valueOf(connectionValue("ProxyAutoDetect")).trim())) {
            builder.proxy(ProxySelector.getDefault());
        }
        // Without either setting the builder keeps the default SSL context.
        if (trustAll || accepted != null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Under trustAll no platform manager is passed, so ServerCertTrust accepts every
            // chain.
            ssl.init(null, new TrustManager[] { new ServerCertTrust(trustAll ? null : platformTrust(), accepted) }, new SecureRandom());
            builder.sslContext(ssl);
        }
        client = builder.build();
        // Two threads may build a client for the same key at the same time. putIfAbsent keeps the
        // first, so every caller returns the same instance.
        HttpClient old = clients.putIfAbsent(key, client);
        return old != null ? old : client;
    }

    /** The platform's trust manager (the JDK's default trust store). */
    private static X509ExtendedTrustManager platformTrust() throws java.security.GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager) {
                return (X509ExtendedTrustManager) tm;
            }
        }
        throw new java.security.KeyStoreException("The platform has no X.509 trust manager.");
    }

    /**
     * Judges server certificates: without a platform trust manager every certificate is accepted
     * ("*"); otherwise a certificate the platform does not trust is accepted only when it is the
     * one the accepted setting names.
     */
    private final class ServerCertTrust extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager platform;
        private final String accepted;

        ServerCertTrust(X509ExtendedTrustManager platform, String accepted) {
            this.platform = platform;
            this.accepted = accepted;
        }

        private void judge(X509Certificate[] chain, String host, CertificateException notTrusted) throws CertificateException {
            // judge runs only after the platform has rejected the chain.
            if (chain == null || chain.length == 0) {
                throw new CertificateException("The server sent no certificate.");
            }
            boolean match;
            try {
                // Only the leaf certificate, chain[0], is compared with the accepted setting; host
                // may be null.
                match = AbstractOperation.verifyCertificate(accepted, HttpTransport.this, host, chain[0].getEncoded(), false);
            } catch (rssbus.RSBException ex) {
                throw new CertificateException(ex.getMessage(), ex);
            }
            if (!match) {
                throw new CertificateException("The server certificate of " + host + " was rejected: " + notTrusted.getMessage()
                        + " It does not match SSLServerCert either.", notTrusted);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            // A null platform means "*": every chain is accepted without a check.
            if (platform == null) {
                return;
            }
            try {
                platform.checkServerTrusted(chain, authType, engine);
            } catch (CertificateException notTrusted) {
                judge(chain, engine == null ? null : engine.getPeerHost(), notTrusted);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            if (platform == null) {
                return;
            }
            try {
                platform.checkServerTrusted(chain, authType, socket);
            } catch (CertificateException notTrusted) {
                // getHostName may do a reverse DNS lookup when the socket was opened by address.
                judge(chain, socket == null || socket.getInetAddress() == null ? null : socket.getInetAddress().getHostName(), notTrusted);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (platform == null) {
                return;
            }
            try {
                platform.checkServerTrusted(chain, authType);
            } catch (CertificateException notTrusted) {
                judge(chain, null, notTrusted);
            }
        }

        /**
         * These methods judge client certificates. A context used by an HttpClient only makes
         * client connections.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With "*" no issuers are advertised.
            return platform == null ? new X509Certificate[0] : platform.getAcceptedIssuers();
        }
    }

    /** The proxy host of a request: its own setting, else the connection's ProxyServer. */
    String proxyHost(HttpRequestSettings settings) {
        String host = settings.getProxyServer();
        if (StringUtil.isNullOrEmpty(host)) {
            host = connectionValue("ProxyServer");
        }
        return StringUtil.isNullOrEmpty(host) ? null : host.trim();
    }

    int proxyPort(HttpRequestSettings settings) {
        int port = settings.getProxyPort();
        // A request port of 0 or less counts as unset; an unreadable ProxyPort on the connection
        // gives 80.
        if (port <= 0) {
            port = StringUtil.parseInt(connectionValue("ProxyPort"), 80);
        }
        return port;
    }

    String proxyUser(HttpRequestSettings settings) {
        return StringUtil.isNullOrEmpty(settings.getProxyUser()) ? connectionValue("ProxyUser") : settings.getProxyUser();
    }

    String proxyPassword(HttpRequestSettings settings) {
        return StringUtil.isNullOrEmpty(settings.getProxyUser()) ? connectionValue("ProxyPassword") : settings.getProxyPassword();
    }

    String proxyAuthScheme(HttpRequestSettings settings) {
        return StringUtil.isNullOrEmpty(settings.getProxyAuthScheme()) ? connectionValue("ProxyAuthScheme") : settings.getProxyAuthScheme();
    }

    /** Whether the request's host is on the proxy exception list (";" or "," separated). */
    private boolean isExcepted(HttpRequestSettings settings) {
        String list = StringUtil.isNullOrEmpty(settings.getProxyExceptions()) ? connectionValue("ProxyExceptions") : settings.getProxyExceptions();
        if (StringUtil.isNullOrEmpty(list) || settings.getUrl() == null) {
            return false;
        }
        String host;
        try {
            // A URL that URI.create cannot parse, or one without a host, counts as not excepted,
            // so the proxy is used.
            host = java.net.URI.create(settings.getUrl()).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // Entries are split on ";" or ","; empty entries such as the middle of "a;;b" are skipped.
        for (String entry : list.split("[;,]")) {
            String e = entry.trim();
            if (e.length() > 0 && StringUtil.matches(e, host, true)) {
                return true;
            }
        }
        return false;
    }

    private String connectionValue(String name) {
        return connection == null ? null : connection.getProperty(name);
    }
}
