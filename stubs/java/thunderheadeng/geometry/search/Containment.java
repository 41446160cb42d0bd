/* Stand-in for the maker's thunderheadeng.geometry library: how a found object meets the search test. */
package thunderheadeng.geometry.search;

public enum Containment {
	INSIDE, INTERSECTS, OUTSIDE
}
