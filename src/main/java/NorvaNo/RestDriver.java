/*
 * Subclasses BaseConnector without adding or overriding any member.
 */
package NorvaNo;

public class RestDriver 
  extends BaseConnector
{	  
}
