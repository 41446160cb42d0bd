/*
 * Lets the user pick a JSON file and writes the model's camera views and camera tours to it as one
 * JSON array. run asks for a save location and hands off to the writeInputFile overload that shows
 * an error dialog, which wraps the overload that throws. That overload holds the model's read lock
 * while it walks the camera objects. Each toJSON overload builds one JSON object, and tour key
 * frames reuse the camera-record serializer.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

/**
 * Writes "_views.json" files
 */
public class WriteViews extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new WriteViews(), intl("Save Views File...,-,Update the 3D Results Views file"));

    @Override
    public void run(MerlinApp app, MerlinData data) {
        //save it
        File file = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename("_views.json"), "json", intl("JSON files"));
        // A null from the save dialog means nothing is written; otherwise the absolute path is
        // passed on and the boolean result is not used here.
        if (file == null) {
            return;
        }

        writeInputFile(app, data, file.getAbsolutePath());

    }

    /**
     * Writes the views file, showing an error message on failure
     *
     * @param app
     * @param data
     * @param fn filename to write
     * @return true if the file was written
     */
    public static boolean writeInputFile(MerlinApp app, MerlinData data, String fn) {
        // Only IOException becomes an error dialog and a false result; other exceptions reach the
        // caller.
        try {
            writeInputFile(data, fn);
            return true;
        } catch (IOException ex) {
            guiUtil.showError(app, intl("File Error"), String.format(intl("Could not write file: %s"), fn), ex);
            return false;
        }
    }

    /**
     * Writes non-security cameras and camera tours as a JSON array
     *
     * @param data
     * @param fn filename to write
     * @throws java.io.IOException
     */
    public static void writeInputFile(MerlinData data, String fn) throws IOException {

        // The writer opens before the read lock is taken, so a failure to open throws without
        // touching the lock; try-with-resources closes the file after endRead has run.
        try (PrintWriter prog = IOUtil.newPrintWriterUTF8(fn)) {
            // beginRead and endRead bracket all access to data.cameras, and the finally releases
            // the lock even if serialization throws.
            data.beginRead();
            try {
                JSONArray tours = new JSONArray();
                // Objects that are neither a Camera nor a CameraTour are skipped, as are cameras
                // whose security property is set.
                for (ICameraObj co : data.cameras.flatten(ICameraObj.class)) {
                    if (co instanceof Camera) {
                        Camera cam = (Camera) co;
                        if (!cam.get(Camera.PROP_SECURITY)) {
                            tours.add(toJSON(cam));
                        }
                    } else if (co instanceof CameraTour) {
                        CameraTour ct = (CameraTour) co;
                        tours.add(toJSON(ct));
                    }
                }
                // The whole array is written as a single line.
                prog.println(tours.toJSONString());
            } finally {
                data.endRead();
            }
        }
    }

    /**
     * A camera becomes an object with type "camera_view", its name, and a "state" object built by
     * the CameraRecord serializer.
     */
    public static JSONObject toJSON(Camera data) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_view");
        obj.put("name", data.getName());
        obj.put("state", toJSON(data.getCameraState()));
        return obj;
    }

    public static JSONObject toJSON(CameraTour data) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_script");
        obj.put("name", data.getName());
        // Times are converted to seconds, so tstart, treach and twait are all plain numbers in
        // seconds.
        obj.put("tstart", data.get(CameraTour.TSTART).get(SI.SECOND));
        obj.put("loop", data.get(CameraTour.LOOP));
        obj.put("repeat", data.get(CameraTour.REPEAT));
        // The cast expects CRSTYPE to hold a CatmullRomSpline.Type; only its alpha number is
        // written, not the type itself.
        obj.put("crsalpha", ((CatmullRomSpline.Type) data.get(CameraTour.CRSTYPE)).alpha);

        JSONArray nodes = new JSONArray();
        for (CameraTourKeyFrame node : data.flatten(CameraTourKeyFrame.class)) {
            // Each node starts from its key frame's camera-record fields and then gets its timing
            // added, giving loc, ref, up, zoom, zoomloc, near, far, fov, treach and twait.
            JSONObject nodeObj = toJSON(node.get(CameraTourKeyFrame.CAMDATA));
            nodeObj.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
            nodeObj.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
            nodes.add(nodeObj);
        }
        obj.put("nodes", nodes);
        return obj;
    }

    private static JSONObject toJSON(CameraRecord data) {
        JSONObject obj = new JSONObject();
        obj.put("loc", toArray(data.loc));
        obj.put("ref", toArray(data.ref));
        obj.put("up", toArray(data.up));
        obj.put("zoom", data.zoom);
        obj.put("zoomloc", toArray(data.zoomLoc));
        obj.put("near", data.near);
        obj.put("far", data.far);
        // Only a perspective frustum carries a field of view; any other frustum gets 45 degrees in
        // radians, about 0.785.
        if (data.frustum instanceof PerspectiveCamera.FrustumRecord) {
            obj.put("fov", ((PerspectiveCamera.FrustumRecord)data.frustum).fov);
        } else {
            obj.put("fov", Math.toRadians(45));
        }
        return obj;
    }

    /**
     * A vector becomes an array in x, y, z order; zoomLoc uses the two-element overload below.
     */
    private static JSONArray toArray(Tuple3d v) {
        JSONArray ret = new JSONArray();
        ret.add(v.x);
        ret.add(v.y);
        ret.add(v.z);
        return ret;
    }

    private static JSONArray toArray(Tuple2d v) {
        JSONArray ret = new JSONArray();
        ret.add(v.x);
        ret.add(v.y);
        return ret;
    }
}
