package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** User preferences for Merlin. */
public class MerlinPrefs {
    
    public static final String SYSTEM_FP = "fp";
    /** Developer system */
    public static final String SYSTEM_DEV = "dev";
    
    /**
     * Stores the ordinal of a MerlinPrefs.Version constant, not its name. The default is
     * VER_0000's ordinal, 0, and getVersion maps any stored value outside the enum back to
     * VER_0000.
     */
    public static final TypedProp<Integer> VERSION = new TypedProp<>("Pathfinder.version", Version.VER_0000.ordinal());
    
    public static final TypedProp<String> VIDEO_ADAPTER = new TypedProp<>("System.videoAdapter", "");
    
    /**
     * The unit system is stored by its system name. The default is the SI system's name.
     */
    public static final TypedProp<String> KEY_UNITSYSTEM_PROP = new TypedProp<>("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());
    
    public static final TypedProp<Boolean> BACKUP_AUTOSAVE = new TypedProp<>("Backup.autosave", true);
    public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = new TypedProp<>("Backup.backupOnOpen", true);
    /**
     * The interval is stored as a plain double in minutes. The default is
     * ModelBackup.DEF_AUTOSAVE_PERIOD converted to minutes, so readers must pair it with
     * NonSI.MINUTE.
     */
    public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = new TypedProp<>("Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
    
    /** Indicates whether a version check should be performed when the application starts */
    public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = new TypedProp<>("CHECK_VERSION_STARTUP", Boolean.TRUE);
    
    /** Key to specify whether or not to display floor names */
    public static final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<>("AnnotateFloorNames", false);
    
    /** Key to specify whether or not we are to use vertex buffers within the rendering 3D model view */
    public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = new TypedProp<>("ModelView.useVertexBuffers", false);
    
    /** If true, use hardware skinning. If false, use software skinning. */
    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = new TypedProp<>("ModelView.useHardwareSkinning", false);

    /**
     * This key is separate from KEY_HARDWARE_SKINNING_VP10 and is read independently. Both default
     * to off.
     */
    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new TypedProp<>("ModelView.useHardwareSkinningGLSL140", false);
    
    /** How large we can allow a single VBO to get on RFixedGLRenderer. */
    public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = new TypedProp<>("ModelView.rfixed.maxVBSize", 268435456L); // Set it to be 256MB
    
    /** Key to specify which directory holds the licensing information */
    public static final TypedProp<String> KEY_LICENSEDIR_PROP = new TypedProp<>("LicenseDir", getDefaultLicenseDir());
    
    /**
     * Evaluated while KEY_LICENSEDIR_PROP is initialised. With ALLUSERSPROFILE set to D, the
     * result is D/Application Data/Pathfinder/license, joined with the platform separator.
     */
    private static String getDefaultLicenseDir() {
        String fs = File.separator;
        String dir = System.getenv("ALLUSERSPROFILE");
        
        return dir + fs + "Application Data" + fs + "Pathfinder" + fs + "license";        
    }
    
    /** Key to specify which license server/port to use */
    public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = new TypedProp<>("LicenseServer", "");
    
    public static final TypedProp<String> LastScreenShotAbsoluteProp = new TypedProp<>("File.lastAbs.ScreenShot", "");
    /**
     * The default screenshot size is 1024 x 768 pixels.
     */
    public static final TypedProp<Integer> LastScreenShotWidth = new TypedProp<>("File.screenShot.width", 1024);
    public static final TypedProp<Integer> LastScreenShotHeight = new TypedProp<>("File.screenShot.height", 768);
    public static final TypedProp<Boolean> LastScreenShotPyroButton = new TypedProp<>("File.screenShot.pyroButton", true);
    
    public static final TypedProp<Boolean> POVScreenShotPOVFile = new TypedProp<>("File.screenShot.POVFile", false);
    public static final TypedProp<Boolean> POVScreenShotAntiAlias = new TypedProp<>("File.screenShot.AntiAlias", true);
    public static final TypedProp<Boolean> POVScreenShotShadows = new TypedProp<>("File.screenShot.Shadows", true);
    
    public static final TypedProp<Boolean> ShowCustomProfilesWarning = new TypedProp<>("ProfilesPanel.showProfilesWarning", true);
    
    /** Key to specify whether or not to show guides by default in the modelviews */
    public static final TypedProp<Boolean> ShowGuidesProp = new TypedProp<>("ModelView.showGuides", true);
    /** Key to specify whether or not to show the system mouse by default in the modelviews */
    public static final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp<>("ModelView.showSystemMouse", true);
    /** Key that tells us whether or not to show textures */
    public static final TypedProp<Boolean> ShowTexturesProp3d = new TypedProp<>("ModelView.3d.showTextures", true);
    /** Key that tells us whether or not to draw outlines */
    public static final TypedProp<Boolean> ShowOutlinesProp3d = new TypedProp<>("ModelView.3d.showOutlines", true);
    /** Key that tells us whether to draw the wireframe */
    public static final TypedProp<Boolean> DrawWireframeProp3d = new TypedProp<>("ModelView.3d.drawWireframe", false);
    /** Key that tells us whether to use smooth lighting */
    public static final TypedProp<Boolean> UseSmoothLightingProp3d = new TypedProp<>("ModelView.3d.useSmoothLighting", true);
    
    /** Key that tells us whether or not to show textures */
    public static final TypedProp<Boolean> ShowTexturesProp2d = new TypedProp<>("ModelView.2d.showTextures", true);
    /** Key that tells us whether or not to draw outlines */
    public static final TypedProp<Boolean> ShowOutlinesProp2d = new TypedProp<>("ModelView.2d.showOutlines", true);
    /** Key that tells us whether to draw the wireframe */
    public static final TypedProp<Boolean> DrawWireframeProp2d = new TypedProp<>("ModelView.2d.drawWireframe", false);
    /** Key that tells us whether to use smooth lighting */
    public static final TypedProp<Boolean> UseSmoothLightingProp2d = new TypedProp<>("ModelView.2d.useSmoothLighting", false);
    
    /** Key that tells us what geometry we color by */
    public static final TypedProp<Integer> ColorByProp = new TypedProp<>("ModelView.colorBy", MerlinDispProps.ColorBy.SET_COLOR.prefId);
    
    /** If true, use shaders in the 3D view. */
    public static final TypedProp<Boolean> SCENE_SHADERS = new TypedProp<>("ModelView.scene.shaders", true);
    
    /** Whether or not to open results through Behemoth's socket */
    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = new TypedProp<>("Results.openThroughSocket", true);
    
    /** Error bounds for display */
    public static final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp<>("Display.edgeError", 0.01);
    /**
     * The face bound defaults to ten times the edge bound: 0.1 against 0.01.
     */
    public static final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp<>("Display.faceError", 0.1);
    
    /** Location of the last open merlin directory */
    public static final TypedProp<String> OPEN_DIR_PREF = new TypedProp<>("LastDir.Open", String.class);
    
    /** Location of the last library open or save as file */
    public static final TypedProp<String> LIB_DLG_LAST_LIB = new TypedProp<>("LastLib.LibraryDlg", String.class);
    /** Initial directory to open for library open/save */
    public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = new TypedProp<>("LastDir.LibraryDlg", MerlinApp.getAppDataDir("Pathfinder"));
    
    /** If true, use the mesh optimization preprocessor */
    public static final TypedProp<Boolean> MESH_OPTIMIZATION = new TypedProp<>("Mesh.optimize", true);
    
    /** If true, profile switching is enabled */
    public static final TypedProp<Boolean> ENABLE_PROFILE_SWITCHING = new TypedProp<>("Behavior.EnableProfileSwitching", false);
    
    /**
     * When non-null, every accessor here reads and writes this store instead of the application's
     * prefs.
     */
    private static TeciProps s_installedPrefs = null;
    
    /**
     * Passing null reverts to the application's prefs on the next call.
     */
    public static void installAlternate(TeciProps prefs) {
        s_installedPrefs = prefs;
    }
    
    /** Returns the currently installed properties */
    public static TeciProps instance() {
        
        if(s_installedPrefs != null) {
            return s_installedPrefs;
        }
        else {
            // With no alternate installed, an Application must already be running to supply prefs.
            Application app = Application.getApp();
            return app.getPrefs();
        }
    }
    
    /**
     * Each typed accessor resolves instance() per call, so installing an alternate redirects later
     * reads without re-fetching anything.
     */
    public static double getDouble(TypedProp<Double> prop) {
        return instance().getDouble(prop);
    }
    
    /**
     * The stored double is taken to be in unit th and is not converted, so the caller must name
     * the unit it was saved in.
     */
    public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit<?> th) {
        return new UnitDouble(instance().getDouble(prop), th);
    }
    
    public static float getFloat(TypedProp<Float> prop) {
        return instance().getFloat(prop);
    }
    
    public static String getString(TypedProp<String> prop) {
        return instance().getString(prop);
    }
    
    public static int getInt(TypedProp<Integer> prop) {
        return instance().getInt(prop);
    }
    
    public static boolean getBoolean(TypedProp<Boolean> prop) {
        return instance().getBoolean(prop);
    }
    
    public static long getLong(TypedProp<Long> prop) {
        return instance().getLong(prop);
    }
    
    /**
     * Unchecked cast. The result type relies on the TypedProp's type parameter matching what the
     * store holds.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(TypedProp<T> prop) {
        return (T) instance().get(prop);
    }
    
    public static <T> void set(TypedProp<T> prop, T val) {
        instance().set(prop, val);
    }
    /**
     * Stores the value of the given UnitDouble, expressed in the given unit.
     * 
     * @param prop
     * @param unitDouble
     * @param unit The unit type that you are dealing with
     */
    public static void set(TypedProp<Double> prop, UnitDouble unitDouble, Unit<?> unit){
        set(prop, unitDouble.getValue(unit));
    }
    
    public static Version getVersion() {
        int vidx = instance().getInt(VERSION);
        // A negative ordinal, or one beyond the last constant as written by a build with more
        // constants, reads as VER_0000.
        if(vidx >= Version.values().length || vidx < 0) return Version.VER_0000;
        return Version.values()[vidx];
    }
    
    /**
     * Only stamps VERSION with the newest constant's ordinal. No other value is written here.
     */
    public static void save() {
        instance().set(VERSION, Version.curr().ordinal());
    }
    
    /**
     * Ordinals are persisted through VERSION, so constants may only be appended. Reordering or
     * removing one changes what stored values mean.
     */
    public static enum Version {
        VER_0000,
        VER_0001,
        VER_0002,
        ;
        
        /**
         * The last declared constant, which is VER_0002 (ordinal 2) here.
         */
        static Version curr() { return Version.values()[Version.values().length - 1]; }
    }
}
