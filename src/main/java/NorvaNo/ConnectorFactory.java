/*
 * Holds process-wide registries that map upper-case operation keys to the classes that implement
 * them, plus the default provider options. Static initializers fill both once, when the class
 * loads, in source order. The first initializer switches on two feature flags and fills
 * defaultProperties; the second builds operationClasses. createConnection assembles a session
 * stack for a connection: a DataConnector feeds a metadata provider, which backs a CacheSession
 * wrapped in a DefaultSession and optionally wrapped again in a DecoratedSession.
 */
package NorvaNo;

import java.util.Hashtable;

public class ConnectorFactory {
    /**
     * Assigned in the second static block. Hashtable rejects null keys and values, and a later put
     * with the same key would replace the earlier class.
     */
    final public static Hashtable<String, Class> operationClasses;

    /**
     * Filled in the first static block, so callers reading it after class load see every option
     * set there.
     */
    final public static ProviderDefaults defaultProperties = new ProviderDefaults();

    static {
        FeatureFlags.set(2, true);
        FeatureFlags.set(10, true);

        // Array-valued options take string arrays; the customized system-table entries use a
        // name=value form, e.g. XPath=tablepath.
        defaultProperties.set(ProviderOption.UseOAuth, "*");
        defaultProperties.set(ProviderOption.XAuthProperties, "Token");
        defaultProperties.set(ProviderOption.RequiresInputArgs, Boolean.TRUE);
        defaultProperties.set(ProviderOption.NormalizationOptions, NormalizationRules.parse(""));
        defaultProperties.set(ProviderOption.CreateSchemaProcedures, new String[]{"CreateSchema.RSB"});
        defaultProperties.set(ProviderOption.AllowMultipleSchemas, Boolean.TRUE);
        defaultProperties.set(ProviderOption.FlexibleSchema, Boolean.TRUE);
        defaultProperties.set(ProviderOption.KeyProperties, new String[]{"Location"});
        // This option holds a Class object, not an instance.
        defaultProperties.set(ProviderOption.QueryEvaluation, SlicerColumnFilter.class);
        defaultProperties.set(ProviderOption.CustomizedSysTableColumns, new String[]{"XPath=other:xpath"});
        defaultProperties.set(ProviderOption.CustomizedSysTables, new String[]{"XPath=tablepath"});
    }

    /**
     * Being final and initialized to null, it stays null for the life of the class.
     */
    final public static Hashtable<String, Class> legacyOperationClasses = null;

