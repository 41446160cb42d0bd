package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * A door of files before 0122: name, edge and rooms; read back as a current door. The door is joined to its
 * rooms once the whole model is read (the rooms may still be incomplete when the door is).
 */
public class EgressDoor extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	protected Object d_geom;
	protected Object d_room1, d_room2;
	private transient merlin.data.egress.geom.EgressDoor d_new;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		in.registerValidation(() -> {
			if (d_new != null)
				d_new.setRooms(room(d_room1), room(d_room2));
		}, 0);
	}

	protected Object readResolve() {
		d_new = create(d_geom instanceof DoorGeom ? (DoorGeom) d_geom : null);
		return d_new;
	}

	protected merlin.data.egress.geom.EgressDoor create(DoorGeom geom) {
		return new merlin.data.egress.geom.EgressDoor(getName(), false, null, null, geom);
	}

	protected static IEgressOccupiable room(Object r) {
		return r instanceof IEgressOccupiable ? (IEgressOccupiable) r : null;
	}
}
