/*
 * Holds the key, the IV and the size settings that block cipher subclasses share. It checks
 * requested key and block sizes against the allowed ranges the subclass sets, and passes key and
 * IV to abstract factory methods. Callers may set sizes or key material first. getEncryptor and
 * getDecryptor fill in any missing key or IV through the subclass generators before they build a
 * transform.
 */
package NorvaNo;

/**
 * An abstract class for block ciphers with validated key and block sizes.
 */
public abstract class AbstractCipher {

	protected int keySize;
	protected int blockSize;
	protected int keyBitLength;

	protected byte[] key = null;
	protected byte[] iv = null;


	/**
	 * Allowed size ranges; the subclass must fill these before any size check, since both checks
	 * read the arrays directly.
	 */
	protected SizeRange[] blockSizes;
	protected SizeRange[] keySizes;
	protected int nonceSize;
	protected int tagSize;

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int size) throws AuthException {
		if (!isValidKeySize(size)) {
			throw new AuthException("Key size is not valid for this algorithm.");
		}
		this.keySize = size;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int bs) throws AuthException {
		if (!isValidBlockSize(bs)) {
			throw new AuthException("Block size is not valid for this algorithm.");
		}
		this.blockSize = bs;
	}

	public void setKeyBitLength(int keyBitLength) {
		this.keyBitLength = keyBitLength;
	}

	public void setKey(byte[] key) throws AuthException {
		setKeyBitLength(key.length * 8);
		// A copy is stored, so later changes to the caller's array do not reach the cipher.
		this.key = key.clone();
	}

	public void setIv(byte[] iv) throws AuthException {
		// The block size comes from the IV length in bits, so a 16-byte IV must match a block size
		// of 128 in blockSizes, or AuthException is thrown before the IV is kept.
		setBlockSize(iv.length * 8);
		this.iv = iv.clone();
	}

	public void setNonceSize(int size) {
		nonceSize = size;
	}

	public void setTagSize(int size) {
		tagSize = size;
	}

	/**
	 * Returns the subclass specific encryptor, generating the key material first when it is not set.
	 *
	 * @return Encryptor
	 * @throws AuthException
	 */
	public CryptoTransform getEncryptor() throws AuthException {
		// A key is generated only when none is set, so a key given through setKey is reused across
		// calls.
		if (key == null) {
			generateKey();
		}

		if (iv == null) {
			generateIv();
		}

		return buildEncryptor(key, iv);
    }

	public CryptoTransform getDecryptor() throws AuthException {
		if (key == null) {
			generateKey();
		}

		if (iv == null) {
			generateIv();
		}

		return buildDecryptor(key, iv);

	}

	public abstract void generateKey() throws AuthException;

	public abstract void generateIv() throws AuthException;

    public abstract CryptoTransform buildEncryptor(final byte[] key, final byte[] iv) throws AuthException;

	public abstract CryptoTransform buildDecryptor(final byte[] key, final byte[] iv) throws AuthException;

	//Checks if the input keyize to be set is a valid key size
	public boolean isValidKeySize(int size) {
		for (int i = 0; i < keySizes.length; i++) {
			SizeRange range = keySizes[i];

			// Tests min, min+step, and so on, until a value reaches or passes max; e.g. min 128,
			// max 256, step 64 accepts 128, 192 and 256. With a step of zero or less, only min is
			// tested.
			for (int j = range.getMin(); ; j += range.getStep()) {
				if (j == size) {
					return true;
				}
				if (j >= range.getMax() || range.getStep() <= 0) {
					break;
				}
			}

		}
		return false;
	}

	private boolean isValidBlockSize(int size) {
		for (int i = 0; i < blockSizes.length; i++) {
			SizeRange range = blockSizes[i];

			if (range.getStep() > 0) {
				for (int j = range.getMin(); j <= range.getMax(); j += range.getStep()) {
					if (j == size) {
						return true;
					}
				}
			} else {
				// Without a positive step, only the two endpoints count as valid.
				if (size == range.getMin() || size == range.getMax()) {
					return true;
				}
			}

		}
		return false;
	}
}
