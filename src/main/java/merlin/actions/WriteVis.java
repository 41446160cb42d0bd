/*
 * Lets the user save the model's imported geometry and background images to a geometry file
 * through TeciGeomWriter. writeVis collects both kinds of scene members under the model's read
 * lock and wraps each one in an adapter that the writer's interfaces expect. It then writes the
 * file, or, when told not to keep empty output and there is nothing to write, deletes it. The two
 * wrapper classes forward calls to the model objects they hold.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Writes imported geometry files ("*.geom")
 */
public class WriteVis extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new WriteVis(), intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

    @Override
    public void run(MerlinApp app, MerlinData data) {
        //save it
        File file = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename(".geom"), "geom", intl("Egress Geom Files"));
        if (file == null) {
            return;
        }

        try {
            // keepEmpty is true here, so a file is written even when the scene has no imported
            // geometry and no images.
            writeVis(data, file, true);
        } catch (IOException ex) {
            guiUtil.showError(app, intl("Geom File Error"), intl("Could not create file"), ex);
        }

    }

    /**
     *
     * @param data
     * @param file
     * @param keepEmpty if true keep the file even if there is nothing written
     * @return true if actually wrote the file
     * @throws IOException
     */
    public static boolean writeVis(MerlinData data, File file, boolean keepEmpty) throws IOException {
        data.beginRead();
        try {
            // Both collections are built before the empty check, so the decision to write or
            // delete rests on them alone.
            Collection<BGImage> lsImages = data.sceneGeom.getDeepMembers(BGImage.class);
            Collection<GeomWrapper> lsIGs = data.sceneGeom.getDeepMembers(ImportedGeom.class).stream().map((ig) -> new GeomWrapper(ig)).collect(Collectors.toList());
            Collection<TeciGeomWriter.BGImage> lstWrapped = lsImages.stream().map(((ig) -> new BGWrapper(ig))).collect(Collectors.toList());
            // With keepEmpty false and both lists empty, any file already at that path is deleted
            // and false is returned. For example, a scene with no imported geometry and no
            // background images leaves no file behind. The result of delete is ignored.
            if (!keepEmpty && lsIGs.isEmpty() && lstWrapped.isEmpty()) {
                file.delete();
                return false;
            }
            // The edge and face display error tolerances come from user preferences at the time of
            // writing.
            TeciGeomWriter.writeVis(file,
                    new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR), MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)),
                    lsIGs,
                    lstWrapped
            );
            return true;
        } finally {
            // endRead runs in finally, so the lock is released when the writer throws too.
            data.endRead();
        }
    }

    /**
     * Adapts a model BGImage to the writer's image interface; each getter reads the wrapped image
     * when it is called.
     */
    private static class BGWrapper implements TeciGeomWriter.BGImage {

        public final BGImage img;

        public BGWrapper(BGImage img) {
            this.img = img;
        }

        @Override
        public Matrix4d getLWXform() {
            return img.getLWXform();
        }

        @Override
        public float getOpacity() {
            return img.getOpacity();
        }

        @Override
        public String getName() {
            return img.getName();
        }

        @Override
        public IImage getImage() {
            return img.getImage();
        }
    }

    /**
     * Adapts an ImportedGeom to the writer's object interface; every object is reported as GENERIC
     * with an empty list of FDS rep ids.
     */
    private static class GeomWrapper implements TeciGeomWriter.IObject {

        public final ImportedGeom ig;

        public GeomWrapper(ImportedGeom ig) {
            this.ig = ig;
        }

        @Override
        public DisplayGeom getDisplay() {
            return ig.getDisplayGeom();
        }

        @Override
        public String getName() {
            return ig.getName();
        }

        @Override
        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GENERIC;
        }

        @Override
        public Collection<Integer> getFDSRepIds() {
            return Collections.emptyList();
        }

    }
}
