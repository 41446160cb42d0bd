/* Stand-in for the maker's thunderheadeng.geometry library (objs.elem, per-primitive elements such as UVs, creases, orientation): element values of a run of primitives. */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

public interface IElemSource<T> extends Serializable {
	/** the elements of one primitive */
	IElemSource<T> getPrimSource(int prim);

	/** the value at a vertex of a primitive */
	T get(int prim, int vertex);
}
