/*
 * Writes every EgressRoom as a Wavefront OBJ group named after the room. For each room it lists
 * vertex lines and triangle face lines from each triangulated face of the room's model. run picks
 * the file, and write produces it under the read lock, so the model cannot change mid-export.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinUtil;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Triangulation;

/** File > Export OBJ (developers): writes the rooms' floor triangles as a Wavefront OBJ file, a group per room. */
public class ExportObj extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ExportObj(),
			Intl.intl("Export &OBJ...,-,Write the rooms as a Wavefront OBJ file"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		JFileChooser fc = new JFileChooser();
		// The chooser starts from the name data.getNewFilename gives for the .obj extension.
		fc.setSelectedFile(new File(data.getNewFilename(".obj")));
		if (fc.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			write(data, fc.getSelectedFile());
		} catch (IOException e) {
			// Write errors are reported in a message box instead of propagating.
			JOptionPane.showMessageDialog(app.getActiveFrame(), e.getMessage(), Intl.intl("Export OBJ"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void write(MerlinData data, File f) throws IOException {
		data.beginRead();
		// The read lock is taken before the file is opened and released in finally, even if
		// opening fails.
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			// OBJ face indices are 1-based and count vertices across the whole file. For example,
			// after a first face of 4 vertices, the next face's vertex 0 is written as index 5.
			int base = 1;
			for (EgressRoom r : MerlinUtil.flatten(data.getChildren(), EgressRoom.class)) {
				// Spaces become underscores so the group name stays a single token.
				out.println("g " + r.getName().replace(' ', '_'));
				for (Face face : r.getModel().getFaces()) {
					Triangulation t = face.triangulate(0);
					// Faces that give no triangulation are skipped and leave base unchanged.
					if (t == null) {
						continue;
					}
					for (Point3d p : t.verts) {
						out.println("v " + p.x + " " + p.y + " " + p.z);
					}
					// The i + 2 bound ignores a trailing incomplete triple.
					for (int i = 0; i + 2 < t.tris.length; i += 3) {
						out.println("f " + (base + t.tris[i]) + " " + (base + t.tris[i + 1]) + " " + (base + t.tris[i + 2]));
					}
					base += t.verts.length;
				}
			}
		} finally {
			data.endRead();
		}
	}
}
