package NorvaNo;

class AesAwareBase extends CipherComponentBase
{
	///<summary>A byte stream containing cipher settings.</summary>
	protected ByteStream cipherSettings = new ByteStream();
        	
	public AesAwareBase(Object base, Object instance) {
		super(base, instance);
    }	
	
	/**
	 * Any AES key size counts, including the GCM variants.
	 */
	protected boolean usesAes()
	{
		return equalsAlgorithm(cipherSettings.getText(), "AES128") || 
				equalsAlgorithm(cipherSettings.getText(), "AES192") ||
				equalsAlgorithm(cipherSettings.getText(), "AES256") ||
				usesAesGcm() ;
	}

    /**
     * True only for the GCM forms of the three AES key sizes.
     */
    protected boolean usesAesGcm()
    {
		return equalsAlgorithm(cipherSettings.getText(), "AES128GCM") || 
				equalsAlgorithm(cipherSettings.getText(), "AES192GCM") ||
				equalsAlgorithm(cipherSettings.getText(), "AES256GCM");
    }	
}
