/*
 * Derives TLS and SSL 3.0 key material from a secret and a seed. Each TLS PRF method checks
 * Constants.fipsMode. In FIPS mode it builds a Bouncy Castle FIPS KDF calculator through
 * reflection; otherwise it runs a local HMAC-based P_hash expansion. SSL 3.0 derivation is refused
 * in FIPS mode. The MD5/SHA-1 variant splits the secret in two and XORs an HMAC-MD5 expansion with
 * an HMAC-SHA1 expansion. The caller chooses the output length, and the last block is cut to fit.
 */
package NorvaNo;

import java.lang.reflect.Method;

public class TlsKdf {
    /**
     * Selectors telling fipsPrf which Bouncy Castle parameter set to build.
     */
    private static int TLS10_MODE = 0x0;
    private static int TLS12_SHA256 = 0x1;
    private static int TLS12_SHA384 = 0x2;

    /**
     * The FIPS path passes an empty label, and the HMAC path uses only the seed, so any label must
     * already be inside the seed.
     */
    public static byte[] prfSha256(byte[] secret, byte[] seed, int outputLength) throws AuthException {
        if (Constants.fipsMode) {
            return fipsPrf(secret, seed, outputLength, TLS12_SHA256);
        } else {
            return hmacPrf("hmacsha256", secret, seed, outputLength);
        }
    }

    public static byte[] prfSha384(byte[] secret, byte[] seed, int outputLength) throws AuthException {
        if (Constants.fipsMode) {
            return fipsPrf(secret, seed, outputLength, TLS12_SHA384);
        } else {
            return hmacPrf("hmacsha384", secret, seed, outputLength);
        }
    }

    public static byte[] prfMd5Sha1(byte[] secret, byte[] seed, int outputLength) throws AuthException {
        byte[] secret1;
        byte[] secret2;

        if (Constants.fipsMode) {
            return fipsPrf(secret, seed, outputLength, TLS10_MODE);
        } else {

            // When the secret length is odd, the halves share one byte. For 47 bytes, count1 is
            // 24: secret1 takes bytes 0 to 23 and secret2 takes bytes 23 to 46.
            int count = secret.length;
            int count1 = (int) Math.ceil(count / 2.0);

            secret1 = new byte[count1];
            secret2 = new byte[count1];

            System.arraycopy(secret, 0, secret1, 0, count1);
            System.arraycopy(secret, count - count1, secret2, 0, count1);

            byte[] hmacMd5Result = hmacPrf("hmacmd5", secret1, seed, outputLength);
            byte[] hmacSha1Result = hmacPrf("hmacsha1", secret2, seed, outputLength);

            // Both expansions are outputLength bytes long, so they XOR byte for byte.
            byte[] pResult = new byte[hmacMd5Result.length];

            for (int i = 0; i < pResult.length; i++) {
                pResult[i] = (byte) (hmacMd5Result[i] ^ hmacSha1Result[i]);
            }

            return pResult;
        }
    }

    // SSL 3.0 derivation: MD5(secret + SHA1("A"/"BB"/"CCC"... + secret + random)) blocks
    public static byte[] ssl3Derive(byte[] masterSecret, byte[] clientRandom, int requiredBytes) throws AuthException {
        if (Constants.fipsMode) {
            throw new ZlibFormatException("FIPS does not support this algorithm.");
        } else {
            HashEngine md5 = new HashEngine();
            md5.setAlgorithm("MD5");
            HashEngine sha1 = new HashEngine();
            sha1.setAlgorithm("SHA1");
            // Round i writes i copies of the current letter into padding, and the letter advances
            // after each round. The padding buffer is 100 bytes long. Each round yields one MD5
            // block of 16 bytes. Example: 40 required bytes take three rounds, 16 + 16 + 8.
            byte ACharCode = 0x41;
            byte[] output = new byte[requiredBytes];
            byte[] padding = new byte[100];
            int i = 1;
            int offset = 0;
            for (int remaining = output.length; remaining > 0; i++) {
                int k;
                for (k = 0; k < i; k++) {
                    padding[k] = ACharCode;
                }

                ACharCode++;
                sha1.reset();
                sha1.update(padding, 0, i, false);
                sha1.update(masterSecret, false);
                sha1.update(clientRandom, true);
                byte[] finalByteResult = sha1.digest();
                md5.reset();
                md5.update(masterSecret, false);
                md5.update(finalByteResult, true);
                byte[] result = md5.digest();
                // The last block is cut to the bytes still required.
                int n = Math.min(result.length, remaining);
                System.arraycopy(result, 0, output, offset, n);
                remaining -= n;
                offset += n;
            }
            return output;
        }
    }

