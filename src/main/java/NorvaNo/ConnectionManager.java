/*
 * Builds a connection for one endpoint from a configuration string and creates a request context
 * (RSBContext) for each call to createContext. The constructor builds the connection handler, the
 * transport on top of it and the session handler on top of that transport, then reads several
 * settings into static fields that every instance shares, so the last instance built decides them.
 * createContext copies the current HTTP request's method and user agent, plus proxy and SSL
 * settings from the configuration, into a ContextBuilder. The static helpers fill a builder's
 * "_input" item from a map, and keep an operation registry with one item slot per operation index.
 */
package NorvaNo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * 
@hidden
*/
public class ConnectionManager implements ConnectionSource
{
    /**
     * Static and shared by all instances; each constructor sets it again from configuration, and
     * the platform check below can force it to true.
     */
    public static boolean useNativeCaller = false;

    public static String  sessionKey = "";
    public static String  userName = "";
    public static String  password = "";
    public static String  serverName = "";
    public static String  databaseName = "";
    public static String  logPath = "";
    public static String  logLevel = "";
    public static String  traceInfo = "";
    public static String  clientVersion = "";
    public static boolean parseQueryStringForPost = true;

    /**
     * Static values shared by every connection; the constructor overwrites only
     * parseQueryStringForPost, and only when that setting is non-empty.
     */
    private File tempFiles[] = null;

    private static Set cachedKeys = null;

    public static String platform = "Java";

    /**
     * Constructs a Connection Manager.
     * @exception RSBException if the configuration cannot be applied
     * @param config The RST configuration
     * @param endpoint The RST endpoint
     */
    public ConnectionManager(String config, String endpoint) throws RSBException
    {
        // A null config is stored as an empty string, so later code can always parse configString.
        if( config == null)
            configString = "";
        else
            configString = config;
        this.endpoint = endpoint;
        // Each setting below comes from StringUtil.coalesce with this connection's own config
        // value given first and the global setting second.
        HostConfig cp = new HostConfig( configString );

        //create session and connection handler
        connectionHandler = new ConnectionHandler( this );
        transport = new HostTransport( connectionHandler );
        
        // The handler is built before the transport and the transport before the session handler,
        // because each constructor takes the one before it.
        sessionHandler = new JarTypeFinder( this.endpoint, transport );
        
        useNativeCaller = "true".equalsIgnoreCase( StringUtil.coalesce( cp.get( "use_native_java_caller" ), GlobalSettings.get( "use_native_java_caller" ) ) );
        String platform = StringUtil.coalesce( cp.get( "platform" ), GlobalSettings.get( "platform" ) );
        if(  platform != null )
        {
            // Choosing "google_app_engine" turns the native caller on even when
            // use_native_java_caller is false.
            if( platform.equalsIgnoreCase( "google_app_engine" ) )
                useNativeCaller = true;
            ConnectionManager.platform = platform;
        }

        String useManagedSecurityAPI = StringUtil.coalesce( cp.get( "use_managed_security_api" ), GlobalSettings.get( "use_managed_security_api" ) );

        if( !StringUtil.isNullOrEmpty( useManagedSecurityAPI ) )
        {
            // apply the setting to the security configuration
            SecurityConfig smf = new SecurityConfig();
            // The value is applied and then read back; when the read-back value is not true,
            // revert(1) is called.
            smf.config( "UseManagedSecurityAPI=" + useManagedSecurityAPI );

            // revert the setting when the resulting value is not true
            if( !StringUtil.toBoolean(smf.config( "UseManagedSecurityAPI"), false ) )
                smf.revert(1);
        }

        // overide the default setting on how the query string in POST requests are parsed
        String parseQueryString = StringUtil.coalesce( cp.get( "parse_querystring_for_post_request" ), GlobalSettings.get( "parse_querystring_for_post_request" ) );
        if( !StringUtil.isNullOrEmpty( parseQueryString ))
        {
            // Values that cannot be parsed fall back to true, the field's default.
            parseQueryStringForPost = StringUtil.parseBoolean( parseQueryString, true );
        }
    }

    /**
     * Retrieves the session handler for this connection
     * @return The session handler for this connection
     */
    public TypeFinder getSessionHandler()
    {
        return sessionHandler;
    }

    public String getConfigString()
    {
        return configString;
    }

    public HostTransport getTransport()
    {
        return transport;
    }

    public ConnectionHandler getConnectionHandler()
    {
        return connectionHandler;
    }

