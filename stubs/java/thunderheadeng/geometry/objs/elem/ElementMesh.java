/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): indexed values of a mesh's primitives. */
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

public class ElementMesh<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;

	public enum Mapping { PER_PRIM, PER_PRIM_VERTEX }

	public final Mapping mapping;
	public final T[] vals;
	public final int[] indices;
	public final int perPrim;

	public ElementMesh(Mapping mapping, T[] vals, int[] indices, int perPrim) {
		this.mapping = mapping;
		this.vals = vals;
		this.indices = indices;
		this.perPrim = perPrim;
	}

	@Override
	public T get(int prim, int vertex) {
		return vals[indices[mapping == Mapping.PER_PRIM ? prim : prim * perPrim + vertex % perPrim]];
	}

	@SuppressWarnings("unchecked")
	@Override
	public IElemSource<T> getPrimSource(int prim) {
		if (mapping == Mapping.PER_PRIM)
			return new ElementUniform<>(get(prim, 0));
		T[] v = (T[]) new Object[perPrim];
		for (int i = 0; i < perPrim; i++)
			v[i] = get(prim, i);
		return new ElementPoly<>(v);
	}

	/** a uniform source if every value is the same, else this */
	public IElemSource<T> optimize(Class<T> type) {
		for (T v : vals)
			if (!Objects.equals(v, vals[0]))
				return this;
		return vals.length == 0 ? this : new ElementUniform<>(vals[0]);
	}
}