    // TLS P_hash expansion: A(i) = HMAC(secret, A(i-1)), output = HMAC(secret, A(i) + seed)
    private static byte[] hmacPrf(String algorithm, byte[] secretKey, byte[] seedBytes, int outputLength) throws AuthException {
        // aValue starts as the seed, which is A(0). buffer keeps the seed fixed after its first
        // hmacLength bytes, so each round rewrites only the front with the new A(i).
        HashEngine hmac = new HashEngine();
        hmac.initMac(algorithm, secretKey);

        byte[] result = new byte[outputLength];
        byte[] aValue = seedBytes;
        final int hmacLength = hmac.getMacLength();

        byte[] buffer = new byte[hmacLength + seedBytes.length];
        System.arraycopy(seedBytes, 0, buffer, hmacLength, seedBytes.length);

        int remaining = outputLength;
        int position = 0;

        // Example: a 32-byte SHA-256 MAC and a 48-byte output take two rounds, copying 32 bytes
        // and then 16.
        while (remaining > 0) {
            hmac.reset();
            hmac.updateMac(aValue, true);
            byte[] aValueNext = (byte[]) hmac.getMac().clone();
            System.arraycopy(aValueNext, 0, buffer, 0, aValueNext.length);

            hmac.reset();
            hmac.updateMac(buffer, true);
            byte[] digest = (byte[]) hmac.getMac().clone();

            int copyLen = Math.min(digest.length, remaining);
            System.arraycopy(digest, 0, result, position, copyLen);

            position += copyLen;
            remaining -= copyLen;
            aValue = aValueNext;
        }
        return result;
    }

    // Uses the Bouncy Castle FIPS KDF through reflection so it is only needed in FIPS mode
    private static byte[] fipsPrf(byte[] secret, byte[] seed, int requiredBytes, int mode) throws AuthException {
        byte[] finalKey = new byte[requiredBytes];
        try {
            Class factoryClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSOperatorFactory");
            Object factory = factoryClass.getConstructor().newInstance();
            Class kdfClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF");
            Class currentClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParameters");
            Method createCalculator = factoryClass.getDeclaredMethod("createKDFCalculator", currentClass);
            Object params = new Object();
            Method using;
            Object builder;
            // TLS 1.0 takes the ready-made TLS1_0 builder and applies the secret, an empty label
            // and the seed directly.
            if (mode == TLS10_MODE) {
                params = kdfClass.getDeclaredField("TLS1_0").get((Object) null);
                currentClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersBuilder");
                using = currentClass.getMethod("using", byte[].class, String.class, byte[][].class);
                builder = using.invoke(params, new Object[]{secret, "", new byte[][]{seed}});
                params = builder;
            } else {
                // TLS 1.2 picks the PRF enum constant by position: index 0 in SHA-256 mode, index
                // 1 in SHA-384 mode.
                builder = kdfClass.getDeclaredField("TLS1_2").get((Object) null);
                currentClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSPRF");
                Object[] prfValues = currentClass.getEnumConstants();
                Class prfBuilderClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersWithPRFBuilder");
                Method withPrf = prfBuilderClass.getMethod("withPRF", currentClass);
                using = prfBuilderClass.getMethod("using", byte[].class, String.class, byte[][].class);
                Object configured;
                if (mode == TLS12_SHA256) {
                    configured = withPrf.invoke(builder, new Object[]{prfValues[0]});
                    params = configured;
                } else if (mode == TLS12_SHA384) {
                    configured = withPrf.invoke(builder, new Object[]{prfValues[1]});
                    params = configured;
                }

                params = using.invoke(params, new Object[]{secret, "", new byte[][]{seed}});
            }

            // The calculator fills finalKey, so the output length is the requiredBytes given by
            // the caller.
            Object calculator = createCalculator.invoke(factory, new Object[]{params});
            Class calculatorClass = Class.forName("org.bouncycastle.crypto.KDFCalculator");
            Method generateBytes = calculatorClass.getMethod("generateBytes", byte[].class);
            generateBytes.invoke(calculator, new Object[]{finalKey});
            return finalKey;
        } catch (Exception e) {
            throw new AuthException(e.getMessage());
        }
    }
}
