package NorvaNo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Authorization values of an NTLM handshake (MS-NLMP) for AuthScheme NTLM: the Type 1
 * negotiate message in answer to a bare "NTLM" challenge, and the Type 3 authenticate message in
 * answer to the server's Type 2 challenge, with the NTLMv2 and LMv2 responses (NTLMv1 when
 * UseNtlmV1 is set). User may be DOMAIN\\user. NTLM signs in the TCP connection: the messages go
 * over the kept-alive connection of the request they answer.
 */
final class NtlmAuthenticator {
    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    /** Unicode, OEM, request target, NTLM, always sign, extended session security, 128 and 56 bit. */
    private static final int FLAGS = 0xa0088207;
    private static final SecureRandom RANDOM = new SecureRandom();

    private NtlmAuthenticator() {
    }

    /** The Authorization value that answers challenge, a WWW-Authenticate value "NTLM [token]". */
    static String authorization(String challenge, String user, String password, boolean v1) {
        // Dropping four characters removes the "NTLM" scheme name. A bare challenge leaves an
        // empty token and gets the Type 1 message.
        String token = challenge.substring(4).trim();
        // NTLMv1 is sent plain, without the extended session security of its NTLM2 form
        int flags = v1 ? FLAGS & ~0x80000 : FLAGS;
        if (token.isEmpty()) {
            // Type 1 is 32 bytes: signature (8), type (4), flags (4), then 16 zero bytes for the
            // empty domain and workstation buffers.
            return "NTLM " + Base64.getEncoder().encodeToString(le(32).put(SIGNATURE).putInt(1).putInt(flags).array());
        }
        byte[] type2 = Base64.getDecoder().decode(token);
        ByteBuffer in = ByteBuffer.wrap(type2).order(ByteOrder.LITTLE_ENDIAN);
        // The Type 2 message carries the 8-byte server challenge at bytes 24 to 31.
        byte[] serverChallenge = Arrays.copyOfRange(type2, 24, 32);
        // The target info buffer has its unsigned length at byte 40 and its offset at byte 44. A
        // message shorter than 48 bytes gives an empty target info.
        byte[] targetInfo = type2.length < 48 ? new byte[0] : Arrays.copyOfRange(type2, in.getInt(44), in.getInt(44) + (in.getShort(40) & 0xffff));
        // Without a backslash, slash is -1, so the domain is empty and the name is the whole user.
        int slash = user.indexOf('\\');
        String domain = slash < 0 ? "" : user.substring(0, slash);
        String name = user.substring(slash + 1);
        try {
            byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
            byte[] lm;
            byte[] nt;
            if (v1) {
                nt = desl(ntHash, serverChallenge);
                // NTLMv1 sends the same 24-byte response in the LM and NT fields.
                lm = nt;
            } else {
                // The NTLMv2 key hashes the upper-cased user name followed by the domain as given.
                // Locale.ROOT keeps the case mapping the same on every default locale.
                byte[] key = hmac(ntHash, (name.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
                byte[] clientChallenge = new byte[8];
                RANDOM.nextBytes(clientChallenge);
                // 11644473600000 ms is the offset from the Unix epoch to the FILETIME epoch.
                long time = (System.currentTimeMillis() + 11644473600000L) * 10000; // 100 ns since 1601
                // The blob is version 0x0101, 4 reserved bytes, the timestamp, the client
                // challenge, 4 reserved bytes and the target info: 28 bytes plus target info. The
                // 4 bytes left over at the end stay zero as the trailing reserved field.
                byte[] blob = le(32 + targetInfo.length).putInt(0x0101).putInt(0).putLong(time).put(clientChallenge).putInt(0).put(targetInfo).array();
                // The NTLMv2 response is the 16-byte HMAC of both the server challenge and the
                // blob, followed by the blob itself.
                nt = le(16 + blob.length).put(hmac(key, serverChallenge, blob)).put(blob).array();
                // LMv2 is the 16-byte HMAC of both challenges plus the 8-byte client challenge, 24
                // bytes in all.
                lm = le(24).put(hmac(key, serverChallenge, clientChallenge)).put(clientChallenge).array();
            }
            // The order is fixed by the Type 3 layout: LM, NT, domain, user, workstation, session
            // key. The last two are sent empty.
            byte[][] fields = { lm, nt, domain.getBytes(StandardCharsets.UTF_16LE), name.getBytes(StandardCharsets.UTF_16LE), new byte[0], new byte[0] };
            // The header is 64 bytes: signature 8, type 4, six 8-byte buffers 48, flags 4. The
            // payload starts right after it.
            int offset = 64;
            for (byte[] f : fields) {
                offset += f.length;
            }
            ByteBuffer out = le(offset).put(SIGNATURE).putInt(3);
            offset = 64;
            for (byte[] f : fields) {
                // Each buffer gives its length twice (length and maximum length), then its offset
                // in the message.
                out.putShort((short) f.length).putShort((short) f.length).putInt(offset);
                offset += f.length;
            }
            // Type 3 repeats the flags sent in Type 1.
            out.putInt(flags);
            for (byte[] f : fields) {
                out.put(f);
            }
            return "NTLM " + Base64.getEncoder().encodeToString(out.array());
        } catch (GeneralSecurityException e) {
            // A missing MD5, HMAC or DES provider becomes an unchecked failure.
            throw new IllegalStateException(e);
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        for (byte[] p : parts) {
            mac.update(p);
        }
        return mac.doFinal();
    }

    /** The NTLMv1 response: the challenge DES-encrypted with each 7 bytes of the hash padded to 21. */
    private static byte[] desl(byte[] hash, byte[] challenge) throws GeneralSecurityException {
        // The 16-byte hash is zero-padded to 21 bytes, making three 7-byte DES keys.
        byte[] h = Arrays.copyOf(hash, 21);
        byte[] out = new byte[24];
        for (int j = 0; j < 3; j++) {
            long bits = 0;
            for (int i = 0; i < 7; i++) {
                bits = bits << 8 | h[j * 7 + i] & 0xff;
            }
            byte[] key = new byte[8]; // 7 bits a byte; DES ignores the parity bit
            for (int i = 0; i < 8; i++) {
                // Key byte i takes 7 of the 56 bits, shifted left one place so the low (parity)
                // bit stays zero. For i = 0 these are bits 55 to 49.
                key[i] = (byte) (bits >>> 49 - 7 * i << 1);
            }
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            des.doFinal(challenge, 0, 8, out, j * 8);
        }
        return out;
    }

    private static final int[][] SHIFTS = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };

    /** MD4 (RFC 1320), which the JDK does not offer. */
    private static byte[] md4(byte[] message) {
        // The padded length must hold the message, the 0x80 byte and the 8-byte bit length,
        // rounded up to 64. For example, 55 bytes give 64 and 56 bytes give 128.
        int n = (message.length + 8 >>> 6) + 1 << 6;
        byte[] m = Arrays.copyOf(message, n);
        m[message.length] = (byte) 0x80;
        // The bit length goes into the last 8 bytes, little-endian.
        ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN).putLong(n - 8, (long) message.length << 3);
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int off = 0; off < n; off += 64) {
            ByteBuffer.wrap(m, off, 64).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(x);
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 48; i++) {
                int r = i / 16;
                // Round 1 reads words in order. Round 2 reads them by column (0, 4, 8, 12, 1,
                // ...). Round 3 reads them in bit-reversed order (0, 8, 4, 12, 2, ...).
                int f = r == 0 ? (b & c | ~b & d) + x[i]
                        : r == 1 ? (b & c | b & d | c & d) + x[i % 4 * 4 + i % 16 / 4] + 0x5a827999
                        : (b ^ c ^ d) + x[Integer.reverse(i) >>> 28] + 0x6ed9eba1;
                int t = Integer.rotateLeft(a + f, SHIFTS[r][i % 4]);
                // Shifting the words after each step stands for MD4's rotation of register roles.
                // After 48 steps, a multiple of 4, each word is back in its own place.
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        ByteBuffer out = le(16);
        for (int v : h) {
            out.putInt(v);
        }
        return out.array();
    }
}
