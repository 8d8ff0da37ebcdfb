package NorvaNo;

import java.util.Base64;

/**
 * Base64 text of bytes and back (RFC 4648, the standard alphabet).
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	/** The base64 text of the bytes. */
	public static String encode(byte[] data) {
		// A null array encodes as the empty string.
		return Base64.getEncoder().encodeToString(data == null ? new byte[0] : data);
	}

	/** The bytes of base64 text; line breaks and other white space are skipped. */
	public static byte[] decode(String text) throws Exception {
		// Null decodes to an empty array. The MIME decoder skips characters outside the alphabet,
		// such as line breaks.
		return Base64.getMimeDecoder().decode(text == null ? "" : text.trim());
	}
}
