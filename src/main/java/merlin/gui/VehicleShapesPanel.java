package merlin.gui;

import java.util.List;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.VehicleShape;

/** The vehicle shape editor of VehicleShapesDlg. */
public class VehicleShapesPanel extends RecordEditor<VehicleShape> {

	/**
	 * Undo entry of a shape change that also changed the occupants using it: restores the shape's state and
	 * refreshes those occupants (the reverse entry redoes it).
	 */
	public static class Op implements Undo.RestoreOp {
		private final IRestorable d_shape;
		private final Object d_state;
		private final boolean d_selected;
		private final List<EgressAgent> d_agents;

		public Op(IRestorable shape, Object state, boolean selected, List<EgressAgent> agents) {
			d_shape = shape;
			d_state = state;
			d_selected = selected;
			d_agents = agents;
		}

		@Override
		public Undo.RestoreOp restore(MerlinData data) {
			Object now = d_shape.getRestoreObj();
			d_shape.restoreFrom(d_state);
			for (EgressAgent a : d_agents)
				a.updateProps();
			if (d_selected)
				data.selection.add(java.util.Collections.singletonList(d_shape));
			return new Op(d_shape, now, d_selected, d_agents);
		}
	}

	public VehicleShapesPanel(MerlinData md) {
		super(md, Intl.intl("Edit Vehicle Shape"));
		addQuantity(Intl.intl("Height:"), VehicleShape.PROP_HEIGHT, 0, false);
		addChoice(Intl.intl("Animation:"), VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.values());
	}
}
