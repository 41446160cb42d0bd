/* Stand-in for the maker's thunderheadeng.gui.table.guiTableEditor: a scrolled guiTable for entering rows;
 * the table shows at least the given number of rows. */
package thunderheadeng.gui.table;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiPanel;

public class guiTableEditor extends guiPanel {
	private final guiTable d_table;

	public guiTableEditor(TableModel model, int rows) {
		super(new BorderLayout());
		if (model instanceof guiDefaultTableModel)
			((guiDefaultTableModel) model).setMinRowCount(rows);
		d_table = new guiTable(model, JTable.AUTO_RESIZE_ALL_COLUMNS);
		add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	public guiTable getTable() {
		return d_table;
	}
}
