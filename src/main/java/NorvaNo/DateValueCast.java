/*
 * Turns a java.sql.Date or Clock value into a date string, using the cast context's format when it
 * is set and yyyy-MM-dd otherwise; null passes through as null, and any other type raises an
 * RSBException.
 */
package NorvaNo;

import java.sql.Date;

import rssbus.RSBException;

class DateValueCast implements ValueConverter3 {
	
	@Override
	public Object convert(Object obj, CastContext ctx) throws Exception {
		if(obj == null) return null;
		String dateFormat = "yyyy-MM-dd";
		if(!StringUtil.isNullOrEmpty(ctx.format))
			dateFormat = ctx.format;
		// A java.sql.Date is wrapped in a Clock so both branches format the same way.
		if (obj instanceof java.sql.Date)
			return new Clock((java.sql.Date)obj).format(dateFormat, ctx.formatOptions);
		else if (obj instanceof Clock)
			return ((Clock)obj).format(dateFormat, ctx.formatOptions);
		else
			throw new RSBException("DateValueCast", 
					"The column type() is not the same as the object type(" + obj.getClass().getName() +")");
	}
}
