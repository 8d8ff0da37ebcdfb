/*
 * Sends an authenticated REST request and routes its response. prepareRequest builds the request
 * settings from the context's inputs, adds a bearer token when one is given, and turns on
 * negotiate authentication for the Negotiate or Kerberos schemes. When streaming is set,
 * createReader returns a TargetWriter and handleData passes each raw chunk to it, keeping a capped
 * copy. Otherwise a JsonWriter parses the response, and in chained mode it is given this request.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

public class HttpAuthRequest extends RestRequestBase 
{
	private boolean streaming;
	private Stream sink;
	private boolean chained = false;
	
	public HttpAuthRequest()
	{
		super();
	}
	
	public HttpAuthRequest(RSBContext context) throws RSBException
	{
		super(context);
	}
	
	@Override
	public void prepareRequest(String urlString) throws RSBException
	{
		// Reuses settings already attached to this request and creates them only when none exist.
		requestConfig = ((requestConfig != null) ? requestConfig : new HttpRequestConfig());
		
		requestConfig.initialize(context.getInputItem(), ConfigParser.readConnectionProperties(context));
		requestConfig.setUrl(urlString);
		requestConfig.setGzipRequest(true);
		applySettings();
		
		// Only a non-empty token adds the header, so a token "abc" becomes "Bearer abc".
		if (!StringUtil.isNullOrEmpty(context.getInput("token")))
		{
			requestConfig.setAuthorization("Bearer " + context.getInput("token"));
		}
		
		// The scheme match ignores case, so "kerberos" and "NEGOTIATE" both turn on negotiate
		// authentication.
		if (StringUtil.equalsIgnoreCase(context.getInput("AuthScheme"), "Negotiate") || StringUtil.equalsIgnoreCase(context.getInput("AuthScheme"), "Kerberos"))
			requestConfig.setNegotiateAuth(true);
		
	}
	
	@Override
	public OutputWriter createReader() throws RSBException
	{
		if (streaming)
			return new TargetWriter(context, sink);
		
		JsonWriter writer = new JsonWriter(context, true);
		// In chained mode the writer gets a reference to this request.
		if (chained)
			writer.setRequest(this);
		return writer;
		
	}

	@Override
	public void handleData(int status, long bytesRead, int flags, byte[] data)
	{
		if (streaming)
		{
			try
			{
				// keep a copy of the response up to the capture limit
				if (this.responseCapture.length() < getMaxCaptureSize())
					this.responseCapture.append(data);
				((TargetWriter)responseWriter).write(data, 0, data.length);
			}
			catch(Exception e)
			{
				// handleData declares no exceptions, so a write failure is stored in error instead
				// of thrown.
				error = e;
			}
		}
		else
		{
			super.handleData(status, bytesRead, flags, data);
		}
	}

	/**
	 * Unbuffered writer that forwards each chunk straight to the given stream.
	 */
	static class TargetWriter extends RawWriter 
	{
		private Stream sink;
		public TargetWriter(RSBContext context, Stream sink) throws RSBException
		{
			super(context);
			
			super.setBuffering(false);
			
			this.sink = sink;
		}
		
		public void write(byte[] data, int offset, int length) throws Exception
		{
			sink.write(data, offset, length);
		}
	}
}
