/*
 * Runs the client side of an SSH 2 connection over a plain socket, carrying one session channel
 * whose byte stream serves a subsystem such as sftp. The calls come in a fixed order: connect
 * swaps version lines and runs keyExchange, then authenticatePassword or authenticatePublicKey
 * signs in, startSubsystem opens the channel, and send and receive move data until close. Every
 * message passes through writePacket and readPacket, which frame, pad, encrypt and MAC it once
 * keyExchange has set the ciphers and MACs, and which share the sequence counters. Incoming
 * channel messages are handled in readChannelMessage, which buffers data, adjusts the windows and
 * marks the channel closed; send and receive both call it when they must wait.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An SSH 2 client (RFC 4253, 4252, 4254) with one session channel: key exchange with
 * curve25519-sha256, the server's host key checked (ssh-ed25519, ecdsa-sha2-nistp256/384/521,
 * rsa-sha2-256/512; against a SHA-256 fingerprint when one is given), aes128-ctr / aes256-ctr with
 * hmac-sha2-256, password or public key authentication, and a subsystem (sftp) on the channel, whose data is
 * read and written as a stream.
 */
class SshClient {
    /**
     * Sent as this side's version line and hashed into the exchange hash, so the hashed text must
     * match what was sent byte for byte.
     */
    static final String CLIENT_VERSION = "SSH-2.0-RestDriver_1.0";

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private final SecureRandom random = new SecureRandom();

    private String serverVersion;
    /**
     * The exchange hash of the first key exchange; it stays fixed and feeds key derivation and the
     * public key signature.
     */
    private byte[] sessionId;
    private String hostKeyFingerprint;

    /**
     * These stay null until the key exchange ends; writePacket and readRawPacket use that to
     * choose between plain 8-byte framing and AES-CTR with HMAC.
     */
    private Cipher encrypt;
    private Cipher decrypt;
    private Mac macOut;
    private Mac macIn;
    /**
     * Packet sequence numbers are counted from the very first packet, unencrypted ones included;
     * int overflow wraps like the protocol's 32-bit counter.
     */
    private int seqOut;
    private int seqIn;

    /**
     * remoteChannel is the server's channel number, remoteWindow the bytes the server still
     * accepts (a long, so unsigned 32-bit values fit), and remoteMaxPacket the largest data packet
     * it takes, 32768 until the open confirmation replaces it.
     */
    private int remoteChannel;
    private long remoteWindow;
    private int remoteMaxPacket = 32768;
    /**
     * Bytes received since the last window adjust; once this passes half of LOCAL_WINDOW the
     * window is topped up again.
     */
    private long localConsumed;
    private static final int LOCAL_WINDOW = 2 * 1024 * 1024;
    /**
     * channelData collects incoming channel data; receive moves it into pending in one snapshot
     * and reads from pendingPos onward.
     */
    private final ByteArrayOutputStream channelData = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private int pendingPos;
    /**
     * Set once the server sends channel EOF or close; send and receive then fail instead of
     * waiting.
     */
    private boolean channelClosed;

