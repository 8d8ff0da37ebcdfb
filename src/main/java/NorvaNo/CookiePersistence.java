package NorvaNo;

import java.util.Date;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class CookiePersistence {
	/**
	 * 
	 * @param context
	 * @param item
	 * @param connection
	 * @throws RSBException 
	 * 
	 * If the stored session is old, a new session cookie is fetched and stored
	 * on the item and on the connection properties; otherwise the stored
	 * cookie of the connection is set on the item.
	 */
	public static void persistCookies(RSBContext context, RSBItem item, Connection2 connection) throws RSBException{
		
		 // Only an "old" session triggers a new fetch; otherwise the cookie already stored on the
		 // connection is copied onto the item.
		 if(getSessionStatus(context).equals("old")){
			CookieFetcher cf = new CookieFetcher();
			cf.fetchSession(context,item);
			try{
				//set cookies at the item level of the table
				item.setAttr("cookies", cf.cookie);
				// set the cookies at the connection level properties
				connection.setProperty("_persist_authcookie", cf.cookie);
			}catch(Exception e){
				throw ExceptionHelper.create("Connection set property error, Property: {0} , Value: {1}","_persist_authcookie",cf.cookie);
			}
			try{
				//set the expire time at the item level of the table
				item.setAttr("expires", cf.expires);
				// set the expire time at the connection level properties
				connection.setProperty("_persist_expires", cf.expires);
			}catch(Exception e){
				throw ExceptionHelper.create("Connection set property error, Property: {0} , Value: {1}","_persist_expires",cf.expires);
			}
		 }else{
			 //set cookies in item from the connection _persist_authcookie 
			item.setAttr("cookies", connection.getProperty("_persist_authcookie"));
		 }
		
	}
	
	
	/**
	 * Evaluates the session status
	 * 1. if difference between the expire time and the current time is more then 30 minutes then return new 
	 * 2. else return old
	 */
	public static String getSessionStatus(RSBContext context) throws RSBException{
		Connection2 c;
		String status = "old";
		c= (Connection2)context.getObject("connection");
		// A missing or empty expiry leaves the status "old", so persistCookies fetches a new
		// session.
		if(!StringUtil.isNullOrEmpty(c.getProperty("_persist_expires"))){
			Date now = new Date();
			long ST =  now.getTime()/1000/60;// current time in minutes
			long expiry_time = Long.parseLong(c.getProperty("_persist_expires"));
			// Both sides are in minutes. The session counts as new only if the expiry is more than
			// 30 minutes ahead. E.g. expiry 1000 and now 975 gives 25, so "old".
			if(expiry_time - ST > 30){
				status = "new";
			}else{
				status = "old";
			}
		}
		
		return status;
	}
	
}
