/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

/** Global display settings handed to objects when they build their display geometry. */
public interface IDisplayProps {
}
