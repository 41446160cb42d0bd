/* Stand-in for the maker's thunderheadeng.gui.table.guiTableUtil: table model factories. */
package thunderheadeng.gui.table;

public class guiTableUtil {
	/** An empty model with these named columns of these classes. */
	public static guiDefaultTableModel fixedColumnTable(String[] names, Class<?>[] classes) {
		guiDefaultTableModel m = new guiDefaultTableModel();
		m.setColumnIdentifiers(names);
		for (int i = 0; i < classes.length; i++)
			m.setColumnClass(i, classes[i]);
		return m;
	}
}
