package NorvaNo;

import javax.swing.JTextField;

/**
 * Plain text field of one property-sheet row; the row tells the editor which property it edits.
 */
public class TextCellField extends JTextField
{
  /**
   * Set once at construction; the editor reads it to find the property edited.
   */
  public final int row;

  public TextCellField(int row) {
    this.row = row;
  }
}
