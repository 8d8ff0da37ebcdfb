/*
 * Decrypts an encrypted payload of known length read from another stream. The constructor parses a
 * little-endian header: an AAD length (or an AAD derived from rowId and padding), a length value,
 * the key strength and method flags, the encrypted master key, an IV and a tag. It derives a key
 * from the password with SHA1 and the padded-hash helper, decrypts the master key with it, then
 * derives from that master key the data key behind the decryptor field. read() serves plaintext
 * from a buffer that fillBuffer refills in chunks of up to 64 KiB, calling transformFinal on the
 * last chunk.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decrypts the data read from an underlying stream.
 */
public class DecryptingInputStream extends InputStream {

    private InputStream in;

    private AbstractCipher cipher = null;
    /**
     * Assigned twice in the constructor, first for the master key and then for the payload;
     * fillBuffer uses the second one.
     */
    private CryptoTransform decryptor = null;

    /**
     * Counts the ciphertext bytes that follow the header; fillBuffer compares bytesRead against it
     * to spot the last chunk.
     */
    private long remaining = 0;
    /**
     * Both buffer counters start at zero, so the first read() triggers a refill.
     */
    private int bufferLength = 0;
    private int bufferPos = 0;
    private int bytesRead = 0;

    private byte[] buffer = null;

    /**
     * length counts bytes from the start of the stream; rowId and padding are used only when the
     * stream carries no AAD. Exceptions during setup are rethrown as ZlibFormatException code 199.
     */
    public DecryptingInputStream(InputStream in, byte[] password, long length, long rowId, long padding) throws IOException, ZlibFormatException {
        try {
            this.in = in;
            remaining = length;

            byte[] aad;
            int aadLength = readShort();
            // With a zero length, the AAD is built locally. The low 32 bits of rowId and all 64
            // bits of padding fill the first 12 of 16 bytes, little-endian, and the last four stay
            // zero. Only those 12 go into the second key derivation.
            if (aadLength == 0) {
                aadLength = 12;

                // derive the AAD from the given values
                aad = new byte[16];
                aad[0] = (byte)(rowId & 0xFF);
                aad[1] = (byte)((rowId >> 8) & 0xFF);
                aad[2] = (byte)((rowId >> 16) & 0xFF);
                aad[3] = (byte)((rowId >> 24) & 0xFF);
                aad[4] = (byte)(padding & 0xFF);
                aad[5] = (byte)((padding >> 8) & 0xFF);
                aad[6] = (byte)((padding >> 16) & 0xFF);
                aad[7] = (byte)((padding >> 24) & 0xFF);
                aad[8] = (byte)((padding >> 32) & 0xFF);
                aad[9] = (byte)((padding >> 40) & 0xFF);
                aad[10] = (byte)((padding >> 48) & 0xFF);
                aad[11] = (byte)((padding >> 56) & 0xFF);
            } else {
                aad = new byte[aadLength];
                in.read(aad, 0, aad.length);
                // AAD bytes taken from the stream are part of length, so they leave the payload
                // count.
                remaining -= aadLength;
            }

            int requiredLength = readInt();
            // Example: length 1000, no stream AAD and a value of 50 leave remaining at 1000 − 56 =
            // 944, the byte count that fillBuffer will read.
            remaining -= (6 + requiredLength);
            // two unused values, then the key strength in bits
            readShort();
            readShort();
            int strength = readShort();
            int method = readShort();

            // Only method values with bit 0 set are handled; for example 3 passes and 2 is
            // rejected.
            if ((method & 0x01) != 0x01) {
                throw new ZlibFormatException(702, "Not implemented.");
            }

            // read enc master key
            byte[] encMasterKey = new byte[readShort()];
            in.read(encMasterKey, 0, encMasterKey.length);

            byte[] iv = new byte[4];
            in.read(iv, 0, iv.length);

            // read tag
            byte[] tag = new byte[readShort()];
            in.read(tag, 0, tag.length);

            cipher = CryptoFactory.createCipher("aes");
            CryptoFactory.setMode(cipher, 1);

            // decrypt enc master key with a key derived from the password
            HashFunction hashFunction = CryptoFactory.createDigest("SHA1");

            hashFunction.reset();
            hashFunction.update(password, 0, password.length);
            // The 20-byte SHA1 digest of the password is expanded by hashFunction to 40 bytes. The
            // first strength/8 of them are kept, for example 32 bytes for a strength of 256.
            byte[] key = hashFunction(hashFunction.digest());

            // first part of the derived bytes is the key
            key = ByteUtils.subArray(key, 0, strength / 8);
            
            decryptor = cipher.buildDecryptor(key, aad);
            byte[] decryptedMasterKey = decryptor.transformFinal(encMasterKey, 0, encMasterKey.length);

            // prepare for decrypting the actual data.
            hashFunction.reset();
            // The second derivation hashes the AAD bytes first, then the master key without its
            // last 16 bytes.
            hashFunction.transformBlock(aad, 0, aadLength, aad, 0);
            hashFunction.update(decryptedMasterKey, 0, decryptedMasterKey.length - 16);
            byte[] finalKey = hashFunction(hashFunction.digest());

            // first part of the derived bytes is the key
            finalKey = ByteUtils.subArray(finalKey, 0, strength / 8);
            
            decryptor = cipher.buildDecryptor(finalKey, aad);

            // The tag is passed through the data decryptor before any payload, so payload
            // decryption continues from that state.
            decryptor.transform(tag, 0, tag.length, tag, 0);

        } catch (Exception ex) {
            throw new ZlibFormatException(199, "Error creating keys.");
        }
    }

