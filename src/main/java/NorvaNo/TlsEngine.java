/*
 * Drives the client half of a TLS 1.3 handshake as a state machine whose bytes QUIC carries.
 * Callers set QUIC mode, suites, groups, server name and settings; then startHandshake builds a
 * ClientHello with a fresh ephemeral key and hands it to the listener. processRecord reassembles
 * server messages, and handle walks them through the WAIT_ states, appending each one to the
 * transcript. The ECDHE shared secret feeds the handshake secret, and transcript hashes taken at
 * fixed points give the handshake and application traffic secrets that the getters expose.
 * Listener callbacks report output, the chosen suite, the server certificate and the connection.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The client side of a TLS 1.3 handshake for QUIC (RFC 9001): handshake messages go out through
 * the listener's onOutput and come in through {@link #processRecord} as plain handshake bytes (QUIC
 * protects them); the engine works out the handshake and application traffic secrets the QUIC
 * packet keys are made from. Key exchange by ECDHE over x25519 or the NIST curves, the server
 * certificate checked against the JDK's trusted roots and the server name, the
 * CertificateVerify signature and the Finished MACs verified. TLS over TCP records is the JDK's
 * javax.net.ssl work and is not done here.
 *
 * <p>Settings read: "ALPN" (comma-separated protocols, default "h3"), "TransportParameters"
 * (byte[] of the quic_transport_parameters extension), "TrustAll" ("true" skips the certificate
 * check; the listener can still accept an untrusted certificate by setting trusted[0]).
 */
class TlsEngine {
    /**
     * A ServerHello whose random equals this value is a HelloRetryRequest; serverHello compares
     * against it and fails, since only one key share is ever offered.
     */
    private static final byte[] HRR_RANDOM = java.util.HexFormat.of().parseHex(
            "cf21ad74e59a6111be1d8c021e65b891c2a211167abb8c5e079e09e2c8a8339c");

    private final boolean client;
    /**
     * Only stored into properties as "Mode" when the handshake starts.
     */
    private final int mode;
    private Properties settings = new Properties();
    private HandshakeListener listener;
    /**
     * Starts false, and startHandshake refuses to run until setQuicMode(true) has set it.
     */
    private boolean quicMode;
    private int flags;
    /**
     * Wire codes of the offered suites in preference order; setCipherSuites replaces them and
     * serverHello rejects any suite not in this array.
     */
    private int[] suites = {0x1301, 0x1302, 0x1303};
    /**
     * Group codes as setNamedGroups maps them (29 x25519; 23, 24, 25 the NIST curves); all go into
     * supported_groups, but only one gets a key share.
     */
    private int[] groups = {29, 23, 24, 25};
    private String serverName = "";
    /**
     * Group asked for through setKeyShare; -1 means none, so groups[0] is used.
     */
    private int offeredGroup = -1;

    /**
     * Ephemeral key pair made in startHandshake on keyPairGroup; agree needs both, and the
     * server's share must be for that same group.
     */
    private KeyPair keyPair;
    private int keyPairGroup;
    private final Hashtable<String, Object> properties = new Hashtable<>();
    /**
     * Every handshake message sent or accepted, header included, in order. Digests of it at set
     * points give the traffic secrets, the CertificateVerify content and both Finished MACs, so
     * each message must be appended exactly where handle does it.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * Bytes of a message not yet complete, kept between processRecord calls.
     */
    private byte[] pending = new byte[0];
    /**
     * One of the WAIT_ constants or CONNECTED; it is 0 before startHandshake, and in that state
     * handle rejects every message.
     */
    private int state;

    private String cipherSuite;
    /**
     * Hash id from CipherState.hashOf. Only 4 is treated specially here (SHA-384, 48-byte
     * secrets); any other value, the default 3 included, means SHA-256 and 32 bytes.
     */
    private int hash = 3;
    private byte[] peerKeyShare;
    /**
     * Extract of the ECDHE shared secret; the base for the handshake traffic secrets and, through
     * "derived", the master secret.
     */
    private byte[] handshakeSecret;
    private byte[] clientHandshakeSecret;
    private byte[] serverHandshakeSecret;
    private byte[] clientAppSecret;
    private byte[] serverAppSecret;
    private X509Certificate[] chain;
    private boolean certificateRequested;
    /**
     * Echoed back in the empty client Certificate when a CertificateRequest arrived.
     */
    private byte[] certificateRequestContext = new byte[0];

