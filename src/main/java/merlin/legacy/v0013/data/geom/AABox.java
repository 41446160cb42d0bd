/*
 * Replaces a deserialized legacy box with the current bounding box type.
 */
package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A pre-0013 bounding box; read back as thunderheadeng.geometry.AABox. */
public class AABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private Point3d min, max;

	protected Object readResolve() {
		// A missing corner gives the no-argument box instead.
		return min == null || max == null ? new thunderheadeng.geometry.AABox() : new thunderheadeng.geometry.AABox(min, max);
	}
}
