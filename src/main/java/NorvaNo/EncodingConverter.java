package NorvaNo;

import java.util.Base64;

/**
 * Converts bytes to and from a text encoding: format 8 is hexadecimal, format 14 Base64.
 * {@link #convert(int)} with 1 encodes the decoded data, with 2 decodes the encoded data. Base64
 * output is broken into MIME lines of 76 characters unless line wrapping is turned off; strict
 * decoding fails on characters outside the encoding, lenient decoding skips them.
 */
class EncodingConverter {
    private static final int FORMAT_HEX = 8;
    private static final int FORMAT_BASE64 = 14;

    /**
     * Empty arrays, not null, so a convert before any setter works on no data.
     */
    private byte[] decoded = Constants.EMPTY_BYTES;
    private byte[] encoded = Constants.EMPTY_BYTES;
    private int format;
    private boolean strict;
    private boolean wrapLines = true;

    /** The owner and the settings of the component that uses the converter; it needs neither. */
    public EncodingConverter(Object owner, Object config) {
    }

    public void setDecodedData(byte[] data, int offset, int length) {
        decoded = ByteUtils.subArray(data, offset, length);
    }

    public void setEncodedData(byte[] data, int offset, int length) {
        encoded = ByteUtils.subArray(data, offset, length);
    }

    public byte[] getDecodedData() {
        return decoded;
    }

    public byte[] getEncodedData() {
        return encoded;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setStrictDecoding(boolean strict) {
        this.strict = strict;
    }

    public void setWrapLines(boolean wrapLines) {
        this.wrapLines = wrapLines;
    }

    /** 1 encodes, 2 decodes. */
    public void convert(int direction) throws ZlibFormatException {
        // The format is checked before the direction, so an unknown format fails whatever the
        // direction.
        if (format != FORMAT_HEX && format != FORMAT_BASE64) {
            throw new ZlibFormatException(500, "Unsupported encoding format.");
        }
        if (direction == 1) {
            // Hex ignores wrapLines. The MIME encoder separates lines of 76 characters with CRLF
            // and puts no break after the last line.
            encoded = format == FORMAT_HEX ? ByteUtils.encode(FORMAT_HEX, decoded)
                : (wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(decoded);
        } else if (direction == 2) {
            decoded = format == FORMAT_HEX ? decodeHex() : decodeBase64();
        } else {
            throw new ZlibFormatException(500, "Unknown conversion: " + direction);
        }
    }

    private byte[] decodeHex() {
        if (strict) {
            return ByteUtils.decode(FORMAT_HEX, encoded);
        }
        // Lenient: only hex digits are kept, so spaces, colons or line breaks between them are
        // skipped; "0a 1b" decodes like "0a1b".
        StringBuilder digits = new StringBuilder();
        for (byte b : encoded) {
            if (Character.digit((char) (b & 0xFF), 16) >= 0) {
                digits.append((char) (b & 0xFF));
            }
        }
        // a lone last digit is no whole byte
        if (digits.length() % 2 != 0) {
            // For example "abc" becomes "ab", one byte.
            digits.setLength(digits.length() - 1);
        }
        return ByteUtils.decode(FORMAT_HEX, ByteUtils.stringToBytes(digits.toString()));
    }

    private byte[] decodeBase64() {
        try {
            // The MIME decoder skips characters outside the Base64 alphabet.
            if (!strict) {
                return Base64.getMimeDecoder().decode(encoded);
            }
            // line breaks are part of wrapped Base64, anything else outside the alphabet is not
            return Base64.getDecoder().decode(ByteUtils.bytesToString(encoded).replaceAll("[\\r\\n]", ""));
        } catch (IllegalArgumentException e) {
            // Both decoders report bad input as IllegalArgumentException; here it becomes code
            // 500, as do the format and direction errors.
            throw new ZlibFormatException(500, "Invalid Base64 data: " + e.getMessage());
        }
    }
}
