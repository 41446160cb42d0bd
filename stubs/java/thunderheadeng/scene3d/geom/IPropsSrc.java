/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

/** The display properties of a sequence of primitives. */
public interface IPropsSrc extends Iterable<IPrimProps> {
    /** The properties of primitive i. */
    IPrimProps get(int i);

    /** How many primitives from start (at most max) share the properties of primitive start. */
    int getUniformCount(int start, int max);

    /** The properties of primitives start .. start+count-1 as a sequence of their own. */
    IPropsSrc subset(int start, int count);
}
