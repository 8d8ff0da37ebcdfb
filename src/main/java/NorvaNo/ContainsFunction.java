/*
 * Implements the SQL CONTAINS function, returning 1 when the second argument occurs in the first
 * and 0 otherwise, following the context's case sensitivity.
 */
package NorvaNo;

public class ContainsFunction extends SqlFunction {
    public ContainsFunction() {
        super("CONTAINS", 4, 1, 3);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);

        // A null text yields 0, but a null search value is an error.
        if (isNull(args[0]))
            return 0;
        else if (isNull(args[1]))
            throw ExceptionHelper.sourceException("Function", ExceptionHelper.format("The parameter is not a valid value."), new Object[0]);

        String arg0 = converter.asString(args[0], (String)null);
        String arg1 = converter.asString(args[1], (String)null);

        return containsText(arg0, arg1, context.isCaseSensitive()) ? 1 : 0;
    }

    private static boolean containsText(String text, String subText, boolean caseSensitive) {

        if (text == null)
            return false;

        // Both the lower-case and the upper-case forms are compared and either match counts; for
        // example "ABC" with "b" gives "abc", which contains "b", so the result is 1.
        if (!caseSensitive) {
            boolean lowerMatch = text.toLowerCase().contains(subText.toLowerCase());
            boolean upperMatch = text.toUpperCase().contains(subText.toUpperCase());
            return lowerMatch || upperMatch;
        }
        else
            return text.contains(subText);
    }
}