    /** Connects and runs the key exchange; expectedFingerprint ("SHA256:...") is checked when given. */
    void connect(String host, int port, int timeoutSeconds, String expectedFingerprint) throws IOException {
        socket = new Socket();
        // The timeout in seconds applies to the TCP connect and, through SO_TIMEOUT, to every
        // later blocking read.
        socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
        socket.setSoTimeout(timeoutSeconds * 1000);
        in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
        out = new java.io.BufferedOutputStream(socket.getOutputStream()); // a packet and its MAC leave in one write
        // Our version line, ended by CR LF, goes out before the server's is read.
        out.write((CLIENT_VERSION + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        serverVersion = readVersionLine();
        keyExchange();
        // The fingerprint is compared after the exchange has verified the host key's signature; it
        // matches case-insensitively with or without the "SHA256:" prefix, and a null or empty
        // value skips the check.
        if (expectedFingerprint != null && !expectedFingerprint.isEmpty()
                && !expectedFingerprint.trim().equalsIgnoreCase(hostKeyFingerprint)
                && !("SHA256:" + expectedFingerprint.trim()).equalsIgnoreCase(hostKeyFingerprint)) {
            throw new IOException("The host key of " + host + " (" + hostKeyFingerprint + ") does not match the fingerprint given.");
        }
    }

    /** The SHA-256 fingerprint of the server's host key ("SHA256:" and base64 without padding). */
    String getHostKeyFingerprint() {
        return hostKeyFingerprint;
    }

    /**
     * Lines before the one starting with "SSH-" are skipped, and a line over 8192 bytes or the end
     * of the stream fails. Versions 2.0 and 1.99 are accepted, and the trimmed line is kept for
     * the exchange hash.
     */
    private String readVersionLine() throws IOException {
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n') {
                if (line.size() > 8192) {
                    throw new IOException("The server did not send an SSH version line.");
                }
                line.write(b);
            }
            if (b < 0) {
                throw new IOException("The server closed the connection before the SSH version line.");
            }
            String s = line.toString(StandardCharsets.US_ASCII.name()).trim();
            if (s.startsWith("SSH-")) {
                if (!s.startsWith("SSH-2.0-") && !s.startsWith("SSH-1.99-")) {
                    throw new IOException("The server speaks " + s + ", not SSH 2.");
                }
                return s;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Key exchange

    private static final String[] KEX = {"curve25519-sha256", "curve25519-sha256@libssh.org"};
    /**
     * Each list is in order of preference; choose picks our first entry that the server also
     * offers.
     */
    private static final String[] HOST_KEYS = {"ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
            "rsa-sha2-512", "rsa-sha2-256"};
    private static final String[] CIPHERS = {"aes128-ctr", "aes256-ctr"};
    private static final String[] MACS = {"hmac-sha2-256"};

    private void keyExchange() throws IOException {
        // The KEXINIT payload (message 20) is kept whole in clientInit because the exchange hash
        // covers it exactly as sent. Its fields are the random cookie, key exchange, host key,
        // ciphers and MACs (each client-to-server, then server-to-client), two compression lists,
        // two empty language lists, a false first-kex-follows flag and a zero reserved word.
        ProtoWriter kexinit = new ProtoWriter();
        kexinit.writeByte(20);
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        kexinit.writeBytes(cookie);
        kexinit.writeString(String.join(",", KEX));
        kexinit.writeString(String.join(",", HOST_KEYS));
        kexinit.writeString(String.join(",", CIPHERS));
        kexinit.writeString(String.join(",", CIPHERS));
        kexinit.writeString(String.join(",", MACS));
        kexinit.writeString(String.join(",", MACS));
        kexinit.writeString("none");
        kexinit.writeString("none");
        kexinit.writeString("");
        kexinit.writeString("");
        kexinit.writeByte(0);
        kexinit.writeInt(0);
        byte[] clientInit = kexinit.toByteArray();
        writePacket(clientInit);

        // Packets before the server's KEXINIT are skipped; its payload is likewise kept for the
        // hash.
        byte[] serverInit = readPacket();
        while (serverInit[0] != 20) {
            serverInit = readPacket();
        }
        ProtoWriter s = new ProtoWriter(serverInit);
        s.readByte();
        s.readBytes(16);
        // The lists are read in the same order: cipherOut comes from the client-to-server list and
        // cipherIn from the reverse one, while the MAC and compression lists are only checked for
        // a match.
        String kex = choose(KEX, s.readString(), "key exchange");
        String hostKeyAlg = choose(HOST_KEYS, s.readString(), "host key");
        String cipherOut = choose(CIPHERS, s.readString(), "cipher");
        String cipherIn = choose(CIPHERS, s.readString(), "cipher");
        choose(MACS, s.readString(), "MAC");
        choose(MACS, s.readString(), "MAC");
        choose(new String[] {"none"}, s.readString(), "compression");
        choose(new String[] {"none"}, s.readString(), "compression");

        try {
            // Java gives the X25519 public u coordinate as a BigInteger, but SSH sends it as 32
            // little-endian bytes, hence littleEndian here and reverse on the server's value.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("X25519");
            KeyPair pair = kpg.generateKeyPair();
            byte[] qc = littleEndian(((XECPublicKey) pair.getPublic()).getU(), 32);
            ProtoWriter init = new ProtoWriter();
            init.writeByte(30);
            writeBlob(init, qc);
            writePacket(init.toByteArray());

            // The reply (31) carries the host key blob, the server's public value and its
            // signature over the exchange hash.
            byte[] reply = readPacket();
            if (reply[0] != 31) {
                throw new IOException("Unexpected SSH message " + reply[0] + " in the key exchange.");
            }
            ProtoWriter r = new ProtoWriter(reply);
            r.readByte();
            byte[] hostKey = readBlob(r);
            byte[] qs = readBlob(r);
            byte[] sig = readBlob(r);

            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(pair.getPrivate());
            PublicKey serverPub = KeyFactory.getInstance("X25519").generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, reverse(qs))));
            ka.doPhase(serverPub, true);
            // The shared secret is read as an unsigned integer K and encoded as an mpint both in
            // the hash and in derive.
            byte[] secret = ka.generateSecret();
            BigInteger k = new BigInteger(1, secret);

            // The exchange hash covers both version lines, both KEXINIT payloads, the host key,
            // both public values and K, in this order; any byte out of place makes the server's
            // signature fail.
            ProtoWriter h = new ProtoWriter();
            h.writeString(CLIENT_VERSION);
            h.writeString(serverVersion);
            writeBlob(h, clientInit);
            writeBlob(h, serverInit);
            writeBlob(h, hostKey);
            writeBlob(h, qc);
            writeBlob(h, qs);
            writeMpint(h, k);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(h.toByteArray());
            verifyHostKey(hostKeyAlg, hostKey, sig, hash);
            hostKeyFingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(hostKey));
            // Only the first exchange sets the session id.
            if (sessionId == null) {
                sessionId = hash;
            }

            // Each side sends NEWKEYS (21); the new keys are installed only after the server's
            // arrives, so these two messages and everything earlier use the plain framing.
            writePacket(new byte[] {21});
            byte[] newKeys = readPacket();
            if (newKeys[0] != 21) {
                throw new IOException("The server did not end the key exchange (message " + newKeys[0] + ").");
            }
            // The letters choose each key: A, C and E give the sending IV, key and MAC key, and B,
            // D and F the receiving ones. aes256 gets a 32-byte key, aes128 a 16-byte one, and the
            // HMAC-SHA256 keys are 32 bytes.
            int outKeyLen = cipherOut.startsWith("aes256") ? 32 : 16;
            int inKeyLen = cipherIn.startsWith("aes256") ? 32 : 16;
            encrypt = Cipher.getInstance("AES/CTR/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(k, hash, 'C', outKeyLen), "AES"), new IvParameterSpec(derive(k, hash, 'A', 16)));
            decrypt = Cipher.getInstance("AES/CTR/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive(k, hash, 'D', inKeyLen), "AES"), new IvParameterSpec(derive(k, hash, 'B', 16)));
            macOut = Mac.getInstance("HmacSHA256");
            macOut.init(new SecretKeySpec(derive(k, hash, 'E', 32), "HmacSHA256"));
            macIn = Mac.getInstance("HmacSHA256");
            macIn.init(new SecretKeySpec(derive(k, hash, 'F', 32), "HmacSHA256"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The SSH key exchange failed: " + e.getMessage(), e);
        }
    }

    /**
     * Our order wins: with ours {aes128-ctr, aes256-ctr} and a server list
     * "aes256-ctr,aes128-ctr", the result is aes128-ctr. Names match only exactly.
     */
    private static String choose(String[] ours, String theirs, String what) throws IOException {
        java.util.List<String> list = Arrays.asList(theirs.split(","));
        for (String a : ours) {
            if (list.contains(a)) {
                return a;
            }
        }
        throw new IOException("No common SSH " + what + " algorithm: the server offers " + theirs + ".");
    }

    /**
     * The key blob starts with its type name; the signature blob starts with the signature name,
     * followed by the signature bytes.
     */
    private void verifyHostKey(String alg, byte[] blob, byte[] sigBlob, byte[] hash) throws Exception {
        ProtoWriter key = new ProtoWriter(blob);
        String type = key.readString();
        ProtoWriter sig = new ProtoWriter(sigBlob);
        String sigType = sig.readString();
        byte[] sigBytes = readBlob(sig);
        Signature verifier;
        PublicKey pub;
        if (type.equals("ssh-ed25519")) {
            // Ed25519 keys arrive as 32 raw bytes; with the fixed prefix in front they form the
            // X.509 encoding that KeyFactory accepts.
            byte[] raw = readBlob(key);
            byte[] prefix = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};
            byte[] der = Arrays.copyOf(prefix, prefix.length + raw.length);
            System.arraycopy(raw, 0, der, prefix.length, raw.length);
            pub = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
            verifier = Signature.getInstance("Ed25519");
        } else if (type.startsWith("ecdsa-sha2-nistp")) {
            // The curve size comes from the name, so nistp384 gives secp384r1 and SHA384withECDSA;
            // the curve name inside the blob is skipped.
            String bits = type.substring("ecdsa-sha2-nistp".length());
            key.readString();
            byte[] q = readBlob(key);
            // Q is written as 0x04, X, Y, so for nistp256 a 65-byte Q gives n = 32 bytes per
            // coordinate.
            int n = (q.length - 1) / 2;
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(q, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(q, 1 + n, q.length)));
            java.security.AlgorithmParameters params = java.security.AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp" + bits + "r1"));
            pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params.getParameterSpec(java.security.spec.ECParameterSpec.class)));
            ProtoWriter rs = new ProtoWriter(sigBytes);
            // The SSH ECDSA signature holds r and s as two mpints, but Java's verifier takes a DER
            // sequence, which derSignature builds.
            sigBytes = derSignature(readBlob(rs), readBlob(rs));
            verifier = Signature.getInstance(bits.equals("256") ? "SHA256withECDSA" : bits.equals("384") ? "SHA384withECDSA" : "SHA512withECDSA");
        } else if (type.equals("ssh-rsa")) {
            // The blob holds e before n; the hash follows the signature's name, SHA-512 for
            // rsa-sha2-512 and SHA-256 otherwise.
            BigInteger e = new BigInteger(readBlob(key));
            BigInteger n = new BigInteger(readBlob(key));
            pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            verifier = Signature.getInstance(sigType.equals("rsa-sha2-512") ? "SHA512withRSA" : "SHA256withRSA");
        } else {
            throw new IOException("Unsupported SSH host key type " + type + ".");
        }
        verifier.initVerify(pub);
        verifier.update(hash);
        if (!verifier.verify(sigBytes)) {
            throw new IOException("The signature of the server's host key (" + alg + ") is not valid.");
        }
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s }; toByteArray on a positive BigInteger gives the
     * minimal two's-complement form, with a leading zero when the top bit is set, as DER integers
     * need.
     */
    private static byte[] derSignature(byte[] r, byte[] s) {
        byte[] rr = new BigInteger(1, r).toByteArray();
        byte[] ss = new BigInteger(1, s).toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        derLength(body, rr.length);
        body.write(rr, 0, rr.length);
        body.write(0x02);
        derLength(body, ss.length);
        body.write(ss, 0, ss.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        derLength(out, body.size());
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /**
     * A length under 128 takes one byte; otherwise 0x81 is followed by one length byte or 0x82 by
     * two. Two 66-byte integers of nistp521 make a 136-byte body, written as 0x81 0x88.
     */
    private static void derLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >>> 8);
            out.write(length & 0xFF);
        }
    }

    /**
     * Computes HASH(K || H || letter || session id) with K as an mpint; if more bytes are needed
     * it appends HASH(K || H || all bytes so far) and then cuts to length. One SHA-256 round gives
     * 32 bytes, enough for every key and IV keyExchange asks for.
     */
    private byte[] derive(BigInteger k, byte[] h, char letter, int length) throws Exception {
        ProtoWriter base = new ProtoWriter();
        writeMpint(base, k);
        byte[] kBytes = base.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(kBytes);
        md.update(h);
        md.update((byte) letter);
        md.update(sessionId);
        byte[] key = md.digest();
        while (key.length < length) {
            md.update(kBytes);
            md.update(h);
            md.update(key);
            byte[] more = md.digest();
            byte[] joined = Arrays.copyOf(key, key.length + more.length);
            System.arraycopy(more, 0, joined, key.length, more.length);
            key = joined;
        }
        return Arrays.copyOf(key, length);
    }

    /**
     * Writes the low length bytes of u in reverse order and zero-fills the rest; a leading sign
     * byte from toByteArray falls beyond length and is dropped. Reversed again, the result is a
     * fixed-width big-endian value, which is how authenticatePublicKey uses it.
     */
    private static byte[] littleEndian(BigInteger u, int length) {
        byte[] be = u.toByteArray();
        byte[] out = new byte[length];
        for (int i = 0; i < length && i < be.length; i++) {
            out[i] = be[be.length - 1 - i];
        }
        return out;
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    /**
     * An SSH string: a 4-byte length followed by the bytes; readBlob reads the same form back.
     */
    static void writeBlob(ProtoWriter w, byte[] b) {
        w.writeInt(b.length);
        w.writeBytes(b);
    }

    static byte[] readBlob(ProtoWriter r) {
        return r.readBytes(r.readInt());
    }

    /**
     * Writes the two's-complement bytes from toByteArray as a string, with zero written as an
     * empty string rather than a single zero byte.
     */
    private static void writeMpint(ProtoWriter w, BigInteger v) {
        byte[] b = v.toByteArray();
        if (v.signum() == 0) {
            b = new byte[0];
        }
        writeBlob(w, b);
    }

    // ------------------------------------------------------------------------------------------
    // Packets

    private synchronized void writePacket(byte[] payload) throws IOException {
        // A packet is the length, the padding length, the payload and random padding, with at
        // least 4 padding bytes and a total that is a multiple of 8 before the keys and of 16
        // after. With keys, a 100-byte payload gives 105 % 16 = 9, so padding 7 and a 112-byte
        // packet with 108 in the length field; a 10-byte payload first gets padding 1, which is
        // raised to 17.
        int block = encrypt == null ? 8 : 16;
        int padding = block - ((5 + payload.length) % block);
        if (padding < 4) {
            padding += block;
        }
        byte[] packet = new byte[5 + payload.length + padding];
        int length = packet.length - 4;
        packet[0] = (byte) (length >>> 24);
        packet[1] = (byte) (length >>> 16);
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        packet[4] = (byte) padding;
        System.arraycopy(payload, 0, packet, 5, payload.length);
        byte[] pad = new byte[padding];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, packet, 5 + payload.length, padding);
        // The MAC covers the sequence number and the unencrypted packet and follows the
        // ciphertext; the method is synchronized so the cipher state, sequence number and bytes of
        // one packet stay together.
        if (encrypt != null) {
            macOut.update(new byte[] {(byte) (seqOut >>> 24), (byte) (seqOut >>> 16), (byte) (seqOut >>> 8), (byte) seqOut});
            byte[] mac = macOut.doFinal(packet);
            out.write(encrypt.update(packet));
            out.write(mac);
        } else {
            out.write(packet);
        }
        out.flush();
        // The sequence number advances for every packet, encrypted or not.
        seqOut++;
    }

    /**
     * Keeps transport messages from callers: ignore, debug and ext-info are dropped, a disconnect
     * becomes an IOException with the server's description, and a global request (80) that wants a
     * reply is answered with failure (82).
     */
    private byte[] readPacket() throws IOException {
        while (true) {
            byte[] payload = readRawPacket();
            int type = payload[0] & 0xFF;
            if (type == 2 || type == 4 || type == 7) {
                continue; // ignore, debug, ext-info
            }
            if (type == 1) {
                ProtoWriter r = new ProtoWriter(payload);
                r.readByte();
                r.readInt();
                throw new IOException("The SSH server disconnected: " + r.readString());
            }
            if (type == 80) {
                ProtoWriter r = new ProtoWriter(payload);
                r.readByte();
                r.readString();
                if (r.readByte() != 0) {
                    writePacket(new byte[] {82});
                }
                continue;
            }
            return payload;
        }
    }

    /**
     * The first cipher block is decrypted alone to learn the packet length; lengths under 5 or
     * over 256 KiB are refused before the rest is allocated.
     */
    private byte[] readRawPacket() throws IOException {
        int block = decrypt == null ? 8 : 16;
        byte[] first = new byte[block];
        in.readFully(first);
        if (decrypt != null) {
            first = decrypt.update(first);
        }
        int length = ((first[0] & 0xFF) << 24) | ((first[1] & 0xFF) << 16) | ((first[2] & 0xFF) << 8) | (first[3] & 0xFF);
        if (length < 5 || length > 256 * 1024) {
            throw new IOException("Invalid SSH packet length " + length + ".");
        }
        // The remaining bytes are the length plus the 4-byte length field minus the block already
        // read.
        byte[] rest = new byte[length + 4 - block];
        in.readFully(rest);
        if (decrypt != null) {
            rest = decrypt.update(rest);
        }
        byte[] packet = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, packet, first.length, rest.length);
        // The 32-byte HMAC-SHA256 follows the packet and is checked over the sequence number and
        // the decrypted packet with a constant-time compare.
        if (macIn != null) {
            byte[] mac = new byte[32];
            in.readFully(mac);
            macIn.update(new byte[] {(byte) (seqIn >>> 24), (byte) (seqIn >>> 16), (byte) (seqIn >>> 8), (byte) seqIn});
            if (!MessageDigest.isEqual(mac, macIn.doFinal(packet))) {
                throw new IOException("The MAC of an SSH packet from the server is not valid.");
            }
        }
        // seqIn advances even for packets that readPacket later drops, since the server counts
        // them too.
        seqIn++;
        int padding = packet[4] & 0xFF;
        // The payload runs from byte 5 up to the padding: with length 108 and padding 7 it is
        // bytes 5 to 104, 100 bytes.
        return Arrays.copyOfRange(packet, 5, 4 + length - padding);
    }

    // ------------------------------------------------------------------------------------------
    // Authentication and channel

    /** Signs in with the user and password. */
    void authenticatePassword(String user, String password) throws IOException {
        // The password request carries a false change-password flag; 52 is the success message
        // awaitAuth waits for.
        startUserAuth();
        ProtoWriter auth = userAuthRequest(user, "password");
        auth.writeByte(0);
        auth.writeString(password == null ? "" : password);
        writePacket(auth.toByteArray());
        awaitAuth(user, "the password", 52);
    }

    /**
     * Signs in with the user's private key (RFC 4252 publickey): RSA as rsa-sha2-256, ECDSA on
     * nistp256/384/521 or Ed25519. The key is offered first, then the request signed over the
     * session id is sent.
     */
    void authenticatePublicKey(String user, PrivateKey key) throws IOException {
        try {
            String alg;
            Signature signer;
            ProtoWriter blob = new ProtoWriter();
            // Builds the public key blob for the server to look up; for RSA it holds the type, e
            // and n as mpints and is signed as rsa-sha2-256.
            if (key instanceof RSAPrivateCrtKey) {
                alg = "rsa-sha2-256";
                blob.writeString("ssh-rsa");
                writeMpint(blob, ((RSAPrivateCrtKey) key).getPublicExponent());
                writeMpint(blob, ((RSAPrivateCrtKey) key).getModulus());
                signer = Signature.getInstance("SHA256withRSA");
            } else if (key instanceof ECPrivateKey) {
                // An EC private key carries no public point, so the point is computed as s·G; the
                // field size gives the curve (256, 384 or 521) and n the bytes per coordinate, 66
                // for 521.
                ECParameterSpec spec = ((ECPrivateKey) key).getParams();
                int bits = spec.getCurve().getField().getFieldSize();
                int n = (bits + 7) / 8;
                ECPoint q = multiply(spec, ((ECPrivateKey) key).getS());
                alg = "ecdsa-sha2-nistp" + bits;
                blob.writeString(alg);
                blob.writeString("nistp" + bits);
                // The point is written uncompressed: 4, then X and Y, each padded to n bytes
                // big-endian.
                byte[] point = new byte[1 + 2 * n];
                point[0] = 4;
                System.arraycopy(reverse(littleEndian(q.getAffineX(), n)), 0, point, 1, n);
                System.arraycopy(reverse(littleEndian(q.getAffineY(), n)), 0, point, 1 + n, n);
                writeBlob(blob, point);
                // The P1363 format yields r and s side by side at fixed width, which is later
                // split into two mpints.
                signer = Signature.getInstance((bits == 256 ? "SHA256" : bits == 384 ? "SHA384" : "SHA512") + "withECDSAinP1363Format");
            } else if (key instanceof EdECPrivateKey && ((EdECPrivateKey) key).getParams().getName().equalsIgnoreCase("Ed25519")) {
                // the public half: the JDK's generator run on the key's own 32 bytes
                byte[] seed = ((EdECPrivateKey) key).getBytes().orElseThrow();
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("Ed25519");
                kpg.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
                    @Override
                    public void nextBytes(byte[] bytes) {
                        System.arraycopy(seed, 0, bytes, 0, bytes.length);
                    }
                });
                // The last 32 bytes of the X.509-encoded public key are the raw key SSH sends.
                byte[] der = kpg.generateKeyPair().getPublic().getEncoded();
                alg = "ssh-ed25519";
                blob.writeString(alg);
                writeBlob(blob, Arrays.copyOfRange(der, der.length - 32, der.length));
                signer = Signature.getInstance("Ed25519");
            } else {
                throw new IOException("Unsupported SSH client key type " + key.getAlgorithm() + ".");
            }
            // A query without a signature (flag 0) comes first; the server answers 60 if it would
            // take this key, or 51 with the methods it accepts.
            startUserAuth();
            ProtoWriter query = userAuthRequest(user, "publickey");
            query.writeByte(0);
            query.writeString(alg);
            writeBlob(query, blob.toByteArray());
            writePacket(query.toByteArray());
            awaitAuth(user, "the key", 60);

            // Then comes the real request with flag 1; the signature covers the session id as an
            // SSH string, followed by this request as built so far, without the signature.
            ProtoWriter request = userAuthRequest(user, "publickey");
            request.writeByte(1);
            request.writeString(alg);
            writeBlob(request, blob.toByteArray());
            ProtoWriter signed = new ProtoWriter();
            writeBlob(signed, sessionId);
            signer.initSign(key);
            signer.update(signed.toByteArray());
            signer.update(request.toByteArray());
            byte[] sig = signer.sign();
            // ECDSA signatures are split in half: for nistp256, 64 bytes of r and s become two
            // mpints of 32 bytes each, with a leading zero when the high bit is set.
            if (alg.startsWith("ecdsa")) {
                ProtoWriter rs = new ProtoWriter();
                writeMpint(rs, new BigInteger(1, Arrays.copyOf(sig, sig.length / 2)));
                writeMpint(rs, new BigInteger(1, Arrays.copyOfRange(sig, sig.length / 2, sig.length)));
                sig = rs.toByteArray();
            }
            ProtoWriter sigBlob = new ProtoWriter();
            sigBlob.writeString(alg);
            writeBlob(sigBlob, sig);
            // The signature blob (algorithm name and signature) is appended to the request, and 52
            // marks success.
            writeBlob(request, sigBlob.toByteArray());
            writePacket(request.toByteArray());
            awaitAuth(user, "the key", 52);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to sign in to SSH with the key: " + e.getMessage(), e);
        }
    }

    // Asks for the ssh-userauth service.
    private void startUserAuth() throws IOException {
        // Message 5 asks for the service; any reply but 6 (accept) stops the sign-in.
        ProtoWriter service = new ProtoWriter();
        service.writeByte(5);
        service.writeString("ssh-userauth");
        writePacket(service.toByteArray());
        byte[] accept = readPacket();
        if (accept[0] != 6) {
            throw new IOException("The SSH server refused the authentication service (message " + accept[0] + ").");
        }
    }

    // The start of a sign-in request (RFC 4252) with the method.
    private static ProtoWriter userAuthRequest(String user, String method) {
        // Message 50 names the user, the service to start after sign-in and the method; callers
        // append the method's own fields.
        ProtoWriter auth = new ProtoWriter();
        auth.writeByte(50);
        auth.writeString(user);
        auth.writeString("ssh-connection");
        auth.writeString(method);
        return auth;
    }

    // Reads the reply to a sign-in request past any banner; ok is the message that accepts it.
    private void awaitAuth(String user, String what, int ok) throws IOException {
        // On refusal (51), the server's list of methods that can continue goes into the exception
        // text; any other message is an error.
        while (true) {
            byte[] reply = readPacket();
            if (reply[0] == ok) {
                return;
            }
            if (reply[0] == 53) {
                continue; // banner
            }
            if (reply[0] == 51) {
                ProtoWriter r = new ProtoWriter(reply);
                r.readByte();
                throw new IOException("The SSH server refused " + what + " of " + user + " (methods it takes: " + r.readString() + ").");
            }
            throw new IOException("Unexpected SSH message " + reply[0] + " in the authentication.");
        }
    }

    // s·G on the curve of spec (double and add): the public point of an EC private key.
    private static ECPoint multiply(ECParameterSpec spec, BigInteger s) {
        // Scans s from the top bit: for s = 5 (binary 101), r goes G, 2G, 4G, 5G; doubling the
        // starting infinity leaves infinity.
        ECPoint r = ECPoint.POINT_INFINITY;
        for (int i = s.bitLength() - 1; i >= 0; i--) {
            r = add(spec, r, r);
            if (s.testBit(i)) {
                r = add(spec, r, spec.getGenerator());
            }
        }
        return r;
    }

    /**
     * Affine addition mod p; points with equal x and different y, or doubling a point with y = 0,
     * give infinity.
     */
    private static ECPoint add(ECParameterSpec spec, ECPoint u, ECPoint v) {
        if (u.equals(ECPoint.POINT_INFINITY)) {
            return v;
        }
        if (v.equals(ECPoint.POINT_INFINITY)) {
            return u;
        }
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        BigInteger x1 = u.getAffineX(), y1 = u.getAffineY(), x2 = v.getAffineX(), y2 = v.getAffineY();
        BigInteger slope;
        if (x1.equals(x2)) {
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            // The doubling slope is (3x² + a) / 2y, with division done as multiplication by the
            // inverse mod p.
            slope = x1.pow(2).multiply(BigInteger.valueOf(3)).add(spec.getCurve().getA()).multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            // For distinct points the slope is (y2 − y1) / (x2 − x1) mod p.
            slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        // x3 = slope² − x1 − x2 and y3 = slope·(x1 − x3) − y1, both reduced mod p.
        BigInteger x3 = slope.pow(2).subtract(x1).subtract(x2).mod(p);
        return new ECPoint(x3, slope.multiply(x1.subtract(x3)).subtract(y1).mod(p));
    }

    /** Opens a session channel and starts the subsystem ("sftp") on it. */
    void startSubsystem(String subsystem) throws IOException {
        // Opens a session channel (90) with local channel 0, the 2 MiB window and a 64 KiB largest
        // packet.
        ProtoWriter open = new ProtoWriter();
        open.writeByte(90);
        open.writeString("session");
        open.writeInt(0);
        open.writeInt(LOCAL_WINDOW);
        open.writeInt(65536); // a 32 KB SFTP read reply fits in one packet
        writePacket(open.toByteArray());
        byte[] reply = readPacket();
        if (reply[0] != 91) {
            throw new IOException("The SSH server refused the session channel (message " + reply[0] + ").");
        }
        // The confirmation (91) gives our channel number back, then the server's number, its
        // initial window read as unsigned, and its largest packet.
        ProtoWriter r = new ProtoWriter(reply);
        r.readByte();
        r.readInt();
        remoteChannel = r.readInt();
        remoteWindow = r.readInt() & 0xFFFFFFFFL;
        remoteMaxPacket = r.readInt();

        // The subsystem is asked for by a channel request (98); its 99 (success) or 100 (failure)
        // is awaited while readChannelMessage handles data and window adjustments that arrive
        // first.
        ProtoWriter req = new ProtoWriter();
        req.writeByte(98);
        req.writeInt(remoteChannel);
        req.writeString("subsystem");
        req.writeBytes(SshRequestFormats.packByte((byte) 1).toByteArray());
        req.writeBytes(SshRequestBase.pack("subsystem", subsystem).toByteArray());
        writePacket(req.toByteArray());
        while (true) {
            byte[] m = readChannelMessage();
            if (m[0] == 99) {
                return;
            }
            if (m[0] == 100) {
                throw new IOException("The SSH server refused the " + subsystem + " subsystem.");
            }
        }
    }

    // Reads messages until one that is not extended data; data is kept and window changes are applied.
    private byte[] readChannelMessage() throws IOException {
        // Data (94) is appended to channelData and counted; once the count passes half the 2 MiB
        // window, over 1 MiB, a window adjust (93) gives the consumed amount back to the server.
        while (true) {
            byte[] m = readPacket();
            int type = m[0] & 0xFF;
            ProtoWriter r = new ProtoWriter(m);
            r.readByte();
            if (type == 94) {
                r.readInt();
                byte[] data = readBlob(r);
                channelData.write(data, 0, data.length);
                localConsumed += data.length;
                if (localConsumed > LOCAL_WINDOW / 2) {
                    ProtoWriter adjust = new ProtoWriter();
                    adjust.writeByte(93);
                    adjust.writeInt(remoteChannel);
                    adjust.writeInt((int) localConsumed);
                    writePacket(adjust.toByteArray());
                    localConsumed = 0;
                }
                return m;
            }
            // A window adjust from the server raises the remote window by an unsigned 32-bit
            // amount.
            if (type == 93) {
                r.readInt();
                remoteWindow += r.readInt() & 0xFFFFFFFFL;
                return m;
            }
            if (type == 95) {
                continue; // extended data (stderr)
            }
            // EOF (96) and close (97) both mark the channel closed.
            if (type == 96 || type == 97) {
                channelClosed = true;
                return m;
            }
            return m;
        }
    }

    /** Sends data on the channel. */
    void send(byte[] data) throws IOException {
        // Splits data by the remote window and by the largest packet less 64 bytes for headers:
        // with remoteMaxPacket 32768 and a large window, 100000 bytes go out as 32704, 32704,
        // 32704 and 1888.
        int off = 0;
        while (off < data.length) {
            // With no window left it reads channel messages until a window adjust raises it and
            // fails if the channel closes; data read meanwhile stays buffered for receive.
            while (remoteWindow <= 0) {
                byte[] m = readChannelMessage();
                if (channelClosed) {
                    throw new IOException("The SSH channel was closed by the server.");
                }
                if (m[0] != 94 && m[0] != 93) {
                    continue;
                }
            }
            int n = (int) Math.min(Math.min(remoteWindow, remoteMaxPacket - 64), data.length - off);
            ProtoWriter p = new ProtoWriter();
            p.writeByte(94);
            p.writeInt(remoteChannel);
            writeBlob(p, Arrays.copyOfRange(data, off, off + n));
            writePacket(p.toByteArray());
            remoteWindow -= n;
            off += n;
        }
    }

    /** Reads exactly length bytes of channel data. */
    byte[] receive(int length) throws IOException {
        // Serves bytes from pending first, then snapshots channelData into pending, and reads
        // messages only when both are empty. A 10-byte read with 4 bytes pending and 20 buffered
        // takes the 4, then 6 of the 20, leaving 14 pending.
        byte[] result = new byte[length];
        int filled = 0;
        while (filled < length) {
            if (pendingPos >= pending.length) {
                if (channelData.size() == 0) {
                    // Buffered data is still delivered after a close; the close fails a read only
                    // once the buffers are empty.
                    if (channelClosed) {
                        throw new IOException("The SSH channel was closed by the server.");
                    }
                    readChannelMessage();
                    continue;
                }
                pending = channelData.toByteArray();
                channelData.reset();
                pendingPos = 0;
            }
            int n = Math.min(length - filled, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, result, filled, n);
            pendingPos += n;
            filled += n;
        }
        return result;
    }

    /**
     * Sends a disconnect (1) with reason code 11 and a description before closing the socket; a
     * failure to send it is ignored so the socket still closes.
     */
    void close() {
        try {
            if (socket != null && !socket.isClosed()) {
                ProtoWriter d = new ProtoWriter();
                d.writeByte(1);
                d.writeInt(11);
                d.writeString("closed by the client");
                d.writeString("");
                try {
                    writePacket(d.toByteArray());
                } catch (IOException ignored) {
                    // the connection is going away anyway
                }
                socket.close();
            }
        } catch (IOException ignored) {
            // nothing more to do
        }
    }

}
