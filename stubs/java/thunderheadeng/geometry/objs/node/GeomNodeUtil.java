/* Stand-in for the maker's thunderheadeng.geometry library (objs): builds geometry nodes. */
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import javax.vecmath.Point2d;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

public class GeomNodeUtil {
	public static final IGeomNode EMPTY_NODE = newNode(EmptyGeom.INSTANCE);

	public static IGeomNode newNode(IGeom geom) {
		return new Node(TransformUtil.IDENTITY, geom, null, Collections.emptyList());
	}

	public static IGeomNode newNode(IGeom geom, IPropertySet elements) {
		return new Node(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
		return new Node(xform, geom, elements, new ArrayList<>(children));
	}

	private static class Node implements IGeomNode {
		private static final long serialVersionUID = 1L;
		private final ITransform d_xform;
		private final IGeom d_geom;
		private final IPropertySet d_elems;
		private final List<IGeomNode> d_children;

		Node(ITransform xform, IGeom geom, IPropertySet elems, List<IGeomNode> children) {
			d_xform = xform == null ? TransformUtil.IDENTITY : xform;
			d_geom = geom == null ? EmptyGeom.INSTANCE : geom;
			d_elems = elems;
			d_children = children;
		}

		@Override public IGeom getLocalGeom() { return d_geom; }
		@Override public ITransform getLocalTransform() { return d_xform; }
		@Override public IPropertySet getLocalElements() { return d_elems; }
		@Override public List<IGeomNode> getChildren() { return Collections.unmodifiableList(d_children); }

		@Override
		public IGeomNode flatten() {
			if (d_children.isEmpty())
				return this;
			List<IGeom> l = new ArrayList<>();
			l.add(d_geom);
			for (IGeomNode c : d_children)
				l.add(c.flatten().getLocalGeom());
			return new Node(d_xform, GeomUtil.group(l), d_elems, Collections.emptyList());
		}

		/** the box of the transformed corners of each part's box */
		@Override
		public AABox getBoundingBox(AABox box) {
			AABox local = d_geom.getBoundingBox(new AABox());
			for (IGeomNode c : d_children)
				c.getBoundingBox(local);
			if (!local.isValid())
				return box;
			Matrix4d m = d_xform.getMatrix();
			for (int i = 0; i < 8; i++) {
				Point3d p = new Point3d((i & 1) == 0 ? local.getMinX() : local.getMaxX(), (i & 2) == 0 ? local.getMinY() : local.getMaxY(),
						(i & 4) == 0 ? local.getMinZ() : local.getMaxZ());
				m.transform(p);
				box.add(p);
			}
			return box;
		}

		@Override
		public <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> key, T val) {
			Elements.ElemSet e = new Elements.ElemSet(d_elems);
			e.set(key, val);
			List<IGeomNode> cs = new ArrayList<>();
			for (IGeomNode c : d_children)
				cs.add(c.applyUniformProp(key, val));
			return new Node(d_xform, d_geom, e, cs);
		}

		@Override
		public <T> IGeomNode applyElements(Elements.ElemProp<T> key, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f) {
			return apply(new int[1], f, n -> n.d_elems == null ? key.defVal : n.d_elems.get(key), (e, s) -> e.set(key, s));
		}

		@Override
		public IGeomNode applyUVElements(String uv, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f) {
			return apply(new int[1], f, n -> n.d_elems == null ? Elements.NO_UV : n.d_elems.get(Elements.UV).getOrDefault(uv, Elements.NO_UV), (e, s) -> {
				Map<String, IElemSource<Point2d>> m = new LinkedHashMap<>(e.get(Elements.UV));
				m.put(uv, s);
				e.set(Elements.UV, m);
			});
		}

		/** numbers the primitives through the tree in order, this node's first */
		private <T> IGeomNode apply(int[] next, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f, Function<Node, IElemSource<T>> get,
				BiConsumer<Elements.ElemSet, IElemSource<T>> put) {
			IElemSource<T> old = get.apply(this);
			ElementBuilder<T> b = new ElementBuilder<>(old);
			int n = d_geom.getNumPrims(-1);
			for (int i = 0; i < n; i++)
				b.add(f.apply(next[0]++, old.getPrimSource(i)), 1);
			Elements.ElemSet e = new Elements.ElemSet(d_elems);
			put.accept(e, b.finish());
			List<IGeomNode> cs = new ArrayList<>();
			for (IGeomNode c : d_children)
				cs.add(c instanceof Node ? ((Node) c).apply(next, f, get, put) : c);
			return new Node(d_xform, d_geom, e, cs);
		}

		@Override
		public int getNumPrims(int mask) {
			int n = d_geom.getNumPrims(mask);
			for (IGeomNode c : d_children)
				n += c.getNumPrims(mask);
			return n;
		}
	}
}
