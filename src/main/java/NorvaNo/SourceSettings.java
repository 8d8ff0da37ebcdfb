/*
 * Settings holder that can be built from a region, an endpoint and a request style, and opens its
 * input stream on request.
 */
package NorvaNo;

import java.io.InputStream;

public class SourceSettings extends SettingsBase {

    public SourceSettings(boolean canEncode, BaseWrapper wrapper) {
        super(canEncode, wrapper);
    }
    
    public SourceSettings() {
        this("", "", "");
    }
    
    public SourceSettings(String region, String endpoint, String requestStyle) {
        super();
        setRegion(region);
        // An empty endpoint leaves the inherited endpoint unchanged.
        if(endpoint.length()>0)
            setEndpoint(endpoint);
        setRequestStyle(requestStyle);
    }
    
    public InputStream openStream() {
        return getInputStream(); 
    }
}
