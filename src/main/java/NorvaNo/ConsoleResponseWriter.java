package NorvaNo;

import java.util.Arrays;
import java.util.Vector;

import rssbus.RSBException;

public class ConsoleResponseWriter implements ConfigAware {
  // Writes the resulting names and values to the console, either one
  // attribute per line or as fixed-width columns.
  private int maxWidth = 20;
  private int vertical = 0;
  private int columnCount = 0;
  private Vector columns = null;
  private StringBuffer output = new StringBuffer();
  private int itemNumber = 0;
  private String headings = "";
  private String row = "";

  public ConsoleResponseWriter() {

  }

  /**
   * Attribute names are sorted so that both the layout and the column order are stable.
   */
  private void writeItem(AttributeMap item) {

    Vector vs = item.listAttrs((String) null, false);
    String[] names = new String[vs.size()];

    for (int i = 0; i < vs.size(); i++) {
      names[i] = (String) vs.elementAt(i);
    }

    Arrays.sort(names);

    // Mode 0 prints one attribute per line under an item banner. Otherwise the output is a table
    // whose columns are fixed by the first item.
    if (vertical == 0) {
      row += "\n  ##### Item " + itemNumber + "#####\n";

      for (int i = 0; i < names.length; i++) {
        String name = names[i];

        AttributeName ci = FormatterNames.getColumnInfo(name);
        if (ci == null)
          continue;

        row += ("\n" + pad(name) + " : " + joinValues(item.getValues(name, true)));
      }
    }
    else {
      // we have to establish the number of columns that need to be written back
      if (columns == null) {
        columns = new Vector();

        for (int i = 0; i < names.length; i++) {
          String name = names[i];

          AttributeName ci = FormatterNames.getColumnInfo(name);
          if (ci == null)
            continue;

          // We don't display the columns fixed in the code.
          if (ci.namespace != null && ci.namespace.equals("rss"))
            continue;

          columns.add(name);

          headings += pad(ci.name);
          row += pad(joinValues(item.getValues(name, true)));
          columnCount++;
        }

        // No displayable columns were found, so use every attribute.
        if (columnCount == 0) {
          // Every name is used here; a name without column info uses the attribute name as its heading.
          for (int i = 0; i < names.length; i++) {
            String name = names[i];
            AttributeName ci = FormatterNames.getColumnInfo(name);

            columns.add(name);

            headings += pad(ci != null ? ci.name : name);
            row += pad(joinValues(item.getValues(name, true)));
            columnCount++;
          }
        }

      }
      else {
        // now for each column in the list we input the content in a
        // defined
        // table
        for (int i = 0; i < columns.size(); i++) {
          String name = (String) columns.elementAt(i);
          row += pad(joinValues(item.getValues(name, true)));
        }
      }
    }
  }

  /**
   * Headings are printed only for the first item. The output is flushed after every item.
   */
  @Override
  public void writeRow(ContextBuilder c, AttributeMap row) throws RSBException {

    // write the current item
    columnCount = 0;
    itemNumber++;
    headings = "";
    this.row = "";

    writeItem(row);

    if (itemNumber == 1) // write headings for the first item
      this.output.append(this.headings + "\n");

    // now write the current item
    this.output.append(this.row + "\n");

    flushOutput(c);
  }

  private void flushOutput(ContextBuilder c) throws RSBException {
    try {
      byte[] data = ConsoleEncoder.encode(this.output.toString());
      if (c.outputStream != null) {
        c.outputStream.write(data);
        c.outputStream.flush();
      }
      // The buffer is cleared only after a successful write. If no output stream is set, the text
      // is dropped.
      output = new StringBuffer();
    }
    catch (Exception e) {
      throw new RSBException("rsb:console_repsonse", "Unable to write to the console."
          + "The write failed because of the following error." + ExceptionFormatter.format(e));
    }
  }

  /**
   * Joins the values with commas. When there is more than one value, commas
   * inside a value are escaped with '/'.
   */
  private String joinValues(Vector valueVector) {
    String values = "";
    if (valueVector != null) {
      if (valueVector.size() == 1) {
        values = (String) valueVector.elementAt(0);
      }
      else // we must apply the list
      {
        for (int i = 0; i < valueVector.size(); i++) {
          if (i != 0)
            values += ',';
          values += FormatterNames.escapeChars((String) valueVector.elementAt(i), new char[] { ',' }, '/');
        }
      }
    }

    return values;
  }

  private String pad(String s) {

    // Values longer than maxWidth-1 are cut to maxWidth-6 characters plus " ...". With a width of
    // 20, that is 14 characters and then " ...".
    if (s.length() > maxWidth - 1) {
      s = s.substring(0, maxWidth - 6) + " ...";
    }
    while (maxWidth - s.length() > 0) {
      // Pads the value to maxWidth: on the right in mode 0, on the left in table mode.
      if (vertical == 0)
        s = s + " ";
      else
        s = " " + s;
    }

    return s;
  }

  @Override
  public void bindConfig(ContextBuilder c) throws RSBException {
    if (c.options.vertical)
      vertical = 1;

    String str = c.options.width;
    if (str != null) {
      int w = FormatterNames.parseInt(str);
      // A width of 0, or one that cannot be parsed, keeps the current width. Any width is raised
      // to at least 10 so that the truncation in pad stays valid.
      if (w != 0) {
        maxWidth = w;
      }

      if (maxWidth < 10)
        maxWidth = 10;
    }

  }

}
