/*
 * Tests the weight editor for profiles. A second profile, ZZ, is inserted at index 1, and a new
 * editor puts all weight on the first. Activating the link opens a table dialog in which two
 * totals are refused: 50 + 40 = 90, and 150 with -50, which adds to 100 but has values out of
 * range. The test then types 60 and 40 into the cells and checks that OK stores weights of 0.6 and
 * 0.4.
 */
package merlin.gui;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

import merlin.AppFixture;
import merlin.actions.AddObject;
import merlin.actions.New;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.stat.IUrn;

/** The distribution editor of a source's profiles: its link opens the table of percentages. */
public class DistributionEditorTest {
	@Test
	public void editsPercentagesAndRefusesATotalOtherThan100() throws Exception {
		MerlinData d = AppFixture.app().getData();
		New.reset(d);
		OccProfile p0 = d.profiles.getMembers().get(0), p2 = new OccProfile();
		p2.setName("ZZ");
		// The model is changed only between beginWrite and endWrite.
		d.beginWrite();
		AddObject.add(d, d.profiles, 1, p2);
		d.endWrite();
		DistributionEditor<OccProfile> ed = Dialogs.onEdt(() -> new DistributionEditor<>(d, "Profiles", d.profiles, OccProfile.class, null));
		assertEquals(1.0, ed.getValue().getWeights().get(p0), 1e-9); // a new editor: all on the first by name

		JEditorPane link = Dialogs.all(ed, JEditorPane.class).get(0);
		// The event is queued because the table dialog it opens is modal.
		SwingUtilities.invokeLater(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null)));
		Window w = Dialogs.waitFor(x -> x instanceof thunderheadeng.gui.guiDialog && "Profiles".equals(((java.awt.Dialog) x).getTitle()));
		guiTable t = Dialogs.all(w, guiTable.class).get(0);
		Object[][] refused = { { 50.0, 40.0, "The total distribution must add to 100%.", "Total distribution: 90.0%" },
				{ 150.0, -50.0, "Each percentage must be >= 0 && <= 100.", null } };
		for (Object[] r : refused) {
			String shown = Dialogs.onEdt(() -> {
				t.setValueAt(r[0], 0, 0);
				t.setValueAt(r[1], 1, 0);
				return Dialogs.text(w);
			});
			if (r[3] != null)
				assertTrue(shown, shown.contains((String) r[3]));
			Dialogs.press(w, "OK");
			Dialogs.answer((String) r[2], "OK");
			// After each refusal the table dialog stays open for correction.
			assertTrue(w.isShowing());
		}
		Dialogs.onEdt(() -> { // typed into the cells
			for (int r = 0; r < 2; r++) {
				t.editCellAt(r, 0);
				((javax.swing.JTextField) t.getEditorComponent()).setText(r == 0 ? "60" : "40");
				// stopCellEditing commits the typed text into the table model, the path a user's
				// typing takes.
				t.getCellEditor().stopCellEditing();
			}
			return null;
		});
		Dialogs.press(w, "OK");
		Dialogs.gone(w);
		Map<OccProfile, Double> wts = Dialogs.onEdt(() -> ((IUrn<OccProfile>) ed.getValue()).getWeights());
		assertEquals(0.6, wts.get(p0), 1e-9);
		assertEquals(0.4, wts.get(p2), 1e-9);
	}
}
