package merlin.gui;

import java.util.List;

import merlin.Intl;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.VehicleShape;

/** The vehicle shape editor of VehicleShapesDlg. */
public class VehicleShapesPanel extends RecordEditor<VehicleShape> {

	/** Undo entry of a shape change that also changed the occupants using it (see ProfilesPanel.Op). */
	public static class Op extends ProfilesPanel.Op {
		public Op(IRestorable shape, Object state, boolean selected, List<EgressAgent> agents) {
			super(shape, state, selected, agents);
		}
	}

	public VehicleShapesPanel(MerlinData md) {
		super(md, Intl.intl("Edit Vehicle Shape"));
		addQuantity(Intl.intl("Height:"), VehicleShape.PROP_HEIGHT, 0, false);
		addChoice(Intl.intl("Animation:"), VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.values());
	}
}
