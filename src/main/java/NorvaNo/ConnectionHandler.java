/*
 * Holds one ServiceConnection built from a ConnectionSource and returns that same object for every
 * request. initialize creates it as a DefaultServiceConnection marked not connected. A WSDL
 * request also gets it attached or bound before it is returned. The field stays null until
 * initialize runs, so getConnection returns null before then and setConnectionFlag would throw.
 */
package NorvaNo;

public class ConnectionHandler extends RequestHandler {

	private ServiceConnection connection;
	
	
	/**
	 *  Create an instance of the ConnectionHandler class with a connection object.
	 *  
	 * @param connection connection object
	 */
	ConnectionHandler(ConnectionSource connection) {
		super(connection);
	}
	
	/**
	 * Replaces any earlier connection object, then clears its connected flag.
	 */
	protected void initConnection(ConnectionSource connection) {
		this.connection = new DefaultServiceConnection(connection);
		
		setConnectionFlag(false);
	}
	
	/**
	 *   Retrieve the connection object. 
	 * 
	 * @return connection object
	 */
	public ServiceConnection getConnection() {
		
		return connection;
	}
	
	private void setConnectionFlag(boolean connected) {
		getConnection().setConnected(connected);
	}
	
	
	/**
	 * Attaches the connection only to WSDL requests. Every request, WSDL or not, gets the shared
	 * connection back.
	 */
	protected ServiceConnection processRequest(RequestMessage<ConnectionSource> requestMessage, ConnectionSource connection) throws Exception {
		
		// Intercept wsdl requests
		if (requestMessage instanceof WsdlRequest) {
			WsdlRequest<ConnectionSource> wsdlRequest = (WsdlRequest<ConnectionSource>) requestMessage;
			
			wsdlRequest.attachConnection(getConnection());
		}
		
		return getConnection();
	}

	/**
	 * Uses bindConnection where processRequest uses attachConnection, then returns the same shared
	 * connection.
	 */
	protected ServiceConnection processWsdlRequest(WsdlRequest<ConnectionSource> wsdlRequest, ConnectionSource connection) throws Exception {
		
		wsdlRequest.bindConnection(getConnection());
		
		return getConnection();
	}

	/**
	 * The untyped overrides cast to ConnectionSource, so an argument of any other type throws
	 * ClassCastException.
	 */
	@Override
	protected void initialize(Object connection) {
		
		initConnection((ConnectionSource) connection);
	}
	
	@Override
	protected Object handleWsdlRequest(WsdlRequest wsdlRequest, Object connection) throws Exception {
		
		return processWsdlRequest(wsdlRequest, (ConnectionSource) connection);
	}
	
	@Override
	protected Object handleRequest(RequestMessage requestMessage, Object connection) throws Exception {
		
		return processRequest(requestMessage, (ConnectionSource) connection);
	}
}
