package NorvaNo;

/**
 * A prime modulus of the form q = 2^(32 * (wordCount - 1) + topBit) - c, with c small: the
 * scalars mod q take wordCount 32-bit words, and c is held in its modulusWords low words
 * (wordBits, little-endian). For the Ed448 group order: 14 words, topBit 30, c in 7 words.
 */
class ModulusParams {
	public final int wordCount;
	public final int topBit;
	public final int modulusWords;
	public final int[] wordBits;

	public ModulusParams(int wordCount, int topBit, int modulusWords, int[] lowWords) {
		this.wordCount = wordCount;
		this.topBit = topBit;
		this.modulusWords = modulusWords;
		this.wordBits = lowWords.clone();
	}
}
