/* Stand-in for the maker's thunderheadeng.geometry library (objs): a node of a geometry tree: local geometry, a transform, per-primitive elements and children. */
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.List;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

public interface IGeomNode extends Serializable {
	IGeom getLocalGeom();

	ITransform getLocalTransform();

	IPropertySet getLocalElements();

	List<IGeomNode> getChildren();

	default boolean isLeaf() {
		return getChildren().isEmpty();
	}

	/** one node holding all the tree's geometry, transformed */
	IGeomNode flatten();

	/** flatten() limited to the primitive kinds in mask; here all kinds are kept */
	default IGeomNode flatten(int mask) {
		return flatten();
	}

	AABox getBoundingBox(AABox box);

	/** a copy of the tree with the element key set to val on every node */
	<T> IGeomNode applyUniformProp(IPropertySet.Prop<T> key, T val);

	/** a copy of the tree where each primitive's elements of key become f(primitive number, its elements) */
	<T> IGeomNode applyElements(thunderheadeng.geometry.objs.elem.Elements.ElemProp<T> key,
			java.util.function.BiFunction<Integer, thunderheadeng.geometry.objs.elem.IElemSource<T>, thunderheadeng.geometry.objs.elem.IElemSource<T>> f);

	/** the same for the UV set of that name */
	IGeomNode applyUVElements(String uvName,
			java.util.function.BiFunction<Integer, thunderheadeng.geometry.objs.elem.IElemSource<javax.vecmath.Point2d>, thunderheadeng.geometry.objs.elem.IElemSource<javax.vecmath.Point2d>> f);

	int getNumPrims(int mask);
}
