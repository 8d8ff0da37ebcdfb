/*
 * Keeps settings for S/MIME work, split between a CryptoOptions object built from the same
 * instance and config, the base settings class, and a local temp-file flag. transformInput routes
 * each entry by its name and by whether it is a query. The public setters forward straight to
 * cryptoOptions, and isTempFileUsed reports the flag that a UseTempFile entry sets.
 */
package NorvaNo;

/**
 * Class holds settings for SMIME operations. 
 */
public class CmsSettings extends SettingsBase {
	CryptoOptions cryptoOptions;
	private String nameSuffix = "";
	private boolean useTempFile = false;
	
	/**
	 * Constructs a CMS settings class. 
	 */
	public CmsSettings(Object rsbInstance, Object config) {
		super(rsbInstance, config);
		cryptoOptions = new CryptoOptions(rsbInstance, config);
	}
	
	@Override
	protected boolean isTempFileUsed() {
		return useTempFile;
	}
	
	public void setUseInternalSecurity(boolean v) {
		cryptoOptions.setUseInternalSecurity(v);
	}
	
	public void setHashAlgorithm(String v) {
		cryptoOptions.setHashAlgorithm(v);
	}
	
	public void setMgf1Hash(String v) {
		cryptoOptions.setMgf1Hash(v);
	}
	
	public void setUsePss(boolean v) {
		cryptoOptions.setUsePss(v);
	}
	
	@Override
	public String getSuffixedName() {
		// An empty nameSuffix, its starting value, falls back to the base class's suffixed name.
		return (nameSuffix.length() > 0) ? getBaseName() + nameSuffix : super.getSuffixedName();
	}
	
	@Override
	protected String transformInput(ConfigEntry config)
			throws ZlibFormatException {
		// Setting either API switch must reach both cryptoOptions and the base class; a query of
		// these names skips this branch and is answered by cryptoOptions alone.
		if (!config.isQuery() && (
				config.nameEquals("UseCryptoAPI") ||
				config.nameEquals("UseInternalSecurityAPI"))) {
			cryptoOptions.configure(config);
			return super.transformInput(config);
		} else if (config.nameEquals("UseCryptoAPI") ||
				config.nameEquals("UseInternalSecurityAPI") ||
				config.nameEquals("UsePSS") || 
				config.nameEquals("UseOAEP") || 
				config.nameEquals("RequirePSS") ||
				config.nameEquals("RequireOAEP") ||
				config.nameEquals("SMIMECapabilities") ||
				config.nameEquals("OAEPRSAHashAlgorithm") ||
				config.nameEquals("OAEPMGF1HashAlgorithm") ||
				config.nameEquals("OAEPParams")) {
			return cryptoOptions.configure(config);
		} else if (config.nameEquals("UseTempFile")) {
			if (!config.isQuery()) {
				useTempFile = config.getBooleanValue();
				return "";
			} else {
				return "" + useTempFile;
			}
		}
		return super.transformInput(config);
	}
}