    /**
     * Pads the key to the 64-byte SHA1 block twice, once XORed with 0x36 and once with 0x5c,
     * hashes each block separately and concatenates the two digests. Key bytes past the 64th are
     * ignored. buf is key.length * 2 long, which fits the two 20-byte digests exactly for a
     * 20-byte key.
     */
    private byte[] hashFunction(byte[] key) {
        int blocksize = 64;
        byte[] buf = new byte[key.length * 2];
        try {
            // SHA1 of the inner pad xor key
            byte[] temp = new byte[blocksize];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = 0x36;
                if (i < key.length) {
                    temp[i] ^= key[i];
                }
            }
            HashFunction mda = CryptoFactory.createDigest("SHA1");

            byte[] hash = mda.digestBytes(temp);
            System.arraycopy(hash, 0, buf, 0, hash.length);

            // SHA1 of the outer pad xor key
            temp = new byte[blocksize];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = 0x5c;
                if (i < key.length) {
                    temp[i] ^= key[i];
                }
            }
            byte[] outerHash = mda.digestBytes(temp);
            System.arraycopy(outerHash, 0, buf, hash.length, outerHash.length);
            return buf;
        } catch (Exception ex) {
            throw new ZlibFormatException(199, "Error creating keys.");
        }
    }

    private int readShort() throws IOException {
        return readLittleEndian(2);
    }

    private int readInt() throws IOException {
        return readLittleEndian(4);
    }

    /**
     * Reads exactly len bytes one at a time and throws IOException if the stream ends early.
     */
    private int readLittleEndian(int len) throws IOException {
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            int ch = in.read();
            if (ch == -1) {
                throw new IOException("Could not read from underlying input stream.");
            }
            buf[i] = (byte)ch;
        }
        return fromLittleEndian(buf, 0, len);
    }

    private int fromLittleEndian(byte[] bytes, int offset, int count) throws IOException {
        int value = 0;
        // Walks from the last byte down so the first byte ends up least significant; {0x34, 0x12}
        // gives 0x1234. Four bytes with the top bit set yield a negative int.
        for (int i = count - 1; i >= 0; i--) {
            value <<= 8;
            value += (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int read = 0;
        // Delegates to read() byte by byte and stops early at end of stream.
        for (int i = 0; i < length; i++, read++) {
            int value = read();
            if (value == -1) {
                break;
            }
            data[offset + i] = (byte)value;
        }
        // end of stream reached before any byte was read
        if (read == 0 && length > 0) {
            return -1;
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        // This is a loop rather than an if because a refill can report success while leaving
        // bufferLength at 0; refilling continues until bytes arrive or the input ends.
        while (bufferPos >= bufferLength) {
            bufferPos = 0;
            if (!fillBuffer()) {
                return -1;
            }
        }
        return buffer[bufferPos++] & 0xFF;
    }

    private boolean fillBuffer() throws IOException {
        // This local array shadows the field named in, which is why the stream is reached through
        // this.in below.
        byte in[] = new byte[65536];

        // Never asks for more than the payload bytes still outstanding, so reads stop at length.
        int toRead = (int)Math.min(in.length, remaining - bytesRead);
        if (toRead <= 0) {
            bufferLength = 0;
            return false;
        }
        int read = this.in.read(in, 0, toRead);
        if (read < 0) {
            // Nothing is left to serve, so later reads keep returning -1.
            bufferLength = 0;
            return false;
        }

        bytesRead += read;
        // The chunk that brings bytesRead up to remaining is the last one; it goes through
        // transformFinal, which returns its own array.
        if (bytesRead == remaining) {
            try {
                buffer = decryptor.transformFinal(in, 0, read);
            } catch (Exception ex) {
                throw new ZlibFormatException(199, "Error decrypting data.");
            }
            bufferLength = buffer.length;
        } else {
            // decrypt in to bigger buffer
            buffer = new byte[65536 + 16];
            try {
                bufferLength = decryptor.transform(in, 0, read, buffer, 0);
            } catch (Exception ex) {
                throw new ZlibFormatException(199, "Error decrypting data.");
            }
        }
        return true;
    }
}
