/*
 * Lets the user pick an image file, checks that it can be read, asks for its width in metres and
 * adds it to the scene geometry as a raster image. run shows the dialogs and returns without a
 * message on cancel or on a width that does not parse. add makes the model change under a write
 * lock, inside one undo step, and then selects the new image.
 */
package merlin.actions;

import java.io.File;
import java.util.Collections;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;

/**
 * Model > Add Background Image: places an image file at the active floor's height, its lower left corner at the
 * origin, scaled to the width in metres the user gives.
 */
public class AddBGImage extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(),
			Intl.intl("Add &Background Image...,-,Add an image to trace over"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		JFileChooser fc = new JFileChooser(app.getWorkingDir());
		fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("Images"), "png", "jpg", "jpeg", "gif", "bmp"));
		if (fc.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		IImage img = ImageManager.getImage(f.getPath(), 3, 0);
		if (img.getBufferedImage() == null) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Cannot read image: ") + f.getName(),
					Intl.intl("Add Background Image"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		String s = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Width of the image (m):"),
				String.valueOf(img.getWidth() * 0.05));
		if (s == null) {
			return;
		}
		double width;
		try {
			width = Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return;
		}
		add(data, f.getName(), img, width);
	}

	/** Adds img, width metres wide, at the active floor's working height, with undo. */
	public static RasterImage add(MerlinData data, String name, IImage img, double width) {
		data.beginWrite();
		try {
			// Metres per pixel; Math.max keeps a zero-width image from dividing by zero. A 400 px
			// image given 20 m gets a scale of 0.05.
			double scale = width / Math.max(1, img.getWidth());
			Matrix4d xform = new Matrix4d();
			xform.setIdentity();
			// setScale applies one uniform scale to the upper 3x3 part, so pixels map to metres
			// along both x and y.
			xform.setScale(scale);
			// m23 is the z translation, so the image sits at the active floor's working height; x
			// and y translation stay zero, which puts pixel (0,0) at the model origin.
			xform.m23 = data.floors.getActive().getWorkingZ().getValue(SI.METER);
			RasterImage ri = new RasterImage(name, img, xform);
			Undo.begin(Intl.intl("Add Background Image"));
			// Appended after the last scene geometry; AddObject records the undo entry before
			// inserting.
			AddObject.add(data, data.sceneGeom, data.sceneGeom.size(), ri);
			Undo.end(data);
			data.selection.set(Collections.singletonList(ri));
			return ri;
		} finally {
			data.endWrite();
		}
	}
}
