/*
 * Turns a JDBC Blob into its binary stream and passes null and every other value through
 * unchanged; any failure while reading the stream is rethrown as RSBException.
 */
package NorvaNo;

import java.sql.Blob;

import rssbus.RSBException;

class BlobStreamCaster implements ValueConverter3 {	
	@Override
	public Object convert(Object obj, CastContext ctx) throws Exception {
		if (obj == null) {
			return null;
		}
		
		try {
			Object converted = obj;
			
			if (obj instanceof Blob) {
				converted = ((Blob)obj).getBinaryStream();
			}
			
			return converted;
		}
		catch (Exception e) {
			throw new RSBException("Blob2BinaryStreamCast", e.getMessage());
		}
	}
}
