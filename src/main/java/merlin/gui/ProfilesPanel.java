/*
 * Builds the profile form from RecordEditor's helpers, with four curve quantities and a
 * PiecewiseFunction1dEditor for the speed-density property, which is loaded and stored through a
 * custom Field. The nested Op is an undo entry that swaps an object's state with a saved one and
 * refreshes the occupants it was given.
 */
package merlin.gui;

import java.util.List;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.value.PiecewiseFunction1dEditor;
import merlin.unitsystem.SIUS;

/** The profile editor of ProfilesDlg: description, speed, size, acceleration and the speed-density profile. */
public class ProfilesPanel extends RecordEditor<OccProfile> {

	/**
	 * Undo entry of a profile (or vehicle shape) edit that also changed the occupants using it: restores its
	 * state and refreshes those occupants (the reverse entry redoes it).
	 */
	public static class Op implements Undo.RestoreOp {
		private final IRestorable d_obj;
		private final Object d_state;
		private final boolean d_selected;
		private final List<EgressAgent> d_agents;

		public Op(IRestorable obj, Object state, boolean selected, List<EgressAgent> agents) {
			d_obj = obj;
			d_state = state;
			d_selected = selected;
			d_agents = agents;
		}

		@Override
		public Undo.RestoreOp restore(MerlinData data) {
			// The current state is captured before restoring, so the returned Op reverses this
			// restore.
			Object now = d_obj.getRestoreObj();
			d_obj.restoreFrom(d_state);
			for (EgressAgent a : d_agents)
				a.updateProps();
			// The object is put back in the selection only if it was selected when the entry was
			// made.
			if (d_selected)
				data.selection.add(java.util.Collections.singletonList(d_obj));
			return new Op(d_obj, now, d_selected, d_agents);
		}
	}

	public ProfilesPanel(MerlinData md) {
		super(md, Intl.intl("Edit Profile"));
		addText(Intl.intl("Description:"), OccProfile.PROP_DESC);
		addQuantity(Intl.intl("Speed:"), OccProfile.PROP_MAXVEL, 5, true);
		addQuantity(Intl.intl("Shoulder Width:"), OccProfile.PROP_DIAMETER, 6, true);
		addQuantity(Intl.intl("Height:"), OccProfile.PROP_HEIGHT, 0, true);
		addQuantity(Intl.intl("Acceleration Time:"), OccProfile.PROP_ACCEL_TIME, 1, true);
		PiecewiseFunction1dEditor fund = new PiecewiseFunction1dEditor(OccProfile.PROP_FUNDAMENTAL);
		addEditor(fund, new Field<OccProfile>() {
			public void load(OccProfile rec) {
				Object v = rec.getProperty(OccProfile.PROP_FUNDAMENTAL);
				// A stored function is converted to piecewise form in the SI unit of its x axis;
				// any other value clears the editor.
				fund.setValue(v instanceof IFunction1d
						? ((IFunction1d) v).toPiecewise(SIUS.unit(OccProfile.PROP_FUNDAMENTAL.x.unitType)) : null);
			}

			public void store(OccProfile rec) {
				PiecewiseFunction1d v = fund.getValue();
				// A function with fewer than two entries is not stored, and the property keeps its
				// previous value.
				if (v != null && v.entries.length >= 2)
					rec.setProperty(OccProfile.PROP_FUNDAMENTAL, v);
			}
		});
	}
}
