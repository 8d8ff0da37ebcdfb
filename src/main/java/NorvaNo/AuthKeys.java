/*
 * Holds the string keys used to look up authentication data by name: credentials, tokens under
 * several header-style names, caller details, access-control lists and error fields.
 */
package NorvaNo;

class AuthKeys {
	public static String USER_KEY = "user";
	public static String PASSWORD_KEY = "password";
	public static String AUTH_METHOD_KEY = "authmethod";
	public static String ROLES_KEY = "roles";
	/**
	 * Token keys: the generic one plus three header-style x- variants.
	 */
	public static String AUTH_TOKEN_KEY = "authtoken";
	public static String CDATA_AUTH_TOKEN_KEY = "x-cdata-authtoken";
	public static String RSSBUS_AUTH_TOKEN_KEY = "x-rssbus-authtoken";
	public static String ARCESB_AUTH_TOKEN_KEY = "x-arcesb-authtoken";
	public static String SCRIPT_KEY = "script";
    public static String METHOD_KEY = "method";
	public static String IP_ADDRESS_KEY = "ipaddress";
	public static String AUTH_TOKEN_FROM_URL_KEY = "authtokenfromurl";

	/**
	 * Access-control keys naming the users, roles and methods that may pass, plus an allow flag.
	 */
	public static String ALLOWED_USERS_KEY = "allowedusers";
	public static String ALLOWED_ROLES_KEY = "allowedroles";
	public static String ALLOWED_METHODS_KEY = "allowedmethods";
	public static String IS_WEB_SERVER_USER_KEY = "iswebserveruser";
	public static String ALLOW_KEY = "allow";

	public static String ERROR_MESSAGE_KEY = "errormessage";
	public static String ERROR_CODE_KEY = "errorcode";
}
