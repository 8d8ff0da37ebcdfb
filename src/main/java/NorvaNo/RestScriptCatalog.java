/*
 * Keeps script texts for named APIs in static tables, keyed by the upper-cased API name and filled
 * once by the static initializer, which registers only a REST set. forApi and getRestCatalog hand
 * out catalog objects. For a known API these point at the shared tables; for any other name they
 * hold fresh empty ones. Instance lookups upper-case the requested script name, so callers may use
 * any case but must include the extension, such as .RSD or .RSB. A parallel static table under the
 * same key holds the string-array entries each catalog exposes.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBException;

public class RestScriptCatalog
{
  /**
   * Maps an upper-cased API name to its script table, which maps an upper-cased file name with
   * extension to the full script text. It must be declared above the static block, because Java
   * runs static initializers in textual order and the block fills this map.
   */
  private static Hashtable<String, Hashtable<String, String>> scriptsByApi = new Hashtable<String, Hashtable<String, String>>();
  /**
   * Uses the same keys as scriptsByApi. Each value is the list of string arrays that getEntries
   * hands out; initEntries registers the REST list.
   */
  private static Hashtable<String, List<String[]>> entriesByApi = new Hashtable<String, List<String[]>>();
  
  /**
   * These start as empty per-object tables. A catalog built for an unknown API therefore answers
   * with null, zero names or an empty list instead of failing.
   */
  private Hashtable<String, String> scripts = new Hashtable();
  private List<String[]> entries = new ArrayList();
  
  /**
   * Catalogs come only from forApi or getRestCatalog, which decide whether the object uses the
   * shared tables.
   */
  private RestScriptCatalog() {}
  
  /**
   * The name is upper-cased before lookup. For example, "sys_tables.rsd" becomes "SYS_TABLES.RSD"
   * and finds the REST entry, while "SYS_TABLES" without the extension finds nothing.
   */
  public String getScript(String name)
  {
    Object script = null;
    if ((name != null) && (name.length() > 0))
    {
      String key = name.toUpperCase();
      if (this.scripts.containsKey(key)) {
        script = this.scripts.get(key);
      }
    }
    // The tables hold only strings, so the cast cannot fail; a null or empty name, or a miss,
    // leaves script null, which is the not-found result.
    return (String)script;
  }
  
  /**
   * Returns the list object itself, not a copy. For a known API this is the same list held in
   * entriesByApi, so adding to it changes what every catalog for that API sees.
   */
  public List<String[]> getEntries()
  {
    return this.entries;
  }
  
  /**
   * Treats null from getScript as not found, so a null or empty name gives false rather than an
   * exception.
   */
  public boolean hasScript(String name)
  {
    return getScript(name) != null;
  }
  
  /**
   * Order follows the Hashtable's enumeration, not the order of the put calls. The REST catalog
   * yields fourteen names, and an unknown API yields a zero-length array, never null.
   */
  public String[] getScriptNames()
  {
    String[] names = null;
    
    Enumeration keys = this.scripts.keys();
    // The array is sized from the table before enumerating, and each key fills the next slot, so
    // the array ends exactly full.
    names = new String[this.scripts.size()];
    int index = 0;
    while (keys.hasMoreElements()) {
      names[(index++)] = ((String)keys.nextElement());
    }
    return names;
  }
  
  /**
   * Same as forApi("REST"), the only API the static block registers; the code here raises no
   * RSBException.
   */
  public static RestScriptCatalog getRestCatalog()
    throws RSBException
  {
    return forApi("REST");
  }
  
  /**
   * Ignores case, so "rest" and "Rest" both give true. The api argument must not be null, since
   * toUpperCase is called on it.
   */
  public static boolean hasApi(String api)
  {
    String key = api.toUpperCase();
    return scriptsByApi.containsKey(key);
  }
  
  /**
   * Builds a new catalog on every call. For a known key the new object shares the registered
   * script table and entries list, so two catalogs for "REST" see the same data. For an unknown
   * key the result has its own empty tables and is never null, so use hasApi to tell the cases
   * apart.
   */
  public static RestScriptCatalog forApi(String api)
    throws RSBException
  {
    String key = api.toUpperCase();
    RestScriptCatalog catalog = new RestScriptCatalog();
    if (scriptsByApi.containsKey(key)) {
      // Both tables are taken by reference. The entries lookup relies on the key also being in
      // entriesByApi, which holds for REST because the static block fills both maps; otherwise
      // entries would become null.
      catalog.scripts = ((Hashtable)scriptsByApi.get(key));
      catalog.entries = ((List)entriesByApi.get(key));
    }
    return catalog;
  }
  
  /**
   * The list is registered under the upper-cased key before addEntries receives it, so anything
   * appended there is already visible through entriesByApi.
   */
  private static void initEntries()
  {
    ArrayList entries = new ArrayList();
    entriesByApi.put("REST".toUpperCase(), entries);
    
    addEntries(entries);
  }
  
  /**
   * The body is empty, so the REST entries list stays empty and getEntries on the REST catalog
   * returns a list with no elements.
   */
  private static void addEntries(List<String[]> entries) {}
  
  /**
   * Runs once at class initialization, after both static maps exist. It registers the entries list
   * first, then the script table, and fills the table in place; because the map holds the table
   * reference, puts made after registration still reach forApi.
   */
  static
  {
    initEntries();
    
    Hashtable scripts = new Hashtable();
    scriptsByApi.put("REST".toUpperCase(), scripts);
    
    // Keys are written upper case with their extension because getScript upper-cases its argument;
    // a lower- or mixed-case key here could never be found. Keys ending in .RSD hold the SYS_
    // table scripts, and keys ending in .RSB hold operation scripts that declare inputs.
    scripts.put("SYS_CONNECT.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"sys_connect\" desc=\"This is a system table that allows you to test a connection.\"></api:info><api:call op=\"restadoTestConnection\" out=\"toout\" /></api:script>");
    // Only the GET branch does work, through the restadoGet call. The POST, MERGE and DELETE
    // branches each throw code 500 with a message, so this table reads data but does not write it.
    scripts.put("SYS_DATA.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"sys_data\" desc=\"This is a system table that provides data from an JSON/XML Document. Normally you do not use this table directly. It is used when you access data from RESTful services.\"><input name=\"*\" desc=\"Input varies depending on the table.\" /><input name=\"TableName\" desc=\"The name of the table.\" /></api:info><api:script method=\"GET\"><api:call op=\"restadoGet\"><api:push /></api:call></api:script><api:script method=\"POST\"><api:throw code=\"500\" desc=\"Inserts are currently only supported using custom scripts. To add support for INSERT, please see the Modeling REST Data -> Customizing Schemas -> INSERT Execution page within the product documentation for further information and examples.\" /></api:script><api:script method=\"MERGE\"><api:throw code=\"500\" desc=\"Updates are currently only supported using custom scripts. To add support for UPDATE, please see the Modeling REST Data -> Customizing Schemas -> UPDATE Execution page within the product documentation for further information and examples.\" /></api:script><api:script method=\"DELETE\"><api:throw code=\"500\" desc=\"Deletes are currently only supported using custom scripts. To add support for DELETE, please see the Modeling REST Data -> Customizing Schemas -> UPDATE Execution page within the product documentation for further information and examples.\" /></api:script></api:script>");
    scripts.put("SYS_DISCONNECT.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"Sys_Disconnect\" desc=\"This is a system table that allows you to disconnect a connection.\"></api:info><api:call op=\"restadoDisconnect\" input=\"_input\"><api:push /></api:call></api:script>");
    // This script uses the rsb prefix with its own namespace and pushes the coreListIndexes
    // operation instead of using an api:call. The SYS_ACTIVATELICENSE, SYS_CLEARMETADATACACHE,
    // SYS_INSTALLTRIALLICENSE and SYS_EXTENSIONCOLUMNS entries use the same style.
    scripts.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\"><attr name=\"IndexName\" desc=\"The name of the index.\" /><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"CatalogName\" desc=\"The name of the catalog.\" /><attr name=\"SchemaName\" desc=\"The name of the schema.\" /><attr name=\"TableName\" desc=\"The name of the table.\" /><attr name=\"IsUnique\" xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\" /><attr name=\"IsPrimary\" xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\" /><attr name=\"Type\" desc=\"The type of the column.\" /><attr name=\"SortOrder\" desc=\"The order used in the collation of the index.\" /><input name=\"TableName\" desc=\"The name of the table to list indexes for.\" /></rsb:info><rsb:push op=\"coreListIndexes\" /></rsb:script>");
    // The call's out name "column" is the item that api:push sends, so each result row carries the
    // attributes declared in the info block; SYS_TABLES does the same with "table".
    scripts.put("SYS_TABLECOLUMNS.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"sys_tablecolumns\" desc=\"This scripts lists the table columns.\"><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"IsKey\" xs:type=\"boolean\" desc=\"Whether or not the column is a key.\" /><attr name=\"SystemDataType\" desc=\"The datatype of the column.\" /><attr name=\"IsReadOnly\" xs:type=\"boolean\" desc=\"Whether or not the column is read-only.\" /><attr name=\"Description\" desc=\"The description of the column.\" /><input name=\"TableName\" desc=\"The name of the table to describe.\" /></api:info><api:call op=\"restadoSysTableColumns\" out=\"column\"><api:push item=\"column\" /></api:call></api:script>");
    scripts.put("SYS_TABLES.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"sys_tables\" desc=\"This lists the available tables.\"><attr name=\"Id\" /><attr name=\"SchemaName\" /><attr name=\"CatalogName\" /><attr name=\"TableType#\" /><attr name=\"TableName\" desc=\"The name of the table.\" /></api:info><api:call op=\"restadoSysTables\" out=\"table\"><api:push item=\"table\" /></api:call></api:script>");
    // According to the input descriptions, the schema goes to FileName by default. When
    // WriteToFile is false it goes instead to FileStream or to the base64 FileData output.
    scripts.put("CREATESCHEMA.RSB", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateSchema\" desc=\"Generates a schema file that defines the structure of API responses, mapping fields and data types for integration with REST services.\"><input name=\"TableName\" required=\"True\" desc=\"The name of the table for which the schema will be created.\" /><input name=\"Format\" values=\"XML,JSON,CSV\" desc=\"Specifies the format of the returned data.\" /><input name=\"URI\" desc=\"The URL or endpoint of the API resource from which the schema will be generated.\" /><input name=\"XPath\" desc=\"For XML or JSON responses: Defines the path to elements that repeat at the same level in the document, allowing structured data extraction into multiple rows.\" /><input name=\"WriteToFile\" desc=\"Indicates whether the schema should be saved as a file. Defaults to 'true'. Set to 'false' to output the schema as a stream using FileStream or FileData.\" /><input name=\"FileName\" desc=\"The full path and name of the file where the generated schema will be saved.\" other:ispath=\"true\" /><input name=\"FileStream\" streamoutput=\"true\" desc=\"A stream to write the schema output to. Used only if WriteToFile is set to 'false'.\" /><input name=\"Method\" desc=\"The HTTP method to use when requesting data, such as GET, POST, PUT, or DELETE.\" /><input name=\"ContentType\" desc=\"The Content-Type header to include in the request when sending data in the body (for example, application/json or application/xml).\" /><input name=\"Data\" desc=\"The payload to be included in the request body when using methods like POST or PUT.\" /><output name=\"Result\" desc=\"Indicates whether the schema creation was successful ('Success') or failed ('Failure').\" /><output name=\"FileData\" desc=\"Returns the schema content as a base64-encoded string. Only provided when WriteToFile is set to 'false' and FileStream is not used.\" /></api:info><api:call op=\"restadoCreateSchema\"><api:push /></api:call></api:script>");
    // Copies the optional AccessType, Scope, AccessToken and Prompt inputs into OAuthParam
    // attributes, lower-casing AccessType and Prompt. It then sets the operation name and pushes
    // the output of the shared utiladoCloudOAuth call.
    scripts.put("GETOAUTHACCESSTOKEN.RSB", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"GetOAuthAccessToken\" desc=\"Fetches the OAuth Access Token, which is used to authenticate and authorize API calls made to REST.\"><input name=\"Other_Options\" desc=\"Additional options to customize OAuth authentication behavior.\" /><input name=\"Cert\" desc=\"Path to a personal certificate (.pfx) file for authentication. Only applicable to OAuth 1.0.\" /><input name=\"Cert_Password\" desc=\"The password for the personal certificate file specified in 'Cert'. Only applicable to OAuth 1.0.\" /><input name=\"AuthToken\" desc=\"A temporary token returned by GetOAuthAuthorizationUrl, required for obtaining an access token. Only applicable to OAuth 1.0.\" /><input name=\"AuthKey\" desc=\"A secret key associated with the OAuth request token. Returned by GetOAuthAuthorizationUrl. Only applicable to OAuth 1.0.\" /><input name=\"AuthSecret\" desc=\"A legacy alias for 'AuthKey', included for backward compatibility.\" /><input name=\"Sign_Method\" values=\"HMAC-SHA1,PLAINTEXT\" default=\"HMAC-SHA1\" desc=\"Specifies the method used to generate the signature for OAuth 1.0 authentication.\" /><input name=\"GrantType\" values=\"CODE,PASSWORD,CLIENT,REFRESH\" desc=\"Defines the OAuth 2.0 authorization grant type, such as 'authorization_code' or 'client_credentials'.\" /><input name=\"Post_Data\" desc=\"Data payload to be included in the HTTP POST request, if required.\" /><input name=\"AuthMode\" values=\"APP, WEB\" default=\"WEB\" desc=\"Specifies the authentication mode. Common values include 'WEB' for browser-based authentication and 'APP' for application-based authentication.\" /><input name=\"Verifier\" desc=\"A one-time verifier code returned by the authorization server after the user grants permission. Required only for 'WEB' authentication mode.\" /><input name=\"Scope\" desc=\"Specifies the level of access to APIs. By default, all APIs supported by this data provider are included.\" /><input name=\"CallbackURL\" desc=\"Defines the URL where the OAuth authorization response is sent after authentication.\" /><input name=\"Prompt\" desc=\"Determines how the authentication prompt is displayed to the user. Options: 'NONE' (no prompt), 'CONSENT' (always display the consent screen), 'SELECT_ACCOUNT' (prompt user to choose an account).\" /><input name=\"AccessType\" desc=\"Indicates whether the application requires access when the user is offline. Options: 'ONLINE' (access only when user is present), 'OFFLINE' (allows token refresh when user is absent).\" /><input name=\"State\" desc=\"A custom value sent with the authorization request, which is returned in the response. Commonly used for session tracking, redirect handling, or security checks.\" /><input name=\"PKCEVerifier\" desc=\"A one-time cryptographic key used in the OAuth PKCE (Proof Key for Code Exchange) flow. Required when 'AuthScheme=OAuthPKCE'.\" /><input name=\"*\" /><output name=\"OAuthAccessToken\" desc=\"The OAuth access token used for authenticating API requests.\" /><output name=\"OAuthAccessTokenSecret\" desc=\"The secret key associated with the OAuth access token. Used for OAuth 1.0 authentication.\" /><output name=\"OAuthRefreshToken\" desc=\"A token that can be used to request a new access token without requiring user reauthorization.\" /><output name=\"ExpiresIn\" desc=\"The duration (in seconds) before the access token expires. A value of -1 indicates that the token does not expire.\" /><output name=\"*\" desc=\"Captures any additional response parameters returned by the OAuth provider.\" /></api:info><api:check attr=\"_input.AccessType\"><api:set attr=\"OAuthParam:access_type\" value=\"[_input.AccessType | toLower()]\" /></api:check><api:check attr=\"_input.Scope\"><api:set attr=\"OAuthParam:scope\" value=\"[_input.Scope]\" /></api:check><api:check attr=\"_input.AccessToken\"><api:set attr=\"OAuthParam:access_token\" value=\"[_input.AccessToken]\" /></api:check><api:check attr=\"_input.Prompt\"><api:set attr=\"OAuthParam:prompt\" value=\"[_input.Prompt | toLower()]\" /></api:check><api:set attr=\"operation\" value=\"GetOAuthAccessToken\" /><api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\"><api:push item=\"toout\" /></api:call></api:script>");
    // Follows the access-token pattern but copies only AccessType, Scope and Prompt, and also
    // fixes response_type to CODE before the same call.
    scripts.put("GETOAUTHAUTHORIZATIONURL.RSB", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"GetOAuthAuthorizationURL\" desc=\"Retrieves the OAuth Authorization URL, allowing the client to direct the user's browser to the authorization server and initiate the OAuth process.\"><input name=\"Cert\" desc=\"Path to a personal certificate (.pfx) file used for authentication. Only applicable to OAuth 1.0.\" /><input name=\"Cert_Password\" desc=\"The password for the personal certificate file specified in 'Cert'. Only applicable to OAuth 1.0.\" /><input name=\"Sign_Method\" values=\"HMAC-SHA1,PLAINTEXT\" default=\"HMAC-SHA1\" desc=\"Specifies the method used to generate the digital signature for OAuth 1.0 authentication.\" /><input name=\"Scope\" desc=\"Defines the level of access granted to APIs. By default, access is provided to all APIs supported by this data provider.\" /><input name=\"CallbackURL\" desc=\"The URL to which the user is redirected after completing the OAuth authorization process.\" /><input name=\"Prompt\" desc=\"Controls the type of authentication prompt displayed to the user. Options: 'NONE' (no prompt), 'CONSENT' (always display the consent screen), 'SELECT_ACCOUNT' (prompt the user to choose an account).\" /><input name=\"AccessType\" desc=\"Indicates whether the application requires access when the user is offline. Options: 'ONLINE' (access only when user is present), 'OFFLINE' (allows token refresh when user is absent).\" /><input name=\"State\" desc=\"A custom value sent with the authorization request and returned in the response. Commonly used for session tracking, redirect handling, or security checks.\" /><input name=\"Other_Options\" desc=\"Additional options for customizing OAuth authentication behavior.\" /><input name=\"*\" /><output name=\"AuthToken\" desc=\"A temporary authorization token that must be passed into the GetOAuthAccessToken stored procedure to obtain an access token.\" /><output name=\"AuthKey\" desc=\"A secret token associated with the authorization request, required for OAuth 1.0 authentication.\" /><output name=\"AuthSecret\" desc=\"A legacy alias for 'AuthKey', included for backward compatibility.\" /><output name=\"URL\" desc=\"The OAuth authorization URL that users must visit to authenticate and grant access to the application.\" /><output name=\"PKCEVerifier\" desc=\"A randomly generated key used in the OAuth PKCE (Proof Key for Code Exchange) flow. Required when 'AuthScheme=OAuthPKCE'.\" /></api:info><api:check attr=\"_input.AccessType\"><api:set attr=\"OAuthParam:access_type\" value=\"[_input.AccessType | toLower()]\" /></api:check><api:check attr=\"_input.Scope\"><api:set attr=\"OAuthParam:scope\" value=\"[_input.Scope]\" /></api:check><api:check attr=\"_input.Prompt\"><api:set attr=\"OAuthParam:prompt\" value=\"[_input.Prompt | toLower()]\" /></api:check><api:set attr=\"response_type\" value=\"CODE\" /><api:set attr=\"Operation\" value=\"GetOAuthAuthorizationURL\" /><api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\"><api:push item=\"toout\" /></api:call></api:script>");
    // Reuses the GetOAuthAccessToken operation of the same call with grant_type fixed to REFRESH
    // and authmode to WEB, so OAuthRefreshToken is the only required input.
    scripts.put("REFRESHOAUTHACCESSTOKEN.RSB", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"RefreshOAuthAccessToken\" desc=\"Refreshes an expired OAuth Access Token to maintain continuous authenticated access to REST resources without requiring reauthorization from the user.\"><input name=\"OAuthRefreshToken\" required=\"true\" desc=\"A previously issued refresh token used to request a new OAuth access token without requiring user reauthorization.\" /><input name=\"*\" /><output name=\"OAuthAccessToken\" desc=\"A newly generated OAuth access token that is required for authenticating API requests to the data source.\" /><output name=\"OAuthAccessTokenSecret\" desc=\"A new secret token associated with the OAuth access token, used for OAuth 1.0 authentication.\" /><output name=\"OAuthRefreshToken\" desc=\"A newly issued refresh token that can be used to obtain future access tokens. Depending on the provider, this might be the same as the previous refresh token.\" /><output name=\"ExpiresIn\" desc=\"The duration (in seconds) before the new access token expires. A value of -1 indicates the token does not expire.\" /></api:info><api:set attr=\"grant_type\" value=\"REFRESH\" /><api:set attr=\"authmode\" value=\"WEB\" /><api:set attr=\"Operation\" value=\"GetOAuthAccessToken\" /><api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\"><api:push item=\"toout\" /></api:call></api:script>");
    // This script and SYS_INSTALLTRIALLICENSE both push coreInstallLicense and differ in their
    // required inputs: a product key here, a name and email there, with FileLocation in both.
    // Both, like the cache script, are flagged hidden.
    scripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
    scripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");
    scripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
    // Holds only an info block with no call or push. It declares one internal NextPageToken string
    // column of size 255, marked as an api_call extension, and returns no rows.
    scripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>");
  }
}
