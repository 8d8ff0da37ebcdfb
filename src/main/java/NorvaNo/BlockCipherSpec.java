package NorvaNo;

public class BlockCipherSpec  extends CipherSpecBase {
	public BlockCipherSpec() {
		super ();
		legalKeySizes = new SizeRange[1];
		// Only 128-bit keys are allowed.
		legalKeySizes [0] = new SizeRange (128, 128, 0);

		legalBlockSizes = new SizeRange[1];
		// Block sizes run from 64 bits upward in 32-bit steps.
		legalBlockSizes [0] = new SizeRange (64, Integer.MAX_VALUE - 32, 32);

		blockSize = 64;

		feedbackSize = 64;

		keySize = 128;

		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws AuthException {

		// Sizes are in bits.
		byte[] buf = KeyMaterial.generate (keySize / 8);
		setKey (buf);
	}

	@Override
	public void generateIV() throws AuthException {

		// The IV is one block long.
		byte[] buf = KeyMaterial.generate (blockSize / 8);

		setIV (buf);
	}

	@Override
	public CryptoTransform createDecryptor (byte[] key, byte[] iv) throws AuthException {

		// The block size is passed in bytes, but the feedback size stays in bits.
		return new DecryptTransform (key, iv, mode, padding, blockSize / 8, feedbackSize);
	}

	@Override
	public CryptoTransform createEncryptor (byte[] key, byte[] iv) throws AuthException {

		return new EncryptTransform (key, iv, mode, padding, blockSize / 8, feedbackSize);
	}
}
