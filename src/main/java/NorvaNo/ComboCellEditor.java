package NorvaNo;

import java.awt.event.ItemEvent;

import javax.swing.JComboBox;

/**
 * Choice list of one property-sheet row. Each newly selected choice is handed to the handler; the
 * list starts with nothing selected, so any pick counts as a change.
 */
public class ComboCellEditor extends JComboBox<String>
{
  public final int row;
  private ObjectHandler handler;

  public ComboCellEditor(int row, String[] options) {
    super(options);
    this.row = row;
    // Starting with no selection makes the first pick, even of the first option, fire SELECTED.
    setSelectedIndex(-1);
    addItemListener(e -> {
      // Only SELECTED reaches the handler; the DESELECTED event of the old choice is dropped, so
      // one pick makes one call.
      if (e.getStateChange() == ItemEvent.SELECTED && handler != null)
        handler.accept(this);
    });
  }

  public void setHandler(ObjectHandler handler) {
    this.handler = handler;
  }

  /**
   * The selected choice, or "" when none is selected.
   */
  public String getValue() {
    Object item = getSelectedItem();
    return item == null ? "" : item.toString();
  }
}
