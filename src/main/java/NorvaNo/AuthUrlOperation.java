/*
 * Executing this operation runs the inherited action machinery of BaseOperation for the single
 * action named AuthURL.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class AuthUrlOperation extends BaseOperation implements
        RSBOperation {
   @Override
   public void exec(RSBContext context) throws RSBException {
      runAction(context, new ActionDescriptor("AuthURL"));
   }
}
