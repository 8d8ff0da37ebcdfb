package NorvaNo;

import java.util.Arrays;

/**
 * A cipher mode and padding run over a block cipher: subclasses supply the block function, which
 * transforms {@link #block} in place, forward or inverse as {@link #runsForward()} says; this class
 * does the chaining (CBC, ECB, OFB, CFB with a feedback segment, CTR), the IV register and the
 * padding of the last block in CBC and ECB (the feedback and counter modes need none).
 */
abstract class BlockCipherBase implements CryptoTransform
{
    static final int MODE_CBC = 1;
    static final int MODE_ECB = 2;
    static final int MODE_OFB = 3;
    static final int MODE_CFB = 4;
    static final int MODE_CTR = 6;

    static final int PADDING_NONE = 1;
    static final int PADDING_PKCS7 = 2;
    static final int PADDING_ZEROS = 3;
    static final int PADDING_ANSIX923 = 4;
    static final int PADDING_ISO10126 = 5;

    /** Block size in bytes. */
    protected final int blockSize;
    /** Bytes of one feedback segment (OFB and CFB). */
    protected final int feedbackSize;
    /** The cipher mode, one of the MODE_ values. */
    protected int operation;
    /** The padding, one of the PADDING_ values. */
    protected int padding;
    /** True when decrypting. */
    protected final boolean decrypting;
    /** The block the block function works on. */
    protected final byte[] block;
    /** When set, a mode that chains needs the IV. */
    protected boolean usesIv = true;
    /** When cleared, CBC and ECB messages are not padded. */
    protected boolean usesPadding = true;

    private final byte[] iv;
    private final byte[] register;
    private final byte[] keystream;
    private int keystreamUsed;
    private byte[] pending = new byte[64];
    private int pendingLength = 0;
    private boolean started = false;

    /**
     * @param iv           the IV (a copy is kept), at least one block for the chaining modes
     * @param blockSize    block size in bytes
     * @param feedbackSize feedback segment in bytes (OFB, CFB)
     * @param mode         the cipher mode
     * @param padding      the padding of CBC and ECB messages
     * @param direction    0 to encrypt, anything else to decrypt
     */
    protected BlockCipherBase(byte[] iv, int blockSize, int feedbackSize, int mode, int padding, int direction)
    {
        this.blockSize = blockSize;
        // A segment of zero, a negative one or one larger than a block falls back to a whole
        // block.
        this.feedbackSize = (feedbackSize > 0 && feedbackSize <= blockSize) ? feedbackSize : blockSize;
        this.operation = mode;
        this.padding = padding;
        this.decrypting = direction != 0;
        this.block = new byte[blockSize];
        this.iv = iv == null ? null : iv.clone();
        this.register = new byte[blockSize];
        this.keystream = new byte[blockSize];
    }

    /** Runs the block function on {@link #block}. */
    protected abstract void processBlock() throws Exception;

    /**
     * True when the block function must run forward: always when encrypting, and when decrypting
     * in the modes that only encrypt the register (OFB, CFB, CTR).
     */
    protected boolean runsForward()
    {
        return !decrypting || operation == MODE_OFB || operation == MODE_CFB || operation == MODE_CTR;
    }

    private boolean isBlockMode()
    {
        return operation == MODE_CBC || operation == MODE_ECB;
    }

    private boolean padded()
    {
        return usesPadding && isBlockMode() && padding != PADDING_NONE;
    }

    private void start() throws AuthException
    {
        if (started)
            return;
        if (operation != MODE_CBC && operation != MODE_ECB && operation != MODE_OFB
                && operation != MODE_CFB && operation != MODE_CTR)
            throw new AuthException("The cipher mode " + operation + " is not supported.");
        if (padding < PADDING_NONE || padding > PADDING_ISO10126)
            throw new AuthException("The padding mode " + padding + " is not supported.");
        // The register is cleared before the IV goes in, so a message started without an IV runs
        // from zeros, not from the last message's state.
        Arrays.fill(register, (byte) 0);
        if (operation != MODE_ECB)
        {
            if (iv == null || iv.length < blockSize)
            {
                // A missing IV is allowed only when usesIv is cleared. An IV that is given but
                // shorter than a block always fails.
                if (usesIv || iv != null)
                    throw new AuthException("The IV must be at least one block (" + blockSize + " bytes) long.");
            }
            else
            {
                System.arraycopy(iv, 0, register, 0, blockSize);
            }
        }
        // Marking the keystream as used up makes the first CTR byte encrypt the counter first.
        keystreamUsed = blockSize;
        started = true;
    }

