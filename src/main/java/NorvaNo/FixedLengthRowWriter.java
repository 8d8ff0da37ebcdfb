package NorvaNo;

import java.util.List;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Writes rows as fixed-length text: each value is padded with spaces, or cut, to the width of its
 * column, with no delimiter between values. Columns without a width (past the end of the widths,
 * or a width of 0) are written as they are.
 */
public class FixedLengthRowWriter extends DelimitedRowWriter
{
    private final int[] widths;

    public FixedLengthRowWriter(Stream output, RSBItem config, int[] widths) throws RSBException
    {
        super(output, config);
        // The array is copied, so later changes to the caller's array leave the layout alone. Null
        // means every column is written as it is.
        this.widths = widths == null ? new int[0] : widths.clone();
    }

    @Override
    protected String formatLine(List<String> values, List<String> names, int offset)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < values.size(); i++)
        {
            // Line breaks become spaces, so a value cannot split the row across lines.
            String v = valueAt(values, names, i).replace('\r', ' ').replace('\n', ' ');
            // Widths are counted from offset, so widths[0] is the width of the value at offset.
            int col = i - offset;
            int width = col < widths.length ? widths[col] : 0;
            if (width > 0)
            {
                if (v.length() > width)
                {
                    // With width 5, "abcdefg" is cut to "abcde" and "ab" is padded to "ab   ".
                    v = v.substring(0, width);
                }
                sb.append(v);
                for (int p = v.length(); p < width; p++)
                {
                    sb.append(' ');
                }
            }
            else
            {
                sb.append(v);
            }
        }
        return sb.toString();
    }
}
