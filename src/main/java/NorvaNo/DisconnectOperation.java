/*
 * Runs two disconnect operations in a fixed order through the context, the JSON provider one first
 * and then the XML provider one, passing the same item to each after initialize has run.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class DisconnectOperation extends RestOperationFactory implements RSBOperation {


    @Override
    public void exec( final RSBContext context ) throws RSBException {
        initialize( context );


        RSBOperation operand = createOperation( "jsonproviderDisconnect" );
        context.call( operand, item);
        operand = createOperation( "xmlproviderDisconnect" );
        context.call( operand, item);


    }

    @Override
    public String info() {
        return "";
    }
}
