/*
 * Static call tracer: log prints the function name and formatted arguments to standard output when
 * enabled is true, and passes the raw call to sink when one is set. Both outputs are off by
 * default, since enabled starts false and sink starts null.
 */
package NorvaNo;

public class DebugLog
{
    private static Logger3 sink;
    private static boolean enabled = false;

    static public void log(String functionName, Object[] params)
    {
        if (enabled)
            System.out.println(String.format("%1$-30s, %2$s", functionName, formatArgs(params)));

        if (sink != null)
            sink.log(functionName, params);
    }

    /**
     * Builds the same text as Arrays.toString: null gives "null", an empty array gives "[]", and
     * {1, "a"} gives "[1, a]". The loop exits by returning at the last index.
     */
    static public String formatArgs(Object[] array)
    {
        int iMax;

        if (array == null)
            return "null";

        iMax = array.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++)
        {
            b.append(array[i]);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }
}
