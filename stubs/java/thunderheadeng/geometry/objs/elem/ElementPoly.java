/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): the values of the vertices of one polygon. */
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

public class ElementPoly<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;
	public final T[] vals;

	public ElementPoly(T[] vals) {
		this.vals = vals;
	}

	@Override public IElemSource<T> getPrimSource(int prim) { return this; }
	@Override public T get(int prim, int vertex) { return vals[vertex % vals.length]; }
	@Override public boolean equals(Object o) { return o instanceof ElementPoly && Arrays.equals(((ElementPoly<?>) o).vals, vals); }
	@Override public int hashCode() { return Arrays.hashCode(vals); }
}
