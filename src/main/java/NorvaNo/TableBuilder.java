/*
 * Builds a list of table rows from begin and end events. beginRow opens a current row, cell, group
 * and field calls go into it, and endRow closes it and appends it to rows. Every call other than
 * beginRow needs an open row, since currentRow is null before the first beginRow and after each
 * endRow.
 */
package NorvaNo;

import java.util.ArrayList;

class TableBuilder 
{
    private ArrayList<TableRow> rows = new ArrayList<>();
    private TableRow currentRow;
    
    public void beginRow(EventInfo eventInfo)
    {
        currentRow = new TableRow();
        currentRow.begin(eventInfo);
    }
    
    public void endRow(EventInfo eventInfo)
    {
        currentRow.end(eventInfo);
        rows.add(currentRow);
        currentRow = null;
    }
    
    public void beginCell(EventInfo eventInfo)
    {
        currentRow.beginCell(eventInfo);
    }
    
    public void endCell(EventInfo eventInfo)
    {
        currentRow.endCell(eventInfo);
    }
    
    public void beginGroup(EventInfo eventInfo)
    {
        currentRow.beginGroup(eventInfo);
    }
    
    public void endGroup(EventInfo eventInfo)
    {
        currentRow.endGroup(eventInfo);
    }
    
    /**
     * Copies the arguments onto a new FieldInfo and attaches it to the open row.
     */
    public void addField(int fieldType, String fieldId, int precision, String style, String footer, String title, String defaultValue, int maxLength, int rowspan, int colspan)
    {
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.fieldType = fieldType;
        fieldInfo.fieldId = fieldId;
        fieldInfo.precision = precision;
        fieldInfo.style = style;
        fieldInfo.footer = footer;
        fieldInfo.title = title;
        fieldInfo.defaultValue = defaultValue;
        fieldInfo.maxLength = maxLength;
        fieldInfo.colspan = colspan;
        fieldInfo.rowspan = rowspan;

        currentRow.addField(fieldInfo);
    }
}
