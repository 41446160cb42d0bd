/* Stand-in for the maker's thunderheadeng.geometry library (objs): an indexed mesh of triangles (types 0 and 2) or
   quads (types 1 and 3). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;

public class Mesh implements IGeom {
	private static final long serialVersionUID = 1L;
	public final Point3d[] verts;
	public final int[] indices;
	public final byte type;

	public Mesh(Point3d[] verts, int[] indices, byte type) {
		this.verts = verts;
		this.indices = indices;
		this.type = type;
	}

	public int perPrim() {
		return type % 2 == 0 ? 3 : 4;
	}

	@Override
	public int getNumPrims(int mask) {
		return indices.length / perPrim();
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		for (int i : indices)
			box.add(verts[i]);
		return box;
	}

	/** the mesh without primitives that use a vertex twice or an index out of range; this if there are none */
	public Mesh fix() {
		int n = perPrim();
		int[] keep = new int[indices.length];
		int k = 0;
		prims: for (int p = 0; p + n <= indices.length; p += n) {
			for (int i = 0; i < n; i++) {
				if (indices[p + i] < 0 || indices[p + i] >= verts.length)
					continue prims;
				for (int j = 0; j < i; j++)
					if (indices[p + i] == indices[p + j])
						continue prims;
			}
			System.arraycopy(indices, p, keep, k, n);
			k += n;
		}
		return k == indices.length ? this : new Mesh(verts, java.util.Arrays.copyOf(keep, k), type);
	}
}
