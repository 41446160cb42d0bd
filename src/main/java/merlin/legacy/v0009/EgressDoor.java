package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * A door of files before 0009: its edge and the rooms it joins. It is joined to the (converted) rooms once the
 * whole model is read.
 */
public class EgressDoor extends AEgressComp {
	private static final long serialVersionUID = 1L;

	private Point3d d_p1, d_p2;
	private Object d_room1, d_room2;
	private transient merlin.data.egress.geom.EgressDoor d_new;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		in.registerValidation(() -> {
			if (d_new != null)
				d_new.setRooms(room(d_room1), room(d_room2));
		}, 0);
	}

	@Override
	public IEgressComp fromLegacy() {
		d_new = new merlin.data.egress.geom.EgressDoor(d_name, false, null, null, new DoorGeom(d_p1, d_p2));
		return d_new;
	}

	private static IEgressOccupiable room(Object r) {
		return r instanceof IEgressOccupiable ? (IEgressOccupiable) r : null;
	}
}
