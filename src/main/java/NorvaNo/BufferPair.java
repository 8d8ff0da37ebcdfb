/*
 * Holds an input word buffer loaded from a byte array at a start index, an output buffer copied
 * from another, and a length, all replaced together by set.
 */
package NorvaNo;

class BufferPair extends BaseValue {
	///通过对象内部管理实现缓冲操作
	private WordBuffer inBuf = new WordBuffer();
	private WordBuffer outBuf = new WordBuffer();
	private int length;
	
	public BufferPair() {
		
	}

	public void set(byte[] zlibBuffer, int startIndex, WordBuffer dflBuffer, int m) {
		this.inBuf.load(zlibBuffer, startIndex);

		this.outBuf.copyFrom(dflBuffer);
		
		this.length = m;
	}			
}
