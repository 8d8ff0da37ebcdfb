/*
 * Delegates a connection test to a format-specific provider: after initialize, it picks the json,
 * xml or csv provider from the format and calls that provider's TestConnection operation with the
 * item.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class TestConnectionOperation extends RestOperationFactory implements RSBOperation {

	@Override
	public String info() {
		String template_xml = "";
		return template_xml;
	}
	
	@Override
	public void exec(RSBContext ctx) throws RSBException {

		this.initialize(ctx);

		String innerOpName = "";
		String db_xpath = item.getAttr("xpath");
		
		// The format comparison is case-sensitive: any value other than JSON or XML, such as CSV
		// or json, uses the csv provider.
		if (format.equals("JSON"))  { 
			// The JSON provider receives the xpath attribute under the name jsonpath.
			item.setAttr("jsonpath",db_xpath);
			innerOpName += "jsonprovider";
		} else if (format.equals("XML")) {
			innerOpName += "xmlprovider";
		} else {
			innerOpName += "csvprovider";
		}

		// For example, JSON gives jsonproviderTestConnection.
		innerOpName += "TestConnection";
		
		context.call(createOperation(innerOpName), item);		
	}
	
}
