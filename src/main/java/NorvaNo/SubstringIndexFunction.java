/*
 * SQL SUBSTRING_INDEX taking exactly three arguments (string, delimiter, count) and returning
 * VARCHAR. A positive count returns the text before the count-th delimiter from the left. A
 * negative count returns the text after the count-th delimiter from the right.
 */
package NorvaNo;

import java.sql.Types;

class SubstringIndexFunction extends SqlFunction
{
  public SubstringIndexFunction(FunctionRegistry owningSequence) 
  {
    super(owningSequence, "SUBSTRING_INDEX", Types.VARCHAR, 3, 3);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception 
  {
    String toParse = (String)arguments[0];
    String delim = (String)arguments[1];
    int count = (Integer) arguments[2];

    // A count of 0 or an empty delimiter gives an empty string. Delimiters longer than one
    // character throw below.
    if (count == 0 || delim.length() == 0)
    {
      return "";
    }
    else if (delim.length() == 1)
    {
      // Single character delimiter.
      int i = 0;
      char delimiter = delim.charAt(0);
      int length = toParse.length() - 1;
      // The scan starts at index 0 for a positive count and at the last index for a negative one.
      // It stops when countAbs delimiters have been seen or it runs past either end.
      int position = count > 0 ? 0 : length;
      boolean isForward = count > 0;
      int occurrences = 0;
      int countAbs = count > 0 ? count : -count;
      int increment = 1;

      while ((position >= i && position <= length))
      {
        char ch = toParse.charAt(position);
        if (ch == delimiter)
        {
          occurrences++;
        }
        if (occurrences == countAbs)
        {
          break;
        }
        position = 
          isForward 
          ? position + increment
          : position - increment;
      }

      // Example: "a.b.c" with "." and 2 stops at index 3 and returns "a.b". With -1 it stops at
      // index 3 scanning backward and returns "c".
      if (occurrences == countAbs)
      {
        return 
          isForward 
          ? toParse.substring(i, position) 
          : toParse.substring(position + 1); 
      }
      else
      {
        // Fewer delimiters than requested, or an empty input string, return the input unchanged.
        return (String)arguments[0];
      }
    }
    else
    {
      throw ExceptionHelper.create(ErrorCategory.SQL, "SUBSTRING_INDEX function doesn't support the length of delimiter greater than 1.");
    }
  }

}
