/* Stand-in for the maker's thunderheadeng.geometry library: a geometric object that can be moved in place. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;

/** An object with geometry that can be transformed (moved, rotated, mirrored) in place. */
public interface IMutableGeomSrc {
    void transform(Matrix4d m);
}
