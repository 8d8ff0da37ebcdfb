/*
 * Loads text from a URI or from the text input and feeds it to the handler and/or listener. write
 * and flushAndCheck store failures in error instead of throwing, and load throws the stored error
 * at the end. For a local file with utf8 off, load reads and decodes the bytes itself; otherwise
 * it builds a query on a copy of the input item, picks an observer or output stream, runs it by
 * driver type and downloads into the writer. close marks the loader closed, flushes and cancels
 * the writer, and a load that fails after close does not rethrow its exception.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class UriDataLoader
{
	protected Result2 writer = null;
	ChunkedWriter pagingState = null;
	protected TextSink handler;
	protected XmlTableHandler listener;
	protected RSBException error = null;
	private boolean closed = false;
	protected boolean parseData = true;
	protected boolean utf8 = true;
	protected boolean flushed = false;
	protected String encoding = "NONE";
	private ErrorResponseParser resultCheck;
	
	protected void load(RSBContext context, String uri) throws RSBException
	{
		BaseConnection conn = (BaseConnection)context.getObject("connection");
		// closed, error and flushed are reset on each call, so a reused loader starts fresh.
		closed = false;
		error = null;

		// parse input vars
		String fileLocation = context.getInput("filelocation");
		String uriText = context.getInput("text");
		boolean ignorecontenttype = StringUtil.toBoolean(context.getInput("ignorecontenttype"),false);
		// Content checks are ignored only when the parsedata input is false; parsedata defaults to
		// true.
		boolean ignorecontentchecks = (StringUtil.toBoolean(context.getInput("parsedata"),true) == false);

		flushed = false;
		
		// At least one source is required, and uri wins when both are given.
		if (StringUtil.isNullOrEmpty(uri) && StringUtil.isNullOrEmpty(uriText))
		{
			throw ExceptionHelper.newException(new ErrorDetail("The uri or text attribute must be specified."));
		}
		else if (!StringUtil.isNullOrEmpty(uri))
		{
			// load data from the URI
			boolean error = false;
			try
			{
				// parse the provided URI parameter to determine what type of
				// request is being asked for
				DriverType driverType = UriParser.resolve(uri, conn);

				// make sure a driver was detected
				if (driverType == DriverTypes.UNRESOLVED)
				{
					throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE,
							327683,
							"Could not resolve URI " + uri + ", check that a file exists there"));
				}
				else if (driverType == DriverTypes.LOCAL_FILE)
				{
					uri = StringUtil.resolvePath(fileLocation, StringUtil.toFilePath(uri));

					// With utf8 on, the default, local files skip this branch and go through the
					// query with a TextDecoder.
					if (!utf8)
					{
						// load the file directly
						byte[] rawData = StringUtil.readBytes(context, uri);
						boolean[] canUseUTF8 = new boolean[1];
						int[] charsRead = new int[1];

						// detectEncoding, given a utf-8 default, fills the one-element arrays as
						// out-parameters.
						String codepage = TextDecoder.detectEncoding(rawData,
								"utf-8",
								canUseUTF8,
								charsRead);

						// the detected offset is only skipped when the check succeeded
						if (!canUseUTF8[0])
							charsRead[0] = 0;

						uriText = StringUtil.decode(rawData,
								charsRead[0],
								rawData.length - charsRead[0],
								codepage);

						// apply desired encoding
						if (encoding.equals("BASE64"))
							uriText = StringUtil.encodeBase64(uriText);
						else if (encoding.equals("HTML"))
							uriText = StringUtil.encodeHtml(uriText);
						else if (encoding.equals("XML"))
							uriText = StringUtil.encodeXml(uriText);

						// write the text to the destination handler and flush
						write(uriText);
						if (parseData)
							flushAndCheck();

						// Returning here still runs the finally block, so a write or flush error
						// stored in this.error is thrown.
						return;
					}
				}

				// prepare the request
				RSBItem inputItem = context.createItem();
				// A copy is used so that setting URI and the path attributes does not alter the
				// context's input item.
				StringUtil.copyItem(context.getInputItem(), inputItem, false);

				inputItem.setAttr("URI", uri);

				// build the query execution
				ItemHelper.configureItem(context, inputItem, (Connection2)conn);
				QueryExecutor2 queryCtx = new QueryExecutor2(context, inputItem);

				// handler takes priority over listener, and either is wrapped in ResultAdapter
				// when parseData is off. With neither set, LimitedChunkWriter is attached only
				// when content checks are ignored.
				if (handler != null)
				{
					inputItem.appendAttr("errorcodepath", inputItem.getAttr("resultcodexpath"));
					inputItem.appendAttr("successcodepath", inputItem.getAttr("resultsuccesscode"));
					inputItem.appendAttr("errormessagepath", inputItem.getAttr("errormsgxpath"));
					// flushAndCheck later asks this parser for an error, and it takes precedence
					// over the XmlDocumentHandler property checks.
					resultCheck = new ErrorResponseParser(inputItem);

					if (parseData)
						queryCtx.setObserver(handler);
					else
						queryCtx.setObserver(new ResultAdapter(handler));
				}
				else if (listener != null)
				{
					if (parseData)
						queryCtx.setOutputStream(listener);
					else
						queryCtx.setOutputStream(new ResultAdapter(listener));
				}
				else if (ignorecontentchecks)
				{
					queryCtx.setObserver(new LimitedChunkWriter(this));
				}

				// execute the query
				if (driverType == DriverTypes.HTTP || driverType == DriverTypes.HTTPS)
				{
					pagingState = new ChunkedWriter(queryCtx, handler);

					pagingState.setIgnoreContentType(ignorecontenttype);

					writer = queryCtx.execute(pagingState);
				}
				else if (driverType == DriverTypes.LOCAL_FILE)
					writer = queryCtx.execute(new TextDecoder(queryCtx));
				else
				{
					// check that a cloud entry is using valid encoding settings
					checkCloudEncoding(true, utf8);

					writer = queryCtx.execute();
				}

				// read the file into the handler or listener
				FileEntry descriptor = new FileEntry(queryCtx.getDriverType(), queryCtx.getCdataPath());
				// Pushes the content into whichever observer or stream was attached above.
				writer.download(descriptor);

				if (parseData)
					flushAndCheck();
			}
			catch (Exception ex)
			{
				error = true;
				// After close, the exception is dropped and the flag cleared, so finally may still
				// throw a stored error.
				if (closed == false)
					throw ExceptionHelper.asRsbExceptionDefault(ex);
				// a loader that was closed meanwhile still reports a pending error
				error = false;
			}
			finally
			{
				// Runs on every path, including the early return and rethrown exceptions.
				closeWriter();

				if (!error && this.error != null)
					throw this.error;
			}
		}
		else
		{
			// load data from text parameter
			// apply desired encoding
			if (encoding.equals("BASE64"))
				uriText = StringUtil.encodeBase64(uriText);
			else if (encoding.equals("HTML"))
				uriText = StringUtil.encodeHtml(uriText);
			else if (encoding.equals("XML"))
				uriText = StringUtil.encodeXml(uriText);

			// write the text to the destination handler and flush
			write(uriText);
			if (parseData)
				flushAndCheck();

			if (this.error != null)
				throw this.error;
		}
	}
	
	/**
	 * Throws only for a cloud source read without UTF-8.
	 */
	private static void checkCloudEncoding(boolean isCloudDriver, boolean encodeUTF8) throws RSBException
	{
		if (isCloudDriver && !encodeUTF8)
		{
			throw ExceptionHelper.newException(new ErrorDetail("Cloud sources that do not use UTF-8 encoding are not supported at this time."));
		}
	}
	
	private void closeWriter()
	{
		if (writer != null)
		{
			writer.close();
		}
	}
	
	/**
	 * The closed flag makes repeat calls no-ops. It is set before flushing, so a load failing
	 * afterwards drops its exception; any exception here is ignored.
	 */
	public void close()
	{
		if (closed)
			return;
		
		try
		{
			closed = true;
			flushAndCheck();
			
			if( writer != null )
				writer.cancel();
		}
		catch (Exception ex)
		{
			//errors while shutting down are ignored
		}
		
	}
	
	/**
	 * Writes to both targets when both are set, and an RSBException is stored in error, replacing
	 * any earlier one.
	 */
	public void write(String data)
	{
		try
		{
			if( handler != null )
			{
				handler.write(data);
			}
			
			if( listener != null )
			{
				listener.write(data);
			}
		}
		catch(RSBException ex)
		{
			error = ex;
		}
	}
	
	/**
	 * Result checks run only with a handler and no earlier error. resultCheck is used when
	 * present; otherwise an XmlDocumentHandler whose resultcodexpath "500" differs from
	 * resultsuccesscode "200" throws code 327685, and with no result code a non-empty
	 * errormsgxpath throws. Failures land in error.
	 */
	public void flushAndCheck()
	{
		try
		{
			if (this.handler != null)
			{
				if (this.error == null)
				{
					if (resultCheck != null)
					{
						RSBException ex = resultCheck.getException();
						if (ex != null)
							throw ex;
					}
					else if (handler instanceof XmlDocumentHandler)
					{
						// throw if getting an error code or error message
						if (StringUtil.isNullOrEmpty(((XmlDocumentHandler)handler).getProperty("resultcodexpath")))
						{
							if (StringUtil.isNullOrEmpty(((XmlDocumentHandler)handler).getProperty("errormsgxpath")) == false)
								throw ExceptionHelper
										.newException(new ErrorDetail(327685, ((XmlDocumentHandler)handler).getProperty("errormsgxpath")));
						}
						else if (StringUtil.equalsIgnoreCase(((XmlDocumentHandler)handler).getProperty("resultcodexpath"),
								((XmlDocumentHandler)handler).getProperty("resultsuccesscode")) == false)
							throw ExceptionHelper
									.newException(new ErrorDetail(327685, ((XmlDocumentHandler)handler).getProperty("errormsgxpath")));
					}
				}// end if error == null
				
				// One flushed flag covers both targets, so after the handler is flushed the
				// listener is not.
				if (!flushed)
				{
					this.handler.flush();
					flushed = true;
				}
			}
			
			if (this.listener != null && !flushed)
			{
				this.listener.flush();
				flushed = true;
			}
		}
		catch(RSBException ex)
		{
			error = ex;
		}
		catch (Exception ex)
		{
			// Non-RSB exceptions are wrapped in PostException before being stored.
			error = new PostException(ex);
		}
	}
}
