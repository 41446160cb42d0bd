package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** A combo box of the model's floors. */
public class BasicFloorComboBox extends MerlinComboBox<Floor> {
	public BasicFloorComboBox(MerlinData md) {
		super(md, Floor.class);
	}
}
