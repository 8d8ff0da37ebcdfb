/*
 * Declares no members; it only gives Hook a distinct type.
 */
package NorvaNo;

public interface OAuthHook extends Hook {

}
