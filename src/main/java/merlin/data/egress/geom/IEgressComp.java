package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import merlin.data.ICompElement;
import merlin.data.egress.IEgressObj;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Pair;

/** A component of the egress network placed on a floor: room, door, stair, ramp, elevator part. */
public interface IEgressComp extends ICompElement, IEgressObj, IInfernoComp {
	/** how two components conflict */
	enum ConflictType {NON_MANIFOLD, EDGE}

	IGeomNode getGeom();
	Color getColor();
	void setColor(Color c);
	float getOpacity();
	void setOpacity(float opacity);
	/** adds the geometry the simulator's navigation mesh is built from */
	void getInfernoGeom(List<InfernoGeom> out);
	/** the components this one conflicts with, as found by the last topology update */
	Collection<Pair<IEgressComp, ConflictType>> getConflicts();
}
