/* Stand-in for the maker's thunderheadeng.geometry library: receives the objects a spatial search finds. */
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface IResult<T> {
	void found(T obj, Containment c);
}
