package NorvaNo;

import rssbus.RSBException;

/**
 * 
@hidden
*/
public class SlicerColumnFilter extends ColumnNodeFilter
{
    /**
     * Constructor
     */
    public SlicerColumnFilter()
    {
        super();
    }

    /**
     * Checks to see whether the current column is a slicerColumn or not
     *
     * @param node comparison node
     * @param descriptor item query descriptor
     * @param columnName the name of the column
     * @return a SlicingMode of SlicingType.None or SlicingType.Ultimate
     */
    @Override
    protected Object getSlicingMode(Comparison node, ItemDescriptor descriptor, String columnName) throws RSBException
    {

        // The spec is looked up by the descriptor name, so every column of the same item shares
        // one slicer list.
        ResultTable columnSpec = ConfigParser.getResultTable( super.getConfig(), descriptor.getName(), true );
        if (columnSpec==null) //if no slicerspec supplied in the RST config file
            return new SlicingMode(SlicingMode.SlicingType.None,-1);

        String slicerColumn = columnSpec.getValue("queryslicercolumn");  // get the value of the slicerColumn parameter in the slicer configuration
        if(StringUtil.isNullOrEmpty(slicerColumn))
            return new SlicingMode(SlicingMode.SlicingType.None, -1);

        // The setting is a comma-separated list of column names, and the match against it ignores
        // case.
        String[] slicerColumnList = StringUtil.split(slicerColumn,",");
        boolean isSlicerColumn = StringUtil.contains( slicerColumnList, columnName, true );
        
        // A listed column yields Ultimate with 1, and every other outcome yields None with -1.
        if(!isSlicerColumn)
        	return new SlicingMode(SlicingMode.SlicingType.None, -1);
        else
        	return new SlicingMode(SlicingMode.SlicingType.Ultimate,1);        
    }

}
