/*
 * Collects an item's attributes into a flat list of alternating name and value strings. It skips
 * names in a fixed exclusion list and attributes whose first value is empty. Vector items are
 * walked through their key index and other items through their attribute list, and both paths feed
 * the same filter.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rssbus.RSBException;
import rssbus.RSBItem;

class AttributeLister 
{
    private final String[] excludedNames;

    public AttributeLister(String[] excludedNames)
    {
        this.excludedNames = excludedNames;
    }

    /**
     * List all attributes in the Item that are not in {@link #excludedNames}.
     * 
     * @return [name, value, name, value, ...], or null if there are none
     */
    public List<String> listAttributeNames(RSBItem item) throws RSBException
    {
        // Every kept attribute adds two entries, so callers must read the result in pairs. For
        // example, attributes a=1 and b=2 give [a, 1, b, 2].
        ArrayList<String> ret = new ArrayList<String>(30);
        if (item.isVectorItem())
        {
            for (String key: (Set<String>) (Set) item.getKeyIndex().keySet())
            {
                addAttribute(ret, item, key, excludedNames);
            }
        }
        else
        {
            String[] allAttrs = item.listAttrs();
            for (int i = 0; i < allAttrs.length; i++)
            {
                addAttribute(ret, item, allAttrs[i], excludedNames);
            }
        }
        
        if (ret.size() > 0)
        {
            return ret;
        }
        else
        {
            return null;
        }
        
    }    
    
    private static void addAttribute(List<String> attributes, RSBItem item, String key,
        String[] excludedNames) throws RSBException
    {
        if (StringUtil.isNullOrEmpty(key)
            || StringUtil.contains(excludedNames, key)) {
            return;
        }
        
        // Only the value at index 0 is read, so a multi-valued attribute contributes just its
        // first value.
        String value = item.getAttr(key, 0);
        if (!StringUtil.isNullOrEmpty(value)) {
            attributes.add(key);
            attributes.add(value);
        }
    }
}