    private static final int WAIT_SERVER_HELLO = 1;
    private static final int WAIT_ENCRYPTED_EXTENSIONS = 2;
    private static final int WAIT_CERTIFICATE = 3;
    private static final int WAIT_CERTIFICATE_VERIFY = 4;
    private static final int WAIT_FINISHED = 5;
    private static final int CONNECTED = 6;

    /**
     * @param isClient only the client side is made here
     * @param mode kept with the handshake properties
     */
    public TlsEngine(boolean isClient, int mode) {
        // A server engine is refused here, so every later method works in the client role.
        if (!isClient)
            throw new IllegalArgumentException("Only the client side of the TLS handshake is supported.");
        this.client = isClient;
        this.mode = mode;
    }

    public void setTlsSettings(Properties settings) {
        // Null becomes empty settings, so ALPN falls back to "h3" and the transport parameters
        // extension is sent empty.
        this.settings = settings == null ? new Properties() : settings;
    }

    public void setListener(HandshakeListener listener) {
        this.listener = listener;
    }

    public void setQuicMode(boolean quicMode) {
        // Only true is accepted; the flag can be set but never cleared.
        if (!quicMode)
            throw new IllegalArgumentException("TLS over TCP is done by javax.net.ssl; this engine runs the QUIC handshake only.");
        this.quicMode = quicMode;
    }

