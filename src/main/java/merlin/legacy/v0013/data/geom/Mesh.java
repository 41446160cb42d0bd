package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** A pre-0013 triangle mesh: vertices and face sets of vertex-index triples. */
public class Mesh extends Geom3D {
	private static final long serialVersionUID = 1L;

	private Point3d[] verts;
	private FaceSet[] faceSets;

	/** Triangles (three vertex indices each) sharing one face property. */
	public static class FaceSet implements Serializable {
		private static final long serialVersionUID = 1L;
		int[] tris;
		FaceProp prop;
	}

	@Override
	public Object fromLegacy(HashPool<IPrimProps> pool) {
		int n = 0;
		for (FaceSet fs : faceSets)
			n += fs.tris.length;
		int[] tris = new int[n];
		int i = 0;
		for (FaceSet fs : faceSets) {
			System.arraycopy(fs.tris, 0, tris, i, fs.tris.length);
			i += fs.tris.length;
		}
		return new thunderheadeng.geometry.objs.Mesh(verts, tris, (byte) 0);
	}
}
