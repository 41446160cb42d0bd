package merlin.gui.value;

import static org.junit.Assert.*;

import java.util.List;

import javax.swing.table.TableModel;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.Dialogs;
import merlin.unitsystem.SIUS;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** The speed-density table of a profile: edits reach the value and the plot; bad tables are refused. */
public class PiecewiseFunction1dEditorTest {
	@Test
	public void tableEditsValueAndPlotRefusingBadTables() throws Exception {
		MerlinApp app = AppFixture.app();
		OccProfile prof = app.getData().profiles.getMembers().get(0);
		org.jscience.physics.units.Unit<?> xu = SIUS.unit(OccProfile.PROP_FUNDAMENTAL.x.unitType);
		// The stored function in piecewise form, in the x unit of the property.
		PiecewiseFunction1d f = ((IFunction1d) prof.getProperty(OccProfile.PROP_FUNDAMENTAL)).toPiecewise(xu);
		int n = f.entries.length;
		// At least two entries are needed: the test edits the second and then clears every row
		// after the first.
		assertTrue(n >= 2);
		PiecewiseFunction1dEditor ed = Dialogs.onEdt(() -> {
			PiecewiseFunction1dEditor e = new PiecewiseFunction1dEditor(OccProfile.PROP_FUNDAMENTAL);
			e.setValue(f);
			return e;
		});
		Graph g = Dialogs.all(ed, Graph.class).get(0);
		TableModel t = Dialogs.all(ed, guiTable.class).get(0).getModel();
		LWSeries prev = g.getSeries().get(0);
		assertEquals("Previous Values", prev.getDesc());
		// The plot's point at index 2 must carry the y of entry 1.
		assertEquals(f.entries[1].y.getValueNoUnit(), prev.getY(2), 1e-9);
		int rows = 0;
		// The table may hold empty rows, so only rows with an x are counted.
		for (int r = 0; r < t.getRowCount(); r++)
			if (t.getValueAt(r, 0) != null)
				rows++;
		assertEquals(n, rows);

		// a new y for the second x, typed into the cell: the value and the blue "New Values" curve follow
		UnitDouble y1 = f.entries[1].y.scale(0.5);
		guiTable tbl = Dialogs.all(ed, guiTable.class).get(0);
		Dialogs.onEdt(() -> {
			tbl.editCellAt(1, 1);
			((javax.swing.JTextField) tbl.getEditorComponent()).setText(Double.toString(y1.getValueNoUnit()));
			// stopCellEditing returns whether the typed text was accepted.
			return tbl.getCellEditor().stopCellEditing();
		});
		assertFalse(tbl.isEditing());
		assertEquals(y1.getValueNoUnit(), ed.getValue().entries[1].y.getValueNoUnit(), 1e-9);
		assertTrue(ed.validateData(false, false));
		List<LWSeries> series = g.getSeries();
		// The curve for the new values is the last series.
		LWSeries now = series.get(series.size() - 1);
		assertEquals("New Values", now.getDesc());
		assertEquals(y1.getValueNoUnit(), now.getY(2), 1e-9);

		// two values for one x: refused, the value keeps the last valid table
		Dialogs.onEdt(() -> {
			// Copies row 0's x into row 1, giving two entries with the same x.
			t.setValueAt(t.getValueAt(0, 0), 1, 0);
			return null;
		});
		assertFalse(ed.validateData(false, false));
		// A refused table does not reach getValue, which still has n entries.
		assertEquals(n, ed.getValue().entries.length);

		// fewer than two entries: refused
		Dialogs.onEdt(() -> {
			// Clears every row except the first, leaving a single entry.
			for (int r = 1; r < t.getRowCount(); r++) {
				t.setValueAt(null, r, 0);
				t.setValueAt(null, r, 1);
			}
			return null;
		});
		assertFalse(ed.validateData(false, false));
		assertEquals(n, ed.getValue().entries.length);
	}
}
