/*
 * Wraps a GisbSenderCore. The constructor creates the core, passing this object and the client, or
 * this object when none is given, and loads default settings. sendText, sendField and getSetting
 * forward to the core and turn ZlibFormatException into RestRuntimeException. The eight event
 * methods, for info, warning, error, message, data, file, status and record events, each pass the
 * event on to the listener when one was supplied.
 */
package NorvaNo;

public class GisbSender implements GisbSenderEvents {

    private GisbSenderCore component = null;
    private GisbSenderListener listener = null;

    public GisbSender() {
        this(null, null);
    }

    public GisbSender(GisbSenderListener listener) {
        this(listener, null);
    }

    public GisbSender(GisbSenderListener listener, Object client) {
        this.listener = listener;

		
		try { 
			component = new GisbSenderCore(this, (client == null) ? this : client);
        
			// Defaults are set with initializing on. The flag is cleared after the try even when a
			// default throws, and that exception is ignored.
			component.initializing = true;
			component.setActive(false);
			
			// Initialize default values.
			component.setSenderId("");
			component.setReceiverId("");
			component.setCompress(false);
			component.setVersion("1.6");
			component.setMessageId("");
			component.setInputData(new byte[] {});
			// The default receipt options make a signed receipt optional and offer sha1 and md5 as
			// digest choices.
			component.setReceiptOptions("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
            component.setReceiptUrl("");
            component.setReceiptType("gisb-acknowledgement-receipt");
			component.setReceiptData(new byte[] {});
			component.setSigned(false);
			component.setEncodingMode(0);
            component.setUrl("");
			component.setTimeout(60);
			component.setLogDirectory("");
			component.setUserAgent("IPWorks EDI GISBSender Component - www.component-vendor.example");
        }
        catch (ZlibFormatException e) { }
        component.initializing = false;
	}

    /**
     * Builds a CertificateInfo from the text and hands it to setCertificate on the core.
     */
    public void sendText(String message) {
        try {
			component.setCertificate(new CertificateInfo(message));
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    /**
     * Works like sendText, but the CertificateInfo is built from the four given fields.
     */
    public void sendField(int type, String name, String messageId, String orginator) {
        try {
			component.setCertificate(new CertificateInfo(type, name, messageId, orginator));
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public String getSetting(String settingName) {
        try {
			return component.getConfigSetting(settingName);
        }
        catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    /**
     * With no listener, each event is dropped.
     */
    @Override
    public void onInfo(int m_alert, String message) {
        if (listener != null) { listener.onInfo(m_alert, message); }
    }

    @Override
    public void onWarning(int m_alert, String message) {
        if (listener != null) { listener.onWarning(m_alert, message); }
    }

    @Override
    public void onError(int m_alert, String message) {
        if (listener != null) { listener.onError(m_alert, message); }
    }

    @Override
    public void onMessage(String messageId, String originator) {
        if (listener != null) { listener.onMessage(messageId, originator); }
    }

    @Override
    public void onData(String signature, byte[] data) { 
        if (listener != null) { listener.onData(signature, data); }
    }

    /**
     * accepted is passed on as the same array, so any value the listener writes into it is seen by
     * the caller.
     */
    @Override
    public void onFile(byte[] mdHash, String signature, String certId, String issuer, boolean[] accepted) {
        if (listener != null) { listener.onFile(mdHash, signature, certId, issuer, accepted); }
    }

    @Override
    public void onStatus(String message) {
        if (listener != null) { listener.onStatus(message); }
    }

    @Override
    public void onRecord(int recordId, long recordCount, int recordLen, byte[] type) {
        if (listener != null) { listener.onRecord(recordId, recordCount, recordLen, type); }
    }
}
