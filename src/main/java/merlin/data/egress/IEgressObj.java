package merlin.data.egress;

import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.geom.IMerlinGeomSrc;

/** An object of the egress network (room, door, stair...): what the connectivity search walks over. */
public interface IEgressObj extends IMerlinObj, IMerlinGeomSrc {
	/** the objects reachable directly from this one (rooms give their connectors, connectors their rooms) */
	Collection<IEgressObj> getConnections();
	/** a representative point of this object */
	Point3d astarGetTestPoint();
	/** the point where this object is entered from the given neighbour */
	Point3d astarGetSharedPt(IEgressObj from);
	/** the point of this object closest to p (p lies on obj) */
	Point3d astarProject(IEgressObj obj, Point3d p);
}
