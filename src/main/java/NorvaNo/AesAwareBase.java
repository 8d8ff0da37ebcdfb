/*
 * Classifies the algorithm named in the cipher settings string. usesAes accepts the three plain
 * AES key sizes and also any GCM variant, while usesAesGcm accepts only the three GCM names.
 */
package NorvaNo;

class AesAwareBase extends CipherComponentBase
{
	///<summary>A byte stream containing cipher settings.</summary>
	protected StringValue cipherSettings = new StringValue();
        	
	public AesAwareBase(Object base, Object instance) {
		super(base, instance);
    }	
	
	/**
	 * GCM names also count as AES here, so code that must treat GCM differently should test
	 * usesAesGcm first.
	 */
	protected boolean usesAes()
	{
		return equalsAlgorithm(cipherSettings.asString(), "AES128") || 
				equalsAlgorithm(cipherSettings.asString(), "AES192") ||
				equalsAlgorithm(cipherSettings.asString(), "AES256") ||
				usesAesGcm() ;
	}

    protected boolean usesAesGcm()
    {
		return equalsAlgorithm(cipherSettings.asString(), "AES128GCM") || 
				equalsAlgorithm(cipherSettings.asString(), "AES192GCM") ||
				equalsAlgorithm(cipherSettings.asString(), "AES256GCM");
    }	
}
