package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

/** Chooses rooms (any object occupants can be in). */
public class RoomChooser extends SetChooser<IEgressOccupiable> {
	public RoomChooser(MerlinData md) {
		super(md, Intl.intl("Rooms"), Intl.intl("none"), false, false, null, IEgressOccupiable.class, null);
	}
}
