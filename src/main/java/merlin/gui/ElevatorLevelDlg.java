/*
 * Copies the floor-to-data map and fills a table with one row per floor: column 0 holds the floor
 * name and columns 1–5 hold the five times in seconds. A floor mapped to null gets empty time
 * cells. getLevelData rebuilds LevelData row by row. A UnitDouble cell replaces the matching old
 * value, while an empty cell keeps the old value, or a default LevelData's value when the floor
 * had none.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Edits the times of an elevator at each floor (open, close, pickup, discharge, delay), one table row per
 * floor. An empty cell keeps the floor's value (a floor whose data differ among the elevators shows empty).
 */
public class ElevatorLevelDlg extends guiDialog {
	/**
	 * Row r always stands for d_floors.get(r); the constructor and getLevelData both rely on this.
	 */
	private final List<Floor> d_floors;
	private final Map<Floor, Elevator.LevelData> d_data;
	private final guiDefaultTableModel d_model = new guiDefaultTableModel() {
		@Override
		public boolean isCellEditable(int r, int c) {
			// Only the floor-name column is read-only.
			return c > 0;
		}
	};

	public ElevatorLevelDlg(Frame owner, Map<Floor, Elevator.LevelData> data, Elevator elevator) {
		super(owner, Intl.intl("Elevator Levels") + (elevator == null ? "" : ": " + elevator.getName()), OK | CANCEL);
		d_data = new LinkedHashMap<>(data);
		// Rows follow the iteration order of the map passed in.
		d_floors = new ArrayList<>(data.keySet());
		d_model.setColumnIdentifiers(new String[] { Intl.intl("Floor"), Intl.intl("Open Time"), Intl.intl("Close Time"),
				Intl.intl("Pickup Time"), Intl.intl("Discharge Time"), Intl.intl("Delay") });
		for (int c = 1; c < 6; c++)
			d_model.setColumnClass(c, UnitDouble.class);
		for (int r = 0; r < d_floors.size(); r++) {
			Elevator.LevelData d = d_data.get(d_floors.get(r));
			d_model.setValueAt(MerlinUtil.getName(d_floors.get(r)), r, 0);
			// Null data leaves cells 1–5 empty; getLevelData later fills these from a default
			// LevelData.
			if (d != null) {
				// This order must match the column headers and the array built in getLevelData.
				UnitDouble[] v = { d.openTime, d.closeTime, d.pickupTime, d.dischargeTime, d.delay };
				for (int c = 0; c < 5; c++)
					d_model.setValueAt(v[c].convert(SI.SECOND), r, c + 1);
			}
		}
		guiTable t = new guiTable(d_model, JTable.AUTO_RESIZE_ALL_COLUMNS);
		// Lets the user clear a cell. getLevelData treats a cleared cell as "keep the old value".
		t.setNullValuesAllowed(true);
		for (int c = 1; c < 6; c++)
			t.getColumnModel().getColumn(c).setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND));
		JScrollPane sp = new JScrollPane(t);
		sp.setPreferredSize(new Dimension(600, 200));
		getDialogPane().add(sp, BorderLayout.CENTER);
	}

	/** The level data entered, by floor. */
	public Map<Floor, Elevator.LevelData> getLevelData() {
		Map<Floor, Elevator.LevelData> ret = new LinkedHashMap<>();
		for (int r = 0; r < d_floors.size(); r++) {
			Elevator.LevelData old = d_data.get(d_floors.get(r));
			// A floor that had no data starts from a default LevelData, so its empty cells take
			// the default values.
			if (old == null)
				old = new Elevator.LevelData();
			UnitDouble[] v = { old.openTime, old.closeTime, old.pickupTime, old.dischargeTime, old.delay };
			// Example: if row r holds Open Time 5 s and every other cell is empty, the result has
			// openTime 5 s and the other four values from old.
			for (int c = 0; c < 5; c++)
				if (d_model.getValueAt(r, c + 1) instanceof UnitDouble)
					v[c] = (UnitDouble) d_model.getValueAt(r, c + 1);
			ret.put(d_floors.get(r), new Elevator.LevelData(v[0], v[1], v[2], v[3], v[4]));
		}
		return ret;
	}
}