    private void append(byte[] in, int off, int len)
    {
        if (len <= 0)
            return;
        if (pendingLength + len > pending.length)
            pending = Arrays.copyOf(pending, Math.max(pendingLength + len, pending.length * 2));
        System.arraycopy(in, off, pending, pendingLength, len);
        pendingLength += len;
    }

    private void runBlock() throws AuthException
    {
        try
        {
            processBlock();
        }
        catch (AuthException e)
        {
            // AuthException passes through as it is, and any other failure is wrapped in one, so
            // callers see a single exception type.
            throw e;
        }
        catch (Exception e)
        {
            throw new AuthException("The block cipher failed: " + ZlibFormatException.describe(e));
        }
    }

    @Override
    public int transform(byte[] in, int off, int len, byte[] out, int outOff) throws AuthException
    {
        start();
        append(in, off, len);
        int unit = unitSize();
        // When decrypting a padded message the last block is kept until transformFinal.
        int keep = (decrypting && padded()) ? blockSize : 0;
        int count = pendingLength - keep;
        // Only whole units go through and the rest stays pending. With 8-byte CBC and 20 bytes
        // pending, encryption processes 16 and keeps 4; padded decryption processes 8 and keeps
        // 12.
        count = count <= 0 ? 0 : (count / unit) * unit;
        process(pending, 0, count, out, outOff);
        consume(count);
        return count;
    }

    @Override
    public byte[] transformFinal(byte[] in, int off, int len) throws AuthException
    {
        start();
        append(in, off, len);
        try
        {
            if (isBlockMode())
            {
                // Padding is added before the length check, so an encrypted message can fail the
                // check only when it is unpadded.
                if (!decrypting && padded())
                    addPadding();
                if (pendingLength % blockSize != 0)
                    throw new AuthException("The data is not a whole number of blocks.");
            }
            byte[] out = new byte[pendingLength];
            // In the feedback and counter modes the last partial segment goes through here too;
            // process clips it to what is left.
            process(pending, 0, pendingLength, out, 0);
            consume(pendingLength);
            // Padding is stripped only after the whole message is decrypted, since it sits in the
            // last block.
            if (decrypting && padded())
                out = removePadding(out);
            return out;
        }
        finally
        {
            // The next message starts over from the IV.
            started = false;
            // Pending data is dropped even when an exception is thrown, so a failed message leaves
            // nothing for the next one.
            pendingLength = 0;
        }
    }

    private int unitSize()
    {
        if (isBlockMode())
            return blockSize;
        // CTR works one byte at a time, so transform never holds bytes back waiting for a full
        // block.
        if (operation == MODE_CTR)
            return 1;
        return feedbackSize;
    }

    private void consume(int count)
    {
        // Moves the unprocessed tail to the front of pending.
        System.arraycopy(pending, count, pending, 0, pendingLength - count);
        pendingLength -= count;
    }

