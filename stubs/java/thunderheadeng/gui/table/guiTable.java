/* Stand-in for the maker's thunderheadeng.gui.table.guiTable: a JTable that validates its cells (an entry
 * being edited must be readable; editable cells may not be empty unless allowed), flags a bad cell, and
 * sizes its columns to their contents. */
package thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Validateable;
import thunderheadeng.units.UnitDouble;

public class guiTable extends JTable implements Validateable {
	private boolean d_nullsAllowed = false;

	/** Edits a UnitDouble cell as a number in the given unit (a trailing unit symbol is allowed). */
	public static class UnitDoubleEditor extends DefaultCellEditor {
		private final Unit<?> d_unit;

		public UnitDoubleEditor(Unit<?> unit) {
			super(new JTextField());
			d_unit = unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable t, Object v, boolean sel, int row, int col) {
			String text = v instanceof UnitDouble ? Double.toString(((UnitDouble) v).getValue(d_unit)) : "";
			return super.getTableCellEditorComponent(t, text, sel, row, col);
		}

		@Override
		public Object getCellEditorValue() {
			String s = ((JTextField) getComponent()).getText().trim();
			String sym = String.valueOf(d_unit);
			if (!sym.isEmpty() && s.endsWith(sym))
				s = s.substring(0, s.length() - sym.length()).trim();
			return s.isEmpty() ? null : new UnitDouble(Double.parseDouble(s), d_unit);
		}

		@Override
		public boolean stopCellEditing() {
			try {
				getCellEditorValue();
			} catch (NumberFormatException e) {
				return false;
			}
			return super.stopCellEditing();
		}
	}

	public guiTable(TableModel model, int autoResizeMode) {
		super(model);
		setAutoResizeMode(autoResizeMode);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	/** Leaves editing mode before writing the value, so that the model's listeners may validate the table. */
	@Override
	public void editingStopped(ChangeEvent e) {
		TableCellEditor editor = getCellEditor();
		if (editor != null) {
			Object value = editor.getCellEditorValue();
			int row = getEditingRow(), col = getEditingColumn();
			removeEditor();
			setValueAt(value, row, col);
		}
	}

	public void setNullValuesAllowed(boolean allowed) {
		d_nullsAllowed = allowed;
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		if (isEditing() && !getCellEditor().stopCellEditing()) {
			flagInvalidCell(getEditingRow(), getEditingColumn(), showErrors, focus, "Invalid table entry.");
			return false;
		}
		if (!d_nullsAllowed) {
			TableModel m = getModel();
			for (int r = 0; r < m.getRowCount(); r++)
				for (int c = 0; c < m.getColumnCount(); c++)
					if (m.isCellEditable(r, c) && m.getValueAt(r, c) == null) {
						flagInvalidCell(r, c, showErrors, focus, "A value is required.");
						return false;
					}
		}
		return true;
	}

	/** Selects a bad cell and says what is wrong with it. */
	public void flagInvalidCell(int row, int col, boolean show, boolean focus, String msg) {
		if (focus && row >= 0 && col >= 0 && row < getRowCount() && col < getColumnCount()) {
			changeSelection(row, col, false, false);
			requestFocusInWindow();
		}
		if (show)
			JOptionPane.showMessageDialog(this, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}

	public void autoSizeColumns() {
		autoSizeColumns(Integer.MAX_VALUE);
	}

	/** Sets each column's width to fit its header and cells, at most maxWidth. */
	public void autoSizeColumns(int maxWidth) {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn col = getColumnModel().getColumn(c);
			TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer()
					: getTableHeader() != null ? getTableHeader().getDefaultRenderer() : null;
			int w = hr == null ? 20 : hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++)
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			col.setPreferredWidth(Math.min(w + 8, maxWidth));
		}
	}
}