    /** Option bits of the caller, kept with the handshake properties. */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** TLS 1.3 suites by name, separated by ';' or ','. */
    public void setCipherSuites(String names) {
        List<Integer> out = new ArrayList<>();
        // Example: "TLS_AES_128_GCM_SHA256; tls_chacha20_poly1305_sha256" gives {0x1301, 0x1303},
        // since suiteCode upper-cases. Blank pieces are skipped, so an empty string leaves no
        // suites and startHandshake then fails.
        for (String n : names.split("[;,]")) {
            String t = n.trim();
            if (t.isEmpty())
                continue;
            int code = suiteCode(t);
            // An unknown name throws before suites is assigned, so the previous list stays.
            if (code < 0)
                throw new IllegalArgumentException("Unsupported cipher suite: " + t);
            out.add(code);
        }
        suites = out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Named groups ("ecdhe_x25519,ecdhe_secp256r1,..."), the first one gets the key share. */
    public void setNamedGroups(String names) {
        List<Integer> out = new ArrayList<>();
        for (String n : names.split("[;,]")) {
            // Lower-cased before the ecdhe_ prefix is cut, so "ECDHE_X25519" and "x25519" both
            // give 29; "ecdhe_x25519,secp384r1" gives {29, 24}.
            String t = n.trim().toLowerCase(Locale.ROOT);
            if (t.startsWith("ecdhe_"))
                t = t.substring(6);
            if (t.isEmpty())
                continue;
            switch (t) {
                case "x25519": out.add(29); break;
                case "secp256r1": out.add(23); break;
                case "secp384r1": out.add(24); break;
                case "secp521r1": out.add(25); break;
                default: throw new IllegalArgumentException("Unsupported named group: " + n.trim());
            }
        }
        groups = out.stream().mapToInt(Integer::intValue).toArray();
    }

    public void setServerName(String serverName) {
        this.serverName = serverName == null ? "" : serverName;
    }

    /** A KeyShareEntry naming the group to send a key share for; the engine makes the key pair. */
    public void setKeyShare(byte[] entry) {
        KeyShare k = new KeyShare();
        // Only the entry's group is kept; any key exchange bytes in it are ignored, because the
        // engine makes its own key pair for that group.
        k.load(entry);
        offeredGroup = k.group;
    }

    /** What the handshake settled: "CipherSuite", "NamedGroup", "ALPN", "TransportParameters" ... */
    public Hashtable getProperties() {
        // The live table, filled as the handshake goes on: Flags, Mode and Client at start,
        // CipherSuite and NamedGroup after the ServerHello, ALPN and TransportParameters from
        // EncryptedExtensions, and SessionTickets once connected.
        return properties;
    }

    /** The server's KeyShareEntry from the ServerHello, or null before it. */
    public byte[] getPeerKeyShare() {
        return peerKeyShare;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    /**
     * The handshake secrets are null until the ServerHello is processed; the application secrets
     * stay null until the server Finished verifies.
     */
    public byte[] getClientHandshakeSecret() {
        return clientHandshakeSecret;
    }

    public byte[] getServerHandshakeSecret() {
        return serverHandshakeSecret;
    }

    public byte[] getClientAppSecret() {
        return clientAppSecret;
    }

    public byte[] getServerAppSecret() {
        return serverAppSecret;
    }

    // Handshake ===============================================================

    /** Sends the ClientHello (encryption level 0). */
    public void startHandshake(HandshakeListener l) throws GeneralSecurityException {
        // A non-null argument replaces the listener; with null, one must already be set through
        // setListener, since onOutput is called at the end.
        if (l != null)
            listener = l;
        if (!quicMode)
            throw new IllegalStateException("The engine runs in QUIC mode only; call setQuicMode(true).");
        if (groups.length == 0 || suites.length == 0)
            throw new IllegalStateException("No named group or cipher suite to offer.");
        // Example: setKeyShare with a secp384r1 entry makes the key pair on group 24 even when
        // groups starts with 29; a code other than 29, 23, 24 or 25 makes generate throw.
        keyPairGroup = offeredGroup > 0 ? offeredGroup : groups[0];
        keyPair = generate(keyPairGroup);
        properties.put("Flags", flags);
        properties.put("Mode", mode);
        properties.put("Client", client);

        TlsClientHello hello = new TlsClientHello();
        // Legacy TLS 1.2 version field; version 1.3 is offered only through the supported_versions
        // extension below.
        hello.version = 0x0303;
        hello.random = CryptoEngine.randomBytes(32);
        // Empty legacy session id; serverHello skips the echoed value.
        hello.sessionId = new byte[0];
        hello.cipherSuites = suites.clone();
        hello.compressionMethods = new byte[] {0};
        TlsExtensionList exts = hello.extensions;
        // With an empty name no SNI is sent, and hostMatches returns true.
        if (!serverName.isEmpty()) {
            TlsExtension sni = new TlsExtension();
            sni.setServerName(serverName);
            exts.add(sni);
        }
        Vector<Integer> gv = new Vector<>();
        for (int g : groups)
            gv.add(g);
        TlsExtension sg = new TlsExtension();
        sg.setSupportedGroups(gv);
        exts.add(sg);
        TlsExtension sa = new TlsExtension();
        sa.setSignatureAlgorithms("ecdsa_secp256r1_sha256,rsa_pss_rsae_sha256,rsa_pkcs1_sha256,"
                + "ecdsa_secp384r1_sha384,rsa_pss_rsae_sha384,rsa_pkcs1_sha384,rsa_pss_rsae_sha512,"
                + "rsa_pkcs1_sha512,ed25519");
        exts.add(sa);
        TlsExtension alpn = new TlsExtension();
        alpn.setAlpnProtocols(settings.getProperty("ALPN", "h3"));
        exts.add(alpn);
        TlsExtension sv = new TlsExtension();
        Vector<Integer> versions = new Vector<>();
        versions.add(0x0304);
        sv.setVersions(versions);
        exts.add(sv);
        // Exactly one key share, for keyPairGroup, in the form encodePublic gives.
        TlsExtension ks = new TlsExtension();
        Vector<Integer> kg = new Vector<>();
        kg.add(keyPairGroup);
        Vector<byte[]> kx = new Vector<>();
        kx.add(encodePublic(keyPair.getPublic(), keyPairGroup));
        ks.setKeyShares(kg, kx);
        exts.add(ks);
        // Extension 57 carries the QUIC transport parameters. It is always sent, and is empty when
        // the setting is missing or is not a byte[].
        Object tp = settings.get("TransportParameters");
        exts.add(new TlsExtension(57, tp instanceof byte[] ? (byte[]) tp : new byte[0]));

        // Type 1 is ClientHello; it goes into the transcript before sending, so every later
        // transcript hash starts with it.
        byte[] msg = message(1, hello.serialize());
        transcript.write(msg, 0, msg.length);
        state = WAIT_SERVER_HELLO;
        // Handed to QUIC at encryption level 0; the state has already moved to WAIT_SERVER_HELLO.
        listener.onOutput(msg, 0, 0, 0, msg.length);
    }

    /** Takes handshake bytes from the server; whole messages are handled as they complete. */
    public void processRecord(byte[] data) throws GeneralSecurityException {
        // Joins leftover bytes with the new ones; each message has a 4-byte header, a type byte
        // and then a 3-byte big-endian body length.
        byte[] all = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, 0, all, pending.length, data.length);
        int pos = 0;
        while (all.length - pos >= 4) {
            int len = ((all[pos + 1] & 0xFF) << 16) | ((all[pos + 2] & 0xFF) << 8) | (all[pos + 3] & 0xFF);
            // Example: 10 bytes whose header says length 20 stop the loop, and all 10 stay in
            // pending for the next call. Several whole messages in one call are handled in order.
            if (all.length - pos - 4 < len)
                break;
            byte[] raw = Arrays.copyOfRange(all, pos, pos + 4 + len);
            // raw keeps the header for the transcript; only the body goes to the parsers.
            handle(all[pos] & 0xFF, Arrays.copyOfRange(raw, 4, raw.length), raw);
            pos += 4 + len;
        }
        pending = Arrays.copyOfRange(all, pos, all.length);
    }

    private void handle(int type, byte[] body, byte[] raw) throws GeneralSecurityException {
        // After CONNECTED, only type 4 (NewSessionTicket) is accepted; anything else reaches
        // default and throws.
        if (type == 4 && state == CONNECTED) {
            // NewSessionTicket: resumption is not used, the ticket is only counted.
            Integer n = (Integer) properties.getOrDefault("SessionTickets", 0);
            properties.put("SessionTickets", n + 1);
            return;
        }
        switch (state) {
            case WAIT_SERVER_HELLO:
                // Each state takes one message type, and expect throws on any other, so messages
                // out of order fail the handshake.
                expect(type, 2, "ServerHello");
                serverHello(body);
                // Appended only after serverHello succeeds and before handshakeKeys, whose secrets
                // hash the transcript through the ServerHello.
                transcript.write(raw, 0, raw.length);
                handshakeKeys();
                state = WAIT_ENCRYPTED_EXTENSIONS;
                break;
            case WAIT_ENCRYPTED_EXTENSIONS:
                expect(type, 8, "EncryptedExtensions");
                encryptedExtensions(body);
                transcript.write(raw, 0, raw.length);
                state = WAIT_CERTIFICATE;
                break;
            case WAIT_CERTIFICATE:
                // Type 13 (CertificateRequest) may come before Certificate. Its context is saved
                // and the state stays, so the Certificate is still awaited.
                if (type == 13) {
                    ProtoWriter r = new ProtoWriter(body);
                    certificateRequestContext = r.readBytes(r.readUnsignedByte());
                    certificateRequested = true;
                    transcript.write(raw, 0, raw.length);
                    break;
                }
                expect(type, 11, "Certificate");
                certificate(body);
                transcript.write(raw, 0, raw.length);
                state = WAIT_CERTIFICATE_VERIFY;
                break;
            case WAIT_CERTIFICATE_VERIFY:
                expect(type, 15, "CertificateVerify");
                certificateVerify(body);
                // The signature covers the transcript up to the Certificate, so this message is
                // appended only after certificateVerify returns.
                transcript.write(raw, 0, raw.length);
                state = WAIT_FINISHED;
                break;
            case WAIT_FINISHED:
                expect(type, 20, "Finished");
                // The expected MAC uses the transcript before this Finished is appended; a
                // mismatch of any byte or length throws.
                if (!MessageDigest.isEqual(body, finishedMac(serverHandshakeSecret)))
                    throw new ZlibFormatException("TLS handshake failed: the server Finished does not verify.");
                transcript.write(raw, 0, raw.length);
                // The application secrets hash the transcript through the server Finished, so they
                // must be made before clientFinished appends the client's messages.
                applicationKeys();
                clientFinished();
                state = CONNECTED;
                // onConnected comes only after the client Finished has been handed out.
                listener.onConnected();
                break;
            default:
                throw new ZlibFormatException("Unexpected TLS handshake message " + type + ".");
        }
    }

    private static void expect(int type, int wanted, String name) {
        if (type != wanted)
            throw new ZlibFormatException("TLS handshake failed: " + name + " expected, message type " + type + " received.");
    }

    private void serverHello(byte[] body) throws GeneralSecurityException {
        ProtoWriter r = new ProtoWriter(body);
        // Skips legacy_version; the real version is checked through extension 43 below.
        r.readUnsignedShort();
        byte[] random = r.readBytes(32);
        if (Arrays.equals(random, HRR_RANDOM))
            throw new ZlibFormatException("TLS handshake failed: the server asked to retry with another key share (HelloRetryRequest).");
        // The echoed session id, and at 533 the compression byte, are read only to move past them.
        r.readBytes(r.readUnsignedByte());
        int suite = r.readUnsignedShort();
        r.readUnsignedByte();
        TlsExtensionList exts = new TlsExtensionList();
        exts.parse(r);
        TlsExtension sv = exts.find(43);
        if (sv == null || sv.getSelectedVersion() != 0x0304)
            throw new ZlibFormatException("TLS handshake failed: the server does not speak TLS 1.3.");
        cipherSuite = suiteName(suite);
        // suiteName is null for anything but the three TLS 1.3 suites, and the code must also be
        // one that was offered.
        if (cipherSuite == null || Arrays.stream(suites).noneMatch(s -> s == suite))
            throw new ZlibFormatException("TLS handshake failed: the server chose cipher suite " + suite + " that was not offered.");
        hash = CipherState.hashOf(cipherSuite);
        TlsExtension ks = exts.find(51);
        if (ks == null)
            throw new ZlibFormatException("TLS handshake failed: no key share from the server.");
        peerKeyShare = ks.data;
        KeyShare peer = new KeyShare();
        peer.load(ks.data);
        // The share must be on the group the key pair was made for, or agree could not combine
        // them.
        if (peer.group != keyPairGroup)
            throw new ZlibFormatException("TLS handshake failed: the server key share is for group " + peer.group + ".");
        byte[] shared = agree(peer.keyExchange);
        int h = hashLength();
        // Key schedule without a pre-shared key: an early secret from zero-filled inputs of hash
        // length, a "derived" secret over the hash of the empty string, then extraction with the
        // ECDHE shared secret. With SHA-256, h is 32 and every secret is 32 bytes.
        byte[] early = CryptoEngine.extract(hash, new byte[h], new byte[h]);
        byte[] derived = CipherState.expandLabel(hash, early, label("derived"), digest(new byte[0]), h);
        handshakeSecret = CryptoEngine.extract(hash, derived, shared);
        properties.put("CipherSuite", cipherSuite);
        properties.put("NamedGroup", keyPairGroup);
        listener.onCipherSuite(cipherSuite);
    }

    private void handshakeKeys() throws GeneralSecurityException {
        // Transcript hash through ClientHello and ServerHello only.
        byte[] th = digest(transcript.toByteArray());
        clientHandshakeSecret = CipherState.expandLabel(hash, handshakeSecret, label("c hs traffic"), th, hashLength());
        serverHandshakeSecret = CipherState.expandLabel(hash, handshakeSecret, label("s hs traffic"), th, hashLength());
    }

    private void encryptedExtensions(byte[] body) {
        ProtoWriter r = new ProtoWriter(body);
        TlsExtensionList exts = new TlsExtensionList();
        exts.parse(r);
        TlsExtension alpn = exts.find(16);
        if (alpn != null) {
            ProtoWriter a = new ProtoWriter(alpn.data);
            // Skips the 2-byte protocol list length and reads the first name by its 1-byte length;
            // a server names a single protocol here.
            a.readUnsignedShort();
            properties.put("ALPN", new String(a.readBytes(a.readUnsignedByte()), StandardCharsets.US_ASCII));
        }
        TlsExtension tp = exts.find(57);
        if (tp != null)
            properties.put("TransportParameters", tp.data);
    }

    private void certificate(byte[] body) throws GeneralSecurityException {
        ProtoWriter r = new ProtoWriter(body);
        // Skips the certificate request context, then reads the whole certificate list by its
        // length.
        r.readBytes(r.readUnsignedByte());
        int total = r.readFixedInt();
        ProtoWriter list = new ProtoWriter(r.readBytes(total));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        while (list.remaining() > 0) {
            // Each entry is the DER certificate followed by entry extensions with a 2-byte length,
            // which are dropped; the first certificate is the server's own.
            byte[] der = list.readBytes(list.readFixedInt());
            list.readBytes(list.readUnsignedShort());
            certs.add((X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(der)));
        }
        if (certs.isEmpty())
            throw new ZlibFormatException("TLS handshake failed: the server sent no certificate.");
        chain = certs.toArray(new X509Certificate[0]);

        // A one-element array so onServerCertificate can change the verdict. With TrustAll "true"
        // (any case), neither the chain nor the host name is checked.
        boolean[] trusted = {"true".equalsIgnoreCase(settings.getProperty("TrustAll"))};
        if (!trusted[0])
            trusted[0] = chainTrusted(chain) && hostMatches(chain[0], serverName);
        X509Certificate leaf = chain[0];
        // The listener sees the leaf and the verdict every time, and the value it leaves in
        // trusted[0] decides.
        listener.onServerCertificate(leaf.getEncoded(), "X.509", leaf.getSubjectX500Principal().getName(),
                leaf.getNotBefore().toString(), trusted);
        if (!trusted[0])
            throw new ZlibFormatException("TLS handshake failed: the server certificate "
                    + leaf.getSubjectX500Principal().getName() + " is not trusted.");
    }

    private void certificateVerify(byte[] body) throws GeneralSecurityException {
        ProtoWriter r = new ProtoWriter(body);
        // The scheme is the one the server names; signature() maps it to a JCA algorithm or
        // throws.
        int scheme = r.readUnsignedShort();
        byte[] sig = r.readBytes(r.readUnsignedShort());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The signed content: 64 space bytes, the context string, a zero byte, then the transcript
        // hash through Certificate.
        for (int i = 0; i < 64; i++)
            content.write(0x20);
        byte[] ctx = "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII);
        content.write(ctx, 0, ctx.length);
        content.write(0);
        byte[] th = digest(transcript.toByteArray());
        content.write(th, 0, th.length);
        Signature s = signature(scheme);
        s.initVerify(chain[0].getPublicKey());
        s.update(content.toByteArray());
        if (!s.verify(sig))
            throw new ZlibFormatException("TLS handshake failed: the server CertificateVerify signature does not verify.");
    }

    private void applicationKeys() throws GeneralSecurityException {
        int h = hashLength();
        // The same derive-then-extract step as for the handshake secret, now with a zero-filled
        // input, gives the master secret.
        byte[] derived = CipherState.expandLabel(hash, handshakeSecret, label("derived"), digest(new byte[0]), h);
        byte[] master = CryptoEngine.extract(hash, derived, new byte[h]);
        byte[] th = digest(transcript.toByteArray());
        clientAppSecret = CipherState.expandLabel(hash, master, label("c ap traffic"), th, h);
        serverAppSecret = CipherState.expandLabel(hash, master, label("s ap traffic"), th, h);
    }

    // Sends the (empty) client Certificate when one was asked for, and the client Finished, at
    // the handshake level.
    private void clientFinished() throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A CertificateRequest is answered with an empty Certificate carrying the saved context
        // and a zero-length list; with no certificate, no CertificateVerify follows.
        if (certificateRequested) {
            ProtoWriter w = new ProtoWriter();
            w.writeUnsignedByte(certificateRequestContext.length);
            w.writeBytes(certificateRequestContext);
            w.writeFixedInt(0);
            byte[] msg = message(11, w.toByteArray());
            transcript.write(msg, 0, msg.length);
            out.write(msg, 0, msg.length);
        }
        // The client MAC covers the transcript including the server Finished and any client
        // Certificate just appended.
        byte[] fin = message(20, finishedMac(clientHandshakeSecret));
        transcript.write(fin, 0, fin.length);
        out.write(fin, 0, fin.length);
        byte[] all = out.toByteArray();
        // Both messages go out together at level 1, the handshake level.
        listener.onOutput(all, 1, 0, 0, all.length);
    }

