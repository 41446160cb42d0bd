/*
 * Loads a two-entry schedule into the choice editor, opens and then closes the value cell of the
 * second entry without typing anything, and checks that the saved variant still holds false there.
 * The panel is built, loaded, edited and read back inside one Dialogs.onEdt call, whose result
 * becomes v.
 */
package merlin.gui.value;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.swing.JTable;

import org.junit.Test;
import org.jscience.physics.units.SI;

import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.gui.Dialogs;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** A door's open/closed schedule: editing a value cell starts from the value it holds. */
public class DiscreteVarEditorTest {
	@Test
	public void editingAChoiceCellKeepsItsValue() throws Exception {
		// The choices are given as value and label pairs: true is shown as Open and false as
		// Closed.
		DiscreteVarEditor<Boolean> ed = new DiscreteVarEditor<>(true, "Open", false, "Closed");
		IVariant<Boolean> v = Dialogs.onEdt(() -> {
			guiPanel p = ed.getEditorPanel(null);
			ed.load(p, new DiscreteVariant<>(Arrays.asList(new DiscreteVariant.Entry<>(new UnitDouble(0, SI.SECOND), true),
					new DiscreteVariant.Entry<>(new UnitDouble(10, SI.SECOND), false))));
			JTable t = Dialogs.all(p, guiTable.class).get(0);
			// Row 1 is the entry at 10 s that holds false, and column 1 is its value cell.
			t.editCellAt(1, 1);
			t.getCellEditor().stopCellEditing();
			return ed.save(p);
		});
		assertEquals(Boolean.FALSE, v.getEntries().get(1).val);
	}
}
