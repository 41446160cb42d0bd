/*
 * Context-menu operation, enabled while at least one background image is selected, that builds one
 * white face per selected image from the image's four corners. All faces are added to the end of
 * the scene geometry in one undo step and then selected. corners maps the image's pixel rectangle
 * through its local-to-world transform.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * Context menu Add Background Quad: adds a flat geometry face covering each selected background image, that rooms
 * can be drawn on and extracted from.
 */
public class AddBackgroundQuad extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(),
			Intl.intl("Add Background &Quad,-,Add a flat face covering the selected background image"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(BGImage.class).isEmpty();
	}

	/** The image's corners in the model. */
	public static Point3d[] corners(BGImage img) {
		Matrix4d m = img.getLWXform();
		double w = img.getImage().getWidth(), h = img.getImage().getHeight();
		// Pixel corners at z 0, counter-clockwise from the origin: for a 400 by 300 image, (0,0),
		// (400,0), (400,300), (0,300) before the transform.
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(w, 0, 0), new Point3d(w, h, 0), new Point3d(0, h, 0) };
		for (Point3d p : pts) {
			m.transform(p);
		}
		return pts;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			List<ImportedGeom> quads = new ArrayList<>();
			for (BGImage img : data.selection.getSelected(BGImage.class)) {
				// Each quad is one polygon with a single loop made of the four transformed
				// corners.
				DisplayGeom g = new DisplayGeom(GeomNodeUtil.newNode(PolyUtil.newPoly(new Point3d[][] { corners(img) })),
						new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0)));
				quads.add(new ImportedGeom(img.getName() + " " + Intl.intl("quad"), g));
			}
			Undo.begin(Intl.intl("Add Background Quad"));
			// All quads go in together, so a single undo removes every one of them.
			AddObject.add(data, data.sceneGeom, data.sceneGeom.size(), quads);
			Undo.end(data);
			data.selection.set(quads);
		} finally {
			data.endWrite();
		}
	}
}
