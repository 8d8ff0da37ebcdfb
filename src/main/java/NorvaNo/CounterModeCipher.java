package NorvaNo;

/**
 * Stream mode built on CipherCore, with an 8-byte block and four key words.
 */
class CounterModeCipher extends BlockCipherMode
{

	private int[] keyWords = new int[4]; 
	private int rounds = 32;

	@Override
	protected void processBlock() throws Exception
	{

		CipherCore.encrypt(workBlock,keyWords,rounds);

	}

	CounterModeCipher(byte[] key, byte[] iv, int offset,int entity,int rounds, int flags) 
	{

		super(iv,8,8,offset,entity,flags);
		CipherCore.expandKey(key, keyWords);
		this.rounds = rounds;

		// Counter mode always runs the forward transform, for decryption as well as encryption.
		useEncrypt = true;
		streamMode = true;

	}    	

}
