/*
 * Configuration whose only customization is setting type code 7.
 */
package NorvaNo;

class SevenTypeConfig extends ConfigBase {

	public SevenTypeConfig() {
		super.setTypeCode(7);
	}

}
