/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): one value for every vertex of every primitive. */
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

public class ElementUniform<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;
	public final T val;

	public ElementUniform(T val) {
		this.val = val;
	}

	@Override public IElemSource<T> getPrimSource(int prim) { return this; }
	@Override public T get(int prim, int vertex) { return val; }
	@Override public boolean equals(Object o) { return o instanceof ElementUniform && Objects.equals(((ElementUniform<?>) o).val, val); }
	@Override public int hashCode() { return Objects.hashCode(val); }
}
