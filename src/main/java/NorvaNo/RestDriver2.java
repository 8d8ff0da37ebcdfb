/*
 * Implements a JDBC driver for REST data sources: it accepts several URL prefix forms, turns a URL
 * plus the caller's Properties into one settings table, and opens a RESTConnection from it.
 * connect normally strips spaces and underscores from every key and lowercases it. When the
 * registry has no connection under the same connection string, it copies the caller's info first,
 * then lets property definitions fill only the keys still missing, and finally writes the URL's
 * own settings over both, so URL values win. getPropertyInfo reports a fixed catalogue, or a
 * product's catalogue for product-prefixed URLs. Loading the class registers one instance with
 * DriverManager, and the static defaultRtk is shared by every connect call.
 */
package NorvaNo;

import cdata.jdbc.rest.RESTConnection;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Beyond the java.sql.Driver methods, the class has two routes for connection metadata. One is the
 * hand-written catalogue in getPropertyInfo. The other is the PropertyReader path, which
 * getPropertyInfo uses for product-prefixed URLs and which also feeds connect. Both routes end in
 * the small helpers at the bottom, createPropertyInfo and putProperty. The class declares no
 * instance fields of its own, so the single instance registered in the static block serves every
 * caller.
 */
public class RestDriver2 extends BaseDriver implements Driver {
	/**
	 * Mutable record for one reported property in getPropertyInfo. An entry built from a parsed
	 * URL setting starts with only a name and a label. The block whose lowercase name matches it
	 * later fills in the description, the required flag and the choices, and then places the same
	 * object in the output list.
	 */
	class ConnectionProperty {
		public String name;
		/**
		 * Holds the property's current value, not a caption. createPropertyInfo turns it into
		 * DriverPropertyInfo.value. For a URL-parsed entry it is the trimmed URL value; otherwise
		 * it is the caller's info value or the block's default string.
		 */
		public String label;
		/**
		 * Set only from the literal in each block of getPropertyInfo. It never depends on other
		 * settings, such as the chosen AuthScheme.
		 */
		public boolean required;
		public String description;
		/**
		 * Null means no fixed list. Every block sets null when its comma-split list has a single
		 * element, and an empty choice string always gives exactly one element.
		 */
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

	/**
	 * Holds the same array object as DriverRegistry.names, not a copy. Every loop over it in this
	 * class starts at index 1, so the entry at index 0 never takes part in prefix matching.
	 */
	private static final String[] prefixes = DriverRegistry.names;

	/**
	 * Fallback value for the "rtk" setting, read by connect. When it is not null, it fills "rtk"
	 * for any connection whose merged settings leave that key missing or empty. It is public and
	 * static, so one assignment affects every later connect call in the JVM.
	 */
	public static String defaultRtk;
	public static String driverLabel;
	/**
	 * Does nothing itself. The throws clause is why the static block below must call it inside an
	 * SQLException handler.
	 */
	public RestDriver2() throws SQLException {
		
	}

