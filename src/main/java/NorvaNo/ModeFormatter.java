/*
 * Returns the n-th smallest of the most frequent values, where n is the first parameter (default
 * 1). Values are compared numerically, and anything that does not parse as a decimal is treated as
 * zero.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class ModeFormatter implements RSBFormatter {
	public String info() {
		return "<rsb:info title='[rss:attr | arraymode([index])]' desc='Returns the mode of the attribute array elements.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='index' desc='The index of modes.' required='1' /><output desc='Return the mode value when the mode exist in the array, or return an empty.'/></rsb:info>";
	}
	
	@Override
	public String format(String[] srcvalues, String[] srcparams) throws RSBException {
		List<String> entries = new ArrayList<String>();
		
		// process the input params
		int index = 1;
		
		if (srcparams != null && srcparams.length > 0) {
			// A missing or unparseable index becomes 1, and values below 1 are raised to 1.
			index = StringUtil.toInt(srcparams[0], 1);
			
			if (index < 1) index = 1;
		}
		
		Hashtable items = new Hashtable();
		int count = 0;
		String my_value = "";
		
		// Counts how often each value occurs while count tracks the highest frequency.
		for (int i = 0; srcvalues != null && i < srcvalues.length; i++) {
			my_value = srcvalues[i];
			int my_count = 1;
			
			if (items.containsKey(my_value)) {
				Object my_countobj = items.get(my_value);
				my_count = StringUtil.toInt(my_countobj.toString(), 0) + 1;			
			}
			
			items.put(my_value, my_count);
			
			if (my_count > count) {
				count = my_count;
			}
		}
		
		Enumeration item_keys = items.keys();
		
		// Every value that reaches the highest frequency is a mode, so ties are all kept.
		while (item_keys.hasMoreElements()) {
			my_value = (String)item_keys.nextElement();
			Object my_countobj = items.get(my_value);
			
			if (count == StringUtil.parseInt(my_countobj.toString())) {
				entries.add(my_value); 
			}
		}
		
		
		BigDecimal[] bdValues = new BigDecimal[entries.size()];
		
		for (int i = 0; i < entries.size(); i ++) {
			bdValues[i] = DecimalUtils.parseDecimal(entries.get(i).toString(), BigDecimal.ZERO);
		}
		
		Arrays.sort(bdValues);
		
		// If all values are distinct there is no mode and "" is returned; an index past the number
		// of modes also gives "". Example: 3,5,3,5,1 with index 2 gives modes 3 and 5, sorted, and
		// returns 5.
		if (items.size() != srcvalues.length 
			&& bdValues.length >= index) {
			
			return DecimalUtils.formatDecimal(bdValues[index - 1]);
		}
		else {
			return "";
		}
	}
}
