/*
 * Authenticates to SharePoint and returns a security cookie and expiry as outputs. exec validates
 * inputs (user, password and site URL, or only the site URL under SSO), then chooses ADFS login
 * for the "SharePointOnPremise" edition and online login for any other. Both logins return a
 * {cookie, expires} pair that writeOutputs writes and pushes as one item. context, logger and
 * connectionId are set at the start of exec and later read by loginOnline for logging.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class SharePointAuthOperation implements SpOperation, RSBOperation
{

	public String info()
	{
		return "";
	}
	
	private RSBContext context;
	private HttpTransport logger;
	private String connectionId;
	
	public void exec(RSBContext context) throws RSBException
	{
		this.context = context;
		// The "connection" object must be a Connection2; its transport is the log target.
		this.logger = ((Connection2)this.context.getObject("connection")).getTransport();
		
		this.connectionId = context.getInput("ConnectionId");
		String user = context.getInput("user");
		String password = context.getInput("password");
		String siteURL = context.getInput("siteurl");
		// Spaces are stripped, so "SharePoint OnPremise" also selects ADFS, matched without regard
		// to case.
		String edition = StringUtil.replace(context.getInput("edition")," ","");
		boolean useSso = ( StringUtil.toBoolean(context.getInput("usesso"), false) );
		
		if (!useSso)
		{	
			if(StringUtil.isNullOrEmpty(user) || StringUtil.isNullOrEmpty(password) || StringUtil.isNullOrEmpty(siteURL))
			{
				throw ExceptionHelper.invalidArgument("The user, password, or site URL cannot be empty.");
			}
		}
		else
		{
			if(StringUtil.isNullOrEmpty(siteURL))
			{
				throw ExceptionHelper.invalidArgument("The site URL cannot be empty.");
			}
		}

		String[] output = null;
		try{
			
			if( StringUtil.equalsIgnoreCase("SharePointOnPremise",edition) )
			{
				output = loginAdfs(context, user, password, siteURL);
				
			}
			else
			{
				output = loginOnline(context, user, password, siteURL, useSso);
			}
			
		}catch(RSBException ex){
			
			// Only SSL handshake failures are rewrapped, with a message from getErrorMessage and
			// the original kept as cause; any other RSBException is rethrown unchanged.
			if( ex.getMessage().contains("Cannot conclude ssl handshake.") )
			{
				throw ExceptionHelper.newExceptionWithCause(new ErrorDetail( StringUtil.getErrorMessage(ex) ), ex);
			}
			throw ex;
		}
		
		writeOutputs(context, output[0], output[1]);
		
	}

	/**
	 * 	Gets the online authentication cookies using a SharePointAuthRequest.
	 */
	private String[] loginOnline(RSBContext context,
									String user,
									String password,
									String siteURL,
									boolean useSso	) throws RSBException
	{
		SharePointAuthRequest auth = new SharePointAuthRequest(this);

		//apply the connection settings from the context
		ProviderSettings.applyConnectionSettings(context, auth);
		
		auth.setUser(user);
		auth.setUrl(siteURL);
		auth.config("SPOnlineAuth=true");

		auth.setPassword(password);

		String stsURL = context.getInput("stsURL");
		if ( !StringUtil.isNullOrEmpty(stsURL) )
		{
			auth.config("SPOnlineSTS="+stsURL);
		}
		
		//proceed with sso authentication for the given site
		if (useSso)
		{
			auth.config("SPOnlineSSO=true");
			auth.config("FollowRedirects=1");
		}
		
		if ( StringUtil.toBoolean(context.getInput("usesystemsspi"), false) )
		{
			auth.config("UseSystemSSPI=True");
		}

		try{
			// The record is read only when a log file input is set, and any exception here is
			// swallowed so logging can't abort authentication.
			if ( !StringUtil.isNullOrEmpty( context.getInput("logfile") ) )
			{
				String record = auth.config("RecordToString");
				if ( !StringUtil.isNullOrEmpty(record) )
				{
					//combine the prefix and record in a single log call
					this.logger.log(2, LogCategory.AUTH.forConnection(this.connectionId), StringUtil.formatForLog(record)+"\r\n");
				}
			}
		}catch(Exception ex){}//ignore logging errors
		
		// Returned as [cookie, expires], the order writeOutputs expects.
		String cookie = auth.config("SPOnlineSecurityCookies");
		String expires = auth.config("SPOnlineSecurityExpires");
		
		return new String[]{cookie,expires};
	}
	
	/**
	 * 	Apply ADFS Authentication and return the security cookie.
	 */
	private String[] loginAdfs(RSBContext context, String user, String password, String siteURL) throws RSBException
	{
		String xRssSsoProperties = context.getInput("SSOProperties");
		String relyingPartyAddress = null;

        try
        {
        	//set up the sso parser
            SsoPropertyParser parser = new SsoPropertyParser(xRssSsoProperties);
            
            //iterate through the sso properties
            SsoProperty prop = parser.next();
            while (prop != null)
            {
                // The first property named URNAddress or RelyingParty, in any case, wins, and
                // later ones are skipped.
                if (StringUtil.equalsIgnoreCase("URNAddress", prop.name) || StringUtil.equalsIgnoreCase("RelyingParty", prop.name))
                {
                    relyingPartyAddress = prop.value;
                    break;
                }
                prop = parser.next();
            }
        }
        catch (Exception ex)
        {
        	throw ExceptionHelper.asRsbExceptionDefault(ex);
        }

        // ADFS gets a fresh item copied from the input with authscheme forced to NONE, leaving the
        // context's input item untouched.
        RSBItem input = context.createItem();
        input.copyFrom( context.getInputItem() );
        input.setAttr("authscheme", "NONE");

		String samlServerUrl = context.getInput("SSOLoginUrl");
		if (StringUtil.isNullOrEmpty(samlServerUrl))
			throw ExceptionHelper.invalidArgument("The SSOLoginUrl must be specified to use SharePoint premise ADFS Authentication.");
		
		if (StringUtil.isNullOrEmpty(relyingPartyAddress))
			throw ExceptionHelper.invalidArgument("The RelyingParty must be specified to use SharePoint premise ADFS Authentication.");

		int timeoutSeconds = ConfigParser.getTimeout(context);
		
		return AdfsAuthenticator.authenticate(user, password, siteURL, input, samlServerUrl, relyingPartyAddress, timeoutSeconds);
	}
	
	/**
	 * 	Apply the two outputs (cookie OUT and expires OUT) that exist for both
	 * 	on-premise and online versions of this operation.
	 */
	private void writeOutputs(RSBContext context, String cookie, String expires) throws RSBException
	{
		//write the outputs from the authentication
		context.setOutput("cookie", cookie);
		
		if( StringUtil.isNullOrEmpty(expires) )
		{
			context.setOutput("expires", "");
		}
		else
		{
			// The parsed time's milliseconds are converted to seconds, then to whole minutes by
			// integer division: 179,000 ms gives 179 s, then 2.
			long time = Clock.parse(expires).getTimeInMillis() / 1000L;
			long expiresIn = time / 60L;
			context.setOutput("expires", (""+expiresIn));
		}
		
		// Emits cookie and expires together as a single output item.
		context.pushItem();
	}
	
}
