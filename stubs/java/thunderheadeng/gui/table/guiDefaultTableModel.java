/* Stand-in for the maker's thunderheadeng.gui.table.guiDefaultTableModel: a DefaultTableModel with column
 * classes, that shows at least a minimum number of rows (blank ones read as null) and grows when a value is
 * set in a row past its end. */
package thunderheadeng.gui.table;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel {
	private final Map<Integer, Class<?>> d_classes = new HashMap<>();
	private int d_minRows = 0;

	public guiDefaultTableModel() {
	}

	public void setColumnClass(int col, Class<?> c) {
		d_classes.put(col, c);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		Class<?> c = d_classes.get(col);
		return c != null ? c : super.getColumnClass(col);
	}

	/** Rows shown even when the model holds fewer. */
	public void setMinRowCount(int rows) {
		d_minRows = rows;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return Math.max(super.getRowCount(), d_minRows);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return row < dataVector.size() ? super.getValueAt(row, col) : null;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		int shown = getRowCount();
		while (row >= dataVector.size())
			dataVector.add(new Vector<Object>(java.util.Collections.nCopies(getColumnCount(), null)));
		if (getRowCount() > shown)
			fireTableRowsInserted(shown, getRowCount() - 1);
		super.setValueAt(value, row, col);
	}

	@Override
	public void removeRow(int row) {
		if (row < dataVector.size())
			super.removeRow(row);
	}
}