    private byte[] finishedMac(byte[] baseSecret) throws GeneralSecurityException {
        // Finished key from the given traffic secret, then an HMAC of the current transcript hash
        // with the suite's hash; which messages the transcript holds depends on when the caller
        // runs it.
        byte[] key = CipherState.expandLabel(hash, baseSecret, "finished", hashLength());
        String name = CryptoEngine.hmacName(hash);
        Mac m = Mac.getInstance(name);
        m.init(new SecretKeySpec(key, name));
        return m.doFinal(digest(transcript.toByteArray()));
    }

    // Helpers =================================================================

    private static byte[] message(int type, byte[] body) {
        // Frames a handshake message as one type byte, the body length through writeFixedInt, then
        // the body, the form processRecord parses.
        ProtoWriter w = new ProtoWriter();
        w.writeUnsignedByte(type);
        w.writeFixedInt(body.length);
        w.writeBytes(body);
        return w.toByteArray();
    }

    private static byte[] label(String l) {
        // Example: "derived" becomes "tls13 derived".
        return ("tls13 " + l).getBytes(StandardCharsets.US_ASCII);
    }

    private int hashLength() {
        // Must agree with digest below: 48 for hash id 4 (SHA-384), 32 otherwise.
        return hash == 4 ? 48 : 32;
    }

