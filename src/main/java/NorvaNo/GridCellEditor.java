/*
 * A Swing table cell editor that, for each row, builds a fresh editing component from that row's
 * column spec and sends the edited value back through a callback. getTableCellEditorComponent
 * picks a password field, a button, a combo, a combo of shared preset options or a plain text
 * field, and keeps it as the delegate. It also registers this object as the component's listener.
 * Enter, loss of focus and combo selection all lead to commitValue, which looks up the row's
 * column name and hands the value to the callback. The delegate field is the state shared between
 * calls, and getCellEditorValue returns null until a cell has been edited once.
 */
package NorvaNo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class GridCellEditor implements ObjectHandler, ActionListener, FocusListener, TableCellEditor 
{
  private GridModel owner;
  private EventListenerList listeners;
  private TableCellEditor delegate;
  private CellCallback callback;
  
  public GridCellEditor(GridModel model) {
    owner = model;
    listeners = new EventListenerList();
  }

  public void setCallback(CellCallback call) {
    callback = call;
  }

  public Object getCellEditorValue() {
    return delegate != null ? delegate.getCellEditorValue() : null;
  }

  public boolean isCellEditable(EventObject eo) {
    // Mouse events go to the model before the check, and the method then answers true for every
    // event, so every cell can be edited.
    if (eo instanceof MouseEvent)
      owner.handleMouse((MouseEvent)eo);

    return true;
  }

  public boolean shouldSelectCell(EventObject eo) {
    return true;
  }

  public boolean stopCellEditing() {
    // EventListenerList keeps class and listener in pairs, so the loop steps by two and reads the
    // listener at i+1. Stopping does not commit anything itself; commits come from the component's
    // action, focus or combo events.
    Object[] list = listeners.getListenerList();

    for (int i = 0; i < list.length; i += 2)
      if (list[i] == CellEditorListener.class)
        ((CellEditorListener)list[i+1]).editingStopped(new ChangeEvent(this));

    return true;
  }

  public void cancelCellEditing() {
  }

  public void addCellEditorListener(CellEditorListener listener) {
    listeners.add(CellEditorListener.class, listener);
  }

  public void removeCellEditorListener(CellEditorListener listener) {
    listeners.remove(CellEditorListener.class, listener);
  }

  public Component getTableCellEditorComponent(JTable table, 
    Object value, boolean isSelected, int row, int column) {
    // The editor is chosen from the model's item at this row, not from the value argument, and a
    // row whose item is not a ColumnSpec gets no component.
    Object object = owner.getItemAt(row);

    if (object instanceof PropertySheet.ColumnSpec) {
      PropertySheet.ColumnSpec spec = (PropertySheet.ColumnSpec)object;

      // The tests run in order and the first flag that is set wins, so a spec marked both password
      // and combo gets a password field.
      if (spec.password) {
        // For password and button cells the spec's default replaces the table's value as the value
        // shown.
        value = spec.defaultValue;
        JPasswordField pass = new PasswordCellField(row);
        pass.addActionListener(this);
        pass.addFocusListener(this);
        delegate = new DefaultCellEditor(pass);
      } else if (spec.button) {
        value = spec.defaultValue;
        ButtonCellEditor button = new ButtonCellEditor(row);
        button.addActionListener(this);
        button.addFocusListener(this);
        delegate = button;
      } else if (spec.combo) {
        // The cast throws ClassCastException if the spec's options are not a String array.
        String[] options = (String[])spec.options;
        ComboCellEditor combo = new ComboCellEditor(row, options);
        combo.setHandler(this);
        delegate = new DefaultCellEditor(combo);
      } else if (spec.hasPresetOptions()) {
        // The preset list is static on ColumnSpec, so every preset combo offers the same options.
        String[] presetOptions = PropertySheet.ColumnSpec.presetOptions;
        ComboCellEditor combo = new ComboCellEditor(row, presetOptions);
        combo.setHandler(this);
        delegate = new DefaultCellEditor(combo);
      } else {
        JTextField text = new TextCellField(row);
        text.addActionListener(this);
        text.addFocusListener(this);
        delegate = new DefaultCellEditor(text);
      }

      return delegate.getTableCellEditorComponent(table,
        value, isSelected, row, column);
    }

    return null;
  }

  public void focusGained(FocusEvent fe) {}

  public void focusLost(FocusEvent fe) {
    // A text or password edit reaches commitValue both on Enter and again when the field loses
    // focus.
    if (fe.getSource() instanceof TextCellField) {
      TextCellField source = (TextCellField)fe.getSource();
      commitValue(source.row, source.getText());
    } else if (fe.getSource() instanceof PasswordCellField) {
      PasswordCellField source = (PasswordCellField)fe.getSource();
      commitValue(source.row, new String(source.getPassword()));
    }
  }

  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() instanceof TextCellField) {
      TextCellField source = (TextCellField)ae.getSource();
      commitValue(source.row, source.getText());
    } else if (ae.getSource() instanceof PasswordCellField) {
      PasswordCellField source = (PasswordCellField)ae.getSource();
      commitValue(source.row, new String(source.getPassword()));
    } else if (ae.getSource() instanceof ButtonCellEditor) {
      ButtonCellEditor source = (ButtonCellEditor)ae.getSource();
      commitValue(source.getRow(), source.getValue());
    }
  }

  /**
   * Combo editors report their selection through this handler, which setHandler installs.
   */
  public void accept(Object obj) {
    if (obj instanceof ComboCellEditor) {
      ComboCellEditor source = (ComboCellEditor)obj;
      commitValue(source.row, source.getValue());
    }
  }

  private void commitValue(int row, String value) {
    Object object = owner.getItemAt(row);

    if (object instanceof PropertySheet.ColumnSpec) {
      String column = ((PropertySheet.ColumnSpec)object).name;

      // With no callback set, or with an item at this row that is not a ColumnSpec, the edit is
      // dropped without notice, and the text conversion runs only when a callback is present.
      if (callback != null) {
        if (TextConverter.needsConversion(value)) value = TextConverter.convert(value);
        callback.commit(column, value);
      }
    }
  }
}
