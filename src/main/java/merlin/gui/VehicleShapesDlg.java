/*
 * Opens a dialog editing the model's vehicle shapes. It gives the base dialog the shape class, its
 * name property, the model's shape list and a constructor for new shapes, and each record is
 * edited in a VehicleShapesPanel.
 */
package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.unitsystem.UnitSystem;

/** Model > Edit Vehicle Shapes. */
public class VehicleShapesDlg extends ObjectsDlg<VehicleShape> {
	public VehicleShapesDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class, Intl.intl("Vehicle Shape"),
				VehicleShape.PROP_NAME, md -> md.vehicleShapes, VehicleShape::new, false);
	}

	@Override
	protected RecordEditor<VehicleShape> newEditor(MerlinData md) {
		return new VehicleShapesPanel(md);
	}
}