    private byte[] digest(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance(hash == 4 ? "SHA-384" : "SHA-256").digest(data);
    }

    static int suiteCode(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "TLS_AES_128_GCM_SHA256": return 0x1301;
            case "TLS_AES_256_GCM_SHA384": return 0x1302;
            case "TLS_CHACHA20_POLY1305_SHA256": return 0x1303;
            default: return -1;
        }
    }

    static String suiteName(int code) {
        switch (code) {
            case 0x1301: return "TLS_AES_128_GCM_SHA256";
            case 0x1302: return "TLS_AES_256_GCM_SHA384";
            case 0x1303: return "TLS_CHACHA20_POLY1305_SHA256";
            default: return null;
        }
    }

    private static KeyPair generate(int group) throws GeneralSecurityException {
        KeyPairGenerator g;
        if (group == 29) {
            // x25519 has its own algorithm; the other groups become EC keys on the curve that
            // curve() names, and curve() throws for any other code.
            g = KeyPairGenerator.getInstance("X25519");
        } else {
            g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec(curve(group)));
        }
        return g.generateKeyPair();
    }

    private static String curve(int group) {
        switch (group) {
            case 23: return "secp256r1";
            case 24: return "secp384r1";
            case 25: return "secp521r1";
            default: throw new IllegalArgumentException("Unsupported named group " + group);
        }
    }

    private static int fieldLength(int group) {
        // 32, 48 and 66 bytes for the NIST curves (521 bits round up to 66 bytes); any other
        // group, x25519 included, falls back to 32.
        return group == 23 ? 32 : group == 24 ? 48 : group == 25 ? 66 : 32;
    }

    // x25519: the 32-byte little-endian u coordinate; NIST curves: 0x04 || x || y.
    private static byte[] encodePublic(PublicKey key, int group) {
        // The JDK gives u as a BigInteger; it is fixed at 32 big-endian bytes, then reversed into
        // the little-endian form sent on the wire.
        if (group == 29) {
            byte[] be = toFixed(((XECPublicKey) key).getU(), 32);
            byte[] le = new byte[32];
            for (int i = 0; i < 32; i++)
                le[i] = be[31 - i];
            return le;
        }
        ECPoint w = ((ECPublicKey) key).getW();
        int n = fieldLength(group);
        // Uncompressed point: 65 bytes for secp256r1, 97 for secp384r1 and 133 for secp521r1.
        byte[] out = new byte[1 + 2 * n];
        out[0] = 4;
        System.arraycopy(toFixed(w.getAffineX(), n), 0, out, 1, n);
        System.arraycopy(toFixed(w.getAffineY(), n), 0, out, 1 + n, n);
        return out;
    }

    private byte[] agree(byte[] peerPublic) throws GeneralSecurityException {
        KeyAgreement ka;
        PublicKey peer;
        if (keyPairGroup == 29) {
            if (peerPublic.length != 32)
                throw new ZlibFormatException("TLS handshake failed: bad x25519 key share.");
            byte[] be = new byte[32];
            for (int i = 0; i < 32; i++)
                be[i] = peerPublic[31 - i];
            // After reversing to big-endian, the top bit of u is cleared, as X25519 does with
            // received values.
            be[0] &= 0x7F;
            peer = KeyFactory.getInstance("XDH").generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be)));
            ka = KeyAgreement.getInstance("XDH");
        } else {
            int n = fieldLength(keyPairGroup);
            // Only the uncompressed form of the exact length this engine sends is taken, for
            // example 65 bytes starting with 0x04 for secp256r1.
            if (peerPublic.length != 1 + 2 * n || peerPublic[0] != 4)
                throw new ZlibFormatException("TLS handshake failed: bad EC key share.");
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(peerPublic, 1, 1 + n));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(peerPublic, 1 + n, 1 + 2 * n));
            peer = KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(new ECPoint(x, y), ((ECPublicKey) keyPair.getPublic()).getParams()));
            ka = KeyAgreement.getInstance("ECDH");
        }
        ka.init(keyPair.getPrivate());
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    private static byte[] toFixed(BigInteger v, int n) {
        // toByteArray is two's complement and may carry a leading sign byte or be short; the last
        // n bytes are right-aligned in a zero-filled array. Example: with n=32, a 33-byte array
        // loses its leading 0, and a 31-byte value gets one zero in front.
        byte[] b = v.toByteArray();
        byte[] out = new byte[n];
        int copy = Math.min(b.length, n);
        System.arraycopy(b, b.length - copy, out, n - copy, copy);
        return out;
    }

    private static Signature signature(int scheme) throws GeneralSecurityException {
        switch (scheme) {
            case 0x0403: return Signature.getInstance("SHA256withECDSA");
            case 0x0503: return Signature.getInstance("SHA384withECDSA");
            case 0x0603: return Signature.getInstance("SHA512withECDSA");
            case 0x0401: return Signature.getInstance("SHA256withRSA");
            case 0x0501: return Signature.getInstance("SHA384withRSA");
            case 0x0601: return Signature.getInstance("SHA512withRSA");
            case 0x0807: return Signature.getInstance("Ed25519");
            case 0x0808: return Signature.getInstance("Ed448");
            // The PSS schemes for both key kinds use MGF1 with the same digest and a salt as long
            // as the digest.
            case 0x0804: case 0x0809: return pss("SHA-256", MGF1ParameterSpec.SHA256, 32);
            case 0x0805: case 0x080A: return pss("SHA-384", MGF1ParameterSpec.SHA384, 48);
            case 0x0806: case 0x080B: return pss("SHA-512", MGF1ParameterSpec.SHA512, 64);
            default: throw new ZlibFormatException("TLS handshake failed: unsupported signature scheme " + scheme + ".");
        }
    }

    private static Signature pss(String digest, MGF1ParameterSpec mgf, int salt) throws GeneralSecurityException {
        Signature s = Signature.getInstance("RSASSA-PSS");
        s.setParameter(new PSSParameterSpec(digest, "MGF1", mgf, salt, 1));
        return s;
    }

    private static boolean chainTrusted(X509Certificate[] chain) {
        try {
            // A null KeyStore makes the JDK use its default trust store; the first
            // X509TrustManager found decides.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((java.security.KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                // Any exception, whether a failed check or a missing algorithm, yields false.
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, "UNKNOWN");
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // The server name against the DNS names of the certificate (a leading "*." matches one
    // label), or its CN when it has none.
    static boolean hostMatches(X509Certificate cert, String host) {
        // A null or empty host matches any certificate.
        if (host == null || host.isEmpty())
            return true;
        String h = host.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        try {
            if (cert.getSubjectAlternativeNames() != null) {
                for (List<?> san : cert.getSubjectAlternativeNames()) {
                    // Subject alternative names of type 2 (DNS name) and 7 (IP address) are
                    // compared; the CN is used only when there are none.
                    if (((Integer) san.get(0)) == 2 || ((Integer) san.get(0)) == 7)
                        names.add(String.valueOf(san.get(1)).toLowerCase(Locale.ROOT));
                }
            }
        } catch (java.security.cert.CertificateParsingException e) {
            return false;
        }
        if (names.isEmpty()) {
            for (String part : cert.getSubjectX500Principal().getName().split(",")) {
                if (part.trim().toUpperCase(Locale.ROOT).startsWith("CN="))
                    names.add(part.trim().substring(3).toLowerCase(Locale.ROOT));
            }
        }
        for (String n : names) {
            if (n.equals(h))
                return true;
            // Example: "*.example.com" matches "api.example.com", whose part from the first dot is
            // ".example.com", but matches neither "a.b.example.com" nor "example.com".
            if (n.startsWith("*.") && h.indexOf('.') > 0 && h.substring(h.indexOf('.')).equals(n.substring(1)))
                return true;
        }
        return false;
    }
}
