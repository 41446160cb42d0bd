/*
 * Gives model objects with geometry a geometry node and, by default, that node's bounding box.
 */
package merlin.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;

/** A model object with geometry. */
public interface IMerlinGeomSrc extends thunderheadeng.scene3d.geom.IDisplayableGeomSrc {
	IGeomNode getGeom();

	default AABox getBounds() {
		// A fresh AABox is passed in for each call.
		return getGeom().getBoundingBox(new AABox());
	}
}
