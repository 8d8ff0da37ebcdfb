/*
 * An RSBException rebuilt from another one's code, message and details.
 */
package NorvaNo;

import rssbus.RSBException;

class WrappedRsbException extends RSBException {

	public WrappedRsbException(RSBException innerException) {
		super(innerException.getCode(),
				innerException.getMessage(),
				innerException.getDetails());
	}
}
