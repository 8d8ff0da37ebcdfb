package NorvaNo;

import cdata.jdbc.rest.RESTConnection;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

public class RestDriver2 extends BaseDriver implements Driver {
	/**
	 * Describes one connection property: its name, label, whether it is required, its description
	 * and its allowed choices.
	 */
	class ConnectionProperty {
		public String name;
		public String label;
		public boolean required;
		public String description;
		public String[] choices;
		
		public ConnectionProperty(String name, String label, boolean required, String description,
				String[] choices) {
			this.name = name;
			this.label = label;
			this.required = required;
			this.description = description;
			this.choices = choices;
		}
	}

	private static final String[] prefixes = DriverRegistry.names;

	/**
	 * Fallback rtk applied to every later connection that gives none; it is static, so it is
	 * shared across all instances of this driver.
	 */
	public static String defaultRtk;
	public RestDriver2() throws SQLException {
		
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// The flag is read on every call, so changing the setting affects later calls without a
		// restart.
		boolean noDefaultPrefix = Boolean.parseBoolean(StringUtils.getOrDefault("cdata.jdbc.useCDataPrefixOnly", "false"));
		// A null or empty URL is simply not accepted rather than raising an error.
		if(url != null && !url.isEmpty()) {
			String test = url.toLowerCase();
			// The comparison uses the lowercased URL, so prefixes match in any case. The short
			// "jdbc:rest:" form is refused when the system setting cdata.jdbc.useCDataPrefixOnly
			// is "true", but a product-prefixed short form below is still accepted.
			if(test.startsWith("jdbc:cdata:rest:") || (!noDefaultPrefix && test.startsWith("jdbc:rest:"))) {
				return true;
			}
			// Index 0 of prefixes is skipped; only entries from index 1 on are tried as product
			// prefixes, each before either driver prefix.
			for(int i = 1; i < prefixes.length; i++) {
				if(test.startsWith(prefixes[i] + ":" + "jdbc:cdata:rest:") || test.startsWith(prefixes[i] + ":" + "jdbc:rest:")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Additional accepted property names. They are added to the known set and also run through
	 * putProperty with no default, so their values from info are taken over too. All entries must
	 * be lowercase and without spaces or underscores, to match the normalised keys.
	 */
	private static ArrayList<String> extendedPropertyNames() {
		ArrayList<String> names = new ArrayList<String>();
		
		names.add("accept");
		names.add("acceptcontenttype");
		names.add("allownormalizebitasbool");
		names.add("allowreadonlycolumnsinupdate");
		names.add("appendzerosuffixtodecimal");
		names.add("azureaccount");
		names.add("booleanasbit");
		names.add("booleancolumnsize");
		names.add("cachecommandtimeout");
		names.add("cachedbhaspoolingenabled");
		names.add("cacheoptions");
		names.add("cacheschema");
		names.add("cachestatusconnection");
		names.add("cachestatusprovider");
		names.add("cachetransactionsize");
		names.add("checkpromptmode");
		names.add("class");
		names.add("columnprefixdelimiter");
		names.add("connecttimeout");
		names.add("contentbidiformatstr");
		names.add("convertdatetimetogmt");
		names.add("customizeddefaultcatalogname");
		names.add("customizeddefaultschemaname");
		names.add("customizedlog");
		names.add("datestringformat");
		names.add("datetimestringformat");
		names.add("dbtable");
		names.add("decimalroundingmode");
		names.add("defaultbinarysize");
		names.add("defaultcolumnsize");
		names.add("defaultdecimalprecision");
		names.add("defaultdecimalscale");
		names.add("defaultlongvarcharcolumnsize");
		names.add("defaulttimestampscale");
		names.add("disabletelemetry");
		names.add("driver");
		names.add("driverconfigonly");
		names.add("emptydatevalue");
		names.add("enabledscripttypes");
		names.add("enableexecspschemaonlyquery");
		names.add("enableloosecriteriaevaluation");
		names.add("enablemultipesyncs");
		names.add("enablepaging");
		names.add("enablepowerbicriteriamodifier");
		names.add("encalgo");
		names.add("enciv");
		names.add("enckey");
		names.add("enckeylen");
		names.add("encodepostdata");
		names.add("errormsgxpath");
		names.add("excludeembeddedschemas");
		names.add("executestoredprocforschema");
		names.add("fetchsize");
		names.add("filemimetype");
		names.add("followredirects");
		names.add("generateschemaoptions");
		names.add("hideconnectionstringinlog");
		names.add("hidecustomerdatainexceptions");
		names.add("hideproperties");
		names.add("identifierquotestring");
		names.add("ignorecontenttype");
		names.add("ignorepaginationstatuscode");
		names.add("ignoretypeerrors");
		names.add("includeresourcecolumns");
		names.add("includespresultcolumns");
		names.add("includesubdirectories");
		names.add("includesynonyms");
		names.add("invariantdecimalstring");
		names.add("jar");
		names.add("javatruststorepassword");
		names.add("javatruststorepath");
		names.add("javatruststoreprovider");
		names.add("javatruststoretype");
		names.add("jdbcdriverclassname");
		names.add("jdbcurl");
		names.add("keycolumnname");
		names.add("logprefix");
		names.add("maxbinarysize");
		names.add("maxkeycolumnsize");
		names.add("maxprecision");
		names.add("maxthreads");
		names.add("metadatabidiformatstr");
		names.add("metadatasources");
		names.add("minimumdatetime");
		names.add("oauthencryptkey");
		names.add("oauthgranttype");
		names.add("oauthrefreshcontext");
		names.add("odadriverclass");
		names.add("odajndiname");
		names.add("odapassword");
		names.add("odapropertyconfigid");
		names.add("odaurl");
		names.add("odauser");
		names.add("oemkey");
		names.add("pathdelimiter");
		names.add("pli");
		names.add("preferreddateformats");
		names.add("preferredtimeformats");
		names.add("prefixcolumns");
		names.add("preloaddatalocation");
		names.add("profile");
		names.add("profilesettings");
		names.add("prompt");
		names.add("providerpermissions");
		names.add("pushkeycolumn");
		names.add("pushrowsfornullrepeat");
		names.add("pwd");
		names.add("query");
		names.add("querycache");
		names.add("queryenginemode");
		names.add("refreshmetadataonschemadiscovery");
		names.add("remarksreporting");
		names.add("replaceinvaliddateswithnull");
		names.add("replaceinvalidtypeswithnull");
		names.add("replaceinvalidvalueswithnull");
		names.add("replicateignoredeletederrors");
		names.add("replicateinterval");
		names.add("replicatestartdate");
		names.add("reportmetadataexceptions");
		names.add("resultcodexpath");
		names.add("resultsuccesscode");
		names.add("returncatalog");
		names.add("returnschema");
		names.add("returnviewsastables");
		names.add("rolearn");
		names.add("schemacacheduration");
		names.add("selectmethod");
		names.add("serialization.format");
		names.add("setbigstringtryclob");
		names.add("sharepointurl");
		names.add("sorttablecolumns");
		names.add("sorttablecolumnsordinal");
		names.add("sqldbmsname");
		names.add("sslcert");
		names.add("ssopassword");
		names.add("ssoprovider");
		names.add("ssouser");
		names.add("supportaccesslinkedmode");
		names.add("supportenhancedsql");
		names.add("supportnativedatatype");
		names.add("supportscatalogsintabledefinitions");
		names.add("supportsschemasintabledefinitions");
		names.add("tableidentificationoptions");
		names.add("tablename");
		names.add("testpooledconnection");
		names.add("throwskeynotfound");
		names.add("timestringformat");
		names.add("tokenstorecontext");
		names.add("transactionasbatch");
		names.add("uid");
		names.add("urirequestbody");
		names.add("urirequestcontenttype");
		names.add("urirequestmethod");
		names.add("url");
		names.add("usecacheinaccesslinkedmode");
		names.add("usecolumnlabelascolumnname");
		names.add("useec2roles");
		names.add("useinternalsecurityapi");
		names.add("useplatformsslvalidator");
		names.add("useragent");
		names.add("username");
		names.add("userviewsschemaname");
		names.add("usesso");
		names.add("validatestoredprocedureparameters");
		names.add("webservertimeout");
		return names;
	}
	
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a foreign URL lets DriverManager go on to the next registered driver,
		// as the JDBC Driver contract expects.
		if(!acceptsURL(url)) {
			return null;
		}
		
		// Names a caller may set. With validation on, each normalised incoming key is checked
		// against this set together with the extended names added below.
		HashSet<String> knownPropertyNames = new HashSet<String>();
		knownPropertyNames.add("accesskey");
		knownPropertyNames.add("apikey");
		knownPropertyNames.add("authkey");
		knownPropertyNames.add("authorizationheaderprefix");
		knownPropertyNames.add("authscheme");
		knownPropertyNames.add("authtoken");
		knownPropertyNames.add("autocache");
		knownPropertyNames.add("awsaccesskey");
		knownPropertyNames.add("awscertificate");
		knownPropertyNames.add("awscertificatepassword");
		knownPropertyNames.add("awscertificatetype");
		knownPropertyNames.add("awscredentialsfile");
		knownPropertyNames.add("awscredentialsfileprofile");
		knownPropertyNames.add("awsexternalid");
		knownPropertyNames.add("awsprincipalarn");
		knownPropertyNames.add("awsprivatekey");
		knownPropertyNames.add("awsprivatekeypassword");
		knownPropertyNames.add("awsprivatekeytype");
		knownPropertyNames.add("awsprofilearn");
		knownPropertyNames.add("awsregion");
		knownPropertyNames.add("awsrolearn");
		knownPropertyNames.add("awssecretkey");
		knownPropertyNames.add("awssessionduration");
		knownPropertyNames.add("awssessiontoken");
		knownPropertyNames.add("awstrustanchorarn");
		knownPropertyNames.add("awswebidentitytoken");
		knownPropertyNames.add("azureaccesskey");
		knownPropertyNames.add("azureenvironment");
		knownPropertyNames.add("azuresharedaccesssignature");
		knownPropertyNames.add("azurestorageaccount");
		knownPropertyNames.add("azuretenant");
		knownPropertyNames.add("backwardscompatibilitymode");
		knownPropertyNames.add("batchsize");
		knownPropertyNames.add("browsableschemas");
		knownPropertyNames.add("cacheconnection");
		knownPropertyNames.add("cachedriver");
		knownPropertyNames.add("cachelocation");
		knownPropertyNames.add("cachemetadata");
		knownPropertyNames.add("cachetolerance");
		knownPropertyNames.add("callbackurl");
		knownPropertyNames.add("charset");
		knownPropertyNames.add("clientculture");
		knownPropertyNames.add("connectionlifetime");
		knownPropertyNames.add("connectiontype");
		knownPropertyNames.add("connectonopen");
		knownPropertyNames.add("credentialslocation");
		knownPropertyNames.add("culture");
		knownPropertyNames.add("customheaders");
		knownPropertyNames.add("customurlparams");
		knownPropertyNames.add("datamodel");
		knownPropertyNames.add("directoryretrievaldepth");
		knownPropertyNames.add("excludefiles");
		knownPropertyNames.add("excludestorageclasses");
		knownPropertyNames.add("firewallpassword");
		knownPropertyNames.add("firewallport");
		knownPropertyNames.add("firewallserver");
		knownPropertyNames.add("firewalltype");
		knownPropertyNames.add("firewalluser");
		knownPropertyNames.add("flattenarrays");
		knownPropertyNames.add("flattenobjects");
		knownPropertyNames.add("fmt");
		knownPropertyNames.add("folderid");
		knownPropertyNames.add("format");
		knownPropertyNames.add("generateschemafiles");
		knownPropertyNames.add("impersonateusermode");
		knownPropertyNames.add("includecolumnheaders");
		knownPropertyNames.add("includedropboxteamresources");
		knownPropertyNames.add("includefiles");
		knownPropertyNames.add("includeitemsfromalldrives");
		knownPropertyNames.add("initiateoauth");
		knownPropertyNames.add("jsonformat");
		knownPropertyNames.add("kerberoskdc");
		knownPropertyNames.add("kerberoskeytabfile");
		knownPropertyNames.add("kerberosrealm");
		knownPropertyNames.add("kerberosservicekdc");
		knownPropertyNames.add("kerberosservicerealm");
		knownPropertyNames.add("kerberosspn");
		knownPropertyNames.add("kerberosticketcache");
		knownPropertyNames.add("kerberosuser");
		knownPropertyNames.add("keycloakrealmurl");
		knownPropertyNames.add("location");
		knownPropertyNames.add("logfile");
		knownPropertyNames.add("logmodules");
		knownPropertyNames.add("maxlogfilecount");
		knownPropertyNames.add("maxlogfilesize");
		knownPropertyNames.add("maxrows");
		knownPropertyNames.add("metadatadiscoveryuri");
		knownPropertyNames.add("mfaserialnumber");
		knownPropertyNames.add("mfatoken");
		knownPropertyNames.add("oauthaccesstoken");
		knownPropertyNames.add("oauthaccesstokensecret");
		knownPropertyNames.add("oauthaccesstokenurl");
		knownPropertyNames.add("oauthauthorizationurl");
		knownPropertyNames.add("oauthclientid");
		knownPropertyNames.add("oauthclientsecret");
		knownPropertyNames.add("oauthexpiresin");
		knownPropertyNames.add("oauthincludecallbackurl");
		knownPropertyNames.add("oauthjwtaudience");
		knownPropertyNames.add("oauthjwtcert");
		knownPropertyNames.add("oauthjwtcertpassword");
		knownPropertyNames.add("oauthjwtcertsubject");
		knownPropertyNames.add("oauthjwtcerttype");
		knownPropertyNames.add("oauthjwtencryption");
		knownPropertyNames.add("oauthjwtencryptionkey");
		knownPropertyNames.add("oauthjwtheaders");
		knownPropertyNames.add("oauthjwtissuer");
		knownPropertyNames.add("oauthjwtpublickeyid");
		knownPropertyNames.add("oauthjwtsubject");
		knownPropertyNames.add("oauthjwtsubjecttype");
		knownPropertyNames.add("oauthjwtvaliditytime");
		knownPropertyNames.add("oauthparams");
		knownPropertyNames.add("oauthpasswordgrantmode");
		knownPropertyNames.add("oauthrefreshtoken");
		knownPropertyNames.add("oauthrefreshtokenurl");
		knownPropertyNames.add("oauthrequesttokenurl");
		knownPropertyNames.add("oauthsettingslocation");
		knownPropertyNames.add("oauthtokentimestamp");
		knownPropertyNames.add("oauthverifier");
		knownPropertyNames.add("oauthversion");
		knownPropertyNames.add("offline");
		knownPropertyNames.add("oraclenamespace");
		knownPropertyNames.add("other");
		knownPropertyNames.add("pagesize");
		knownPropertyNames.add("password");
		knownPropertyNames.add("pkceverifier");
		knownPropertyNames.add("poolidletimeout");
		knownPropertyNames.add("poolmaxsize");
		knownPropertyNames.add("poolminsize");
		knownPropertyNames.add("poolwaittime");
		knownPropertyNames.add("proxyauthscheme");
		knownPropertyNames.add("proxyautodetect");
		knownPropertyNames.add("proxyexceptions");
		knownPropertyNames.add("proxypassword");
		knownPropertyNames.add("proxyport");
		knownPropertyNames.add("proxyserver");
		knownPropertyNames.add("proxyssltype");
		knownPropertyNames.add("proxyuser");
		knownPropertyNames.add("pseudocolumns");
		knownPropertyNames.add("qualifycolumns");
		knownPropertyNames.add("readonly");
		knownPropertyNames.add("region");
		knownPropertyNames.add("rowscandepth");
		knownPropertyNames.add("rtk");
		knownPropertyNames.add("scope");
		knownPropertyNames.add("secretkey");
		knownPropertyNames.add("serversideencryption");
		knownPropertyNames.add("sharepointedition");
		knownPropertyNames.add("simpleuploadlimit");
		knownPropertyNames.add("ssecontext");
		knownPropertyNames.add("sseenables3bucketkeys");
		knownPropertyNames.add("ssekey");
		knownPropertyNames.add("sshauthmode");
		knownPropertyNames.add("sshclientcert");
		knownPropertyNames.add("sshclientcertpassword");
		knownPropertyNames.add("sshclientcertsubject");
		knownPropertyNames.add("sshclientcerttype");
		knownPropertyNames.add("sshpassword");
		knownPropertyNames.add("sshuser");
		knownPropertyNames.add("sslclientcert");
		knownPropertyNames.add("sslclientcertpassword");
		knownPropertyNames.add("sslclientcertsubject");
		knownPropertyNames.add("sslclientcerttype");
		knownPropertyNames.add("sslmode");
		knownPropertyNames.add("sslservercert");
		knownPropertyNames.add("ssoexchangeurl");
		knownPropertyNames.add("ssologinurl");
		knownPropertyNames.add("ssoproperties");
		knownPropertyNames.add("storagebaseurl");
		knownPropertyNames.add("subjectid");
		knownPropertyNames.add("subjecttype");
		knownPropertyNames.add("supportcasesensitiveoauthparams");
		knownPropertyNames.add("tables");
		knownPropertyNames.add("temporarytokenduration");
		knownPropertyNames.add("timeout");
		knownPropertyNames.add("typedetectionscheme");
		knownPropertyNames.add("uri");
		knownPropertyNames.add("uriseparator");
		knownPropertyNames.add("useconnectionpooling");
		knownPropertyNames.add("uselakeformation");
		knownPropertyNames.add("user");
		knownPropertyNames.add("userdefinedviews");
		knownPropertyNames.add("usevirtualhosting");
		knownPropertyNames.add("verbosity");
		knownPropertyNames.add("views");
		knownPropertyNames.add("xmlformat");
		knownPropertyNames.add("xpath");
		
		ArrayList<String> extendedNames = extendedPropertyNames();
		for(String name : extendedNames) {
			knownPropertyNames.add(name);
		}
		
		PropertyReader propertyReader = null;
		String connectionString = "";
		boolean configOnly = false;
		// The config form is tested before the plain "jdbc:cdata:rest:" form because that prefix
		// also matches config URLs; swapping the order would parse "config:..." as the connection
		// string and never set configOnly.
		if(url.toLowerCase().startsWith("jdbc:cdata:rest:config:")) {
			connectionString = url.substring(("jdbc:cdata:rest:config:").length());
			configOnly = true;
		}
		else if(url.toLowerCase().startsWith("jdbc:cdata:rest:") && url.length() > "jdbc:cdata:rest:".length()) {
			connectionString = url.substring("jdbc:cdata:rest:".length());
		}
		else if(url.toLowerCase().startsWith("jdbc:rest:") && url.length() > "jdbc:rest:".length()) {
			connectionString = url.substring("jdbc:rest:".length());
		}
		else {
			// URLs carrying a product prefix use that product's property definitions
			for(int i = 1; i < prefixes.length; i++) {
				String prefix = "";
				String prefix2 = "";
				prefix = prefixes[i] + ":" + "jdbc:rest:";
				prefix2 = prefixes[i] + ":" + "jdbc:cdata:rest:";
				// The original-case URL is cut by the prefix length, so the connection string
				// keeps its case while the prefix match ignores it.
				if(url.toLowerCase().startsWith(prefix)) {
					connectionString = url.substring(prefix.length());
					// A product prefix selects that product's property definitions; a null result
					// here makes the generic "jdbc" definitions be used below.
					propertyReader = DriverRegistry.find(prefixes[i]);
					break;
				}
				else if(url.toLowerCase().startsWith(prefix2)) {
					connectionString = url.substring(prefix2.length());
					propertyReader = DriverRegistry.find(prefixes[i]);
					break;
				}
			}
		}
		
		boolean validate = true;
		// The "novalidation:" marker is matched case-sensitively and only right after the driver
		// prefix; once stripped, unknown property names are not checked against the known set.
		if(connectionString.startsWith("novalidation:")) {
			validate = false;
			connectionString = connectionString.substring("novalidation:".length());
		}
		
		Properties values = new Properties();
		Hashtable<String, Object> hashvalues = new Hashtable<String, Object>();
		Hashtable<String, Object> uc_hashvalues = new Hashtable<String, Object>();

		// Properties from the info object and the definition defaults are merged only when the
		// registry holds no connection for this exact connection string; otherwise only the values
		// parsed from the string itself reach the new settings.
		if(ConnectionRegistry.getInstance().findConnection(connectionString) == null) {
			for(Object key : info.keySet()) {
				// Keys are normalised by removing spaces, lowercasing and, except for "_persist_"
				// keys, removing underscores, so "Auth Scheme" and "auth_scheme" both become
				// "authscheme". The same rule is applied to keys parsed from the connection string
				// below, so both sources land on the same names.
				String name = ((String)key).replace(" ", "").toLowerCase();
				if(!name.startsWith("_persist_")) {
					name = name.replace("_", "");
					if(validate) {
						addKnownName(knownPropertyNames, name.toLowerCase());
					}
				}
				
				// Values are stored under the normalised name, so two info keys that normalise
				// alike keep only the one visited last, and the enumeration order of a Properties
				// key set is not defined.
				values.put(name, info.get(key));
				uc_hashvalues.put(name, info.get(key));
				if(propertyReader != null) {
					// Info values are written into hashvalues here only for prefixed URLs; for the
					// other forms they reach hashvalues only through putProperty below.
					putValue(hashvalues, name, values.get(name));
				}
			}
			
			boolean usePropertyReader = true;
			if(propertyReader == null) {
				propertyReader = DriverRegistry.find("jdbc");
				usePropertyReader = false;
			}
				
			// Connecting fails outright when not even the generic definitions can be found.
			if(propertyReader == null) {
				throw new SQLException("No property definitions found for product: " + "jdbc");
			}
			
			// With the generic definitions only required properties are taken over
			while(propertyReader.next()) {
				if(!usePropertyReader & !propertyReader.isRequired()) {
					continue;
				}
				// Field 0 of a definition is its property name, used lowercased as the key; field
				// 3 is passed through as the value used by putProperty.
				putProperty(hashvalues, propertyReader.getField(0), values, propertyReader.getField(0).toLowerCase(), propertyReader.getField(3));
			}
			
			// The extended names are added with no default, after the definition pass.
			for(String name : extendedNames) {
				putProperty(hashvalues, name, values, name.toLowerCase(), null);
			}
		}
		
		try {
			String resolvedConnectionString = SqlErrors.loadConfig(connectionString);
			Hashtable<String, String> settings = ConfigReader.parse(resolvedConnectionString);
			Enumeration<String> keys = settings.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				// Every parsed value is trimmed, so surrounding whitespace in the connection
				// string never reaches the settings.
				String value = settings.get(key).trim();
				String name = key.replace(" ", "").toLowerCase();
				if(!name.startsWith("_persist_")) {
					name = name.replace("_", "");
					if(validate) {
						addKnownName(knownPropertyNames, name.toLowerCase());
					}
				}
				
				// Entries from the connection string are written after the info and default
				// values, so for the same normalised name the connection string wins.
				hashvalues.put(name, value);
				uc_hashvalues.put(name, value);
			}
			
			// The static default is used only when no rtk was given or it is empty; a non-empty
			// rtk from the URL or info is kept.
			if(defaultRtk != null) {
				if(hashvalues.get("rtk") == null || hashvalues.get("rtk").toString().isEmpty()) {
					hashvalues.put("rtk", defaultRtk);
				}
			}
			// Config URLs force the driverconfigonly setting to "true", overriding any value given
			// for it.
			if(configOnly) {
				hashvalues.put("DriverConfigOnly".toLowerCase(), "true");
			}
	
			// The connection is built from the resolved connection string; hashvalues carries the
			// merged settings and uc_hashvalues the raw incoming ones.
			ConnectionSettings cs = (ConnectionSettings)ConnectionRegistry.getInstance().create("JDBC Driver", resolvedConnectionString, hashvalues, uc_hashvalues);
			RESTConnection connection = new RESTConnection(cs);
			ConnectionHandler ch = (ConnectionHandler)SqlErrors.wrap(connection);
			// The handler is initialised with the normalised info values, not the merged settings.
			ch.init(this, values);
			ch.setUrl(url);
			return connection;
		} catch(Exception ex) {
			throw SqlErrors.toSqlException(ex);
		}
	}

	@Override
	public int getMajorVersion() {
		return 25;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

}