    static {
        operationClasses = new Hashtable<>();

        // Keys are dotted and upper case, group then operation; lookups must use the same spelling
        // because Hashtable keys are case-sensitive.
        operationClasses.put("RSSBUS.RESTADOOPS.TESTCONNECTION", TestConnectionOperation.class);
        operationClasses.put("RSSBUS.RESTADOOPS.DISCONNECT", DisconnectOperation.class);
        operationClasses.put("RSSBUS.RESTADOOPS.GETRESOURCE", ResourceFetchOperation.class);
        operationClasses.put("RSSBUS.RESTADOOPS.SYSTABLES", SysTablesOperation.class);
        operationClasses.put("RSSBUS.RESTADOOPS.SYSTABLECOLUMNS", SysTableColumnsOperation.class);
        operationClasses.put("RSSBUS.RESTADOOPS.CREATESCHEMA", CreateSchemaOperation2.class);
        operationClasses.put("RSSBUS.RESTADOOPS.GET", ProviderGetOperation.class);


        operationClasses.put("RSSBUS.XMLPROVIDEROPS.GET", XmlQueryOperation.class);
        operationClasses.put("RSSBUS.XMLPROVIDEROPS.CREATESCHEMA", SchemaGenerator.class);
        operationClasses.put("RSSBUS.XMLPROVIDEROPS.TESTCONNECTION", MetadataDiscoveryOperation.class);
        operationClasses.put("RSSBUS.XMLPROVIDEROPS.DISCONNECT", ProviderDisconnectOperation.Xml.class);

        operationClasses.put("RSSBUS.JSONPROVIDEROPS.GET", JsonQueryOperation.class);
        operationClasses.put("RSSBUS.JSONPROVIDEROPS.CREATESCHEMA", JsonSchemaGenerator.class);
        operationClasses.put("RSSBUS.JSONPROVIDEROPS.TESTCONNECTION", MetadataDiscoveryOperation.class);
        operationClasses.put("RSSBUS.JSONPROVIDEROPS.DISCONNECT", ProviderDisconnectOperation.Json.class);


        operationClasses.put("RSSBUS.CSVPROVIDEROPS.GET", CsvReadOperation.class);
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.ADD", CsvWriteOperation.class);
        // ADD, MERGE and DELETE share one writer class, and TESTCONNECTION shares
        // MetadataDiscoveryOperation with the XML and JSON groups.
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.MERGE", CsvWriteOperation.class);
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.DELETE", CsvWriteOperation.class);
        // The options-wrapper key maps to the reader class as well.
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.CSVOPTIONSWRAPPER", CsvReadOperation.class);
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.TESTCONNECTION", MetadataDiscoveryOperation.class);
        operationClasses.put("RSSBUS.CSVPROVIDEROPS.CREATESCHEMA", CreateSchemaOperation.class);

        //CSVV3Ops
        operationClasses.put("RSSBUS.CSVV3OPS.CSVCLOUDREAD", CsvV3ReadOperation.class);
        // Both the cloud-read and the plain-read keys resolve to CsvV3ReadOperation.
        operationClasses.put("RSSBUS.CSVV3OPS.CSVREAD", CsvV3ReadOperation.class);
        operationClasses.put("RSSBUS.CSVV3OPS.LISTCOLUMNS", ColumnMetadataOperation.class);
        operationClasses.put("RSSBUS.CSVV3OPS.LISTTABLES", FileTableOperation.class);

        //OauthOps
        operationClasses.put("RSSBUS.OAUTHOPS.GETACCESSTOKEN", AuthorizationOperation.class);
        operationClasses.put("RSSBUS.OAUTHOPS.GETUSERAUTHORIZATIONURL", GetAuthUrlOperation.class);

        operationClasses.put("RSSBUS.FILEOPS.DELETE", FileDeleteOperation.class);
        operationClasses.put("RSSBUS.FILEOPS.READ", ReadFileOperation.class);
        operationClasses.put("RSSBUS.FILEOPS.WRITE", WriteFileOperation.class);

        operationClasses.put("RSSBUS.HTTPOPS.GET", HttpGetOperation.class);
        operationClasses.put("RSSBUS.HTTPOPS.POST", PostRequestOperation.class);
        // UPLOAD reuses the POST operation class.
        operationClasses.put("RSSBUS.HTTPOPS.UPLOAD", PostRequestOperation.class);

        operationClasses.put("RSSBUS.UTILADOOPS.PUSHPAGETOKEN", PushPageTokenOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.SLEEP", SleepOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.REFRESHOAUTH", OAuthRefreshOperation.class);
        operationClasses.put("RSSBUS.UTILADOOPS.CLOUDOAUTH", CloudOAuthOperation.class);

        operationClasses.put("RSSBUS.COREOPS.LISTINDEXES", ListIndexesOperation.class);
        operationClasses.put("RSSBUS.COREOPS.CLEARMETADATACACHE", ClearMetadataCacheOperation.class);
        operationClasses.put("RSSBUS.COREOPS.INSTALLLICENSE", InstallLicenseOperation.class);


    }

    public static Session createConnection(ConnectionBase connection, ConnectionType connectionType) {
        DataConnector connector = new DataConnector(connection, null);

        RsbMetadataProvider metadataProvider = new RsbMetadataProvider(connection, connector);
        // The cache session sits between the outer session and the metadata provider, so metadata
        // requests pass through it.
        Session c = new DefaultSession(connection, new CacheSession(connection, metadataProvider));


        // PKCE authentication needs session option 4.
        boolean pkceAuth = StringUtil.equalsIgnoreCase(connection.getProperty("AuthScheme"), "OAuthPKCE");
        // The cast relies on DefaultSession being a SessionBase. The option is set before any
        // decoration, so it lands on the inner session rather than on the wrapper.
        if(pkceAuth) ((SessionBase) c).setOption(4);


        if (connectionType == ConnectionType.DECORATED) {
            // Only DECORATED adds the wrapper; any other type, including null, returns the
            // DefaultSession.
            c = new DecoratedSession(connection, c);
        }

        return c;
    }

}
