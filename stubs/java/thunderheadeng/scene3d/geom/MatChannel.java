/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

/** The channels of a material. */
public enum MatChannel { DIFFUSE, OPACITY, AMBIENT, EMISSIVE, SPECULAR, REFLECTION }
