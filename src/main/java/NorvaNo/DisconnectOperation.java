package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class DisconnectOperation extends BaseOperation3 implements RSBOperation {


    @Override
    public void exec( final RSBContext context ) throws RSBException {
        initialize( context );


        IInfoOperand operand = createOperation( "jsonproviderDisconnect" );
        invoker.call( operand, item);
        operand = createOperation( "xmlproviderDisconnect" );
        invoker.call( operand, item);


    }

    @Override
    public String info() {
        return "";
    }
}
