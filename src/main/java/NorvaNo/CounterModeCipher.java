package NorvaNo;

/**
 * Counter mode over XTEA (BlockTransform), with an 8-byte block and four key words.
 */
class CounterModeCipher extends BlockCipherBase
{

	private int[] keyWords = new int[4]; 
	private int rounds = 32;

	@Override
	protected void processBlock() throws Exception
	{

		BlockTransform.encryptBlock(block, keyWords, rounds, 1);

	}

	CounterModeCipher(byte[] key, byte[] iv, int offset,int entity,int rounds, int flags) 
	{

		super(iv,8,8,offset,entity,flags);
		BlockTransform.expandKey(key, keyWords);
		this.rounds = rounds;

		// Counter mode always runs the forward transform, for decryption as well as encryption.
		operation = MODE_CTR;

	}    	

}
