/*
 * Rewrites text through a chain of TextTransform objects. First come transforms for each
 * registered secret name, then one for each extra name given to the call, all built for the text's
 * content format. Literal replacements run last, in the order they were added. Transforms are
 * created on first use and cached per content format and name.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueTransformer
{
    public final static String NONE = null;
    public final static String[] ACCESS_TOKEN_NAMES = {"access_token", "refresh_token"};
    public final static String[] AUTH_HEADER_NAMES = {"oauth_token", "Authorization"};
    public final static String[] OAUTH_PARAM_NAMES = {"OAuthRefreshToken", "OAuthAccessToken", "OAuthVerifier", "PKCEVerifier"};
    
    private HashMap<String, TextTransform> transforms;
    /**
     * Kept free of duplicates by addSecretName.
     */
    private ArrayList<String> secretNames;
    /**
     * Applied after all name-based transforms; the same pair may be added more than once.
     */
    private ArrayList<TextTransform> replacements;
    
    public ValueTransformer()
    {
        transforms = new HashMap();
        secretNames = new ArrayList();
        replacements = new ArrayList();
    }
    
    public void addSecretName(String name)
    {
        if (this.secretNames.contains(name))
        {
            return;
        }
        
        this.secretNames.add(name);
    }
    
    public void addSecretNames(ArrayList<String> names)
    {
        for(int i = 0; i < names.size(); i++)
        {
            this.addSecretName(names.get(i));
        }
    }
    
    public void addReplacement(String originalText, String newText)
    {
        replacements.add(new TextTransform(originalText, newText));
    }

    /**
     * Creates and caches a transform the first time a format and name pair is seen; later calls
     * return the cached one.
     */
    private TextTransform getTransform(ContentFormat contentType, String name)
    {
        String key = TextTransform.makeKey(contentType, name);
        
        if (!transforms.containsKey(key))
        {
            TextTransform output = new TextTransform(contentType, name);
            transforms.put(key, output);
            
            return output;
        }
        
        return transforms.get(key);
    }
    
    public String transform(String input, String contentType)
    {
        return transform(input, contentType, null);
    }
    
    public String transform(String input, String contentType, String[] otherVarsToRedact)
    {
        // Null or empty input gives an empty string, and no transform is touched.
        if (StringUtil.isNullOrEmpty(input))
        {
            return "";
        }
        
        // The content type is lowercased before the contains tests in parseContentType.
        ContentFormat recordType = parseContentType(StringUtil.toLower(contentType));
        
        for(int i = 0; i < secretNames.size(); i++)
        {
            TextTransform t = getTransform(recordType, secretNames.get(i));
            input = t.apply(input);
        }
        
        if (otherVarsToRedact != null)
        {
            for(int i = 0; i < otherVarsToRedact.length; i++)
            {
                TextTransform t = getTransform(recordType, otherVarsToRedact[i]);
                input = t.apply(input);
            }
        }
        
        for(int i = 0; i < replacements.size(); i++)
        {
            input = replacements.get(i).apply(input);
        }
        
        return input;
    }
    
    /**
     * True only after transform has created a transform for that pair, since entries are made on
     * demand.
     */
    public boolean hasTransform(String contentType, String name)
    {
        ContentFormat recordType = parseContentType(contentType);
        return transforms.containsKey(TextTransform.makeKey(recordType, name));
    }
    
    /**
     * Tests run in order. Null, empty and unrecognised types give HTTP_HEADER. key_value and
     * parameter must match in full, in any case. json or javascript is checked before xml, so
     * "application/json; charset=utf-8" gives JSON and "text/xml" gives XML.
     */
    public static ContentFormat parseContentType(String contentType)
    {
        if (StringUtil.isNullOrEmpty(contentType))
        {
            return ContentFormat.HTTP_HEADER;
        }
        
        if (contentType.equalsIgnoreCase("key_value"))
        {
            return ContentFormat.KEY_VALUE;
        }
        
        if (contentType.equalsIgnoreCase("parameter"))
        {
            return ContentFormat.PARAMETER;
        }
        
        if (contentType.contains("json") || contentType.contains("javascript"))
        {
            return ContentFormat.JSON;
        }
        
        if (contentType.contains("xml"))
        {
            return ContentFormat.XML;
        }
        
        return ContentFormat.HTTP_HEADER;
    }
}
