/*
 * Describes a block cipher with one allowed 128-bit key size and a default 64-bit block. It
 * generates random keys and IVs sized from those bit counts, and builds encrypt or decrypt
 * transforms from its current mode, padding, block size and feedback size.
 */
package NorvaNo;

public class BlockCipherSpec  extends CipherSpecBase {
	public BlockCipherSpec() {
		super ();
		keySizes = new SizeRange[1];
		keySizes [0] = new SizeRange (128, 128, 0);

		blockSizes = new SizeRange[1];
		blockSizes [0] = new SizeRange (64, Integer.MAX_VALUE - 32, 32);

		blockSize = 64;

		feedbackSize = 64;

		keySize = 128;

		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws AuthException {

		// Sizes are in bits.
		byte[] buf = RandomBytes.generate (keySize / 8);
		setKey (buf);
	}

	@Override
	public void generateIv() throws AuthException {

		// The IV is one block long.
		byte[] buf = RandomBytes.generate (blockSize / 8);

		setIv (buf);
	}

	@Override
	public CryptoTransform buildDecryptor (byte[] key, byte[] iv) throws AuthException {

		// blockSize is divided by 8 so the transform receives bytes, and the default 64 passes 8.
		// feedbackSize is passed unchanged.
		return new DecryptTransform (key, iv, mode, padding, blockSize / 8, feedbackSize);
	}

	@Override
	public CryptoTransform buildEncryptor (byte[] key, byte[] iv) throws AuthException {

		return new EncryptTransform (key, iv, mode, padding, blockSize / 8, feedbackSize);
	}
}
