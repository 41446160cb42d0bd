/* Stand-in for the maker's thunderheadeng.cad library: writes the imported-geometry (.geom) file and texture images.
   The file is UTF-8 text: "TECIGEOM 1", then per background image
   'image "name" opacity "file" m00 m01 ... m33' (the image written beside it as PNG), then per object
   'object "name" TYPE faceCount' followed by its faces, 'face loopCount' and 'loop n x y z ...' (outer loop first). */
package thunderheadeng.cad.out;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

public class TeciGeomWriter {
	public enum Type { GENERIC, OBSTRUCTION, VENT, HOLE }

	public interface IObject {
		DisplayGeom getDisplay();
		String getName();
		Type getType();
		Collection<Integer> getFDSRepIds();
	}

	public interface BGImage {
		Matrix4d getLWXform();
		float getOpacity();
		String getName();
		IImage getImage();
	}

	/** the tolerances the display geometry was made with */
	public static class Options {
		public final double edgeError, faceError;

		public Options(double edgeError, double faceError) {
			this.edgeError = edgeError;
			this.faceError = faceError;
		}
	}

	public static void writeVis(File file, Options opts, Collection<? extends IObject> objects, Collection<? extends BGImage> images) throws IOException {
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			out.println("TECIGEOM 1");
			for (BGImage img : images) {
				String fn = writeImage(file.getAbsoluteFile().getParentFile(), img.getName(), img.getImage());
				Matrix4d m = img.getLWXform();
				out.printf("image \"%s\" %s \"%s\"", img.getName(), img.getOpacity(), fn == null ? "" : new File(fn).getName());
				for (int r = 0; r < 4; r++)
					for (int c = 0; c < 4; c++)
						out.print(" " + m.getElement(r, c));
				out.println();
			}
			for (IObject o : objects) {
				IGeomNode node = o.getDisplay() == null ? null : o.getDisplay().node;
				List<Point3d[][]> faces = new ArrayList<>();
				if (node != null)
					for (IGeom g : GeomUtil.<IGeom>explode(node.flatten().getLocalGeom(), IFace.class, AABoxGeom.class, Mesh.class))
						addFaces(g, faces);
				Matrix4d m = node == null ? null : node.getLocalTransform().getMatrix();
				out.printf("object \"%s\" %s %d%n", o.getName(), o.getType(), faces.size());
				for (Point3d[][] f : faces) {
					out.println("face " + f.length);
					for (Point3d[] loop : f) {
						out.print("loop " + loop.length);
						for (Point3d p0 : loop) {
							Point3d p = new Point3d(p0);
							m.transform(p);
							out.print(" " + p.x + " " + p.y + " " + p.z);
						}
						out.println();
					}
				}
			}
		}
	}

	/** adds the faces of g as loops: a face's own, a box's sides, a mesh's primitives */
	private static void addFaces(IGeom g, List<Point3d[][]> faces) {
		if (g instanceof IFace)
			faces.add(((IFace) g).getLoops());
		else if (g instanceof AABoxGeom)
			for (Point3d[] side : new AABox(((AABoxGeom) g).min, ((AABoxGeom) g).max).getFaces())
				faces.add(new Point3d[][] { side });
		else {
			Mesh mesh = (Mesh) g;
			for (int p = 0; p + mesh.perPrim() <= mesh.indices.length; p += mesh.perPrim()) {
				Point3d[] loop = new Point3d[mesh.perPrim()];
				for (int i = 0; i < loop.length; i++)
					loop[i] = mesh.verts[mesh.indices[p + i]];
				faces.add(new Point3d[][] { loop });
			}
		}
	}

	/** writes the image as PNG into dir under name (".png" added if missing); returns its path, or null if it has no pixels */
	public static String writeImage(File dir, String name, IImage img) {
		if (img == null || img.getBufferedImage() == null)
			return null;
		String fn = new File(name == null ? "image" : name).getName();
		if (!fn.toLowerCase().endsWith(".png"))
			fn += ".png";
		File f = new File(dir, fn);
		try {
			ImageIO.write(img.getBufferedImage(), "png", f);
			return f.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
