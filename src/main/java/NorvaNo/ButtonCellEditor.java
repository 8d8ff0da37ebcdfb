/*
 * Edits a path value inside a JTable: the panel itself is the editor component, with a text field
 * in its centre and a browse button to its east. Text edits and chooser picks reach action
 * listeners as a "commit" event. The table learns that editing ended only through stopCellEditing
 * or cancelCellEditing. Both kinds of listener share the panel's inherited listener list.
 */
package NorvaNo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Cell of a path property: a text field and a "..." button that opens a file chooser. Enter, leaving
 * the field, or a chosen file fires an action event to the listeners; getValue() gives the path.
 */
public class ButtonCellEditor extends JPanel implements TableCellEditor
{
  /**
   * Fixed at construction and returned by getRow; the row passed to getTableCellEditorComponent
   * does not change it.
   */
  private final int row;
  private final JTextField field = new JTextField();
  private final JButton browse = new JButton("...");

  public ButtonCellEditor(int row) {
    super(new BorderLayout());
    this.row = row;
    add(field, BorderLayout.CENTER);
    add(browse, BorderLayout.EAST);
    field.addActionListener(e -> fireActionPerformed());
    // Losing focus also fires a commit, including when focus moves to the browse button, so
    // listeners may see a commit before the chooser opens.
    field.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent fe) {
        fireActionPerformed();
      }
    });
    browse.addActionListener(e -> choose());
  }

  public int getRow() {
    return row;
  }

  public String getValue() {
    return field.getText();
  }

  public void addActionListener(ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }

  private void choose() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    // Only non-empty text preselects a path; cancelling the dialog changes nothing and fires
    // nothing.
    if (field.getText().length() > 0)
      chooser.setSelectedFile(new File(field.getText()));
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      field.setText(chooser.getSelectedFile().getPath());
      fireActionPerformed();
    }
  }

  private void fireActionPerformed() {
    // The source is this panel, so listeners can read getValue and getRow from it.
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "commit");
    for (ActionListener listener : listenerList.getListeners(ActionListener.class))
      listener.actionPerformed(event);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    // Null shows as an empty field; the selection, row and column arguments are ignored.
    field.setText(value == null ? "" : value.toString());
    return this;
  }

  public Object getCellEditorValue() {
    return getValue();
  }

  public boolean isCellEditable(EventObject eo) {
    return true;
  }

  public boolean shouldSelectCell(EventObject eo) {
    return true;
  }

  /**
   * Any text is accepted: each cell-editor listener gets editingStopped, and the result is true
   * whatever the field holds.
   */
  public boolean stopCellEditing() {
    for (CellEditorListener listener : listenerList.getListeners(CellEditorListener.class))
      listener.editingStopped(new ChangeEvent(this));
    return true;
  }

  public void cancelCellEditing() {
    for (CellEditorListener listener : listenerList.getListeners(CellEditorListener.class))
      listener.editingCanceled(new ChangeEvent(this));
  }

  public void addCellEditorListener(CellEditorListener listener) {
    listenerList.add(CellEditorListener.class, listener);
  }

  public void removeCellEditorListener(CellEditorListener listener) {
    listenerList.remove(CellEditorListener.class, listener);
  }
}