	// Loading the class (DriverManager does so through META-INF/services) registers the driver.
	static {
		try {
			java.sql.DriverManager.registerDriver(new RestDriver2());
		} catch (SQLException ex) {
			// A failure here is rethrown as ExceptionInInitializerError, so class initialization
			// fails. Any later use of the class in the same class loader then gets
			// NoClassDefFoundError, instead of finding a driver that was never registered.
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Matches case-insensitively against the two base prefixes, then against each product prefix
	 * joined to either of them by a colon. The boolean read at the top only gates the bare short
	 * form; the product-prefixed short form is still accepted when that boolean is true. Example:
	 * if index 1 held "p", then "P:JDBC:REST:x" lowercases to "p:jdbc:rest:x" and returns true.
	 */
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
		// including the "false" default, keeps both base prefixes accepted.
		boolean noDefaultPrefix = Boolean.parseBoolean(StringUtil.getOrDefault("cdata.jdbc.useCDataPrefixOnly", "false"));
		// Null and empty URLs return false before any lowercasing, so this method itself never
		// dereferences a null URL.
		if(url != null && !url.isEmpty()) {
			String test = url.toLowerCase();
			// The longer prefix is accepted whatever the setting says; "jdbc:rest:" is accepted
			// only while the setting is false. Only the start of the string is checked, so a URL
			// that is exactly a prefix with nothing after it also returns true.
			if(test.startsWith("jdbc:cdata:rest:") || (!noDefaultPrefix && test.startsWith("jdbc:rest:"))) {
				return true;
			}
			// Product forms are the stored prefix, a colon, then either base prefix. They are
			// compared against the lowercased URL, so a stored prefix containing capital letters
			// can never match.
			for(int i = 1; i < prefixes.length; i++) {
				if(test.startsWith(prefixes[i] + ":" + "jdbc:cdata:rest:") || test.startsWith(prefixes[i] + ":" + "jdbc:rest:")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a new list on every call, so callers may keep or change it. Every entry is lowercase
	 * and already in the normalized form that connect produces, which lets connect look the names
	 * up in its values table directly. connect uses the list twice: to widen the known-name set,
	 * and to copy only those names the caller actually supplied, with no default.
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
		// Also the key that connect forces to "true" for config-prefixed URLs. In that case a
		// caller's own value for it, from info or the URL, is overwritten.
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
		// Keeps its dot, because normalization removes only spaces and underscores. A caller key
		// "Serialization.Format" therefore arrives as "serialization.format" and still matches
		// this entry.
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
	
	/**
	 * Returns null for URLs this driver does not accept, as the java.sql.Driver contract requires,
	 * so DriverManager can try other drivers. Otherwise it derives a connection string from the
	 * URL and gathers settings from info, property definitions and the URL. It then hands them to
	 * ConnectionRegistry to build ConnectionSettings, and returns a new RESTConnection once its
	 * handle has been initialized with this driver, the normalized info values and the original
	 * URL.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url)) {
			return null;
		}
		
		// Collects every recognized lowercase name: the fixed entries below plus the extended
		// list. The set is read only through addKnownName, and only while validation is on. A
		// novalidation URL still builds the set but never passes it on.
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
		// Listed like any other key. Its value can also come from the static defaultRtk when the
		// merged settings leave it empty.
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
		
		// The same list object is walked again after the definition loop, so the names added to
		// the known set here and the names copied there are the same.
		ArrayList<String> extendedNames = extendedPropertyNames();
		for(String name : extendedNames) {
			knownPropertyNames.add(name);
		}
		
		// Stays null unless a product-prefixed URL selects a product's definitions. Null later
		// means falling back to the generic "jdbc" definitions and keeping only their required
		// entries.
		PropertyReader propertyReader = null;
		// Stays empty when the URL is exactly one of the base prefixes with nothing after it, or
		// when no branch below matches.
		String connectionString = "";
		boolean configOnly = false;
		// Must be tested before the plain longer prefix, because that branch would also match and
		// leave "config:" at the front of the connection string. Only the longer prefix has a
		// config form: "jdbc:rest:config:x" goes to the short-prefix branch and keeps "config:x"
		// as its string.
		if(url.toLowerCase().startsWith("jdbc:cdata:rest:config:")) {
			// The cut is taken from the original URL, so the settings keep their letter case. Only
			// the prefix test itself ignores case.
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
				// Both forms are built for each prefix, and the short form is tried first. The
				// first prefix that matches ends the loop, so an earlier array entry wins over a
				// later one that would also match.
				String prefix = "";
				String prefix2 = "";
				prefix = prefixes[i] + ":" + "jdbc:rest:";
				prefix2 = prefixes[i] + ":" + "jdbc:cdata:rest:";
				if(url.toLowerCase().startsWith(prefix)) {
					connectionString = url.substring(prefix.length());
					// DriverRegistry.find receives the prefix as stored, not lowercased. If it
					// returns null, the code below treats the URL like an unprefixed one and falls
					// back to the generic definitions.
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
		
		// The marker is looked for only after the prefix is removed, and only in lowercase. For
		// example, "jdbc:rest:novalidation:User=a" leaves "User=a" with validation off, while
		// "NoValidation:" is not recognized and stays part of the settings text.
		boolean validate = true;
		if(connectionString.startsWith("novalidation:")) {
			validate = false;
			connectionString = connectionString.substring("novalidation:".length());
		}
		
		// values keeps the caller's normalized info and is later passed to the handle's init.
		// hashvalues becomes the main settings table for ConnectionRegistry.create. uc_hashvalues
		// receives the info and URL entries but none of the definition defaults.
		Properties values = new Properties();
		Hashtable<String, Object> hashvalues = new Hashtable<String, Object>();
		Hashtable<String, Object> uc_hashvalues = new Hashtable<String, Object>();

		// Info properties and definition defaults are merged only when the registry holds no
		// connection under this exact connection string. When one is found, hashvalues ends up
		// with the URL settings alone, plus the rtk fallback and the config flag, and values stays
		// empty for init.
		if(ConnectionRegistry.getInstance().findConnection(connectionString) == null) {
			for(Object key : info.keySet()) {
				// The (String) cast throws ClassCastException for a non-String key, which can only
				// appear if the Properties object was filled through Hashtable.put. Spaces are
				// removed first, then the key is lowercased, so "Auth Scheme" becomes
				// "authscheme".
				String name = ((String)key).replace(" ", "").toLowerCase();
				// Keys starting with "_persist_" keep their underscores and skip validation, so
				// "_Persist_Token" is stored as "_persist_token". Every other key loses its
				// underscores: "OAuth_Client_Id" becomes "oauthclientid".
				if(!name.startsWith("_persist_")) {
					name = name.replace("_", "");
					// Validation bookkeeping runs for every ordinary key, whether or not the name
					// is already in the set.
					if(validate) {
						addKnownName(knownPropertyNames, name.toLowerCase());
					}
				}
				
				// Properties extends Hashtable, which rejects null values, so every value here is
				// a real object and putValue's toString always has something to call. When two
				// caller keys normalize to the same name, such as "User" and "USER", whichever the
				// key set yields last wins.
				values.put(name, info.get(key));
				uc_hashvalues.put(name, info.get(key));
				// Only a product reader receives the raw info values here. With the generic
				// reader, the later loops copy just the required names and the extended names, so
				// an optional info key reaches hashvalues only if it is on the extended list.
				if(propertyReader != null) {
					putValue(hashvalues, name, values.get(name));
				}
			}
			
			// Records whether the definitions came from a product prefix, before the fallback
			// below replaces propertyReader.
			boolean usePropertyReader = true;
			if(propertyReader == null) {
				propertyReader = DriverRegistry.find("jdbc");
				usePropertyReader = false;
			}
				
			// Thrown outside the try block, so it reaches the caller directly rather than through
			// UrlUtil.toSQLException.
			if(propertyReader == null) {
				throw new SQLException("No property definitions found for product: " + "jdbc");
			}
			
			// With the generic definitions only required properties are taken over
			while(propertyReader.next()) {
				// With generic definitions only rows flagged as required are copied; with product
				// definitions every row is. The single & evaluates both operands, but the result
				// is the same as with &&.
				if(!usePropertyReader & !propertyReader.isRequired()) {
					continue;
				}
				// Field 0 is the property name. Field 3 serves as the default here and as the
				// reported value in toDriverPropertyInfos. putProperty writes the caller's value
				// under the lowercased name if there is one, and otherwise the default when it is
				// not null.
				putProperty(hashvalues, propertyReader.getField(0), values, propertyReader.getField(0).toLowerCase(), propertyReader.getField(3));
			}
			
			// Extended names carry no default, so only those the caller supplied are copied. A
			// name already written by the loop above is written again with the same caller value,
			// and one that received a definition default keeps it.
			for(String name : extendedNames) {
				putProperty(hashvalues, name, values, name.toLowerCase(), null);
			}
		}
		
		try {
			// URL settings are parsed on every call, including when the registry already knows the
			// connection string. Any failure from here to the return, such as a parse error, is
			// turned into an SQLException by the catch below.
			String resolvedConnectionString = UrlUtil.extractPath(connectionString);
			Hashtable<String, String> settings = ConfigParser.parse(resolvedConnectionString);
			Enumeration<String> keys = settings.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				// Values are trimmed, and keys are normalized exactly as info keys are. So
				// "Auth_Scheme = OAuth" in the URL and an info key "authscheme" end up on the same
				// entry.
				String value = settings.get(key).trim();
				String name = key.replace(" ", "").toLowerCase();
				if(!name.startsWith("_persist_")) {
					name = name.replace("_", "");
					if(validate) {
						addKnownName(knownPropertyNames, name.toLowerCase());
					}
				}
				
				// Written after the info and default passes, so a URL value replaces both.
				// Example: info user=a with URL "User=b" leaves hashvalues "user" as "b". values
				// is not updated, so the handle's init still sees "a".
				hashvalues.put(name, value);
				uc_hashvalues.put(name, value);
			}
			
			// An empty string counts as missing, so "RTK=" in the URL still gets the fallback. A
			// non-empty value is kept, even a whitespace-only one from info, because info values
			// are not trimmed.
			if(defaultRtk != null) {
				if(hashvalues.get("rtk") == null || hashvalues.get("rtk").toString().isEmpty()) {
					hashvalues.put("rtk", defaultRtk);
				}
			}
			// Set last, so the config prefix overrides any "DriverConfigOnly" given in info or the
			// URL. The key is lowercased to match the normalized form that every other entry uses.
			if(configOnly) {
				hashvalues.put("DriverConfigOnly".toLowerCase(), "true");
			}
	
			// create receives the resolved string, while findConnection above was given the
			// unresolved one. The cast expects ConnectionSettings back; any other type raises
			// ClassCastException, which the catch converts like every other failure.
			ConnectionSettings cs = (ConnectionSettings)ConnectionRegistry.getInstance().create("JDBC Driver", resolvedConnectionString, hashvalues, uc_hashvalues);
			// The caller receives the RESTConnection itself. The ConnectionHandle from
			// UrlUtil.wrap is used only to run init and setUrl before the return, and init
			// receives values, the normalized info without URL settings or defaults.
			RESTConnection connection = new RESTConnection(cs);
			ConnectionHandle ch = UrlUtil.wrap(connection);
			ch.init(this, values);
			// Receives the full original URL, with its prefixes and any novalidation marker still
			// in it.
			ch.setUrl(url);
			return connection;
		} catch(Exception ex) {
			// Every exception, checked or not, leaves as whatever UrlUtil.toSQLException builds,
			// so callers see SQLException for parse, registry and connection failures alike.
			throw UrlUtil.toSQLException(ex);
		}
	}

	/**
	 * Reports major version 25, paired with minor version 0 below. Both are constants, unrelated
	 * to the URL.
	 */
	@Override
	public int getMajorVersion() {
		return 25;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

  /**
   * Answers a tool's request for connection metadata. A product-prefixed URL returns that
   * product's definitions straight from its PropertyReader. Any other URL gets the fixed catalogue
   * below, where each entry's value comes first from the URL settings, then from info under its
   * lowercase key, then from the block's default. URL entries that match no block are dropped, and
   * info keys never add entries of their own.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // Replacing a null info means every getProperty call below returns the block's default instead
    // of throwing.
    if (info == null) {
      info = new Properties();
    }
    // Stays empty for a bare prefix or an unrecognized URL. In that case only the empty string can
    // reach the parser below.
    String connectionString = "";
    String subprotocol = "jdbc:cdata:rest:";
    String baseProtocol1 = "jdbc:rest:";
    // Unlike connect, there is no config or novalidation handling here, so "config:" or
    // "novalidation:" stays at the front of the string that is parsed.
    if (url.toLowerCase().startsWith(subprotocol) && url.length() > subprotocol.length()) {
            connectionString = url.substring(subprotocol.length());
    }else if (url.toLowerCase().startsWith(baseProtocol1) && url.length() > baseProtocol1.length()) {
            connectionString = url.substring(baseProtocol1.length());
    }else {
      // Product prefixes are tried only when neither base prefix matched with something after it.
      // The first matching index returns at once, ignoring both info and the URL's own settings.
      String extendedProtocol = url.toLowerCase();
      for (int i = 1; i<this.prefixes.length; i++) {
        if (extendedProtocol.startsWith(this.prefixes[i] + ":" + baseProtocol1) || extendedProtocol.startsWith(this.prefixes[i] + ":" + subprotocol)) {
            return toDriverPropertyInfos(DriverRegistry.find(this.prefixes[i]));
        }
      }
    }
    
    Hashtable parsedConfiguration = new Hashtable();
    // This test is case-sensitive, unlike the ones above. "JDBC:REST:User=a" gets a connection
    // string but is never parsed, so the catalogue reports only info values and defaults.
    if (url != null && (url.startsWith(baseProtocol1) || url.startsWith(subprotocol))) {
      try {
        parsedConfiguration = ConfigParser.parse(NorvaNo.UrlUtil.extractPath(connectionString));
      } catch(Exception e) {
        // Parse failures surface as the SQLException built by UrlUtil.toSQLException, the same
        // conversion connect uses.
        throw NorvaNo.UrlUtil.toSQLException(e);
      }
    }

    // Maps each normalized URL key to a ConnectionProperty whose label is the URL value. The
    // blocks below claim entries by lowercase name, and an entry that no block claims is never
    // reported.
    Hashtable connectionProperties = new Hashtable();
    
    // The update clause of this loop stores each parsed entry after the body has read its key.
    // Spaces are stripped from the stored key and it is lowercased, so a URL key matches in any
    // case, while the property keeps the unstripped key as its name until a matching block below
    // renames it. Values are trimmed, and a later duplicate key
    // overwrites an earlier one.
    String s;
    for (Enumeration keys = parsedConfiguration.keys(); keys.hasMoreElements(); 
      connectionProperties.put(s.replace(" ", "").toLowerCase(), 
        new ConnectionProperty(s, ((String)parsedConfiguration.get(s)).trim(), false, null, null))) {
      s = (String)keys.nextElement();
    }
    
    // Collects one entry per block, in block order, which is also the order of the returned array.
    List propList = new ArrayList();
    
     // Every block below follows one pattern. name is the display name; curVal is the info value
     // under the lowercase key, or the block default; desc and choices are fixed text. Example:
     // with no URL setting and no info entry, AuthScheme is reported with the value "Basic", the
     // required flag false and all 22 choices.
     String name = "AuthScheme";
    // The lookup is case-sensitive. An info key "AuthScheme" is not found under "authscheme", so
    // the default is reported, even though connect would have accepted that key after normalizing
    // it.
    String curVal= info.getProperty("authscheme", "Basic").toString();
    String desc= "The type of authentication to use when connecting to remote services.";
    // Splitting on commas keeps all 22 names. The default "Basic" is one of them, but no code
    // checks that a reported value appears among the choices.
    String [] choices = "AwsTempCredentials,AwsCredentialsFile,Keycloak,AzureAD,AzureMSI,AzureServicePrincipal,AzureServicePrincipalCert,AccessKey,AzureStorageSAS,IAMSecretKey,OAuth,Basic,NTLM,SFTP,None,Negotiate,OAuthClient,OAuthJWT,OAuthPKCE,GCPInstanceAccount,Digest,OAuthPassword".split(",");
    boolean required= false;
    ConnectionProperty prop;
    // The lookup key is the lowercase display name, the form the parsed keys are stored in.
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      // A URL entry found by name is updated in place. Its label keeps the URL value and curVal is
      // ignored, so URL "authscheme=OAuth" with info authscheme=Basic reports "OAuth". Its name is
      // reset from the URL spelling to the display name.
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      // An empty choice string splits into a one-element array holding "", so a length of 1 stands
      // for no list and is reported as null. A list with a single real choice would be dropped the
      // same way.
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      // Without a URL entry a fresh object is built, and the URL-parsed table is left unchanged.
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    // Added in either branch, so each block contributes exactly one entry to the output.
    propList.add(prop);
    
    
    // Like every block with an empty choice string, AccessKey is reported as free text with null
    // choices. Its default is the empty string, so an unset key shows as "" rather than null.
    name = "AccessKey";
    curVal= info.getProperty("accesskey", "").toString();
    desc= "The access key used to authenticate to REST. This value is accessible from your security credentials page.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The URL key is stripped of spaces before the lookup, so a setting written "Secret Key" in
    // the URL still matches this "secretkey" block and is renamed "SecretKey".
    name = "SecretKey";
    curVal= info.getProperty("secretkey", "").toString();
    desc= "Your account secret key. This value is accessible from your security credentials page.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // A URL key "API_KEY" does not match here. getPropertyInfo strips spaces but not underscores,
    // so the key stays "api_key" and the entry is left out, while connect would have normalized it
    // to "apikey".
    name = "ApiKey";
    curVal= info.getProperty("apikey", "").toString();
    desc= "The API Key used to identify the user to IBM Cloud.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // One of the blocks marked required. The flag is fixed in code and does not change with the
    // AuthScheme the caller picked, so User is reported as required even for schemes that do not
    // use it.
    name = "User";
    curVal= info.getProperty("user", "").toString();
    desc= "The authenticating user, required with the Password for authentication to the server..";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required like User, and renamed with a trailing space by the final loop. Both User and
    // Password default to "" when neither the URL nor info supplies them.
    name = "Password";
    curVal= info.getProperty("password", "").toString();
    desc= "The authenticating user's password, required with the User name for authentication to the server.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required, with a two-entry list whose first entry is also the default. A value supplied in
    // the URL replaces the default even when it is not one of the two entries.
    name = "SharePointEdition";
    curVal= info.getProperty("sharepointedition", "SharePointOnline").toString();
    desc= "The edition of SharePoint being used. Set either SharePointOnline or SharePointOnPremise.";
    choices = "SharePointOnline,SharePointOnPremise".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional free text with an empty default. Its lowercase key "authorizationheaderprefix" is
    // also in connect's known-name set, so both methods recognize the same URL spelling.
    name = "AuthorizationHeaderPrefix";
    curVal= info.getProperty("authorizationheaderprefix", "").toString();
    desc= "Specifies a value to be prepended to the client secret, to form the Authorization header.  The prepended value is usually a client ID.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "User" matches the first of two choices only by spelling. A caller value such as
    // "admin" is reported exactly as given, even though the list spells it "Admin".
    name = "ImpersonateUserMode";
    curVal= info.getProperty("impersonateusermode", "User").toString();
    desc= "Specify the type of the user impersonation. It should be whether the User mode or the Admin mode.";
    choices = "User,Admin".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The choice string ends with a comma. String.split drops trailing empty strings, so the
    // result holds 23 real entries and no blank one. The default is "", which is not in the list.
    name = "ConnectionType";
    curVal= info.getProperty("connectiontype", "").toString();
    desc= "Specifies the file storage service, server, or file access protocol through which your REST files are stored and retreived.";
    choices = "Local,Amazon S3,Azure Blob Storage,Azure Data Lake Storage Gen2,Azure Data Lake Storage Gen2 SSL,Azure Files,Box,Dropbox,FTP,FTPS,Google Cloud Storage,Google Drive,HDFS,HDFS Secure,HTTP,HTTPS,IBM Object Storage Source,OneDrive,OneLake,Oracle Cloud Storage,SFTP,SharePoint REST,SharePoint SOAP,".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "JSON" is the middle of three choices. The JSONFormat and XMLFormat blocks
    // further down are separate entries, and both are reported whatever Format holds.
    name = "Format";
    curVal= info.getProperty("format", "JSON").toString();
    desc= "Specifies the format reported by the data source. Required when using either the CreateSchema stored procedure or the Generate Schema File feature.";
    choices = "XML,JSON,CSV".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The display name is all capitals, but the lookup uses "uri". So a URL written with "Uri=..."
    // or "URI=..." matches, and the entry is renamed "URI".
    name = "URI";
    curVal= info.getProperty("uri", "").toString();
    desc= "The Uniform Resource Identifier (URI) for the XML/JSON/CSV resource location.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Region and AWSRegion are separate keys. A URL that sets only AWSRegion leaves Region at its
    // empty default here.
    name = "Region";
    curVal= info.getProperty("region", "").toString();
    desc= "The hosting region for your S3-like Web Services.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional free text. The block shows that a property can be reported with no default and no
    // choices, which createPropertyInfo turns into a value of "" and null choices.
    name = "OracleNamespace";
    curVal= info.getProperty("oraclenamespace", "").toString();
    desc= "The Oracle Cloud Object Storage namespace to use.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The display name and the lookup key differ only in letter case, so renaming a matched URL
    // entry changes nothing but its capitals.
    name = "StorageBaseURL";
    curVal= info.getProperty("storagebaseurl", "").toString();
    desc= "Specifies the URL of a cloud storage service provider.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default is the empty string rather than a number. Nothing here parses or range-checks
    // the value, so any text from the URL or info is passed through unchanged.
    name = "SimpleUploadLimit";
    curVal= info.getProperty("simpleuploadlimit", "").toString();
    desc= "This setting specifies the threshold, in bytes, above which the provider will choose to perform a multipart upload rather than uploading everything in one request.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean in meaning, but given no choices, so its default "true" is reported as free text.
    // The same holds for every true/false property below, such as UseLakeFormation, AutoCache and
    // Offline.
    name = "UseVirtualHosting";
    curVal= info.getProperty("usevirtualhosting", "true").toString();
    desc= "If true (default), buckets will be referenced in the request using the hosted-style request: http://yourbucket.s3.amazonaws.com/yourobject. If set to false, the bean will use the path-style request: http://s3.amazonaws.com/yourbucket/yourobject. Note that this property will be set to false, in case of an S3 based custom service when the CustomURL is specified.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "UseLakeFormation";
    curVal= info.getProperty("uselakeformation", "false").toString();
    desc= "When this property is set to true, AWSLakeFormation service will be used to retrieve temporary credentials, which enforce access policies against the user based on the configured IAM role. The service can be used when authenticating through OKTA, ADFS, AzureAD, PingFederate, while providing a SAML assertion.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Reported as required even when AuthScheme names a non-AWS method, because the flag is a
    // literal in this block. connect never reads these flags; they reach only the
    // DriverPropertyInfo output.
    name = "AWSAccessKey";
    curVal= info.getProperty("awsaccesskey", "").toString();
    desc= "Specifies your AWS account access key. This value is accessible from your AWS security credentials page.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required by literal, like AWSAccessKey just above. The empty default means a client receives
    // a required property with an empty value until the URL or info fills it.
    name = "AWSSecretKey";
    curVal= info.getProperty("awssecretkey", "").toString();
    desc= "Your AWS account secret key. This value is accessible from your AWS security credentials page.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The third required AWS entry in a row. The next block, AWSPrincipalARN, is optional, so the
    // required flag is set block by block and not for a group.
    name = "AWSRoleARN";
    curVal= info.getProperty("awsrolearn", "").toString();
    desc= "The Amazon Resource Name of the role to use when authenticating.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSPrincipalARN";
    curVal= info.getProperty("awsprincipalarn", "").toString();
    desc= "The ARN of the SAML Identity provider in your AWS account.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // 43 choices, with the default "NORTHERNVIRGINIA" second in the list. Because the flag is
    // true, a client sees a required property that already has a value when nothing was supplied.
    name = "AWSRegion";
    curVal= info.getProperty("awsregion", "NORTHERNVIRGINIA").toString();
    desc= "The hosting region for your Amazon Web Services.";
    choices = "OHIO,NORTHERNVIRGINIA,NORTHERNCALIFORNIA,OREGON,CAPETOWN,HONGKONG,TAIPEI,HYDERABAD,JAKARTA,MALAYSIA,MELBOURNE,MUMBAI,OSAKA,SEOUL,SINGAPORE,SYDNEY,THAILAND,TOKYO,CENTRAL,CALGARY,BEIJING,NINGXIA,FRANKFURT,IRELAND,LONDON,MILAN,PARIS,SPAIN,STOCKHOLM,ZURICH,TELAVIV,MEXICOCENTRAL,BAHRAIN,UAE,SAOPAULO,GOVCLOUDEAST,GOVCLOUDWEST,ISOLATEDUSEAST,ISOLATEDUSEASTB,ISOLATEDUSEASTF,ISOLATEDUSSOUTHF,ISOLATEDUSWEST,ISOLATEDEUWEST".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional file path with an empty default. Nothing here checks that the path exists.
    name = "AWSCredentialsFile";
    curVal= info.getProperty("awscredentialsfile", "").toString();
    desc= "The path to the AWS Credentials File to be used for authentication.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default is the literal string "default", so this entry is one of the few optional AWS
    // properties reported with a non-empty value when nothing is supplied.
    name = "AWSCredentialsFileProfile";
    curVal= info.getProperty("awscredentialsfileprofile", "default").toString();
    desc= "The name of the profile to be used from the supplied AWSCredentialsFile.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSSessionToken";
    curVal= info.getProperty("awssessiontoken", "").toString();
    desc= "Your AWS session token.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required by literal, although the other role-related entries around it, such as
    // AWSSessionToken and the MFA fields, are optional.
    name = "AWSExternalId";
    curVal= info.getProperty("awsexternalid", "").toString();
    desc= "A unique identifier that might be required when you assume a role in another account.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional and empty by default. It pairs with MFAToken below only in meaning; neither block
    // reads the other.
    name = "MFASerialNumber";
    curVal= info.getProperty("mfaserialnumber", "").toString();
    desc= "The serial number of the MFA device if one is being used.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "MFAToken";
    curVal= info.getProperty("mfatoken", "").toString();
    desc= "The temporary token available from your MFA device.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default path keeps its %APPDATA% token, and each doubled backslash is a Java escape for
    // a single one. Nothing here expands the token, so it is reported exactly as written.
    name = "CredentialsLocation";
    curVal= info.getProperty("credentialslocation", "%APPDATA%\\ExampleVendor\\REST Data Provider\\CredentialsFile.txt").toString();
    desc= "The location of the settings file where MFA credentials are saved.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required, with the default "3600" stored as a string. No number parsing happens here, so a
    // non-numeric value from the URL is reported unchanged.
    name = "TemporaryTokenDuration";
    curVal= info.getProperty("temporarytokenduration", "3600").toString();
    desc= "The amount of time (in seconds) a temporary token will last.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSWebIdentityToken";
    curVal= info.getProperty("awswebidentitytoken", "").toString();
    desc= "The OAuth 2.0 access token or OpenID Connect ID token that is provided by an identity provider.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The choices contain spaces. Splitting on commas only keeps "S3-Managed Keys" and "Key
    // Management Service Keys" as single entries, three choices in all with "OFF" first.
    name = "ServerSideEncryption";
    curVal= info.getProperty("serversideencryption", "OFF").toString();
    desc= "When activated, file uploads into Amazon S3 buckets will be server-side encrypted.";
    choices = "OFF,S3-Managed Keys,Key Management Service Keys".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSEContext";
    curVal= info.getProperty("ssecontext", "").toString();
    desc= "A BASE64-encoded UTF-8 string holding JSON which represents a string-string (key-value) map.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Lookup key "sseenables3bucketkeys"; its digit survives normalization. The default "false"
    // has no choices list.
    name = "SSEEnableS3BucketKeys";
    curVal= info.getProperty("sseenables3bucketkeys", "false").toString();
    desc= "Configuration to use an S3 Bucket Key at the object level when encrypting data with AWS KMS. Enabling this will reduce the cost of server-side encryption by lowering calls to AWS KMS.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSEKey";
    curVal= info.getProperty("ssekey", "").toString();
    desc= "A symmetric encryption KeyManagementService key, that is used to protect the data when using ServerSideEncryption.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The first of four required Azure entries in a row. AzureEnvironment, after them, is
    // optional.
    name = "AzureStorageAccount";
    curVal= info.getProperty("azurestorageaccount", "").toString();
    desc= "The name of your Azure storage account.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AzureAccessKey";
    curVal= info.getProperty("azureaccesskey", "").toString();
    desc= "The storage key associated with your Azure account.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AzureSharedAccessSignature";
    curVal= info.getProperty("azuresharedaccesssignature", "").toString();
    desc= "A shared access key signature that may be used for authentication.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required by literal, with an empty default. Both forms mentioned in the description are
    // accepted as free text, since no choices are given.
    name = "AzureTenant";
    curVal= info.getProperty("azuretenant", "").toString();
    desc= "Identifies the REST tenant being used to access data. Accepts either the tenant's domain name (for example, contoso.onmicrosoft.com ) or its directory (tenant) ID.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Four choices, with the default "GLOBAL" first. The entry is optional, unlike the four Azure
    // blocks before it.
    name = "AzureEnvironment";
    curVal= info.getProperty("azureenvironment", "GLOBAL").toString();
    desc= "Specifies the Azure network environment to which you will connect. Must be the same network to which your Azure account was added.";
    choices = "GLOBAL,CHINA,USGOVT,USGOVTDOD".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required with an empty default. The display name ends in "URL", but the lookup key is simply
    // "keycloakrealmurl".
    name = "KeycloakRealmURL";
    curVal= info.getProperty("keycloakrealmurl", "").toString();
    desc= "Specifies the full URL to the Keycloak server including the specific realm used for authentication and authorization.";
    choices = "".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The first of three optional SSO entries. Each has an empty default and no choices.
    name = "SSOLoginURL";
    curVal= info.getProperty("ssologinurl", "").toString();
    desc= "The identity provider's login URL.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSOProperties";
    curVal= info.getProperty("ssoproperties", "").toString();
    desc= "Additional properties required to connect to the identity provider, formatted as a semicolon-separated list.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSOExchangeURL";
    curVal= info.getProperty("ssoexchangeurl", "").toString();
    desc= "The URL used for consuming the SAML response and exchanging it for service specific credentials.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Lookup key "xpath". A URL key "X Path" matches after the space is stripped, and the entry is
    // renamed "XPath".
    name = "XPath";
    curVal= info.getProperty("xpath", "").toString();
    desc= "Specifies the XPath of an element that has the same name as other elements at that same height within the XML/JSON document. This XPath is used to split the document into multiple rows.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Three choices with the default "Document" first. A URL value outside the list is still
    // reported as given.
    name = "DataModel";
    curVal= info.getProperty("datamodel", "Document").toString();
    desc= "Specifies the data model configuration to use when parsing XML/JSON documents and generating the database metadata.  The value supplied here controls how the driver models nested object arrays into tables.";
    choices = "Document,FlattenedDocuments,Relational".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "JSON" among "JSON,JSONRows,LDJSON". The entry is reported even when Format is XML
    // or CSV.
    name = "JSONFormat";
    curVal= info.getProperty("jsonformat", "JSON").toString();
    desc= "Specifies the format of the JSON document. Requires Format to be set to JSON.";
    choices = "JSON,JSONRows,LDJSON".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Two choices, with "XML" as both the default and the first entry.
    name = "XMLFormat";
    curVal= info.getProperty("xmlformat", "XML").toString();
    desc= "Specifies the format of the XML document.";
    choices = "XML,XMLTABLE".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Empty default and no choices. The value is a count in meaning, but it is reported as a
    // string without checks.
    name = "FlattenArrays";
    curVal= info.getProperty("flattenarrays", "").toString();
    desc= "Specifies the number of elements you want to return from nested arrays, as columns of their own.  Only recommended for arrays that are expected to be short.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "true" is lowercase text, unlike "True" in IncludeColumnHeaders. Both are plain
    // strings here, with no choices list.
    name = "FlattenObjects";
    curVal= info.getProperty("flattenobjects", "true").toString();
    desc= "Specifies that object properties should be flattened into columns of their own.  Otherwise, objects nested in arrays are returned as XML/JSON strings.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean text "false" by default, with no choices.
    name = "BackwardsCompatibilityMode";
    curVal= info.getProperty("backwardscompatibilitymode", "false").toString();
    desc= "Optional property that, when set to True, specifies that XML/JSON functionality should match the functionality and features of the 2017 version. To access the most recent XML/JSON flattening features, leave this blank.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The choices are all lowercase, "none", "parent" and "full", and the default "none" matches
    // the first one exactly.
    name = "QualifyColumns";
    curVal= info.getProperty("qualifycolumns", "none").toString();
    desc= "Specifies whether the provider will use relative column names.";
    choices = "none,parent,full".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default is a single comma. choices are still null, because only the empty choice string
    // is split, never the default.
    name = "URISeparator";
    curVal= info.getProperty("uriseparator", ",").toString();
    desc= "A delimiter used to separate different values in the URI property.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Display name "FMT" and lookup key "fmt". The default "CsvDelimited" is reported as free
    // text, since no choices are listed.
    name = "FMT";
    curVal= info.getProperty("fmt", "CsvDelimited").toString();
    desc= "Specifies the format to use when parsing all CSV files.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default is "True" with a capital T, reported exactly as written.
    name = "IncludeColumnHeaders";
    curVal= info.getProperty("includecolumnheaders", "True").toString();
    desc= "Directs the driver to derive column names for each table from the first line of CSV files.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Three choices with the default "OFF" first.
    name = "InitiateOAuth";
    curVal= info.getProperty("initiateoauth", "OFF").toString();
    desc= "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
    choices = "OFF,REFRESH,GETANDREFRESH".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // "1.0,2.0" splits into two entries; dots are not separators. The default "2.0" is the second.
    name = "OAuthVersion";
    curVal= info.getProperty("oauthversion", "2.0").toString();
    desc= "Identifies the version of OAuth being used.";
    choices = "1.0,2.0".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional with an empty default. The client secret, access token and related OAuth entries
    // below follow the same empty-default pattern.
    name = "OAuthClientId";
    curVal= info.getProperty("oauthclientid", "").toString();
    desc= "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthClientSecret";
    curVal= info.getProperty("oauthclientsecret", "").toString();
    desc= "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthAccessToken";
    curVal= info.getProperty("oauthaccesstoken", "").toString();
    desc= "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthAccessTokenSecret";
    curVal= info.getProperty("oauthaccesstokensecret", "").toString();
    desc= "The OAuth access token secret for connecting using OAuth.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Shares its description with OAuthJWTSubject further down, but the two are separate keys and
    // neither block reads the other.
    name = "SubjectId";
    curVal= info.getProperty("subjectid", "").toString();
    desc= "The user subject for which the application is requesting delegated access.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Choices "enterprise,user" with the default "enterprise". The OAuthJWTSubjectType block uses
    // the same list and default under its own key.
    name = "SubjectType";
    curVal= info.getProperty("subjecttype", "enterprise").toString();
    desc= "The Subject Type for the Client Credentials authentication.";
    choices = "enterprise,user".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The %APPDATA% token and doubled backslashes are reported unexpanded, as with
    // CredentialsLocation.
    name = "OAuthSettingsLocation";
    curVal= info.getProperty("oauthsettingslocation", "%APPDATA%\\ExampleVendor\\REST Data Provider\\OAuthSettings.txt").toString();
    desc= "Specifies the location of the settings file where OAuth values are saved.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CallbackURL";
    curVal= info.getProperty("callbackurl", "").toString();
    desc= "Identifies the URL users return to after authenticating to REST via OAuth (Custom OAuth applications only).";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Scope";
    curVal= info.getProperty("scope", "").toString();
    desc= "Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.  If a custom OAuth application is needed, this is generally specified at the time the application is created.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Two choices with the default "Post" first.
    name = "OAuthPasswordGrantMode";
    curVal= info.getProperty("oauthpasswordgrantmode", "Post").toString();
    desc= "Specifies how the OAuth Client ID and Client Secret are sent to the authorization server.";
    choices = "Post,Basic".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean text "true" by default, with no choices.
    name = "OAuthIncludeCallbackURL";
    curVal= info.getProperty("oauthincludecallbackurl", "true").toString();
    desc= "Whether to include the callback URL in an access token request.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthAuthorizationURL";
    curVal= info.getProperty("oauthauthorizationurl", "").toString();
    desc= "The authorization URL for the OAuth service.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthAccessTokenURL";
    curVal= info.getProperty("oauthaccesstokenurl", "").toString();
    desc= "The URL from which the OAuth access token is retrieved.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthRefreshTokenURL";
    curVal= info.getProperty("oauthrefreshtokenurl", "").toString();
    desc= "The URL to refresh the OAuth token from.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthRequestTokenURL";
    curVal= info.getProperty("oauthrequesttokenurl", "").toString();
    desc= "The URL the service provides to retrieve request tokens from. This is required in OAuth 1.0.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional with an empty default. It is reported even when the URL never mentions an OAuth
    // setting.
    name = "OAuthVerifier";
    curVal= info.getProperty("oauthverifier", "").toString();
    desc= "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "PKCEVerifier";
    curVal= info.getProperty("pkceverifier", "").toString();
    desc= "The PKCE code verifier generated from executing the GetOAuthAuthorizationUrl stored procedure for PKCE authentication schemes.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AuthToken";
    curVal= info.getProperty("authtoken", "").toString();
    desc= "The authentication token used to request and obtain the OAuth Access Token.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AuthKey";
    curVal= info.getProperty("authkey", "").toString();
    desc= "The authentication secret used to request and obtain the OAuth Access Token.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Free text. Its commas are not split here, because only the choice string is passed through
    // split.
    name = "OAuthParams";
    curVal= info.getProperty("oauthparams", "").toString();
    desc= "A comma-separated list of other parameters to submit in the request for the OAuth access token in the format paramname=value.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthRefreshToken";
    curVal= info.getProperty("oauthrefreshtoken", "").toString();
    desc= "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthExpiresIn";
    curVal= info.getProperty("oauthexpiresin", "").toString();
    desc= "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Empty by default and reported as text. Nothing here turns it into a number or a time.
    name = "OAuthTokenTimestamp";
    curVal= info.getProperty("oauthtokentimestamp", "").toString();
    desc= "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean text "false" by default.
    name = "SupportCaseSensitiveOAuthParams";
    curVal= info.getProperty("supportcasesensitiveoauthparams", "false").toString();
    desc= "If true, parameter names in OAuthParams will be submitted to the request using the casing provided by the user.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTCert";
    curVal= info.getProperty("oauthjwtcert", "").toString();
    desc= "Supplies the name of the client certificate's JWT Certificate store.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // 22 key-store choices with the default "USER" first. SSLClientCertType below offers the first
    // 18 of these.
    name = "OAuthJWTCertType";
    curVal= info.getProperty("oauthjwtcerttype", "USER").toString();
    desc= "Identifies the type of key store containing the JWT Certificate.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB,BCFKSFILE,BCFKSBLOB,GOOGLEJSON,GOOGLEJSONBLOB,BOXJSON,BOXJSONBLOB".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTCertPassword";
    curVal= info.getProperty("oauthjwtcertpassword", "").toString();
    desc= "Provides the password for the OAuth JWT certificate used to access a password-protected certificate store. If the certificate store does not require a password, leave this property blank.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTEncryptionKey";
    curVal= info.getProperty("oauthjwtencryptionkey", "").toString();
    desc= "The key used for HMAC signatures with JWT tokens.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "*" is an ordinary string. SSLClientCertSubject and SSHClientCertSubject below
    // use the same default.
    name = "OAuthJWTCertSubject";
    curVal= info.getProperty("oauthjwtcertsubject", "*").toString();
    desc= "Identifies the subject of the OAuth JWT certificate used to locate a matching certificate in the store. Supports partial matches and the wildcard '*' to select the first certificate.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTIssuer";
    curVal= info.getProperty("oauthjwtissuer", "").toString();
    desc= "The issuer of the Java Web Token.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTSubject";
    curVal= info.getProperty("oauthjwtsubject", "").toString();
    desc= "The user subject for which the application is requesting delegated access.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTSubjectType";
    curVal= info.getProperty("oauthjwtsubjecttype", "enterprise").toString();
    desc= "The SubType for the JWT authentication.";
    choices = "enterprise,user".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTPublicKeyId";
    curVal= info.getProperty("oauthjwtpublickeyid", "").toString();
    desc= "The Id of the public key for JWT.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTAudience";
    curVal= info.getProperty("oauthjwtaudience", "").toString();
    desc= "A space-separated list of entities that may use the JWT.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Nine algorithm choices with the default "RS256" first.
    name = "OAuthJWTEncryption";
    curVal= info.getProperty("oauthjwtencryption", "RS256").toString();
    desc= "The encryption algorithm to be used in JWT authentication.";
    choices = "RS256,RS384,RS512,ES256,ES384,ES512,HS256,HS384,HS512".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "OAuthJWTHeaders";
    curVal= info.getProperty("oauthjwtheaders", "").toString();
    desc= "A collection of extra headers to include in the JWT.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "3600" as a string, the same default as TemporaryTokenDuration and
    // AWSSessionDuration.
    name = "OAuthJWTValidityTime";
    curVal= info.getProperty("oauthjwtvaliditytime", "3600").toString();
    desc= "How long the JWT should remain valid, in seconds.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The first of several Kerberos entries. All are optional, with empty defaults and no choices.
    name = "KerberosKDC";
    curVal= info.getProperty("kerberoskdc", "").toString();
    desc= "Identifies the Kerberos Key Distribution Center (KDC) service used to authenticate the user. (SPNEGO or Windows authentication only).";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosRealm";
    curVal= info.getProperty("kerberosrealm", "").toString();
    desc= "Identifies the Kerberos Realm used to authenticate the user.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosSPN";
    curVal= info.getProperty("kerberosspn", "").toString();
    desc= "Identifies the service principal name (SPN) for the Kerberos Domain Controller.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosUser";
    curVal= info.getProperty("kerberosuser", "").toString();
    desc= "Confirms the principal name for the Kerberos Domain Controller, which uses the format host/user@realm.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosKeytabFile";
    curVal= info.getProperty("kerberoskeytabfile", "").toString();
    desc= "Identifies the Keytab file containing your pairs of Kerberos principals and encrypted keys.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosServiceRealm";
    curVal= info.getProperty("kerberosservicerealm", "").toString();
    desc= "Identifies the service's Kerberos realm. (Cross-realm authentication only).";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "KerberosServiceKDC";
    curVal= info.getProperty("kerberosservicekdc", "").toString();
    desc= "Identifies the service's Kerberos Key Distribution Center (KDC).";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Optional file path, reported without checks, like the other Kerberos entries.
    name = "KerberosTicketCache";
    curVal= info.getProperty("kerberosticketcache", "").toString();
    desc= "Specifies the full file path to an MIT Kerberos credential cache file.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSLClientCert";
    curVal= info.getProperty("sslclientcert", "").toString();
    desc= "Specifies the TLS/SSL client certificate store for SSL Client Authentication (2-way SSL). This property works in conjunction with other SSL-related properties to establish a secure connection.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // 18 choices with the default "USER" first. This is the OAuthJWTCertType list without its four
    // JSON-type entries.
    name = "SSLClientCertType";
    curVal= info.getProperty("sslclientcerttype", "USER").toString();
    desc= "Specifies the type of key store containing the TLS/SSL client certificate for SSL Client Authentication. Choose from a variety of key store formats depending on your platform and certificate source.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB,BCFKSFILE,BCFKSBLOB".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSLClientCertPassword";
    curVal= info.getProperty("sslclientcertpassword", "").toString();
    desc= "Specifes the password required to access the TLS/SSL client certificate store. Use this property if the selected certificate store type requires a password for access.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSLClientCertSubject";
    curVal= info.getProperty("sslclientcertsubject", "*").toString();
    desc= "Specifes the subject of the TLS/SSL client certificate to locate it in the certificate store.  Use a comma-separated list of distinguished name fields, such as CN=www.server.com, C=US. The wildcard * selects the first certificate in the store.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Required, with four choices and the default "AUTOMATIC". It is the last block in the
    // catalogue marked required.
    name = "SSLMode";
    curVal= info.getProperty("sslmode", "AUTOMATIC").toString();
    desc= "The authentication mechanism to be used when connecting to the FTP or FTPS server.";
    choices = "AUTOMATIC,NONE,IMPLICIT,EXPLICIT".split(",");
    required= true;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSLServerCert";
    curVal= info.getProperty("sslservercert", "").toString();
    desc= "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Three choices with the default "Password" second. "Public_Key" keeps its underscore, because
    // choices are never normalized.
    name = "SSHAuthMode";
    curVal= info.getProperty("sshauthmode", "Password").toString();
    desc= "The authentication method used when establishing an SSH Tunnel to the service.";
    choices = "None,Password,Public_Key".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSHClientCert";
    curVal= info.getProperty("sshclientcert", "").toString();
    desc= "A certificate to be used for authenticating the SSHUser.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSHClientCertPassword";
    curVal= info.getProperty("sshclientcertpassword", "").toString();
    desc= "The password of the SSHClientCert key if it has one.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSHClientCertSubject";
    curVal= info.getProperty("sshclientcertsubject", "*").toString();
    desc= "The subject of the SSH client certificate.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // 12 choices, including "PPKBLOB", which the other certificate-type lists lack. The default
    // "PEMKEY_FILE" is the seventh.
    name = "SSHClientCertType";
    curVal= info.getProperty("sshclientcerttype", "PEMKEY_FILE").toString();
    desc= "The type of SSHClientCert private key.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PPKFILE,PPKBLOB,XMLFILE,XMLBLOB".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSHUser";
    curVal= info.getProperty("sshuser", "").toString();
    desc= "The SSH user.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "SSHPassword";
    curVal= info.getProperty("sshpassword", "").toString();
    desc= "The SSH password.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Four choices with the default "NONE" first.
    name = "FirewallType";
    curVal= info.getProperty("firewalltype", "NONE").toString();
    desc= "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
    choices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "FirewallServer";
    curVal= info.getProperty("firewallserver", "").toString();
    desc= "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "0" is a string, unlike ProxyPort's "80". Neither is parsed here.
    name = "FirewallPort";
    curVal= info.getProperty("firewallport", "0").toString();
    desc= "Specifies the TCP port to be used for a proxy-based firewall.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "FirewallUser";
    curVal= info.getProperty("firewalluser", "").toString();
    desc= "Identifies the user ID of the account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "FirewallPassword";
    curVal= info.getProperty("firewallpassword", "").toString();
    desc= "Specifies the password of the user account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean text "False" with a capital F.
    name = "ProxyAutoDetect";
    curVal= info.getProperty("proxyautodetect", "False").toString();
    desc= "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ProxyServer";
    curVal= info.getProperty("proxyserver", "").toString();
    desc= "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "80", reported as a string.
    name = "ProxyPort";
    curVal= info.getProperty("proxyport", "80").toString();
    desc= "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Five choices with the default "BASIC" first. The spelling is all capitals here, while
    // AuthScheme uses "Basic".
    name = "ProxyAuthScheme";
    curVal= info.getProperty("proxyauthscheme", "BASIC").toString();
    desc= "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
    choices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ProxyUser";
    curVal= info.getProperty("proxyuser", "").toString();
    desc= "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ProxyPassword";
    curVal= info.getProperty("proxypassword", "").toString();
    desc= "Specifies the password of the user specified in the ProxyUser connection property.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Four choices with the default "AUTO" first.
    name = "ProxySSLType";
    curVal= info.getProperty("proxyssltype", "AUTO").toString();
    desc= "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
    choices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ProxyExceptions";
    curVal= info.getProperty("proxyexceptions", "").toString();
    desc= "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Display name "Logfile" and lookup key "logfile". A URL key "LogFile" matches, and the entry
    // is renamed "Logfile".
    name = "Logfile";
    curVal= info.getProperty("logfile", "").toString();
    desc= "Specifes the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "1" as a string. The range in the description is not enforced here.
    name = "Verbosity";
    curVal= info.getProperty("verbosity", "1").toString();
    desc= "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "LogModules";
    curVal= info.getProperty("logmodules", "").toString();
    desc= "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "100MB" is a string with a unit suffix, reported as is.
    name = "MaxLogFileSize";
    curVal= info.getProperty("maxlogfilesize", "100MB").toString();
    desc= "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "-1" is a string. No code here gives the negative value any meaning.
    name = "MaxLogFileCount";
    curVal= info.getProperty("maxlogfilecount", "-1").toString();
    desc= "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default path has the same unexpanded %APPDATA% token as the other location entries.
    name = "Location";
    curVal= info.getProperty("location", "%APPDATA%\\ExampleVendor\\REST Data Provider\\Schema").toString();
    desc= "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Free text. Its comma-separated form is kept whole, because only choice strings are split.
    name = "BrowsableSchemas";
    curVal= info.getProperty("browsableschemas", "").toString();
    desc= "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Tables";
    curVal= info.getProperty("tables", "").toString();
    desc= "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Views";
    curVal= info.getProperty("views", "").toString();
    desc= "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The first of the cache entries. Its default is boolean text "false", with no choices.
    name = "AutoCache";
    curVal= info.getProperty("autocache", "false").toString();
    desc= "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CacheDriver";
    curVal= info.getProperty("cachedriver", "").toString();
    desc= "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CacheConnection";
    curVal= info.getProperty("cacheconnection", "").toString();
    desc= "Specifies the connection string for the specified cache database.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default path is reported unexpanded, like Location.
    name = "CacheLocation";
    curVal= info.getProperty("cachelocation", "%APPDATA%\\ExampleVendor\\REST Data Provider").toString();
    desc= "Specifies the path to the cache when caching to a file.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "600" as a string.
    name = "CacheTolerance";
    curVal= info.getProperty("cachetolerance", "600").toString();
    desc= "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Offline";
    curVal= info.getProperty("offline", "false").toString();
    desc= "Gets the data from the specified cache database instead of live REST data.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CacheMetadata";
    curVal= info.getProperty("cachemetadata", "false").toString();
    desc= "Determines whether the provider caches table metadata to a file-based cache database.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSCertificate";
    curVal= info.getProperty("awscertificate", "").toString();
    desc= "The absolute path to the certificate file or the certificate content in PEM format encoded in base64.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSCertificatePassword";
    curVal= info.getProperty("awscertificatepassword", "").toString();
    desc= "The password for the certificate if applicable, otherwise leave blank.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Two choices, "PEM_FILE" and "PEM_BLOB", with the first as the default. AWSPrivateKeyType
    // below repeats the same list.
    name = "AWSCertificateType";
    curVal= info.getProperty("awscertificatetype", "PEM_FILE").toString();
    desc= "The type of AWSCertificate .";
    choices = "PEM_FILE,PEM_BLOB".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSPrivateKey";
    curVal= info.getProperty("awsprivatekey", "").toString();
    desc= "The absolute path to the private key file or the private key content in PEM format encoded in base64.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSPrivateKeyPassword";
    curVal= info.getProperty("awsprivatekeypassword", "").toString();
    desc= "The password for the private key if it is encrypted, otherwise leave blank.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSPrivateKeyType";
    curVal= info.getProperty("awsprivatekeytype", "PEM_FILE").toString();
    desc= "The type of AWSPrivateKey .";
    choices = "PEM_FILE,PEM_BLOB".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSProfileARN";
    curVal= info.getProperty("awsprofilearn", "").toString();
    desc= "Profile to pull policies from.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "3600" as a string.
    name = "AWSSessionDuration";
    curVal= info.getProperty("awssessionduration", "3600").toString();
    desc= "Duration, in seconds, for the resulting session.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "AWSTrustAnchorARN";
    curVal= info.getProperty("awstrustanchorarn", "").toString();
    desc= "Trust anchor to use for authentication.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "0" is a string. The description gives 0 a special meaning, but nothing here
    // treats it differently.
    name = "BatchSize";
    curVal= info.getProperty("batchsize", "0").toString();
    desc= "Specifies the maximum number of rows included in each batch submitted during batch operations. To submit the entire batch as a single request, set BatchSize to 0 .";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "UTF-8" with no choices, so any charset name is accepted as text.
    name = "Charset";
    curVal= info.getProperty("charset", "UTF-8").toString();
    desc= "Specifies the session character set for encoding and decoding character data transferred to and from the REST file. The default value is UTF-8.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ClientCulture";
    curVal= info.getProperty("clientculture", "").toString();
    desc= "This property can be used to specify the format of data (e.g., currency values) that is accepted by the client application.  This property can be used when the client application does not support the machine's culture settings. For example, Microsoft Access requires 'en-US'.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "0" as a string.
    name = "ConnectionLifeTime";
    curVal= info.getProperty("connectionlifetime", "0").toString();
    desc= "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ConnectOnOpen";
    curVal= info.getProperty("connectonopen", "false").toString();
    desc= "Specifies whether the provider establishes a connection to REST immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Culture";
    curVal= info.getProperty("culture", "").toString();
    desc= "This setting can be used to specify culture settings that determine how the provider interprets certain data types that are passed into the provider. For example, setting Culture='de-DE' will output German formats even on an American machine.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CustomHeaders";
    curVal= info.getProperty("customheaders", "").toString();
    desc= "Specifies additional HTTP headers to append to the request headers created from other properties, such as ContentType and From. Use this property to customize requests for specialized or nonstandard APIs.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "CustomURLParams";
    curVal= info.getProperty("customurlparams", "").toString();
    desc= "A string of custom URL parameters to be included with the HTTP request, in the form field1=value1&field2=value2&field3=value3.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The default "-1" is a string, like MaxRows and MaxLogFileCount.
    name = "DirectoryRetrievalDepth";
    curVal= info.getProperty("directoryretrievaldepth", "-1").toString();
    desc= "Limit the subfolders recursively scanned when IncludeSubdirectories is enabled.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ExcludeFiles";
    curVal= info.getProperty("excludefiles", "").toString();
    desc= "Comma-separated list of file extensions to exclude from the set of the files modeled as tables.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "ExcludeStorageClasses";
    curVal= info.getProperty("excludestorageclasses", "").toString();
    desc= "A comma seperated list of storage classes to ignore.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "FolderId";
    curVal= info.getProperty("folderid", "").toString();
    desc= "The ID of a folder in Google Drive. If set, the resource location specified by the URI is relative to the Folder ID for all operations.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Four choices with the default "Never" first.
    name = "GenerateSchemaFiles";
    curVal= info.getProperty("generateschemafiles", "Never").toString();
    desc= "Indicates the user preference as to when schemas should be generated and saved.";
    choices = "Never,OnUse,OnStart,OnCreate".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "IncludeDropboxTeamResources";
    curVal= info.getProperty("includedropboxteamresources", "False").toString();
    desc= "Indicates if you want to include Dropbox team files and folders.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "IncludeFiles";
    curVal= info.getProperty("includefiles", "").toString();
    desc= "Comma-separated list of file extensions to include into the set of the files modeled as tables.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "IncludeItemsFromAllDrives";
    curVal= info.getProperty("includeitemsfromalldrives", "False").toString();
    desc= "Whether Google Drive shared drive items should be included in results. If not present or set to false, then shared drive items are not returned.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "-1" as a string.
    name = "MaxRows";
    curVal= info.getProperty("maxrows", "-1").toString();
    desc= "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "MetadataDiscoveryURI";
    curVal= info.getProperty("metadatadiscoveryuri", "").toString();
    desc= "Used when aggregating multiple files into one table, this property specifies a specific file to read to determined the aggregated table schema.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "Other";
    curVal= info.getProperty("other", "").toString();
    desc= "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Display name "Pagesize", lookup key "pagesize" and default "1000".
    name = "Pagesize";
    curVal= info.getProperty("pagesize", "1000").toString();
    desc= "Specifies the maximum number of records per page the provider returns when requesting data from REST.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The first of four pool entries. Their defaults are "60", "100", "1" and "60", all strings
    // with no range checks.
    name = "PoolIdleTimeout";
    curVal= info.getProperty("poolidletimeout", "60").toString();
    desc= "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "PoolMaxSize";
    curVal= info.getProperty("poolmaxsize", "100").toString();
    desc= "Specifies the maximum number of connections allowed in the connection pool.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "PoolMinSize";
    curVal= info.getProperty("poolminsize", "1").toString();
    desc= "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "PoolWaitTime";
    curVal= info.getProperty("poolwaittime", "60").toString();
    desc= "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    name = "PseudoColumns";
    curVal= info.getProperty("pseudocolumns", "").toString();
    desc= "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Display name "Readonly" and lookup key "readonly", with boolean text "false".
    name = "Readonly";
    curVal= info.getProperty("readonly", "false").toString();
    desc= "Toggles read-only access to REST from the provider.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "100" as a string.
    name = "RowScanDepth";
    curVal= info.getProperty("rowscandepth", "100").toString();
    desc= "Specifies the number of rows (objects) to scan when dynamically determining columns for the table.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Display name "RTK" and lookup key "rtk". It is reported from the URL or info only; the
    // static defaultRtk that connect applies is not used here.
    name = "RTK";
    curVal= info.getProperty("rtk", "").toString();
    desc= "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Default "60" as a string.
    name = "Timeout";
    curVal= info.getProperty("timeout", "60").toString();
    desc= "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Two choices with the default "RowScan" second.
    name = "TypeDetectionScheme";
    curVal= info.getProperty("typedetectionscheme", "RowScan").toString();
    desc= "Specifies how to determine the data types of columns.";
    choices = "None,RowScan".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // Boolean text "False" with a capital F.
    name = "UseConnectionPooling";
    curVal= info.getProperty("useconnectionpooling", "False").toString();
    desc= "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    
    
    // The last block. Its entry closes propList before the conversion loop below.
    name = "UserDefinedViews";
    curVal= info.getProperty("userdefinedviews", "").toString();
    desc= "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
    choices = "".split(",");
    required= false;
    if (connectionProperties.containsKey(name.toLowerCase())) {
      prop = (ConnectionProperty)connectionProperties.get(name.toLowerCase());
      prop.description= desc;
      prop.name= name; 
      prop.required = required;
      prop.choices = choices.length == 1 ? null : choices;
    } else {
      prop = new ConnectionProperty(name, curVal, required, desc, choices.length == 1 ? null : choices);
    }
    propList.add(prop);
    // Converts entries in order. Only the User and Password names are changed, and every other
    // field is copied as is.
    List list = new ArrayList();
    for (int i = 0; i < propList.size(); i++) {
      ConnectionProperty property = (ConnectionProperty)propList.get(i);
      String propName = property.name;
      // User and Password are reported with a trailing space
      if (propName.equalsIgnoreCase("user")) {
        propName = propName + " ";
      } else if (propName.equalsIgnoreCase("password")) {
        propName = propName + " ";
      } 
      // The label becomes the DriverPropertyInfo value, and null choices stay null.
      list.add(createPropertyInfo(propName, property.label, property.required, property.description, property.choices));
    } 
    
    // Passing a zero-length array lets toArray allocate an array of the right size.
    return (DriverPropertyInfo[])list.toArray(new DriverPropertyInfo[0]);
  }
  
  /**
   * Reads the definitions row by row. Field 0 is the name, field 3 the value, field 4 a comma list
   * of choices, field 5 the description, and field 6 "true" in any letter case for required.
   * Example: a row whose field 4 is "A,B" gives choices {A,B}, while "A" alone gives null.
   */
  private DriverPropertyInfo[] toDriverPropertyInfos(PropertyReader reader) {
    java.util.List list = new ArrayList();
    while(reader.next()) {
      String choices = reader.getField(4);
      // A choice string without a comma gives null, matching the length-1 rule in getPropertyInfo.
      list.add(createPropertyInfo(reader.getField(0), reader.getField(3), reader.getField(6).equalsIgnoreCase("true"), reader.getField(5), choices.indexOf(",")>-1?choices.split(","):null));
    }
    // Sized to the list, so no extra allocation happens.
    return (DriverPropertyInfo[])list.toArray(new DriverPropertyInfo[list.size()]);
  }
  
  /**
   * Copies one setting from props into config under key. Entries whose key contains
   * "CustomizedLog" are copied only when present, as raw objects and never defaulted. An
   * InputStream is kept as the object itself. Any other present value is stored as its toString,
   * and a missing key gets defValue unless that is null.
   */
  private static void putProperty(Hashtable config, String cc, Properties props, String key, String defValue) {
    Object value = props.get(key);
    // Checked first, so such a key never receives a default even when one is passed.
    if(StringUtil.contains(key, "CustomizedLog")) {
      if(props.containsKey(key)) {
        config.put(key, value);
      }
    } else if(value instanceof InputStream) {
      config.put(key,value);
    } else if(props.containsKey(key)) {
      config.put(key, value.toString());
    } else if(defValue != null) {
      config.put(key, defValue);
    }
  }
  /**
   * Stores an InputStream as is and anything else as its toString. It needs a non-null value;
   * connect supplies one taken from Properties.
   */
  private static void putValue( Hashtable config, String key, Object value) {
    if(value instanceof InputStream) {
      config.put(key,value);
    }else {
      config.put(key,value.toString());
    }
  }
  
  /**
   * Builds the DriverPropertyInfo with a null value and then assigns all five fields. Calling
   * toString on a String value returns the same text, and a null value stays null.
   */
  private DriverPropertyInfo createPropertyInfo(String property, String value, boolean required, String description, String [] choices) {
    DriverPropertyInfo dpi = new DriverPropertyInfo(property, null);
    dpi.value = value != null ? value.toString() : null;
    dpi.required = required;
    dpi.description = description;
    dpi.choices = choices;
    return dpi;
  }
  
  @Override
  public boolean jdbcCompliant() {
    return false;
  }
  
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
