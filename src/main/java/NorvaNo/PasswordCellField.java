package NorvaNo;

import javax.swing.JPasswordField;

/**
 * Masked text field of one property-sheet row; the row tells the editor which property it edits.
 */
public class PasswordCellField extends JPasswordField
{
  /**
   * Fixed when the field is made, so it always edits the same row.
   */
  public final int row;

  public PasswordCellField(int row) {
    this.row = row;
  }
}
