/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): the element keys and helpers. */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.util.IPropertySet;

public class Elements {
	public enum Orient { CCW, CW }

	/** a key whose value is an element source of values of type T */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>> {
		public final Class<T> type;

		public ElemProp(String key, IElemSource<T> def, Class<T> type) {
			super(key, def);
			this.type = type;
		}
	}

	public static final IElemSource<Point2d> NO_UV = new ElementUniform<>(null);
	/** every edge of every facet is a crease (flat shading) */
	public static final IElemSource<Double> ALL_CREASE = new ElementUniform<>(1.0);
	public static final IElemSource<Double> NO_CREASE = new ElementUniform<>(0.0);
	@SuppressWarnings("rawtypes")
	public static final IElemSource CCW = new ElementUniform<>(Orient.CCW), CW = new ElementUniform<>(Orient.CW);
	public static final ElemProp<Double> CREASE = new ElemProp<>("Elements.CREASE", ALL_CREASE, Double.class);
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final ElemProp ORIENT = new ElemProp<>("Elements.ORIENT", CCW, Orient.class);
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("Elements.NORMAL", new ElementUniform<>(null), Vector3d.class);
	public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV = new IPropertySet.Prop<>("Elements.UV", Collections.emptyMap());
	@SuppressWarnings("rawtypes")
	static final List<ElemProp> ALL = Arrays.asList(CREASE, ORIENT, NORMAL);

	/** a set of elements; what it does not hold it takes from its base */
	public static class ElemSet implements IPropertySet, Serializable {
		private static final long serialVersionUID = 1L;
		/** values by the key's name, as PropertySet keeps them, so that a set read from a file finds its values */
		private final Map<String, Object> d_vals = new LinkedHashMap<>();
		private final IPropertySet d_base;

		public ElemSet(IPropertySet base) {
			d_base = base;
		}

		@Override public <T> void set(Prop<T> p, T v) { d_vals.put(p.key, v); }
		@Override public <T> void remove(Prop<T> p) { d_vals.put(p.key, p.defVal); }

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(Prop<T> p) {
			return d_vals.containsKey(p.key) ? (T) d_vals.get(p.key) : d_base != null ? d_base.get(p) : p.defVal;
		}

		@Override
		public <T> boolean isDefined(Prop<T> p) {
			return d_vals.containsKey(p.key) ? d_vals.get(p.key) != p.defVal : d_base != null && d_base.isDefined(p);
		}
	}

	public static ElemSet newElements() { return new ElemSet(null); }

	public static IPropertySet finalizeElements(IPropertySet e) { return e; }

	/** old files kept no element sets; a missing set is an empty one */
	public static IPropertySet fixLegacy(IPropertySet e) { return e == null ? newElements() : e; }

	/** the elements of count primitives from start */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet subset(IPropertySet e, int start, int count) {
		ElemSet r = newElements();
		for (ElemProp p : ALL)
			r.set(p, sub((IElemSource) e.get(p), start));
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
		e.get(UV).forEach((k, v) -> uv.put(k, sub(v, start)));
		r.set(UV, uv);
		return r;
	}

	private static <T> IElemSource<T> sub(IElemSource<T> s, int start) {
		if (s instanceof ElementUniform || start == 0)
			return s;
		return new IElemSource<T>() {
			private static final long serialVersionUID = 1L;
			@Override public IElemSource<T> getPrimSource(int prim) { return s.getPrimSource(prim + start); }
			@Override public T get(int prim, int vertex) { return s.get(prim + start, vertex); }
		};
	}

	/** no creases where the facets of a mesh lie in one plane (smooth), else every facet edge is a crease */
	public static IElemSource<Double> generateCreasesFromFacets(IGeom g, Object props, IElemSource<?> orient) {
		if (!(g instanceof Mesh))
			return ALL_CREASE;
		Mesh m = (Mesh) g;
		Vector3d n0 = null;
		for (int p = 0; p < m.getNumPrims(0); p++) {
			Point3d a = m.verts[m.indices[p * m.perPrim()]], b = m.verts[m.indices[p * m.perPrim() + 1]], c = m.verts[m.indices[p * m.perPrim() + 2]];
			Vector3d u = new Vector3d(), v = new Vector3d();
			u.sub(b, a);
			v.sub(c, a);
			u.cross(u, v);
			if (u.length() == 0)
				continue;
			u.normalize();
			if (n0 == null)
				n0 = u;
			else if (Math.abs(u.dot(n0)) < 1 - 1e-9)
				return ALL_CREASE;
		}
		return NO_CREASE;
	}
}