    /** Transforms len bytes (whole units, or the final partial segment) from in to out. */
    private void process(byte[] in, int off, int len, byte[] out, int outOff) throws AuthException
    {
        int done = 0;
        while (done < len)
        {
            int n = Math.min(unitSize(), len - done);
            int i = off + done;
            int o = outOff + done;
            switch (operation)
            {
            case MODE_ECB:
                System.arraycopy(in, i, block, 0, blockSize);
                runBlock();
                System.arraycopy(block, 0, out, o, blockSize);
                break;
            case MODE_CBC:
                if (!decrypting)
                {
                    for (int k = 0; k < blockSize; k++)
                        block[k] = (byte) (in[i + k] ^ register[k]);
                    runBlock();
                    System.arraycopy(block, 0, register, 0, blockSize);
                    System.arraycopy(block, 0, out, o, blockSize);
                }
                else
                {
                    System.arraycopy(in, i, block, 0, blockSize);
                    // The cipher text is saved before the block function overwrites block, because
                    // it becomes the next register.
                    byte[] cipherText = Arrays.copyOf(block, blockSize);
                    runBlock();
                    for (int k = 0; k < blockSize; k++)
                        out[o + k] = (byte) (block[k] ^ register[k]);
                    System.arraycopy(cipherText, 0, register, 0, blockSize);
                }
                break;
            case MODE_CFB:
            case MODE_OFB:
            {
                System.arraycopy(register, 0, block, 0, blockSize);
                runBlock();
                byte[] segment = new byte[n];
                for (int k = 0; k < n; k++)
                {
                    segment[k] = (byte) (in[i + k] ^ block[k]);
                }
                // CFB feeds the cipher text back into the register, OFB the cipher output.
                byte[] feedback = operation == MODE_OFB ? Arrays.copyOf(block, n)
                        : (decrypting ? Arrays.copyOfRange(in, i, i + n) : segment);
                // Shifts the register left by n bytes and puts the feedback at the end. With an
                // 8-byte block and a 1-byte segment, seven old bytes move up and one new byte
                // enters.
                System.arraycopy(register, n, register, 0, blockSize - n);
                System.arraycopy(feedback, 0, register, blockSize - n, n);
                System.arraycopy(segment, 0, out, o, n);
                break;
            }
            case MODE_CTR:
                if (keystreamUsed == blockSize)
                {
                    System.arraycopy(register, 0, block, 0, blockSize);
                    runBlock();
                    System.arraycopy(block, 0, keystream, 0, blockSize);
                    keystreamUsed = 0;
                    // Increments the counter as a big-endian number, stopping at the first byte
                    // that does not wrap to zero: ...00 FF becomes ...01 00.
                    for (int k = blockSize - 1; k >= 0 && ++register[k] == 0; k--)
                    {
                        // carry into the next byte
                    }
                }
                out[o] = (byte) (in[i] ^ keystream[keystreamUsed++]);
                break;
            default:
                throw new AuthException("The cipher mode " + operation + " is not supported.");
            }
            done += n;
        }
    }

    private void addPadding()
    {
        // Always 1 to blockSize bytes: a message that already fills its blocks gets one full block
        // more, so the last byte can always be read as a count. With 8-byte blocks and 13 bytes
        // pending, count is 3.
        int count = blockSize - pendingLength % blockSize;
        // Zero padding adds nothing to a message that already fills its blocks.
        if (padding == PADDING_ZEROS && count == blockSize)
            return;
        byte[] pad = new byte[count];
        switch (padding)
        {
        case PADDING_PKCS7:
            Arrays.fill(pad, (byte) count);
            break;
        case PADDING_ANSIX923:
            pad[count - 1] = (byte) count;
            break;
        case PADDING_ISO10126:
            System.arraycopy(RandomBytes.generate(count - 1), 0, pad, 0, count - 1);
            pad[count - 1] = (byte) count;
            break;
        default:
            break;
        }
        append(pad, 0, count);
    }

    private byte[] removePadding(byte[] data) throws AuthException
    {
        // Zero padding cannot be told apart from data, so it is left in place.
        if (padding == PADDING_ZEROS)
            return data;
        if (data.length == 0)
            throw new AuthException("Padding is invalid: the message is empty.");
        int count = data[data.length - 1] & 0xFF;
        // The count must be 1 to blockSize and fit inside the message.
        if (count < 1 || count > blockSize || count > data.length)
            throw new AuthException("Padding is invalid and cannot be removed.");
        // ISO 10126 filler is random, so only PKCS7 and ANSI X9.23 check the bytes before the
        // count.
        for (int k = data.length - count; k < data.length - 1; k++)
        {
            if ((padding == PADDING_PKCS7 && (data[k] & 0xFF) != count)
                    || (padding == PADDING_ANSIX923 && data[k] != 0))
                throw new AuthException("Padding is invalid and cannot be removed.");
        }
        return Arrays.copyOf(data, data.length - count);
    }
}
