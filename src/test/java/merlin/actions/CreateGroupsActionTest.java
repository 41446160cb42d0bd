/*
 * Checks how the Create Groups dialog pairs three occupants with a two-member template, by
 * geometric distance and by travel distance. run adds the template and selects every occupant,
 * then starts a helper thread before calling the action. The helper fills in the dialog, presses
 * OK and answers the prompt about the leftover occupant. members then checks the single group that
 * results, and editor finds the distribution editor inside the dialog's component tree.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.SwingUtilities;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.DistributionEditor;
import org.jscience.physics.units.Unit;
import org.junit.Test;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.UrnUtil;

public class CreateGroupsActionTest extends SimFixture {
	/** New Movement Group(s) from Template on A (4.9,4.9) and C (3.5,4.9) in room 1 and B (5.1,4.9) in room 2, with
	 * a template of exactly two: by geometric distance A joins B (0.2 m across the wall) and C is left over and
	 * deleted; by travel distance (A*, through the door at y 2..3) A joins C and B is left over and selected. */
	@Test
	public void groupsFromTemplate() throws Exception {
		MerlinData data = SimFixture.model(SimFixture.p(4.9, 4.9), SimFixture.p(5.1, 4.9), SimFixture.p(3.5, 4.9));
		run(data, "Geometric Distance", "Delete Occupant");
		assertEquals("[Occupant00, Occupant01]", members(data).toString());
		assertEquals(2, data.agents.flatten(EgressAgent.class).size());

		data = SimFixture.model(SimFixture.p(4.9, 4.9), SimFixture.p(5.1, 4.9), SimFixture.p(3.5, 4.9));
		run(data, "Travel Distance", "Select Occupant");
		assertEquals("[Occupant00, Occupant02]", members(data).toString());
		Set<EgressAgent> sel = data.selection.getDeepSelected(EgressAgent.class);
		assertEquals("Occupant01", sel.iterator().next().getName());
		assertEquals(1, sel.size());
	}

	/**
	 * Asserts exactly one group exists and is named after the template; names go into a TreeSet,
	 * so the comparison ignores member order.
	 */
	private static Set<String> members(MerlinData data) {
		List<OccGroupObj> groups = new ArrayList<>(data.occGroups.flatten(OccGroupObj.class));
		assertEquals(1, groups.size());
		assertTrue(groups.get(0).getName().startsWith("Pair"));
		Set<String> names = new TreeSet<>();
		for (merlin.data.Proxy<EgressAgent> a : groups.get(0).getMembers())
			names.add(a.getObj().getName());
		return names;
	}

	private static void run(MerlinData data, String distance, String leftover) throws Exception {
		MerlinApp app = AppFixture.app();
		OccGroupTypeObj pair = new OccGroupTypeObj();
		pair.setName("Pair");
		// Minimum and preferred size are both a constant 2 and smaller groups are refused, so the
		// third occupant can't join any group and triggers the leftover prompt.
		pair.setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(2., Unit.ONE)));
		pair.setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(2., Unit.ONE)));
		pair.setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, false);
		// The template is added as one undo step under the write lock, and every occupant is
		// selected so the action works on all three.
		data.beginWrite();
		Undo.begin("template");
		AddObject.add(data, data.occGroupTypes, data.occGroupTypes.size(), pair);
		Undo.end(data);
		data.selection.set(new ArrayList<>(data.agents.flatten(EgressAgent.class)));
		data.endWrite();
		// Synchronized because the helper thread appends while the test thread reads after join.
		List<String> shown = Collections.synchronizedList(new ArrayList<>());
		// The action call below does not return until its dialogs are answered, so the answering
		// runs on a thread started first.
		Thread t = new Thread(() -> {
			try {
				CreateGroupsAction.CreateGroupsDlg dlg = SimFixture.window(CreateGroupsAction.CreateGroupsDlg.class);
				Thread.sleep(300);
				// Widgets are changed on the event thread: a single-template urn with weight 1.0,
				// the same-room restriction off, and the chosen distance mode.
				SwingUtilities.invokeLater(() -> {
					editor(dlg).setValue(UrnUtil.newUrn(Collections.singletonMap(pair, 1.0)));
					SimFixture.find(dlg, "Restrict Members to Same Room").setSelected(false);
					SimFixture.find(dlg, distance).setSelected(true);
					SimFixture.find(dlg, "OK").doClick();
				});
				// Waits for the prompt containing the given text and picks the given leftover
				// option; its return value is recorded.
				shown.add(SimFixture.answer("left without a movement group", leftover));
			} catch (Throwable e) {
				shown.add("ERROR " + e);
				try {
					SimFixture.closeAll(); // frees the caller
				} catch (Exception e2) {
				}
			}
		});
		t.start();
		CreateGroupsAction.UI_HOOK.getOp().run(app, data);
		// Waits at most 30 s. Exactly one entry means the helper finished, and an entry starting
		// with "ERROR" fails the test with its message.
		t.join(30000);
		assertEquals(1, shown.size());
		assertFalse(shown.get(0), shown.get(0).startsWith("ERROR"));
	}

	@SuppressWarnings("unchecked")
	private static DistributionEditor<OccGroupTypeObj> editor(Component c) {
		if (c instanceof DistributionEditor) return (DistributionEditor<OccGroupTypeObj>) c;
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			DistributionEditor<OccGroupTypeObj> e = editor(k);
			if (e != null) return e;
		}
		return null;
	}
}