    public RSBContext createContext(Session session, java.io.OutputStream out, java.io.OutputStream errors, Debugger debugger, int requestMode)
    {
        ContextBuilder rc = new ContextBuilder( this, session, out, errors, debugger, requestMode );

        AuthContext stm = ConfigProvider.currentAuthContext();
        // Request-derived attributes are added only when there is a current request and
        // requestMode is not 8.
        if ( stm != null && stm.getRequest() != null && requestMode != 8 )
        {
            applyMetaInfo( rc );
            String method = stm.getRequest().getMethod().toLowerCase();
            String xMethod = stm.getRequest().getHeader( "X-HTTP-Method" );
            // X-HTTP-Method overrides only POST: a POST carrying "X-HTTP-Method: DELETE" records
            // "delete", while a GET keeps "get" whatever the header says.
            if ( method.equalsIgnoreCase( "post" ) && xMethod != null )
                rc.getInput().setAttr( "data:httpmethod", xMethod.toLowerCase() );
            else
                rc.getInput().setAttr( "data:httpmethod", method.toLowerCase() );
            String uAgent = stm.getRequest().getHeader("User-Agent");
            if ( uAgent != null )
            {
                rc.getInput().setAttr( "data:useragent", uAgent.toLowerCase() );
            }
        }

        rc.settings.endpoint = endpoint;
        // The configuration string is parsed again on every call, and each proxy or SSL field is
        // set only when its key is present, so missing keys keep the builder's defaults.
        HostConfig cp = new HostConfig( configString );
        String params = null;
        // adding proxy params
        if ( (params = cp.get( "proxy_server" ))!= null)
            rc.settings.proxyServer = params;
        if ( (params=cp.get( "proxy_port" ))!= null)
            rc.settings.proxyPort = params;
        if ( (params=cp.get( "proxy_user" ))!= null)
            rc.settings.proxyUser = params;
        if ( (params = cp.get( "proxy_password" ))!= null)
            rc.settings.proxyPassword = params;
        if ( (params = cp.get( "proxy_ssl" ))!= null)
            rc.settings.proxySsl = params;
        if ( (params = cp.get( "proxy_authscheme" ))!= null)
            rc.settings.proxyAuthScheme = params;
        if ( (params = cp.get( "proxy_auto" ))!= null)
            rc.settings.proxyAuto = params;
        if ( (params = cp.get( "ssl_enabled_protocols" )) != null)
            rc.settings.sslEnabledProtocols = FormatterNames.parseProtocols( params );

        rc.settings.configString = configString;
        // Each context gets this connection's serial number, which stays at its initial value
        // because no shown code changes it.
        rc.settings.serialNumber = serialNumber;

        return new RSBContextImpl( rc );
    }

    /**
     * Reads rc.getFormat(), so it must run after the format is known; setInputs therefore calls it
     * after rc.prepare().
     */
    private static void applyMetaInfo( ContextBuilder rc )
    {
        // Sets meta details on the context meta table.
        String meta = FormatterNames.getFormatterName(rc.getFormat());
        rc.getItem( "_meta" ).setAttr( "rss:link", FormatterNames.getBaseUrl() + "?@html" );
        rc.settings.formatterName = meta;
    }

    //helper method called from servlet/cgi/agent to set the contents to the request context of the specified source.
    @SuppressWarnings( "unchecked" )
	public static void setInputs(ContextBuilder rc, Map contentMap ) throws RSBException
    {
        // Clearing with "*" drops attributes left from an earlier request before the map's
        // contents are added.
        AttributeMap input = rc.getItem("_input");
        input.clearAttrs( "*" );

        if ( contentMap != null )
        {
            Enumeration keys = Collections.enumeration( contentMap.keySet() );
            while ( keys.hasMoreElements() )
            {
                String key = (String) keys.nextElement();
                Object val = contentMap.get( key );

                // Keys that are not valid column names are replaced by StringUtil.toValidName
                // before anything is stored.
                if (FormatterNames.validateColumnName(key) == null) {
                    //not valid column name
                    key = StringUtil.toValidName(key);
                }
                if (val instanceof String)
                    input.appendAttr( key, (String) val );
                else if ( val instanceof List )
                {
                    // Each list element is appended under key + "#", one attribute per element,
                    // and must be a String or the cast fails. Values that are not a String, List
                    // or stream are skipped.
                    List lst = (List) val;
                    for (Iterator i=lst.iterator(); i.hasNext(); )
                        input.appendAttr( key+"#", (String) i.next() );
                }
                else if ( val instanceof InputStream )
                {
                    // Streams are not stored as attributes; they are registered under the name
                    // "stream:" + key.
                    rc.setInputStream( "stream:" + key, (InputStream) val );
                }
                else if ( val instanceof OutputStream )
                {
                    rc.setOutputStream( "stream:" + key, (OutputStream) val );
                }
            }
        }
        rc.prepare();
        applyMetaInfo( rc );
    }



    /**
     * Forcefully releases the resources held by this object.
     *
     */
    public void release()
    {
        // Checking for null lets release be called again, for example from finalize, without
        // failing; afterwards getTransport and getConnectionHandler return null.
        if ( connectionHandler != null ) connectionHandler.close();
        connectionHandler = null;
        transport = null;
    }

    @Override
    public void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    public static Hashtable getSessionTable()
    {
        return sessionTable;
    }

    private static Hashtable sessionTable = new Hashtable();

    public static int indexOfOperation(RSBOperation op)
    {
        int index = -1;
        // The whole list is scanned without stopping early, so when several operations share a
        // class the last index wins; -1 means no match. Operations are matched by exact runtime
        // class, not by equality.
        for(int i=0;i<operations.size();i++)
        {
            RSBOperation o = (RSBOperation)operations.get(i);
            if( op.getClass() == o.getClass())
            {
                index = i;
            }
        }
        return index;
    }
    
    public static RSBItem[] getItems(int i)
    {
        // -1 gives null, an empty slot gives an empty array, and a filled slot gives a one-element
        // array, so callers can tell "no operation" from "no item".
        if (i != -1)
        {
            RSBItem item = (RSBItem) itemSlots.get(i);
            RSBItem[] items = (item == null) ? null : new RSBItem[] { item };
            if (items == null)
            {
                items = new RSBItem[0];
            }
            
            return items;
        }

        return null;
    }

    public static void setItem(RSBItem item, int operationIndex)
    {
        // Vector.set requires an existing index below itemSlots.size(); it replaces a slot and
        // does not grow the vector.
        itemSlots.set(operationIndex, item);
    }


    //Fields
    private String configString = null;
    private String endpoint = null;
    private HostTransport transport = null;
    private ConnectionHandler connectionHandler = null;
    /**
     * This placeholder is the value copied into every context by createContext.
     */
    private String serialNumber = "INVALID_UNDEFINED_SNO";
    private int retryCount = 0;
    private TypeFinder sessionHandler = null;

    private static Vector operations = new Vector(); //registered operations
    private static Vector itemSlots = new Vector();  //item slot per operation index

}
