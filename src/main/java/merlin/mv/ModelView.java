/*
 * Builds and drives the main 3D/2D model viewport: it owns the scene layers, the four predefined
 * cameras, every view option, navigation and creation tool, and the toolbars and View menu that
 * expose them. Model changes reach it as event batches through update(Events), which refreshes
 * display managers, tool enablement, camera resets and grid spacing before repainting. Switching
 * cameras through setMainCamera picks either the 2D or 3D draw mode, each with its own render
 * options and remembered tool, and then rebuilds the layout, draw options and navigation toolbar.
 * Tools are registered with a ToolManager together with a ToolPropsInfo whose activate/deactivate
 * pair shows the tool's property editor and display objects while the tool is current. Time-based
 * playback is a separate start/stop pair that wires an animation session to animators, observers
 * and optional time and status widgets.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.importgeom.Import;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.MeasurementRegionBuilder;
import merlin.builders.OccSourceBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.ViewProps;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.PropPanel;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewOccSourcePanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewDetachAssistantsPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoExitsPnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.manip.ManipListener;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.OccSourceTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoExitsTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccSourceProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.animate.TimeAnimator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.AbstractComponentListener;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.animate.IAnimView;
import thunderheadeng.gui.animate.StatusView;
import thunderheadeng.gui.animate.TimeView;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.AxesScene;
import thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.GradientBG;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderFile;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.ManipFunc;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.BitOptions;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

/**
 * Acts as the tool controller for every CursorTool created here (each receives this), observes
 * model events through update(Events), and follows color-scheme changes through colorChanged. Most
 * state is fixed in the constructor; d_drawMode, d_dispProps, d_middlePanel and d_animInfo are the
 * mutable parts. Methods that read the model wrap their work in d_data.beginRead/endRead, and
 * those that change it use beginWrite/endWrite.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController{
    private static final float Z_RESOLVE_DIST = 1;
    public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";
    public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION";
    /**
     * Shared model; every read or write from this class is bracketed by its begin/end lock calls,
     * including the reads done inside setMainCamera.
     */
    private final MerlinData d_data;
    private final JComponent d_panel;
    private final JMenu d_menu;
    /**
     * Holds the render component in its center; startAnimation adds the time bar to its south edge
     * and stopAnimation removes it again.
     */
    private JPanel d_middlePanel;
    private final AxesScene d_axes = new AxesScene();
    private final GradientBG d_background = new GradientBG(
            SwingConstants.VERTICAL, 0, 0.15f);
    /**
     * The scene layers below are not drawn on their own: updateLayout combines them into
     * BasicRenderer groups, and setMainCamera gives d_mainScene the chosen camera and each other
     * layer its own copy of it.
     */
    private final ModelScene d_bgimageScene = new ModelScene();
    private final ModelScene d_gridScene = new ModelScene();
    private final ModelScene d_originScene = new ModelScene();
    private final ModelScene d_importedGeomScene = new ModelScene();
    private final ModelScene d_behaviorScene = new ModelScene();
    private final ModelScene d_mainScene = new ModelScene();
    private final ModelScene d_elevatorScene = new ModelScene();
    /**
     * Manipulator handles: lighting, depth testing and auto-clip are all turned off in the
     * constructor, so handles draw on top of geometry whatever their depth.
     */
    private final ModelScene d_handleScene = new ModelScene();
    /**
     * Receives the transform tools' displays and tool-specific display objects; like the handle
     * scene it ignores depth and lighting so tool feedback is always visible.
     */
    private final ModelScene d_toolScene = new ModelScene();
    /**
     * Holds only the current CursorTool; updateCurrentTool clears it and adds the new tool, and
     * only the on-screen layout includes it.
     */
    private final BasicRenderer d_toolLayer = new BasicRenderer();
    private final RenderComponent d_renderComp = new RenderComponent();
    /**
     * Off-screen renderer used for screenshots; it shares the render component but gets its own
     * layout without the axes widget or the tool layer.
     */
    private final RenderFile d_renderFile = new RenderFile(d_renderComp);
    /**
     * View over the main scene; tools receive it in updateCurrentTool and the picker built from it
     * maps screen positions into the model.
     */
    private final View d_mainView = new View(d_renderComp, d_mainScene);
    private final OriginDisp d_origin = new OriginDisp();
    private final MerlinColors d_colors;
    /**
     * Display settings (room coloring, door and stair draw options) read by the display managers;
     * update(Events) forwards every event batch to it.
     */
    private MerlinDispProps d_dispProps;
    private final BooleanAction d_showTexturesAction;
    private final BooleanAction d_showOutlinesAction;
    private final BooleanAction d_useSmoothLightingAction;
    private final BooleanAction d_showGuidesAction;
    private final BooleanAction d_showPointerAction;
    private final BooleanAction d_wireframeAction;
    private final BooleanAction d_solidAction;
    /**
     * Visibility toggles per object type; each one registers or removes a predicate in
     * d_data.displayFilter, and reset() resyncs their checked state from that filter.
     */
    private final FilterAction<IEgressObj> d_showNavGeomVisAction;    
    private final BooleanAction d_showNavMeshTrisAction;    
    private final FilterAction<ImportedGeom> d_showGeomAction;
    private final FilterAction<EgressAgent> d_showAgentsAction;
    private final FilterAction<OccSourceObj> d_showOccSourcesAction;
    private final FilterAction<MeasurementRegionObj> d_showMeasurementRegionsAction;
    private final FilterAction<ICameraObj> d_showCamerasAction;
    /**
     * Indexed by ColorBy.ordinal() in updateColorBy, which works because the constructor adds one
     * action per ColorBy value in values() order.
     */
    private final List<ColorByAction> d_colorByActions;
    private final BooleanAction d_etMD5GenericAction;
    private final BooleanAction d_etMD5CasualAction;
    private final BooleanAction d_etMD5SimpleDisksAction;
    private final BooleanAction d_etMD5SimpleSpheresAction;
    private final BooleanAction d_etMD5SimpleCylAction;
    private final BooleanAction d_agentsColorByDefault;
    private final BooleanAction d_agentsColorByGroup;    
    private final BooleanAction d_agentsColorByGroupTemplate;
    private final BooleanAction d_showSnapGridAction;
    private final BooleanAction d_showOriginAction;
    private final BooleanAction d_showStairDirArrowAction;
    private final BooleanAction d_showOnewayAction;
    private final JToolBar d_viewOptionsToolbar;
    private final JToolBar d_viewToolbar;
    private final JToolBar d_navToolbar;
    private final JToolBar d_creationToolbar;
    private final JToolBar d_editToolbar;
    private final JToolBar d_utilityToolbar;
    private final guiStatusMessage d_statusMessage;
    private final guiStatusBar d_statusBar;
    /**
     * One selection function shared by both selection tools, the roam tool and the composite 3D
     * navigation tool, so they all pick through the same snapper.
     */
    private final SelectionFunc d_selFunc;
    /**
     * Registers tools with their toolbar buttons and actions; its change listener, installed in
     * the constructor, activates and deactivates each tool's ToolPropsInfo.
     */
    private final ToolManager d_tools;
    private final CursorTool d_selectionTool3D;
    private final CursorTool d_selectionTool2D;
    private final CursorTool d_pointPickerTool;
    private final CursorTool d_compositeViewTool3d;
    private final CursorTool d_orbitTool;
    private final CursorTool d_modGameRoamTool;
    private final CursorTool d_dragTool;
    private final CursorTool d_zoomTool;
    private final CursorTool d_zoomBoxTool;
    private final FloorExtractionTool d_floorExtractTool;
    private final MeasureTool d_measureTool;
    private final DeveloperTool d_developerTool;
    private final NewRectTool<?> d_measurementRegionTool;    
    private final OccSourceTool d_occSourceTool;
    private final ManipMgr d_manipMgr;
    private final ManipListener d_manipListener;
    /**
     * Picker over MerlinPickRoot and the main view; used by the manipulator and selection
     * functions to find geometry under the cursor.
     */
    private final GeomPicker d_snapper;
    /**
     * Hosts every property editor registered through addModalTool plus the selection editor; only
     * one editor is shown at a time, chosen on tool change.
     */
    private final PropPanel d_toolPropsPanel;
    private final NewPolyTool d_openSpacePolyTool;
    private final NewRectTool<?> d_openSpaceRectTool;
    private final NewWallSubTool d_wallTool;
    private final ThinWallTool d_thinWallTool;
    private final NewStairTool2Pt d_stairTool2Pt;
    private final NewStairTool1Pt d_stairTool1Pt;
    private final NewRampTool2Pt d_rampTool2Pt;
    private final NewRampTool1Pt d_rampTool1Pt;
    private final NewAgentTool d_newAgentTool;
    private final NewAgentRectTool d_newAgentRectTool;
    private final NewDoorTool d_newDoorTool;
    private final NewBlockageTool d_newBlockageTool;
    private final TranslateTool d_translateTool;
    private final RotateTool d_rotateTool;
    private final MirrorTool d_mirrorTool;
    private final GridSnapper d_gridSnapper;
    private final GridSnapperDisp d_gridSnapperDisp;
    /**
     * Indices into d_cameras and d_camResetDirs; CAM_TOP, CAM_FRONT and CAM_LEFT are orthographic
     * and select 2D mode, CAM_PERSP selects 3D mode.
     */
    public static final int CAM_TOP = 0;
    public static final int CAM_FRONT = 1;
    public static final int CAM_LEFT = 2;
    public static final int CAM_PERSP = 3;
    /**
     * Filled once by initPredefCameras; the main scene holds one of these instances itself, so
     * identity comparison against this array is how getResetDirs and findChangeViewAction
     * recognize a camera.
     */
    private final Camera[] d_cameras = new Camera[4];
    /**
     * Parallel to d_cameras; each pair is (up, view direction). The CAM_PERSP entry is set but
     * getResetDirs computes the perspective pair on the fly instead.
     */
    private final Pair<Vector3d, Vector3d>[] d_camResetDirs = new Pair[d_cameras.length];
    /**
     * Always refers to either d_drawMode2d or d_drawMode3d; setMainCamera picks one by camera
     * type, and the view-option actions edit whichever is current.
     */
    private DrawMode d_drawMode;
    private final DrawMode d_drawMode3d;
    private final DrawMode d_drawMode2d;
    private final GlobalDisplayMgr d_dispMgr;
    private final NavMeshTriDispMgr d_navMeshTris;
    private final AgentRenderer d_agentRenderer;
    private final SelectionEditorPanel d_selectionEditorPanel;
    /**
     * Present only between startAnimation and stopAnimation; it carries everything stopAnimation
     * must undo.
     */
    private Optional<TimeAnimInfo> d_animInfo = Optional.empty();
    /**
     * One session object reused by every animation run; getAnimSession returns it even when no
     * animation is active.
     */
    private final MVAnimSession d_animSession = new MVAnimSession();
    /**
     * Bit flags combined into startAnimation's flags argument; for example 6 means start playing
     * at once and show time controls, without repeating.
     */
    public static final int ANIMOPT_REPEAT = 1;
    public static final int ANIMOPT_START_IMMEDIATELY = 2;
    public static final int ANIMOPT_CONTROL_TIME = 4;

    /**
     * Shared by the navigation toolbar and the View menu so both trigger the same reset-to-all
     * operation.
     */
    private final UIHook d_resetAllHook = new UIHook(new ResetToAllObjectsAction(),
            Intl.intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects"),
            guiUtil.loadTeciIcon("ZoomFit16.gif"), UIHook.AWT);


    private final UIHook d_resetToSelectedHook = new UIHook(new ResetToSelectedObjectsAction(),
            Intl.intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"),
            merlin.gui.guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"),
            UIHook.AWT);

    /**
     * Keeps the current view direction and only refits the camera to the model bounds; the
     * constructor binds both 'f' and 'F' to it.
     */
    private final UIHook d_fillViewHook = new UIHook(
            new FillViewAction(),
            Intl.intl("&Fill View,-,Fill view without resetting view angle"),
            merlin.gui.guiUtil.loadMerlinIcon("fillview16.gif"),
            UIHook.AWT);

    /**
     * Construction order matters: scenes and display managers come first, then the render modes
     * and option actions, then tools (several reading fields set just before them), then toolbars
     * and menus built from those tools, and finally the camera, draw options and model observer
     * are installed before the first reset().
     */
    public ModelView(MerlinData data, MerlinColors colors) {
        final MerlinApp app = MerlinApp.getApp();
        d_data = data;
        d_colors = colors;
        d_dispProps = new MerlinDispProps(data);
        // The supplier reads the main scene's camera on every call, so the agent renderer follows
        // whatever camera setMainCamera installs later.
        d_agentRenderer = new AgentRenderer(() -> { return d_mainScene.getCamera(); });
        d_mainScene.addRenderableObjects(d_agentRenderer);

        // Handle scene settings: with depth testing and auto-clip off, manipulator handles draw
        // over the model even when geometry is in front of them.
        d_handleScene.getDrawProps().setLightingEnabled(false);
        d_handleScene.getDrawProps().setDepthTestEnabled(false);
        d_handleScene.getDrawProps().setAutoClip(false);

        // Tool scene settings: no lighting, outlines or depth test, so rubber-band shapes and
        // previews show as flat overlays.
        d_toolScene.getDrawProps().setLightingEnabled(false);
        d_toolScene.getDrawProps().setDrawOutlines(false);
        d_toolScene.getDrawProps().setDepthTestEnabled(false);
        d_toolScene.getDrawProps().setAutoClip(false);

        // Grid and origin draw without depth testing so they are never hidden by the geometry
        // depth of the 2D layout.
        d_gridScene.getDrawProps().setDepthTestEnabled(false);
        d_gridScene.getDrawProps().setAutoClip(false);
        d_originScene.getDrawProps().setDepthTestEnabled(false);
        d_originScene.getDrawProps().setAutoClip(false);

        // Display manager that turns model objects into renderables in the agent,
        // imported-geometry, background-image, behavior, elevator and main scenes.
        d_dispMgr = new GlobalDisplayMgr(d_data, this,
                d_agentRenderer, d_importedGeomScene, d_bgimageScene, d_behaviorScene, d_elevatorScene, d_mainScene);
        d_navMeshTris = new NavMeshTriDispMgr(d_data, d_mainScene);

        // 3D mode options start from the saved 3D preferences; savePreferences writes these same
        // four values back.
        d_drawMode3d = new DrawMode();
        d_drawMode3d.props = new SceneRenderOptions();
        d_drawMode3d.props.setAutoClip(false);
        d_drawMode3d.props.setLightingEnabled(true);
        d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp3d));
        d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp3d));
        d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp3d));
        d_drawMode3d.props.setSmoothLightingEnabled(app.getPrefs().getBoolean(MerlinPrefs.UseSmoothLightingProp3d));

        // 2D mode keeps its own option set so wireframe, materials, outlines and smooth lighting
        // can differ between orthographic and perspective views.
        d_drawMode2d = new DrawMode();
        d_drawMode2d.props = new SceneRenderOptions();
        d_drawMode2d.props.setAutoClip(false);
        d_drawMode2d.props.setLightingEnabled(true);
        d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp2d));
        d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp2d));
        d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp2d));
        d_drawMode2d.props.setSmoothLightingEnabled(app.getPrefs().getBoolean(MerlinPrefs.UseSmoothLightingProp2d));
        // Start in 3D mode so the option actions created next take their initial checked state
        // from the 3D options.
        d_drawMode = d_drawMode3d;

        // These three actions edit d_drawMode.props at click time, so later mode switches retarget
        // them; updateDrawProps resyncs their checked state.
        d_showTexturesAction = new ShowTexturesAction(d_drawMode.props.showMaterials());
        d_showOutlinesAction = new ShowOutlinesAction(d_drawMode.props.drawOutlines());
        d_useSmoothLightingAction = new UseSmoothLightingAction(d_drawMode.props.useSmoothLighting());
        // Guide and pointer toggles only refresh the current tool; updateCurrentTool reads their
        // state when configuring a CursorTool.
        d_showGuidesAction = new ToolUpdateBoolAction(Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(MerlinPrefs.ShowGuidesProp));
        d_showPointerAction = new ToolUpdateBoolAction(Intl.intl("Show System Mouse"),
                app.getPrefs().getBoolean(MerlinPrefs.ShowSystemMouseProp));

        // All filter actions start checked (nothing hidden); the predicate is registered only when
        // the user unchecks one.
        d_showNavGeomVisAction = new FilterAction<IEgressObj>(Intl.intl("Show Navigation Geometry"),
                merlin.gui.guiUtil.loadMerlinIcon("mesh16.png"),
                /*InitialValue*/ true, IEgressObj.class, Filters.<IEgressObj>alwaysFalse());

        // Unchecking this registers a predicate that is true only for objects outside
        // d_data.sceneGeom, unlike the always-false predicates of the other toggles.
        d_showGeomAction = new FilterAction<>(Intl.intl("Show Imported Geometry"),
                merlin.gui.guiUtil.loadMerlinIcon("composite16.png"),
                /*InitialValue*/ true, ImportedGeom.class,
                new DescendentFilter<>(d_data, d_data.sceneGeom));

        d_showAgentsAction = new FilterAction<>(Intl.intl("Show Occupants"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
                /*InitialValue*/ true, EgressAgent.class, Filters.<EgressAgent>alwaysFalse());

        d_showOccSourcesAction = new FilterAction<>(Intl.intl("Show Occupant Sources"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
                /*InitialValue*/ true, OccSourceObj.class, Filters.<OccSourceObj>alwaysFalse());

        d_showMeasurementRegionsAction = new FilterAction<>(Intl.intl("Show Measurement Regions"),
                merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"),
                /*InitialValue*/ true, MeasurementRegionObj.class, Filters.<MeasurementRegionObj>alwaysFalse());

        d_showCamerasAction = new FilterAction<>(Intl.intl("Show View Objects"),
                merlin.gui.guiUtil.loadMerlinIcon("cameras16.png"),
                /*InitialValue*/ true, ICameraObj.class, Filters.<ICameraObj>alwaysFalse());

        // Must come after d_navMeshTris is built, because its constructor immediately hides the
        // mesh triangles.
        d_showNavMeshTrisAction = new DisplayVisToggleAction();
        // Wireframe and Solid are a pair of actions over one flag: each writes its own fixed value
        // into d_drawMode.props when it becomes selected.
        d_wireframeAction = new UseWireframeAction(
                Intl.intl("Wireframe"), Intl.intl("Use Wireframe Rendering for Imported Geometry"), d_drawMode.props.drawWireframe(),
                "merlin/icons/wireframe.png", true);

        d_solidAction = new UseWireframeAction(
                Intl.intl("Solid"), Intl.intl("Use Solid Rendering for Imported Geometry"), !d_drawMode.props.drawWireframe(),
                "merlin/icons/solid.png", false);

        // Wireframe mode has no use for materials, outlines or smooth lighting, so those three
        // toggles are disabled whenever the wireframe action is selected.
        final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Reacts only to the selected-state property of the action, so label, icon or
                // enabled changes do not re-run the check.
                if (!e.getPropertyName().equals("SwingSelectedKey"))
                    return;
                
                boolean wireframe = d_wireframeAction.isSelected();
                d_showOutlinesAction.setEnabled(!wireframe);
                d_useSmoothLightingAction.setEnabled(!wireframe);
                d_showTexturesAction.setEnabled(!wireframe);
            }
        };
        d_wireframeAction.addPropertyChangeListener(listener);
        d_solidAction.addPropertyChangeListener(listener);

        // One action per ColorBy value in enum order; updateColorBy depends on that order to find
        // the action by ordinal.
        d_colorByActions = new ArrayList<ColorByAction>();
        for (MerlinDispProps.ColorBy color : MerlinDispProps.ColorBy.values()) {
            d_colorByActions.add(new ColorByAction(color));
        }

        // The numbers passed are agent types handed to AgentRenderer.setAgentType; only the
        // cylinder action starts selected.
        d_etMD5GenericAction = new SetEntityTypeAction(Intl.intl("Show as Generic"), false, 0);
        d_etMD5CasualAction = new SetEntityTypeAction(Intl.intl("Show as People"), false, 1);
        d_etMD5SimpleDisksAction = new SetEntityTypeAction(Intl.intl("Show as Disks"), false, 2);
        d_etMD5SimpleSpheresAction = new SetEntityTypeAction(Intl.intl("Show as Spheres"), false, 3);
        d_etMD5SimpleCylAction = new SetEntityTypeAction(Intl.intl("Show as Cylinders"), true, 4);
        
        // The numbers passed go to AgentRenderer.setAgentColorBy when the matching action is
        // chosen.
        d_agentsColorByDefault = new SetColorOccsByAction(Intl.intl("Default"), true, 0);
        d_agentsColorByGroup = new SetColorOccsByAction(Intl.intl("By Movement Group"), true, 1);
        d_agentsColorByGroupTemplate = new SetColorOccsByAction(Intl.intl("By Movement Group Template"), true, 2);

        // Both the snap grid and origin toggles run updateGridSnapperDisplay, which reads both of
        // them together.
        d_showSnapGridAction = new UpdateSnapGridAction(Intl.intl("Show Snap Grid"), true);

        d_showOriginAction = new UpdateSnapGridAction(Intl.intl("Show Origin"), true);
        // The option value is a draw-option bit passed to MerlinDispProps.setStairDrawOptions,
        // toggled on or off with the action.
        d_showStairDirArrowAction = new CorrDrawOptionsAction(Intl.intl("Show Stair/Ramp Direction"),
                2, true);
        // Same scheme as the stair arrow, but for doors through setDoorDrawOptions.
        d_showOnewayAction = new DoorDrawOptionsAction(Intl.intl("Show One-way Door Direction"), 1, true);

        //init status bar
        d_statusBar = new guiStatusBar();
        // The message object is attached to the status bar; startAnimation later appends extra
        // panes to the same bar.
        d_statusMessage = new guiStatusMessage();
        d_statusBar.setStatusMessage(d_statusMessage);

        //set up tool panel
        d_toolPropsPanel = new PropPanel();

        //create and install tools, picking, etc.
        guiResponder responder = new guiResponder(d_renderComp);

        // Pick root spans the model data, this view and the agent renderer, so picking can hit
        // both geometry and rendered occupants.
        MerlinPickRoot pickRoot = new MerlinPickRoot(d_data, this, d_agentRenderer);
        d_snapper = new GeomPicker(pickRoot, d_mainView);

        // Tools are bound to the render component, which delivers their mouse and key input.
        d_tools = new ToolManager(d_renderComp);

        d_measureTool = new MeasureTool(this);
        // Converts the measured length into the application's current length unit before showing
        // it in a modal dialog over the main frame.
        d_measureTool.setListener(new MeasureTool.IMeasureListener(){
            @Override
            public void measurementMade(final UnitDouble measure) {
                // Conversion happens when the dialog is shown, so switching units later does not
                // alter an already shown result.
                final UnitDouble converted = measure.convert(app.getUnitSystem().getLength());
                final String msg = String.format(Intl.intl("Total measurement = %s"), Global.format(converted));
                JOptionPane.showMessageDialog(
                        app.getMainFrame(),
                        msg,
                        Intl.intl("Measurement Result"),
                        JOptionPane.INFORMATION_MESSAGE
                        );
            }
        });

        // The measure tool supplies its own display and has no property panel, so no editor is
        // added for it.
        addModalTool(d_measureTool, Intl.intl("Measure"), Intl.intl("Take a measurement"),
                merlin.gui.guiUtil.loadMerlinIcon("ruler16.png"),
                new ToolPropsInfo(d_measureTool, /*panel*/null, /*display*/d_measureTool.getDisplay()));

        d_developerTool = new DeveloperTool(this, d_data);
        // Registered without modal flag or ToolPropsInfo; on activation the tool-change listener
        // therefore shows the selection editor for it.
        d_tools.addTool(d_developerTool, "Dev", "Dev", /*icon*/null);
        
        d_thinWallTool = new ThinWallTool(this, d_data);
        // The thin wall and blockage tools go through addModalTool with no panel or display, so
        // activating them clears the selection (the short ToolPropsInfo constructor sets clearSel)
        // and leaves the editor area empty.
        addModalTool(d_thinWallTool, Intl.intl("Add a Thin Wall"), Intl.intl("Add a Thin Wall"),
                 merlin.gui.guiUtil.loadMerlinIcon("asplit16.png"),
                new ToolPropsInfo(d_thinWallTool, /*panel*/null, /*display*/null));

        d_newBlockageTool = new NewBlockageTool(this, d_data);
        addModalTool(d_newBlockageTool, Intl.intl("Add a Blockage"), Intl.intl("Add a Blockage"),
                merlin.gui.guiUtil.loadMerlinIcon("blockage.png"),
                new ToolPropsInfo(d_newBlockageTool, /*panel*/null, /*display*/null));

        // Manipulator manager over the display manager; the ManipListener receives its events and
        // places handles in d_handleScene.
        d_manipMgr = new ManipMgr(d_dispMgr);
        d_manipListener = new ManipListener(d_data, this, d_manipMgr, d_handleScene);
        d_manipMgr.addListener(d_manipListener);

        OrbitFunc orbitFunc = new OrbitFunc();
        DragFunc dragFunc = new DragFunc();
        // The manipulation function snaps through d_snapper; the number 10 and the unit type
        // passed are used only by ManipFunc itself.
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_snapper, 10, UnitSystem.getType(0, /*si*/true));
        d_selFunc = new SelectionFunc(d_snapper, new Merlin3DSelector(d_snapper));
        // Order of functions in MultiFunc decides which one answers a given mouse action;
        // manipulation and selection come before view orbit and drag.
        MultiFunc multiFunc3D = new MultiFunc(manipFunc, d_selFunc, orbitFunc, dragFunc);
        d_selectionTool3D = new CursorTool(this, multiFunc3D);
        d_tools.addTool(d_selectionTool3D,
                Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));

        // The 2D selection tool puts dragFunc where the 3D one has orbitFunc, so that input pans
        // instead of orbiting in orthographic views.
        MultiFunc multiFunc2D = new MultiFunc(manipFunc, d_selFunc, dragFunc, dragFunc); //don't use orbitfunc 2d
        d_selectionTool2D = new CursorTool( this, multiFunc2D);
        d_tools.addTool(d_selectionTool2D, Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"),
                guiUtil.loadTeciIcon("pointer16.gif"));

        // Point picking is run as a temporary tool by startChoosingPoints; it is registered modal
        // with no editor and no display.
        PointPicker pp = new PointPicker(d_data, d_renderComp);
        d_pointPickerTool = new CursorTool( this, pp);
        addModalTool(d_pointPickerTool,
                Intl.intl("Select Point"), Intl.intl("Select Point"), merlin.gui.guiUtil.loadTeciIcon("pointer16.gif"),
                new ToolPropsInfo(d_pointPickerTool, null, null));

        d_orbitTool = new CursorTool(this, orbitFunc);
        d_tools.addTool(d_orbitTool, Intl.intl("Rotate"), Intl.intl("Rotate View"), OrbitFunc.ICON);

        // Roam shares the selection function; updateCurrentTool gives it the model bounds each
        // time it becomes current.
        d_modGameRoamTool = new CursorTool(
                this, new RoamFunc(d_selFunc));
        d_tools.addTool(d_modGameRoamTool, Intl.intl("Roam"), Intl.intl("Roam"), RoamFunc.ICON);

        d_dragTool = new CursorTool(this, dragFunc);
        d_tools.addTool(d_dragTool, Intl.intl("Drag"), Intl.intl("Pan View"), DragFunc.ICON);

        ZoomFunc zoomFunc = new ZoomFunc();
        d_zoomTool = new CursorTool(this, zoomFunc);
        d_tools.addTool(d_zoomTool, Intl.intl("Zoom"), Intl.intl("Zoom"), ZoomFunc.ICON);

        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
        d_tools.addTool(d_zoomBoxTool, Intl.intl("Zoom Box"), Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);

        //add the composite 3d view
        d_compositeViewTool3d = new CursorTool(
                this, create3DCompositeTool());
        // create3DCompositeTool reads the functions of d_orbitTool, d_zoomTool and d_dragTool, so
        // this tool must be created after those three.
        d_tools.addTool(d_compositeViewTool3d, Intl.intl("3D Orbit Navigation"), Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // One builder display shared by the polygon, rectangle, measurement-region,
        // occupant-source and wall tools; each tool's ToolPropsInfo adds and removes its display
        // objects on activation.
        PlanarGeomBuilderDisplay geomDisp = new PlanarGeomBuilderDisplay(this);

        //goto waypoint
        GotoWaypointTool gotoWaypointTool = addBehaviorTool(Intl.intl("Goto Waypoint..."),
                Intl.intl("Occupants will go to a location in a room."),
                "flag16.png",
                new GotoActionBuilder(d_data, GotoActionBuilder.Type.WAYPOINT),
                new NewGotoWaypointPnl(),
                new GotoWaypointTool(this),
                new GotoBuilderDisplay(this));

        //goto elevators
        GotoElevatorsTool gotoElevatorsTool = addBehaviorTool(Intl.intl("Goto Elevators..."),
                Intl.intl("Occupants will use an elevator."),
                "elevator16.png", new GotoActionBuilder(d_data, GotoActionBuilder.Type.ELEVATORS),
                new NewGotoElevatorsPnl(), new GotoElevatorsTool(this));

        //goto rooms
        GotoRoomsTool gotoRoomsTool = addBehaviorTool(
                Intl.intl("Goto Rooms..."),
                Intl.intl("Occupants will go to a room."),
                "openRect16.png", new GotoActionBuilder(
                        d_data, GotoActionBuilder.Type.ROOMS, 
                        Predicates.alwaysTrue()),
                new NewGotoRoomsPnl(), new GotoRoomsTool(this, Predicates.alwaysTrue()));

        //goto refuge rooms
        GotoRoomsTool gotoRefugeRoomsTool = addBehaviorTool(
                Intl.intl("Goto Refuge Rooms..."),
                Intl.intl("Occupants will go to a refuge room and wait until all others leave."),
                "refugeRoom16.png", new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, RefugeFilter.INSTANCE),
                new NewGotoRoomsPnl(), new GotoRoomsTool(this, RefugeFilter.INSTANCE));

        //goto exits
        GotoExitsTool gotoExitsTool = addBehaviorTool(Intl.intl("Goto Exits..."),
                Intl.intl("Occupants will leave the simulation through an exit."),
                "exit16.png",new GotoActionBuilder(d_data, GotoActionBuilder.Type.EXITS),
                new NewGotoExitsPnl(), new GotoExitsTool(this));

        //wait
        BehaviorActionTool<WaitActionBuilder> waitTool = addBehaviorTool(Intl.intl("Wait..."),
                Intl.intl("Occupants will wait for an amount of time."),
                "clock16.png", new WaitActionBuilder(d_data),
                new NewWaitActionPnl(), new BehaviorActionTool(this));

        //wait until
        BehaviorActionTool<WaitUntilActionBuilder> waitUntilTool = addBehaviorTool(Intl.intl("Wait Until..."),
                Intl.intl("Occupants will wait until a specified time."),
                "clock16.png", new WaitUntilActionBuilder(d_data),
                new NewWaitUntilPnl(), new BehaviorActionTool(this));

        // Every behavior tool above and below is registered by addBehaviorTool with the behavior
        // scene and with selection kept on activation; the returned tools are later wrapped as
        // buttons in the selection editor panel.
        BehaviorActionTool<AssistedEvacActionBuilder> waitingForAssistTool = addBehaviorTool(Intl.intl("Wait For Assistance..."),
                Intl.intl("Occupants will wait until others start assisting them."),
                "waitForAssistance16.png", new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE),
                new NewWaitForAssistancePnl(), new BehaviorActionTool(this));

        BehaviorActionTool<AssistedEvacActionBuilder> assistOccTool = addBehaviorTool(Intl.intl("Assist Occupants..."),
                Intl.intl("Occupants will assist others."),
                "assist16.png", new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.ASSIST),
                new NewAssistOccupantsPnl(), new BehaviorActionTool(this));

        BehaviorActionTool<AssistedEvacActionBuilder> detachAssistTool = addBehaviorTool(Intl.intl("Detach from Assistants..."),
                Intl.intl("Occupants being assisted will detach from those assisting them."),
                "detach16.png", new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS),
                new NewDetachAssistantsPnl(), new BehaviorActionTool(this));

        // The same panel is both the tool's editor and a constructor argument of its builder, so
        // the builder can read what the user enters there.
        NewChangeBehaviorPnl changeBehaviorPanel = new NewChangeBehaviorPnl(d_data);
        BehaviorActionTool<ChangeBehaviorActionBuilder> changeBehaviorTool = addBehaviorTool(Intl.intl("Change Behavior..."),
                Intl.intl("Occupants will change their behavior."),
                "script16.png", new ChangeBehaviorActionBuilder(d_data, changeBehaviorPanel),
                changeBehaviorPanel, new BehaviorActionTool(this));

        // Stays null unless profile switching is enabled in preferences; the selection panel below
        // only refers to it in the branch where it was created.
        BehaviorActionTool<ChangeProfileActionBuilder> changeProfileTool = null;

		NewChangeProfilePnl changeProfilePanel = new NewChangeProfilePnl(d_data);
		// Profile switching is an opt-in preference; when off, no tool is registered and no button
		// for it appears in the selection panel.
		if (MerlinPrefs.getBoolean(MerlinPrefs.ENABLE_PROFILE_SWITCHING)) {
			changeProfileTool = addBehaviorTool(Intl.intl("Change Profile..."),
					Intl.intl("Occupants will change their profile."),
					"occ_profile16.png", new ChangeProfileActionBuilder(d_data, changeProfilePanel),
					changeProfilePanel, new BehaviorActionTool(this));
		}

        //update the selection panel editor with the new behavior tools
        BiFunction<BehaviorActionTool<?>, Boolean, guiAction> makeSelPanelToolAction =
                (BehaviorActionTool<?> tool, Boolean terminal) -> {
            // Wraps the tool's own action so the selection panel button and the toolbar button
            // share one selected and enabled state; the terminal flag is stored on the wrapper
            // under PROP_BEHAVIOR_ACTION_TERMINAL.
            guiAction action = new SelPanelToolAction(d_tools.getToolAction(tool));
            action.set(SelectionEditorPanel.PROP_BEHAVIOR_ACTION_TERMINAL, terminal);
            return action;
        };
        
		// Both branches pass the same behavior buttons in the same order, except that the first
		// inserts Change Profile after Change Behavior; refuge rooms and exits are the only ones
		// marked terminal.
		if (MerlinPrefs.getBoolean(MerlinPrefs.ENABLE_PROFILE_SWITCHING)) {

			d_selectionEditorPanel = new SelectionEditorPanel(d_data,
					makeSelPanelToolAction.apply(gotoWaypointTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoRoomsTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoElevatorsTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitUntilTool, /* terminal */false),
					makeSelPanelToolAction.apply(changeBehaviorTool, /* terminal */false),
					makeSelPanelToolAction.apply(changeProfileTool, /* terminal */false),
					makeSelPanelToolAction.apply(assistOccTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitingForAssistTool, /* terminal */false),
					makeSelPanelToolAction.apply(detachAssistTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoRefugeRoomsTool, /* terminal */true),
					makeSelPanelToolAction.apply(gotoExitsTool, /* terminal */true)
					);

		} else {
			d_selectionEditorPanel = new SelectionEditorPanel(d_data,
					makeSelPanelToolAction.apply(gotoWaypointTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoRoomsTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoElevatorsTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitUntilTool, /* terminal */false),
					makeSelPanelToolAction.apply(changeBehaviorTool, /* terminal */false),
					makeSelPanelToolAction.apply(assistOccTool, /* terminal */false),
					makeSelPanelToolAction.apply(waitingForAssistTool, /* terminal */false),
					makeSelPanelToolAction.apply(detachAssistTool, /* terminal */false),
					makeSelPanelToolAction.apply(gotoRefugeRoomsTool, /* terminal */true),
					makeSelPanelToolAction.apply(gotoExitsTool, /* terminal */true)
					);
		}

        // Shown whenever the new tool has no ToolPropsInfo, which covers the selection, navigation
        // and developer tools.
        d_toolPropsPanel.addEditor(d_selectionEditorPanel);

        // One working plane is shared by the polygon, rectangle, measurement-region,
        // occupant-source, wall and occupant-rectangle builders.
        WorkingPlane wp = new WorkingPlane(d_data);
        // Transform tools keep their manipulator as tool props; updateTransformToolEnabled later
        // pushes the current valid selection into it.
        TranslateManip translateManip = new TranslateManip();
        d_translateTool = new TranslateTool(this);
        TranslatePanel translatePanel = new TranslatePanel(d_data);
        // Transform tool displays are added to the tool scene once here and stay there; the
        // ToolPropsInfo adds nothing further because its display argument is null.
        d_toolScene.addObjects(d_translateTool.getDisplay());
        // Transform tools pass clearSel false, because moving or rotating needs the selection that
        // is present when the tool starts.
        addModalTool(d_translateTool, Intl.intl("Copy/Move Objects"), Intl.intl("Copy/Move Objects"),
                merlin.gui.guiUtil.loadMerlinIcon("moveObj16.gif"),
                new MerlinToolPropsInfo<>(/*disp*/d_toolScene, d_translateTool,
                        translatePanel, /*dispprops*/null,
                        translateManip, /*clearsel*/false));

        RotateManip rotateManip = new RotateManip();
        d_rotateTool = new RotateTool(this);
        RotatePanel rotatePanel = new RotatePanel(d_data);
        d_toolScene.addObjects(d_rotateTool.getDisplay());
        addModalTool(d_rotateTool, Intl.intl("Rotate Objects"), Intl.intl("Rotate Objects"),
                merlin.gui.guiUtil.loadMerlinIcon("rotateObj16.gif"),
                new MerlinToolPropsInfo<>(/*disp*/d_toolScene, d_rotateTool,
                        rotatePanel, /*dispprops*/null, rotateManip, /*clearsel*/false));

        MirrorManip mirrorManip = new MirrorManip();
        d_mirrorTool = new MirrorTool(this);
        MirrorPanel mirrorPanel = new MirrorPanel(d_data);
        d_toolScene.addObjects(d_mirrorTool.getDisplay());
        addModalTool(d_mirrorTool, "Mir", Intl.intl("Mirror Objects"),
                merlin.gui.guiUtil.loadMerlinIcon("mirror16.png"),
                new MerlinToolPropsInfo<>(/*disp*/d_toolScene, d_mirrorTool,
                        mirrorPanel, /*dispprops*/null, mirrorManip, /*clearsel*/false));

        //new poly room tool
        PolyBuilder openSpacePolyBuilder = new PolyBuilder(d_data, wp,
                new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
        NewPolyPanel polyPanel = new NewPolyPanel(d_data, 9);
        d_openSpacePolyTool = new NewPolyTool(this);
        addModalTool(d_openSpacePolyTool,
                Intl.intl("Add Polygonal Room"), Intl.intl("Add a Polygonal Room"),
                merlin.gui.guiUtil.loadMerlinIcon("openpoly16.png"),
                new GeomToolPropsInfo<>(d_openSpacePolyTool,
                        /*props*/polyPanel, /*disp*/geomDisp, openSpacePolyBuilder));

        //new rect room tool
        RectBuilder openSpaceRectBuilder = new RectBuilder(d_data, wp, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
        NewRectPanel rectPanel = new NewRectPanel(d_data);
        // Room tools use GeomToolPropsInfo with the short constructor, so they draw in the main
        // scene and clear the selection on activation.
        d_openSpaceRectTool = new NewRectTool<>(this);
        addModalTool(d_openSpaceRectTool,
                Intl.intl("Add Rectangular Room"), Intl.intl("Add a Rectangular Room"),
                merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
                new GeomToolPropsInfo<>(d_openSpaceRectTool,
                        /*props*/rectPanel, /*disp*/geomDisp, openSpaceRectBuilder));

        //new measurement region tool
        MeasurementRegionBuilder measureBuilder = new MeasurementRegionBuilder();
        // Measurement regions reuse the rectangle sketching path with a MeasurementRegionBuilder
        // as the geometry step.
        RectBuilder measurementRegionRectBuilder = new RectBuilder(d_data, wp, measureBuilder);
        NewRectPanel measurePanel = new NewRectPanel(d_data);
        d_measurementRegionTool = new NewRectTool<>(this);
        addModalTool(d_measurementRegionTool,
                Intl.intl("Add Measurement Region"), Intl.intl("Add a Measurement Region"),
                merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"),
                new GeomToolPropsInfo<>(d_measurementRegionTool,
                        /*props*/measurePanel, /*disp*/geomDisp, measurementRegionRectBuilder));

        //new occupant source tool
        OccSourceBuilder occSourceBuilder = new OccSourceBuilder();
        // Occupant source properties combine the data, working plane and a builder; the tool
        // shares the common builder display with the room tools.
        OccSourceProps occSourceProps = new OccSourceProps(d_data, wp, occSourceBuilder);
        NewOccSourcePanel occSourcePanel = new NewOccSourcePanel(d_data);
        d_occSourceTool = new OccSourceTool(this);
        addModalTool(d_occSourceTool,
                Intl.intl("Add Occupant Source"), Intl.intl("Add an Occupant Source"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
                new MerlinToolPropsInfo<>(d_occSourceTool,
                        /*props*/occSourcePanel, /*disp*/geomDisp, occSourceProps)); 

        //new wall tool
        WallSubBuilder wallBuilder = new WallSubBuilder(d_data, responder, wp);
        // The thick wall builder gets the guiResponder that was created for the render component,
        // as the room geometry builders do.
        NewWallPanel wallPanel = new NewWallPanel(d_data);
        d_wallTool = new NewWallSubTool(this);
        addModalTool(d_wallTool,
                Intl.intl("Add a Thick Wall"), Intl.intl("Add a Thick Wall"),
                merlin.gui.guiUtil.loadMerlinIcon("block16.gif"),
                new GeomToolPropsInfo<>(d_wallTool,
                        /*props*/wallPanel, /*disp*/geomDisp, wallBuilder));

        //new 2-point stairs tool
        d_stairTool2Pt = new NewStairTool2Pt(this);
        // Stair and ramp tools come in one-point and two-point forms; the same CorridorBuilder
        // mode is passed to both the builder and the panel so they agree.
        StairBuilder stairBuilder2Pt = new StairBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
        NewStairPanel stairPanel = new NewStairPanel(CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_stairTool2Pt,
                Intl.intl("Create Stairs (2 Pt)"), Intl.intl("Create stairs between two edges by choosing a point on each"),
                merlin.gui.guiUtil.loadMerlinIcon("astairs216.png"),
                new MerlinToolPropsInfo<>(d_stairTool2Pt, /*props*/stairPanel, null, stairBuilder2Pt));

        //new 1-point stairs tool
        d_stairTool1Pt = new NewStairTool1Pt(this);
        StairBuilder stairBuilder1Pt = new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
        NewStairPanel stairPanel1Pt = new NewStairPanel(CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_stairTool1Pt,
                Intl.intl("Create Stairs (1 Pt)"), Intl.intl("Create stairs by choosing one point on an edge"),
                merlin.gui.guiUtil.loadMerlinIcon("astairs116.png"),
                new MerlinToolPropsInfo<>(d_stairTool1Pt, /*props*/stairPanel1Pt, null, stairBuilder1Pt));

        //new 2-point ramp tool
        d_rampTool2Pt = new NewRampTool2Pt(this);
        RampBuilder rampBuilder2Pt = new RampBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
        NewRampPanel rampPanel2Pt = new NewRampPanel(CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_rampTool2Pt,
                Intl.intl("Create Ramp (2 Pt)"), Intl.intl("Create ramp between two edges by choosing a point on each"),
                merlin.gui.guiUtil.loadMerlinIcon("aramp216.png"),
                new MerlinToolPropsInfo<>(d_rampTool2Pt, /*props*/rampPanel2Pt, null, rampBuilder2Pt));

        //new 1-point ramp tool
        d_rampTool1Pt = new NewRampTool1Pt(this);
        RampBuilder rampBuilder1Pt = new RampBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
        NewRampPanel rampPanel1Pt = new NewRampPanel(CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_rampTool1Pt,
                Intl.intl("Create Ramp (1 Pt)"), Intl.intl("Create a ramp by choosing one point on an edge"),
                merlin.gui.guiUtil.loadMerlinIcon("aramp116.png"),
                new MerlinToolPropsInfo<>(d_rampTool1Pt, /*props*/rampPanel1Pt, null, rampBuilder1Pt));

        //new agent tool
        AgentDropperDisplay agentDrop = new AgentDropperDisplay(d_renderComp, d_agentRenderer);
        d_newAgentTool = new NewAgentTool(this);
        AgentDropper agentDropper = new AgentDropper(d_data);
        NewAgentPanel agentPanel = new NewAgentPanel(d_data);
        // The anonymous subclass adds the agent drop preview after the base activation and removes
        // it before the base deactivation, mirroring the order.
        MerlinToolPropsInfo<AgentDropper> dropProp = new MerlinToolPropsInfo<AgentDropper>(
                d_newAgentTool, /*propEdit*/agentPanel, /*disp*/agentDrop, /*props*/agentDropper){
            @Override
            public void activate() {
                // super.activate pushes props into tool, editor and display first, so the preview
                // starts from current values.
                super.activate();
                agentDrop.addToScene();
            }

            @Override
            public void deactivate() {
                // Preview leaves the scene before base deactivation removes the generic display
                // objects.
                agentDrop.removeFromScene();
                super.deactivate();
            }
        };

        addModalTool(d_newAgentTool, Intl.intl("Add an Occupant"), Intl.intl("Add an Occupant"),
                merlin.gui.guiUtil.loadMerlinIcon("occupant16.png"), dropProp);

        //new agent rect tool
        d_newAgentRectTool = new NewAgentRectTool(this, d_data);
        // The rectangle dropper receives the tool itself in addition to data and working plane.
        AgentRectDropper agentRectDropper = new AgentRectDropper(d_data, wp, d_newAgentRectTool);
        NewAgentRectPanel agentRectPanel = new NewAgentRectPanel(d_data);
        addModalTool(d_newAgentRectTool,
                Intl.intl("Add Occupants to a Rectangle"), Intl.intl("Add Occupants to a Rectangle"),
                merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
                new MerlinToolPropsInfo<>(
                        d_newAgentRectTool, /*props*/agentRectPanel, null, agentRectDropper));

        //new door tool
        DoorBuilder doorBuilder = new DoorBuilder(d_data);
        // Door placement uses its own builder display rather than the shared planar one.
        DoorBuilderDisplay doorDisp = new DoorBuilderDisplay(this);
        d_newDoorTool = new NewDoorTool(this);
        addModalTool(d_newDoorTool, "dor", Intl.intl("Add a New Door"),
                merlin.gui.guiUtil.loadMerlinIcon("adoor16.png"), 
                new MerlinToolPropsInfo<>(d_newDoorTool, new NewDoorPanel(), doorDisp, doorBuilder));

        //extract floor tool
        FloorExtractor3D floorExtractor = new FloorExtractor3D();
        // Floor extraction has a property panel but no display; it is placed on the edit toolbar
        // rather than the creation toolbar.
        d_floorExtractTool = new FloorExtractionTool(this);
        FloorExtractor3DPanel floorExtractorPanel = new FloorExtractor3DPanel();
        addModalTool(d_floorExtractTool, "Ext", Intl.intl("Extract Floor from Imported Geometry"),
                merlin.gui.guiUtil.loadMerlinIcon("extract16.png"),
                new MerlinToolPropsInfo<>(
                        d_floorExtractTool, /*props*/floorExtractorPanel,
                        /*display*/null, floorExtractor));

        // Runs on every tool switch: the tool layer and draw mode are updated first, then the old
        // tool's props are deactivated before the new tool's are activated, so display objects
        // never belong to two tools at once.
        d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
            public void toolWillChanged(Tool oldTool, Tool newTool) {
                // Puts the new CursorTool alone in the tool layer and remembers it as the current
                // mode's tool.
                updateCurrentTool(oldTool, newTool);

                if (oldTool != null) {
                    // Tools registered without a ToolPropsInfo (selection, navigation, developer)
                    // have other metadata and are skipped here.
                    Object oldMeta = d_tools.getProps(oldTool).meta;
                    if (oldMeta instanceof ToolPropsInfo) {
                        ((ToolPropsInfo) oldMeta).deactivate();
                    }
                }

                if (newTool != null) {
                    // A new tool with ToolPropsInfo shows its editor and display objects; any
                    // other tool brings back the selection editor.
                    Object newMeta = d_tools.getProps(newTool).meta;
                    if (newMeta instanceof ToolPropsInfo) {
                        ToolPropsInfo toolProp = (ToolPropsInfo) newMeta;
                        toolProp.activate();
                        // Clearing the selection changes the model, so it runs as an operation
                        // that takes the write lock around selection.clear().
                        if(toolProp.d_clearSelOnActivate){
                            UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged",
                                    new AMerlinOp(){
                                @Override
                                public void run(MerlinApp app, MerlinData data) {
                                    data.beginWrite();
                                    try {
                                        data.selection.clear(
                                                );
                                    } finally {
                                        data.endWrite();
                                    }
                                }
                            },
                            4
                            );
                        }
                    }
                    else {
                        // Fallback editor for tools without ToolPropsInfo, such as the selection
                        // tools.
                        d_toolPropsPanel.setEditor(d_selectionEditorPanel);
                    }
                }
            }
        });
        
        // Cameras must exist before setMainCamera and resetCameras are called further down.
        initPredefCameras();
        // Initial snap spacing is half a meter; updateViewProps later overwrites it with the
        // model's SKETCH_GRID_SPACING.
        d_gridSnapper = new GridSnapper(new UnitDouble(.5, SI.METER));
        d_gridSnapperDisp = new GridSnapperDisp(0);
        // Keeps the grid display spacing in step with the snapper, converted into the geometry
        // length unit, whenever the spacing changes.
        d_gridSnapper.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
            }
        });
        // Called before any camera is installed, so it runs against whatever camera d_mainView
        // holds at this point; setMainCamera repeats it later.
        updateGridSnapperDisplay();

        // Toolbars can only be built now, after every tool they reference has been registered with
        // d_tools.
        d_viewToolbar = createViewToolbar();
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_navToolbar = createNavToolbar();
        d_creationToolbar = createCreationToolbar();
        d_editToolbar = createEditToolbar();
        d_utilityToolbar = createUtilityToolBar();

        // A second key under "AcceleratorKey1" lets both lower- and upper-case f trigger Fill
        // View.
        d_fillViewHook.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('f'));
        d_fillViewHook.putValue("AcceleratorKey1", KeyStroke.getKeyStroke('F'));

        // Main panel uses the toolbars just built; the menu uses the option actions.
        d_panel = createMainPanel();
        d_menu = createMainMenu();

        // Each draw mode starts with its own default tool: the 2D selection tool for orthographic
        // views and composite orbit navigation for perspective.
        d_drawMode2d.currentTool = d_selectionTool2D;
        d_drawMode3d.currentTool = d_compositeViewTool3d;
        d_drawMode = d_drawMode3d;

        // The event argument is not read by updateColors, so null is accepted here.
        updateColors(null);
        // Installs the perspective camera, which selects 3D mode, rebuilds layout and draw options
        // and sets the navigation toolbar.
        setMainCamera(d_cameras[CAM_PERSP]);
        // Makes the 3D mode's remembered tool current in the tool manager.
        d_tools.setCurrentTool(d_drawMode.currentTool);
        updateDrawProps();
        updatePrefs();

        // One-shot: camera reset uses the component's width and height, which are only meaningful
        // after the first resize, so the listener resets all cameras then and removes itself.
        d_renderComp.addComponentListener(new AbstractComponentListener(){
            @Override
            public void componentResized(final ComponentEvent evt) {
                d_renderComp.removeComponentListener(this);
                resetCameras(d_cameras);
                d_renderComp.repaint();
            }
        });

        // Registered after updateColors has run once, so later scheme changes go through
        // colorChanged on the UI operation path.
        d_colors.addColorChangedListener(this);
        applyPrefs();
        // The saved room-coloring preference is matched by prefId, not ordinal; if no ColorBy has
        // that id, the default from MerlinDispProps stays.
        final int colorById = app.getPrefs().getInt(MerlinPrefs.ColorByProp);
        Stream.of(MerlinDispProps.ColorBy.values())
            .filter(c -> c.prefId == colorById).findFirst()
            .ifPresent(c -> { d_dispProps.setColorBy(c); updateColorBy(); });

        // Transform tools start disabled unless the loaded model already has valid objects to
        // transform.
        updateTransformToolEnabled();
        // From here on every model event batch reaches update(Events).
        d_data.getEvents().addObserver(this);
        // reset() syncs the visibility actions, grid spacing and current tool, then fits all four
        // cameras.
        reset();

        // F12 in the render component prints memory use around a forced collection.
        d_renderComp.addKeyListener(new GCListener());
    }

    // F12 reports memory use around a forced garbage collection
    private static class GCListener extends KeyAdapter {
        @Override
        public void keyPressed(final KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F12) {
                // Each term is rounded down to whole MB before subtracting; with 536870912 bytes
                // total and 209715200 free this gives 512 - 200 = 312 MB in use.
                final long before = Runtime.getRuntime().totalMemory() / 1024L / 1024L
                          - Runtime.getRuntime().freeMemory() / 1024L / 1024L;
                System.out.printf("in use before: %d MB%n", before);

                // A collection and finalization run so the second reading shows memory still held
                // after a full sweep.
                System.gc();
                System.runFinalization();
                final long total = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
                final long free = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
                final long used = total - free;
                System.out.printf("in use after: %d MB (freed %d MB)%n", used, (before - used));
                System.out.printf("total: %d (%d) MB%n", total, free);
            }
        }
    }
    
    /**
     * which must be one of CAM_TOP, CAM_FRONT, CAM_LEFT or CAM_PERSP; any other value goes past
     * the four-entry array.
     */
    public Camera getPredefCamera(final int which)
    {
        return d_cameras[which];
    }

    public PropPanel getToolPropsPanel() {
        return d_toolPropsPanel;
    }

    public ToolManager getTools() {
        return d_tools;
    }

    /**
     * Delegates to the property panel, whose visible editor decides whether its entered data is
     * acceptable.
     */
    public boolean validateEditor(boolean okHit, boolean tryingToClose)
    {
        return d_toolPropsPanel.validateData(okHit, tryingToClose);
    }

    /**
     * Checks the action for the current ColorBy; relies on d_colorByActions being in enum order.
     */
    private void updateColorBy() {
        d_colorByActions.get(d_dispProps.getColorBy().ordinal()).setSelected(true);
    }

    public MerlinDispProps getDisplayProps() {
        return d_dispProps;
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    public ManipListener getManipListener() {
        return d_manipListener;
    }

    /**
     * Builds the composite 3D navigation from the orbit, zoom and drag functions already held by
     * their tools, plus the shared selection function.
     */
    private CompositeFunc<?> create3DCompositeTool() {
        return NavtoolUtil.newCompositeNav3DTool(
                d_orbitTool.getFunction(), d_zoomTool.getFunction(),
                d_dragTool.getFunction(), d_selFunc);
    }

    /**
     * Internal geometry unit first, then the user's current display unit.
     */
    public Unit[] getLengthUnits() {
        return new Unit[]{Geometry.LENGTH_UNIT, MerlinApp.getApp().getUnitSystem().getLength()};
    }

    // IToolController methods ..............................................
    @Override
    public ModelScene[] getToolScenes() {
        // Tools draw only into the main scene; the second slot is null.
        return new ModelScene[] { d_mainScene, null };
    }

    /**
     * Re-applied on every PREFS_CHANGED event; each call re-reads vertex buffer, skinning, buffer
     * size and shader settings from preferences.
     */
    public void applyPrefs() {
        final boolean vertbuf = MerlinPrefs.getBoolean(MerlinPrefs.KEY_USEVERTEXBUFFERS);
        // Vertex buffers disabled means every scene and the agent renderer draw in immediate mode.
        forceImmediate(vertbuf == false);

        final boolean hwskin = MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10);
        final boolean hwskin140 = MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140);
        useHardwareSkinning(hwskin, hwskin140);

        final long buffsz = MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE);
        setMaxVBSize(buffsz);

        final boolean shaders = MerlinPrefs.getBoolean(MerlinPrefs.SCENE_SHADERS);
        // The shader flag goes into both mode option sets so it survives a 2D/3D switch.
        d_drawMode2d.props.set(ISceneRenderOptions.SHADERS_ENABLED, shaders);
        d_drawMode3d.props.set(ISceneRenderOptions.SHADERS_ENABLED, shaders);
        d_drawMode.props.set(ISceneRenderOptions.SHADERS_ENABLED, shaders);
    }

    /**
     * Finds every ModelScene field declared by this class by reflection, so a new scene field is
     * switched along without editing this method; access flags are restored after each read.
     */
    public void forceImmediate(boolean force)
    {
        for (Field f : getClass().getDeclaredFields()) {
            // Remembers whether the field was already accessible so that only fields opened here
            // are closed again.
            final boolean override = f.isAccessible();
            if (!override)
                f.setAccessible(true);
            Object fo;
            try {
                fo = f.get(this);
                if (fo instanceof ModelScene) {
                    ModelScene ms = (ModelScene) fo;
                    ms.forceImmediate(force);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (!override)
                f.setAccessible(false);
        }
        // The agent renderer is not a ModelScene field and is switched explicitly.
        d_agentRenderer.forceImmediate(force);
        repaint();
    }
    
    /**
     * Passes both skinning flags to the agent renderer and repaints so the change appears at once.
     */
    public void useHardwareSkinning(boolean hwvp10, boolean hwglsl140)
    {
        d_agentRenderer.enableHardwareSkinning(hwvp10, hwglsl140);
        repaint();
    }

    public void setMaxVBSize(long size)
    {
        d_agentRenderer.setMaxVBSize(size);
    }
    
    /**
     * Builds two parallel layouts, one for the screen and one for screenshots, choosing the 2D or
     * 3D arrangement by whether the main view's camera is perspective.
     */
    private void updateLayout() {
        //init scene layout
        OverlayLayout layout = new OverlayLayout();
        // The file layout receives the same scene stack but never the axes widget or the tool
        // layer added below.
        OverlayLayout fileLayout = new OverlayLayout();

        if (d_mainView.getCamera() instanceof PerspectiveCamera) {
            initLayout3D(layout);
            initLayout3D(fileLayout);
        } else {
            initLayout2D(layout);
            initLayout2D(fileLayout);
        }

        // Axes widget and tool layer are screen-only and are added after the scenes, so they come
        // last in the layout.
        layout.add(d_axes, 13, /*x*/0.15f, /*y*/0.15f);
        layout.add(d_toolLayer);

        //set layout on root panel
        d_renderComp.getRootPanel().setLayoutManager(layout);
        d_renderFile.getRootPanel().setLayoutManager(fileLayout);
    }

    //general 3-d layout
    private void initLayout3D(OverlayLayout layout) {
        // 3D arrangement: gradient background, a ClearableBackground, then one renderer drawing
        // all model scenes with the main camera, then the tool scene in its own renderer.
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true));
        // Grid and origin scenes are left out here, matching updateGridSnapperDisplay, which only
        // shows them in orthographic views.
        layout.add(new BasicRenderer(
                d_mainScene.getCamera(),
                d_importedGeomScene,
                d_bgimageScene,
                d_elevatorScene,
                d_mainScene,
                d_behaviorScene,
                d_handleScene));
        // Tool scene renderer gets no explicit camera; the tool scene carries its own copy from
        // setMainCamera.
        layout.add(new BasicRenderer(d_toolScene));
    }

    //general 2-d layout
    private void initLayout2D(OverlayLayout layout) {
        // 2D arrangement: background image in its own renderer, then grid and origin, then another
        // ClearableBackground, then the model scenes, so grid lines sit between the image and the
        // model.
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true));

        //bg image layer
        layout.add(new BasicRenderer(d_bgimageScene));

        //grid/origin layer
        layout.add(new BasicRenderer(
                d_gridScene.getCamera(), d_gridScene, d_originScene));
        // Placed between the grid renderer and the model renderer, keeping those two groups in
        // separate renderer passes.
        layout.add(new ClearableBackground(false, true));

        //main display layer
        layout.add(new BasicRenderer(
                d_mainScene.getCamera(),
                d_importedGeomScene,
                d_elevatorScene,
                d_mainScene,
                d_behaviorScene,
                d_handleScene));

        //tools render into main display layer
        layout.add(new BasicRenderer(d_toolScene));
    }

    /**
     * Convenience form for behavior tools that have no builder display of their own.
     */
    private <T extends ABehaviorActionBuilder, Tool_t extends BehaviorActionTool<T>>
    Tool_t addBehaviorTool(String name, String desc, String iconFile,
            T builderProps, APropEditPanel<T> panel, Tool_t tool){
        return addBehaviorTool(name, desc, iconFile, builderProps, panel, tool, /*display*/null);

    }

    /**
     * Wraps builder, panel, tool and optional display in a MerlinToolPropsInfo on the behavior
     * scene with clearSel false, so the selection stays when the tool opens.
     */
    private <T extends ABehaviorActionBuilder, Tool_t extends BehaviorActionTool<T>>
    Tool_t addBehaviorTool(String name, String desc , String iconFile,
            T builderProps, APropEditPanel<T> panel, Tool_t tool,
            IPropsDisplay<? super T> display){
        MerlinToolPropsInfo<T> toolInfo =
                new MerlinToolPropsInfo<T>(
                        /*disp*/d_behaviorScene, tool, panel,
                        /*dispprops*/display, builderProps,
                        /*clearsel*/false);
        // Registered with an empty description because the tool action only exists after addTool;
        // the real tooltip is put on that action on the next lines.
        addModalTool(tool, name, /*desc*/"", merlin.gui.guiUtil.loadMerlinIcon(iconFile), toolInfo);
        Action action = d_tools.getToolAction(tool);
        action.putValue(Action.SHORT_DESCRIPTION, desc);
        return tool;
    }


    // registers a modal tool and its property editor
    private void addModalTool( Tool tool, String name, String description,
            Icon icon, ToolPropsInfo propInfo){
        // Every tool passed here is modal and carries propInfo as metadata, which the tool-change
        // listener reads back.
        d_tools.addTool(tool, name, description, icon, /*modal*/true, propInfo);
        // Adds each distinct editor once to the panel so setEditor can show it later; tools
        // without a panel add nothing.
        if(propInfo != null && propInfo.d_editor != null){
            d_toolPropsPanel.addEditor(propInfo.d_editor);
        }
    }

    /**
     * Orthographic cameras sit one unit from the origin on +Z, -Y and -X looking at it; the
     * perspective camera starts looking down from +Z with +Y up.
     */
    private void initPredefCameras() {
        d_cameras[CAM_TOP] = new OrthoCamera(new Point3d(0, 0, 1),
                new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 10000, 1);
        // Top view: up is +Y and the view looks along -Z.
        d_camResetDirs[CAM_TOP] = new Pair(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);

        d_cameras[CAM_FRONT] = new OrthoCamera(new Point3d(0, -1, 0),
                new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);
        // Front view: up is +Z and the view looks along +Y, matching a camera placed on -Y.
        d_camResetDirs[CAM_FRONT] = new Pair(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS);

        d_cameras[CAM_LEFT] = new OrthoCamera(new Point3d(-1, 0, 0),
                new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);
        // Left view: up is +Z and the view looks along +X, matching a camera placed on -X.
        d_camResetDirs[CAM_LEFT] = new Pair(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS);

        d_cameras[CAM_PERSP] = new PerspectiveCamera(new Point3d(0, 0, 1),
                new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 65);
        // Stored for completeness; getResetDirs computes the perspective directions itself
        // depending on the current tool.
        d_camResetDirs[CAM_PERSP] = new Pair(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
    }

    /**
     * Four camera-switch actions; each button's action keeps its camera index, which
     * findChangeViewAction uses to map a camera back to its button.
     */
    private final JToolBar createViewToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        final ChangeViewListener topView = new ChangeViewListener(
                "Top", Intl.intl("Switch to the Top View"), "thunderheadeng/gui/graphics/ViewXY.gif", CAM_TOP);
        final ChangeViewListener frontView = new ChangeViewListener(
                "Front", Intl.intl("Switch to the Front View"), "thunderheadeng/gui/graphics/ViewXZ.gif", CAM_FRONT);
        final ChangeViewListener leftView = new ChangeViewListener(
                "Left", Intl.intl("Switch to the Left View"), "thunderheadeng/gui/graphics/ViewYZ.gif", CAM_LEFT);
        final ChangeViewListener perspView = new ChangeViewListener(
                "Perspective", Intl.intl("Switch to the Perspective View"), "merlin/icons/perspective16.png", CAM_PERSP);

        // Perspective is listed first and pre-selected to match the camera installed in the
        // constructor.
        merlin.gui.guiUtil.addMEToolbarItems(toolbar,
                perspView, topView,  frontView, leftView);

        // Selecting it here does not call setMainCamera; the constructor installs the camera
        // separately.
        perspView.setSelected(true);
        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createViewOptionsToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        merlin.gui.guiUtil.addMEToolbarItems(toolbar,
                d_wireframeAction, d_solidAction);
        toolbar.addSeparator();

        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showTexturesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showOutlinesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_useSmoothLightingAction));
        toolbar.addSeparator();

        // Visibility toggles are the FilterActions, so pressing one edits the model's display
        // filter under the write lock.
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showGeomAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showAgentsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showOccSourcesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showMeasurementRegionsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showCamerasAction));
        Utils.noToolBarFocus(toolbar);

        return toolbar;
    }

    private final JToolBar createNavToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        Utils.noToolBarFocus(toolbar);
        updateNavToolbar(toolbar);
        return toolbar;
    }

    /**
     * Rebuilt on every camera change: orthographic cameras get only the 2D selection tool,
     * perspective cameras get the 3D selection, orbit navigation and roam tools; pan, zoom, zoom
     * box and the three view-reset hooks appear in both.
     */
    private final void updateNavToolbar(JToolBar toolbar) {
        if (toolbar == null) return;
        toolbar.removeAll();

        // Any non-orthographic camera takes the 3D branch.
        if (getMainScene().getCamera() instanceof OrthoCamera) {
            toolbar.add(d_tools.getToolbarButton(d_selectionTool2D));
        } else {
            toolbar.add(d_tools.getToolbarButton(d_selectionTool3D));
            toolbar.add(d_tools.getToolbarButton(d_compositeViewTool3d));
            toolbar.add(d_tools.getToolbarButton(d_modGameRoamTool));
        }
        toolbar.add(d_tools.getToolbarButton(d_dragTool));
        toolbar.add(d_tools.getToolbarButton(d_zoomTool));
        toolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));

        toolbar.addSeparator();
        toolbar.add(d_resetAllHook);
        toolbar.add(d_resetToSelectedHook);
        toolbar.add(d_fillViewHook);

        Utils.noToolBarFocus(toolbar);
    }

    /**
     * Transform tools first, then creation tools; the blockage button is added only when
     * MerlinApp.isFP() is true and the developer button only when MerlinApp.isDev() is true,
     * though both tools are registered either way.
     */
    private final JToolBar createCreationToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_translateTool));
        toolbar.add(d_tools.getToolbarButton(d_rotateTool));
        toolbar.add(d_tools.getToolbarButton(d_mirrorTool));

        toolbar.addSeparator();
        toolbar.add(d_tools.getToolbarButton(d_openSpacePolyTool));
        toolbar.add(d_tools.getToolbarButton(d_openSpaceRectTool));
        toolbar.add(d_tools.getToolbarButton(d_thinWallTool));
        toolbar.add(d_tools.getToolbarButton(d_wallTool));
        if (MerlinApp.isFP())
            toolbar.add(d_tools.getToolbarButton(d_newBlockageTool));
        toolbar.add(d_tools.getToolbarButton(d_stairTool1Pt));
        toolbar.add(d_tools.getToolbarButton(d_stairTool2Pt));
        toolbar.add(d_tools.getToolbarButton(d_rampTool1Pt));
        toolbar.add(d_tools.getToolbarButton(d_rampTool2Pt));
        toolbar.add(d_tools.getToolbarButton(d_newDoorTool));
        toolbar.add(d_tools.getToolbarButton(d_newAgentTool));
        toolbar.add(d_tools.getToolbarButton(d_newAgentRectTool));
        toolbar.add(d_tools.getToolbarButton(d_measurementRegionTool));
        toolbar.add(d_tools.getToolbarButton(d_occSourceTool));

        if (MerlinApp.isDev()) {
            toolbar.add(d_tools.getToolbarButton(d_developerTool));
        }
        Utils.noToolBarFocus(toolbar);

        return toolbar;
    }

    private final JToolBar createEditToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_floorExtractTool));
        Utils.noToolBarFocus(toolbar);

        return toolbar;
    }

    private final JToolBar createUtilityToolBar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_measureTool));
        
        Utils.noToolBarFocus(toolbar);

        return toolbar;
    }

    /**
     * Joins the camera, view-option and navigation toolbars into one horizontal bar; d_navToolbar
     * is the same instance later rebuilt by updateNavToolbar.
     */
    private JToolBar getViewOptionsToolBar() {
        final JToolBar result = new guiToolBar();
        result.add(d_viewToolbar);
        result.addSeparator();
        result.add(d_viewOptionsToolbar);
        result.addSeparator();
        result.add(d_navToolbar);
        Utils.noToolBarFocus(result);

        return result;
    }

    /**
     * Creation, edit and utility toolbars stacked into the bar that createMainPanel turns
     * vertical.
     */
    private JToolBar get3DToolToolBar() {
        final JToolBar result = new guiToolBar();
        result.add(d_creationToolbar);
        result.addSeparator();
        result.add(d_editToolbar);
        result.addSeparator();
        result.add(d_utilityToolbar);
        return result;
    }

    /**
     * Layout: toolbars on top, property panel above the tool column and render area, status bar at
     * the bottom; the render component sits inside d_middlePanel so a time bar can be added
     * beneath it.
     */
    private JPanel createMainPanel() {
        JToolBar viewOptionsToolbar = getViewOptionsToolBar();
        JToolBar toolToolBar = get3DToolToolBar();
        toolToolBar.setOrientation(SwingConstants.VERTICAL);
        toolToolBar.setFloatable(false);
        viewOptionsToolbar.setFloatable(false);

        JPanel result = new JPanel(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(viewOptionsToolbar, BorderLayout.NORTH);
        topPanel.add(new javax.swing.JSeparator(JSeparator.HORIZONTAL), BorderLayout.SOUTH);

        JPanel bottomPanel = new JPanel(new BorderLayout());

        // Two nested panels so d_middlePanel can take a south component without disturbing the
        // surrounding tool column.
        JPanel middlePanel = new JPanel(new BorderLayout());
        d_middlePanel = new JPanel(new BorderLayout());
        d_middlePanel.add(d_renderComp, BorderLayout.CENTER);
        middlePanel.add(d_middlePanel, BorderLayout.CENTER);

        JPanel toolPanel = new JPanel(new BorderLayout());
        toolPanel.add(toolToolBar, BorderLayout.WEST);
        toolPanel.add(middlePanel, BorderLayout.CENTER);

        // Property editors appear above both the tool column and the render area.
        bottomPanel.add(d_toolPropsPanel, BorderLayout.NORTH);
        bottomPanel.add(toolPanel, BorderLayout.CENTER);

        result.add(topPanel, BorderLayout.NORTH);
        result.add(bottomPanel, BorderLayout.CENTER);
        result.add(d_statusBar, BorderLayout.SOUTH);

        return result;
    }

    /**
     * Collects the option actions into the View menu; the same action objects back the toolbar
     * buttons, so menu items and buttons stay in sync.
     */
    private JMenu createMainMenu() {
        final JMenu result = new guiMenu(Intl.intl("&View"));
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showOriginAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showSnapGridAction);
        result.add(new UIHook(new EditSketchGridSpacingOp(),
                Intl.intl("Edit Snap Grid..."), 4).getMenuItem());
        result.addSeparator();

        final JMenu md5DispMenu = new JMenu(Intl.intl("Occupant Display"));
        merlin.gui.guiUtil.addMEMenuItems(md5DispMenu,
                d_etMD5SimpleDisksAction,
                d_etMD5SimpleCylAction,
                d_etMD5SimpleSpheresAction,
                d_etMD5GenericAction,
                d_etMD5CasualAction);
        result.add(md5DispMenu);

        final JMenu agentsColorMenu = new JMenu(Intl.intl("Occupant Color"));
        merlin.gui.guiUtil.addMEMenuItems(agentsColorMenu,
                d_agentsColorByDefault,
                d_agentsColorByGroup,
                d_agentsColorByGroupTemplate);
        result.add(agentsColorMenu);

        result.addSeparator();
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showAgentsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showOccSourcesAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showMeasurementRegionsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showCamerasAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showGeomAction);
        result.addSeparator();
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showNavGeomVisAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showNavMeshTrisAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showStairDirArrowAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result,d_showOnewayAction);

        result.addSeparator();
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showGuidesAction);
        merlin.gui.guiUtil.addSelectableMenuItem(result, d_showPointerAction);
        result.addSeparator();

        // Color scheme menu edits d_colors, which notifies this class through colorChanged.
        result.add(new ColorMgrMenu(Intl.intl("Color Scheme"), d_colors));
        final JMenu colorByMenu = new JMenu(Intl.intl("Color Rooms"));
        // Room coloring items come from d_colorByActions in enum order.
        merlin.gui.guiUtil.addMEMenuItems(colorByMenu, d_colorByActions);
        result.add(colorByMenu);
        final JMenu unitsMenu = new JMenu(Intl.intl("Units"));
        merlin.gui.guiUtil.addMEMenuItems(unitsMenu,
                UnitsAction.SI_ACTION,
                UnitsAction.ENGLISH_ACTION);
        result.add(unitsMenu);

        result.addSeparator();
        result.add(d_resetAllHook.getMenuItem());
        result.add(d_resetToSelectedHook.getMenuItem());
        result.add(d_fillViewHook.getMenuItem());

        return result;
    }

    /**
     * Only schedules a repaint of the render component.
     */
    public void repaint() {
        d_renderComp.repaint();
    }

    // Time-based animation

    /**
     * Assumes that timeRange is a pair of simulation time values or null
     * Assumes that time is a simulation time value
     * Assumes that flags is a set of animation option bit flags
     */
    public void startAnimation(final double[] timeRange, final double time,
            final int flags)
    {
        // A second call while an animation runs is ignored; the caller must stopAnimation first to
        // restart with new settings.
        if (d_animInfo.isPresent())
            return;

        stopAnimation();

        // Wraps the flag int so each ANIMOPT bit can be queried; with flags 6, REPEAT is off while
        // START_IMMEDIATELY and CONTROL_TIME are on.
        final BitOptions options = new BitOptions(flags);

        MVAnimSession session = d_animSession;
        session.set(IAnimSession.TIME_RANGE, timeRange);
        session.set(IAnimSession.TIME, time);
        // START_IMMEDIATELY picks PLAYING; without it the session starts PAUSED at the given time.
        session.set(IAnimSession.STATE, options.get(ANIMOPT_START_IMMEDIATELY) ? IAnimSession.State.PLAYING : IAnimSession.State.PAUSED);

        final List<IAnimator> animators = new ArrayList<IAnimator>();
        // The time animator is always first; the REPEAT bit decides whether it repeats the range.
        animators.add(new TimeAnimator(session, options.get(ANIMOPT_REPEAT)));
        // The session's viewport appends its own animators to the list.
        session.viewport.getAnimators(animators, this, session);

        // Camera comes from the session viewport; switching to it and checking its view button are
        // deferred to the event thread.
        final Camera camera = session.viewport.getCamera(this);
        // findChangeViewAction returns null when the camera is none of the four predefined ones.
        SwingUtilities.invokeLater(() -> {
            findChangeViewAction(camera).setSelected(true);
            setMainCamera(camera);
        });

        final List<IAnimView> views = new ArrayList<IAnimView>();
        final List<IEventObserver> obs = new ArrayList<IEventObserver>();
        // Each change of the session's events triggers a render of the component.
        obs.add((e) -> d_renderComp.render());

        Optional<Component> timeBar = Optional.empty();
        final List<Integer> status = new ArrayList<Integer>();
        // With CONTROL_TIME, a time bar is placed under the render area and four status panes are
        // appended to the status bar for a StatusView.
        if (options.get(ANIMOPT_CONTROL_TIME)) {
            final TimeView tv = new TimeView(session, session, 0);
            final JPanel jbar = new JPanel(new BorderLayout());
            jbar.add(tv.getViewUI(), BorderLayout.CENTER);
            jbar.add(new JSeparator(), BorderLayout.SOUTH);
            SwingUtilities.invokeLater(() -> d_middlePanel.add(jbar, BorderLayout.SOUTH));
            timeBar = Optional.of(jbar);
            views.add(tv);

            // Pane indices returned by addPane are kept so stopAnimation can remove exactly these
            // panes.
            status.add(d_statusBar.addPane(new guiLabel(), 0.0));
            status.add(d_statusBar.addPane(new guiLabel(), 0.0));
            status.add(d_statusBar.addPane(new guiLabel(), 0.0));
            status.add(d_statusBar.addPane(new guiLabel(), 0.0));
            views.add(new StatusView(session, session,
                    new StatusView.BarInfo(d_statusBar, status.get(0), status.get(1),
                            status.get(2), status.get(3))));
        } // IF FLAGS[CONTROL_TIME]

        // Everything attached to the session is recorded before start, so stopAnimation can undo
        // it.
        d_animInfo = Optional.of(new TimeAnimInfo(session, timeBar,
                obs, views, status, animators));
        // Adds animators, observers and views to the session and then starts it.
        d_animInfo.get().start();
    } // METHOD startAnimation

    /**
    Converts a simulation time value (seconds) SECONDS to hours:minutes:seconds
    */
    private static String formatTime(final double seconds) {
        long hours = (long) (seconds / 60.0 / 60.0);
        double rem = seconds - (hours * 60l * 60l);
        final long minutes = (long) (rem / 60.0);
        rem = rem - (minutes * 60l);
        if (hours > 0)
            return String.format("%d:%02d:%04.1f", hours, minutes, rem);
        return String.format("%02d:%04.1f", minutes, rem);
    }

    /**
     * Converts the playback speed SPEED (unitless ratio relative to "normal")
     * to a reasonable description of the playback speed.
     * <ul>
     *  <li>1 = "1 X"</li>
     *  <li>2 = "2 X"</li>
     *  <li>.5 = "1/2 X"</li>
     * </ul>
     */
    private static String formatSpeed(final double speed) {
        String format = "";
        double s = speed;
        if (s < 0)
            format += "-";
        s = Math.abs(s);
        if (s < 1) {
            format += "1/";
            s = 1.0 / s;
        }
        final long speedRound = Math.round(s);
        format += speedRound + " X";
        return format;
    }

    /**
     * Returns an optional MVAnimSession. When present, indicates that
     * the animation is currently ongoing/active. The MVAnimSession holds the
     * mapping of animation metrics. If no animation is present,
     * Optional.empty() is returned. To stop an animation that is currently
     * active, call {@link #stopAnimation()}.
     * 
     * @return An optional AnimSession; empty if the animation is stopped
     * present when the animation is active.
     */
    public Optional<MVAnimSession> getAnimation() {
        // Maps the running animation's info to its session; empty when none runs.
        return d_animInfo.flatMap(i -> Optional.of(i.session));
    }

    /**
     * Stops an animation that is currently active. (No-op if an animation is
     * inactive.) After calling this method, 'getAnimation()' will return
     * Optional.empty().
     */
    public void stopAnimation() {
        // Detaches the session first, then removes the time bar and status panes it added.
        d_animInfo.ifPresent(i -> {
            i.stop();
            // Removal happens directly, not through invokeLater as the add in startAnimation does.
            i.timeView.ifPresent(d_middlePanel::remove);
            // Panes are removed highest index first; for stored indices 3, 4, 5, 6 the order is 6,
            // 5, 4, 3, so if removing a pane shifts later panes down, every index still to be
            // removed is still correct.
            i.status.stream().sorted((o1, o2) -> o2.intValue() - o1.intValue()).sequential()
                    .forEach(s -> d_statusBar.removePane(s));
            // Cleared last so getAnimation reports empty once cleanup is done.
            d_animInfo = Optional.empty();
        });
    }

    public ModelScene getMainScene()
    {
        return d_mainScene;
    }

    public ModelScene getElevatorScene()
    {
        return d_elevatorScene;
    }

    public ModelScene getImportedGeomScene()
    {
        return d_importedGeomScene;
    }    

    public ModelScene getBehaviorScene()
    {
        return d_behaviorScene;
    }    
    
    public ModelScene getBGImageScene()
    {
        return d_bgimageScene;
    }
    
    public RenderFile getScreenshotGenerator() {
        return d_renderFile;
    }

    public AgentRenderer getAgentRenderer() {
        return d_agentRenderer;
    }

    public boolean isImportWireframe()
    {
        return d_drawMode.props.drawWireframe();
    }

    /**
     * Installs the listener on the point picker and makes it a temporary tool; both steps run on
     * the event thread, queued there when called from another thread.
     */
    public void startChoosingPoints(final IPointPickListener listener){
        Runnable onDispatch = new Runnable(){
            @Override
            public void run() {
                ((PointPicker) d_pointPickerTool.getFunction()).setListener(listener);
                beginTempTool(d_pointPickerTool);
            }
        };

        // Runs at once on the event dispatch thread, otherwise queues the same work there.
        if(EventQueue.isDispatchThread()) {
            onDispatch.run();
        } else {
            EventQueue.invokeLater(onDispatch);
        }
    }

    /**
     * Cancels the current tool on the event thread, which ends the temporary point picker started
     * by startChoosingPoints.
     */
    public void stopChoosingPoints(){
        if(EventQueue.isDispatchThread()) {
            endTempTool();
        } else {
            EventQueue.invokeLater(new Runnable(){
                @Override
                public void run() {
                    endTempTool();
                }
            });
        }
    }

    /**
     * The temp flag marks the tool as temporary in the tool manager; cancelCurrentTool ends it.
     */
    private void beginTempTool(Tool tool){
        //set as current tool
        d_tools.setCurrentTool(tool, /*temp*/true);
    }

    private void endTempTool(){
        d_tools.cancelCurrentTool();
    }

    /**
     * Transform tools are enabled only when TransformAction finds at least one valid object in the
     * model; an active transform tool also gets that object collection as its manipulator's
     * selection.
     */
    private void updateTransformToolEnabled(){
        Collection specified =
                TransformAction.getValidObjs(d_data);
        boolean transformsEnabled = !specified.isEmpty();

        // All three transform tools share one enabled state.
        for(ATransformTool tool : new ATransformTool[]{d_translateTool, d_rotateTool, d_mirrorTool}){
            d_tools.getToolAction(tool).setEnabled(transformsEnabled);
        }

        // Only a transform tool that is already current is updated; one activated later gets its
        // props through its ToolPropsInfo.
        Tool curr = d_tools.getCurrentTool();
        if(curr instanceof ATransformTool){
            ATransformTool transformTool = (ATransformTool) curr;
            ((ATransformManip)transformTool.props()).setSelection(specified);
        }
    }

    /**
     * Called after import or load and at construction: syncs visibility actions from the model's
     * filter, reloads grid spacing, reconfigures the current tool and fits all four cameras to the
     * model.
     */
    public void reset() {
        FilterAction<?> showCheckActions[] = new FilterAction<?>[] {
                d_showNavGeomVisAction, d_showGeomAction, d_showAgentsAction,
                d_showOccSourcesAction, d_showMeasurementRegionsAction,
                d_showCamerasAction};
                
        // Each filter action is checked when its predicate is not registered, so a loaded model's
        // hidden types show unchecked.
        Stream.of(showCheckActions).forEach(action -> action.update(d_data));

        updateViewProps();
        updateCurrentTool();
        // All predefined cameras are fitted, not just the active one.
        resetCameras(d_cameras);
    }

    /**
     * Order matters: display props, display managers and mesh triangles are updated before a tool
     * is stopped or the view reset, so those steps see current displays.
     */
    @Override
    public void update(Events events) {
        // Preference changes re-apply render and skinning settings.
        if (events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED))
            applyPrefs();

        // Geometry additions, removals or selection changes can change which objects are
        // transformable.
        IEventRecord geomEvts = events.getEvents(IMerlinGeomSrc.class);
        if(geomEvts.hasAddedObjs() || geomEvts.hasRemovedObjs() ||
                geomEvts.containsChange(MerlinData.SELECTION_CHANGED)){
            updateTransformToolEnabled();
        }

        boolean stopTool = false;
        IEventRecord objEvts = events.getEvents(Object.class);
        // A batch made only of selection changes, with something now selected, cancels the running
        // tool; selection-only changes that leave the selection empty do not.
        if (objEvts.areChangesOnly() &&
                objEvts.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED))
        {
            stopTool = d_data.selection.isEmpty() == false;
        }
        IEventRecord merlinEvents = events.getEvents(MerlinData.class);
        // A fresh import or load triggers a full reset; otherwise only a camera-reset request or a
        // view property change is handled.
        boolean reset = merlinEvents.containsChange(Import.MODEL_IMPORTED) ||
                merlinEvents.containsChange(MerlinData.MODEL_LOADED);

        // Display props see every batch before the display managers redraw with them.
        d_dispProps.update(events);
        d_dispMgr.update(events);
        d_navMeshTris.update(events);
        // Cancelling runs before reset so reset() configures the tool that is current after
        // cancellation.
        if (stopTool) stopCurrentTool();
        if (reset) reset();

        else {
            // Other code can ask for a camera refit by posting EVT_RESET_CAMERAS as a MerlinData
            // change.
            if (merlinEvents.containsChange(EVT_RESET_CAMERAS)) {
                resetCameras(d_cameras);
            }
            if (events.getEvents(ViewProps.class).hasChangedObjs()) {
                updateViewProps();
            }
        }

        d_renderComp.repaint();
    }

    /**
     * Setting the spacing notifies the snapper's observer, which resizes the grid display.
     */
    private void updateViewProps() {
        d_gridSnapper.setSpacing(d_data.viewProps.get(ViewProps.SKETCH_GRID_SPACING));
    }

    /**
     * A saved camera record is applied to the perspective camera only, and the view switches to
     * perspective with its button checked.
     */
    public void applyCamera(CameraRecord record) {
        d_cameras[CAM_PERSP].apply(record);
        findChangeViewAction(d_cameras[CAM_PERSP]).setSelected(true);
        setMainCamera(d_cameras[CAM_PERSP]);
        repaint();
    }

    /**
     * Scans the view toolbar's buttons and returns the ChangeViewListener whose camera index
     * refers to this exact instance; null if none does or the toolbar is not built yet.
     */
    private ChangeViewListener findChangeViewAction(Camera camera) {
        if (d_viewToolbar != null) {
            for (int i = 0; i < d_viewToolbar.getComponentCount(); i++) {
                Component c = d_viewToolbar.getComponentAtIndex(i);
                // Identity comparison: a copy of a predefined camera does not match.
                if (c instanceof AbstractButton &&
                        ((AbstractButton) c).getAction() instanceof ChangeViewListener &&
                        d_cameras[((ChangeViewListener) ((AbstractButton) c).getAction()).d_camera] == camera) {
                    return (ChangeViewListener) ((AbstractButton) c).getAction();
                }
            }
        }
        return null;
    }

    public JComponent getMainPanel() {
        return d_panel;
    }

    public JMenu getMainMenu() {
        return d_menu;
    }

    public RenderComponent getRenderComp() {
        return d_renderComp;
    }    

    public MerlinColors getColors() {
        return d_colors;
    }

    public guiStatusMessage getStatusMessage() {
        return d_statusMessage;
    }

    public GeomPicker getSnapper() {
        return d_snapper;
    }




    @Override
    public MVAnimSession getAnimSession() {
        return d_animSession;
    }




    public IDeviceManager getDevices() {
        return d_tools.getDevices();
    }

    public View getMainView() {
        return d_mainView;
    }

    /**
     * Per mode, the tool last used and the render options; two instances exist, one for
     * orthographic and one for perspective cameras.
     */
    private static class DrawMode {
        public Tool currentTool;
        public SceneRenderOptions props = new SceneRenderOptions();
    }

    /**
     * Pushes the current mode's options into each scene's draw options, with per-scene overrides,
     * then makes the view-option actions reflect the mode; called from the constructor and every
     * setMainCamera.
     */
    private void updateDrawProps() {
        // Drops all observers of the active options before new copiers are created below, so
        // repeated calls start the options with a fresh set.
        d_drawMode.props.deleteObservers();

        // Creates a copier from the mode options into the scene's options, leaving out the
        // properties the filter rejects, and returns the scene's options so the caller can set
        // those properties itself.
        @SuppressWarnings("unchecked")
        BiFunction<ModelScene, Predicate<IPropertySet.Prop<?>>, SceneRenderOptions> setOptions = (scene, filter) -> {
            new SceneRenderOptionsCopier(d_drawMode.props, scene, filter);
            return scene.getDrawProps();
        };

        //import geom
        setOptions.apply(d_importedGeomScene, Filters.reject(
                ISceneRenderOptions.SOLID_POLYGON_OFFSET)
                ).set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3, 3 });

        // Behavior scene copies the mode options except offset, outlines, selected-face outlines
        // and lighting, which are then fixed below.
        ISceneRenderOptions behaviorOpts = setOptions.apply(d_behaviorScene, Filters.reject(
                ISceneRenderOptions.SOLID_POLYGON_OFFSET,
                ISceneRenderOptions.DRAW_OUTLINES,
                ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE,
                ISceneRenderOptions.LIGHTING_ENABLED));
        // Distinct polygon offsets per scene (imported and background geometry 3, main 2, behavior
        // 1) separate coplanar faces of different layers in depth.
        behaviorOpts.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 1, 1 });
        behaviorOpts.set(ISceneRenderOptions.DRAW_OUTLINES, false);
        behaviorOpts.set(ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
        behaviorOpts.set(ISceneRenderOptions.LIGHTING_ENABLED, false);

        //main scene
        SceneRenderOptions mainOpts = setOptions.apply(d_mainScene, Filters.reject(
                ISceneRenderOptions.SOLID_POLYGON_OFFSET,
                ISceneRenderOptions.DRAW_WIREFRAME,
                ISceneRenderOptions.DRAW_OUTLINES,
                ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE));
        // Main scene never draws wireframe or outlines, whatever the mode says; the elevator scene
        // is then given this same options object, so the two scenes share one set.
        mainOpts.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 2, 2 });
        mainOpts.set(ISceneRenderOptions.DRAW_WIREFRAME, false);
        mainOpts.set(ISceneRenderOptions.DRAW_OUTLINES, false);
        mainOpts.set(ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);

        //elevator scene gets same properties as main scene
        d_elevatorScene.setDrawProps(mainOpts);

        //bkg images
        SceneRenderOptions bkgOpts;
        // Orthographic views get fresh unlit options for background images; perspective views get
        // a clone of the mode options taken at this call, which later option changes do not reach.
        if (d_mainView.getCamera() instanceof OrthoCamera) {
            bkgOpts = new SceneRenderOptions();
            bkgOpts.setLightingEnabled(false);
        } else {
            bkgOpts = d_drawMode.props.clone();
        }
        // Background images never use wireframe or outlines, in either branch.
        bkgOpts.setDrawWireframe(false);
        bkgOpts.setDrawOutlines(false);
        bkgOpts.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 3, 3 });
        d_bgimageScene.setDrawProps(bkgOpts);

        // Actions are set to the mode's values after a 2D/3D switch, so each mode keeps its own
        // checked state.
        d_wireframeAction.setSelected(d_drawMode.props.drawWireframe());
        d_solidAction.setSelected(!d_drawMode.props.drawWireframe());
        d_useSmoothLightingAction.setSelected(d_drawMode.props.useSmoothLighting());
        d_showTexturesAction.setSelected(d_drawMode.props.showMaterials());
        d_showOutlinesAction.setSelected(d_drawMode.props.drawOutlines());
    }

    private void updatePrefs() {
    }

    /**
     * Saves pointer and guide toggles, both modes' render flags and the room coloring; the 3D and
     * 2D values are saved separately whichever mode is active.
     */
    public void savePreferences() {
        final TeciProps prefs = MerlinApp.getApp().getPrefs();

        prefs.set(MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected());
        prefs.set(MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected());

        prefs.set(MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp3d, d_drawMode3d.props.useSmoothLighting());

        prefs.set(MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp2d, d_drawMode2d.props.useSmoothLighting());

        // prefId is saved, not the ordinal, matching how the constructor reads it back.
        final int colorByOrd = d_dispProps.getColorBy().prefId;
        prefs.set(MerlinPrefs.ColorByProp, colorByOrd);
    }

    /**
     * Applies the color scheme to the background gradient, axes widget, origin marker and snap
     * grid, then refreshes every display manager so object colors are rebuilt.
     */
    public void updateColors(ColorChangedEvent evt) {
        final Color bColor = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
        final Color bColor2 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);
        d_background.setColors(bColor, bColor2);

        // Axes background reuses the first background color with alpha fixed at 0.9.
        float[] axesBackFloat = bColor.getComponents(new float[4]);
        final Color axesBackColor = new Color(axesBackFloat[0], axesBackFloat[1],
                axesBackFloat[2], 0.9f);
        d_axes.setBackgroundColor(axesBackColor);

        d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
        d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
        d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));

        d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));

        Color snapGridColor = d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR);
        Color snapPointColor = d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR);
        d_gridSnapperDisp.setColors(snapGridColor, snapPointColor);

        // Full refresh of all display managers.
        updateAll();
    }

    private void updateAll() {
        d_dispMgr.updateAll();
    }

    /**
     * A manager is refreshed when its declared type is classType or a supertype of it, so
     * updateAll(EgressCorridor.class) reaches a manager declared for an interface EgressCorridor
     * implements, but not managers of unrelated types.
     */
    private void updateAll(Class<?> classType) {
        for(IMerlinDispMgr disp : d_dispMgr.getManagers()){
            if (disp.getType().isAssignableFrom(classType))
                disp.updateAll();
        }
    }

    /**
     * Enables or disables the tool's shared action, which drives its toolbar button too.
     */
    private void setToolEnabled(Tool tool, boolean enabled) {
        d_tools.getToolAction(tool).setEnabled(enabled);
    }

    public Camera getCamera(int i) {
        return d_cameras[i];
    }

    /**
     * Switches the active camera: the running tool is cancelled, the main scene takes the camera
     * itself and every other layer a copy, then draw mode, tool availability, layout, draw
     * options, current tool, grid display and navigation toolbar follow.
     */
    public void setMainCamera(Camera camera) {
        // Tools are cancelled first so none keeps working against the camera being replaced.
        stopCurrentTool();

        // Only the main scene and the axes hold the instance itself; this is what getResetDirs and
        // findChangeViewAction compare against.
        d_mainScene.setCamera(camera);
        d_elevatorScene.setCamera(camera.createCopyCam());
        d_importedGeomScene.setCamera(camera.createCopyCam());
        d_behaviorScene.setCamera(camera.createCopyCam());
        d_bgimageScene.setCamera(camera.createCopyCam());
        d_gridScene.setCamera(camera.createCopyCam());
        d_originScene.setCamera(camera.createCopyCam());
        // The axes follow the real camera so their orientation matches the view.
        d_axes.setBaseCamera(camera);
        d_handleScene.setCamera(camera.createCopyCam());
        d_toolScene.setCamera(camera.createCopyCam());

        final boolean ortho = camera instanceof OrthoCamera;

        // Held under the read lock because updateGridSnapperDisplay and the tool updates read
        // model data.
        d_data.beginRead();
        try {
            // Camera type picks the mode; the mode's remembered tool becomes current again.
            d_drawMode = ortho ? d_drawMode2d : d_drawMode3d;
            d_tools.setCurrentTool(d_drawMode.currentTool);

            //update tools enabledness
            final Plane3d planeXY = new Plane3d(0, 0, 1, 0);
            // Placement tools need the view to look across the XY plane: in front and left views
            // the view vector lies in that plane, so areParallel is true and the tools are
            // disabled; the top view and perspective keep them enabled.
            final boolean canPlacePersonal = !ortho || !Util3D.areParallel(planeXY, camera.getViewVector(), 1e-6);

            setToolEnabled(d_newAgentTool, canPlacePersonal);
            setToolEnabled(d_newAgentRectTool, canPlacePersonal);
            setToolEnabled(d_newDoorTool, canPlacePersonal);
            setToolEnabled(d_openSpacePolyTool, canPlacePersonal);
            setToolEnabled(d_openSpaceRectTool, canPlacePersonal);
            setToolEnabled(d_thinWallTool, canPlacePersonal);
            setToolEnabled(d_wallTool, canPlacePersonal);
            setToolEnabled(d_stairTool2Pt, canPlacePersonal);
            setToolEnabled(d_stairTool1Pt, canPlacePersonal);
            setToolEnabled(d_rampTool2Pt, canPlacePersonal);
            setToolEnabled(d_rampTool1Pt, canPlacePersonal);

            // Layout depends on camera type, so it is rebuilt on every switch.
            updateLayout();
            updateDrawProps();
            updateCurrentTool();
            updateGridSnapperDisplay();
        } finally {
            d_data.endRead();
        }
        // Navigation buttons differ between 2D and 3D, so the toolbar is rebuilt after the switch.
        updateNavToolbar(d_navToolbar);
    }

    private void stopCurrentTool() {
        d_tools.cancelCurrentTool();
    }

    /**
     * Re-applies settings to the current tool as if it had just been chosen.
     */
    private void updateCurrentTool() {
        updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
    }

    /**
     * Configures the incoming tool and records it in the current draw mode; oldTool is not used.
     */
    private void updateCurrentTool(final Tool oldTool, final Tool newTool) {
        // Roam needs the current model bounds each time it is chosen.
        if (newTool == d_modGameRoamTool) {
            final AABox bbox = getModelSceneBounds();
            ((RoamFunc) d_modGameRoamTool.getFunction()).setModelBounds(bbox);
        }

        // CursorTools get the guide and pointer settings and the main view, and become the only
        // entry in the tool layer.
        if (newTool instanceof CursorTool) {
            CursorTool tool = (CursorTool) newTool;
            tool.setGuidesVisible(d_showGuidesAction.isSelected());
            tool.setPointerVisible(d_showPointerAction.isSelected());
            tool.setView(d_mainView);
            d_toolLayer.clear();
            d_toolLayer.add(tool);
        }
        // Stored in whichever mode is active, so switching modes later brings this tool back.
        d_drawMode.currentTool = newTool;
    }

    @Override
    public void colorChanged(final ColorChangedEvent event) {
        // Runs the color update as a UI operation; the flag value 5 is passed through to
        // UIHook.run.
        UIHook.run(null, "ModelView.colorChanged", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                updateColors(event);
                d_renderComp.repaint();
            }},
                /*flags*/5);
    }

    /**
     * Union of the model scenes; grid, origin and tool scenes are left out so overlays do not
     * enlarge the fitted area.
     */
    private AABox getModelSceneBounds(){
        BoundsCalculator boundsCalc = new BoundsCalculator();
        boundsCalc.add(d_mainScene);
        boundsCalc.add(d_elevatorScene);
        boundsCalc.add(d_importedGeomScene);
        boundsCalc.add(d_behaviorScene);
        boundsCalc.add(d_bgimageScene);
        boundsCalc.add(d_handleScene);

        return boundsCalc.getBounds();
    }
    /**
     * Fits only the camera the main view is using to all model bounds.
     */
    public void resetCurrentCamera() {
        resetCameras( d_mainView.getCamera() );
    }

    /**
     * Fits each given camera to the bounds of all model scenes.
     */
    public void resetCameras(Camera... cameras){
        AABox bounds = getModelSceneBounds();
        resetCameras(bounds, cameras);
    }

    /**
     * Fits the active camera to the given objects only.
     */
    public void resetCurrentCamera(Collection<?> objects){
        resetCameras(objects, d_mainView.getCamera());
    }

    /**
     * Empty collection falls back to the full model bounds; otherwise the box is the union of each
     * geometry source's bounds plus each agent display manager's box for the given occupants.
     */
    public void resetCameras(Collection<?> objects,
            Camera... cameras){
        if(objects.isEmpty()){
            resetCameras(cameras);
        } else {
            AABox box = new AABox();
            // Objects that are not geometry sources are skipped here; occupants are handled next.
            for(IMerlinGeomSrc geomSrc : theUtil.filter(objects, IMerlinGeomSrc.class)){
                box.add(geomSrc.getBounds());
            }

            //compute bounds for occupants, if any specified
            IFilteredCollection<EgressAgent> agents = theUtil.filter(objects, EgressAgent.class);
            // Every agent display manager contributes a box for the same occupant collection.
            for(AgentDispMgr mgr : MerlinUtil.filter(d_dispMgr.getManagers(), AgentDispMgr.class)){
                box.add(mgr.getBoundingBox(agents));
            }

            resetCameras(box, cameras);
        }
    }

    /**
     * Copies the bounds once, then again per camera, so whatever ensureValidForReset does to one
     * camera's box stays with that camera.
     */
    private void resetCameras(AABox boundsMeters, final Camera... cameras) {
        AABox bounds = new AABox(
                boundsMeters.getMinX(), boundsMeters.getMinY(), boundsMeters.getMinZ(),
                boundsMeters.getMaxX(), boundsMeters.getMaxY(), boundsMeters.getMaxZ());
        for (Camera c : cameras) {
            // The value 5.0 is passed to ensureValidForReset for every camera alike.
            AABox camBounds = new AABox(bounds);
            c.ensureValidForReset(camBounds, 5.0);
            Pair<Vector3d, Vector3d> dirs = getResetDirs(c);
            // The pair holds (up, view) while reset takes view first, hence v2 before v1.
            c.reset(dirs.v2, dirs.v1, camBounds, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    /**
     * Returns (up, view) for a camera: the stored pair for the three orthographic views, a
     * computed pair for perspective, and the top-view pair for any camera not in d_cameras.
     */
    private Pair<Vector3d, Vector3d> getResetDirs(final Camera c) {
        int camIndex = -1;
        for (int i = 0; i < d_cameras.length; i++) {
            if (c == d_cameras[i]) {
                camIndex = i;
                break;
            }
        }

        // Perspective with the roam tool current looks along +Y with +Z up, a level view;
        // otherwise it looks down -Z with +Y up like the top view.
        if (camIndex != -1) {
            if (camIndex == CAM_PERSP) {
                Vector3d up = null;
                Vector3d view = null;

                if (d_tools.getCurrentTool() == d_modGameRoamTool) {
                    view = new Vector3d(0, 1, 0);
                    up = new Vector3d(0, 0, 1);
                } else {
                    view = new Vector3d(0, 0, -1);
                    up = new Vector3d(0, 1, 0);
                }

                return new Pair<Vector3d, Vector3d>(up, view);
            } else
                return d_camResetDirs[camIndex];
        } else
            return new Pair<Vector3d, Vector3d>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
    }

    /**
     * Refits the active camera to all model bounds, keeping its view direction.
     */
    public void fillCamera() {
        AABox bounds = getModelSceneBounds();
        fillCameras(bounds, d_mainView.getCamera());
    }

    /**
     * Like resetCameras but uses fillView, which keeps each camera's orientation.
     */
    public void fillCameras(AABox boundsMeters, final Camera... cameras) {
        for (Camera c : cameras) {
            AABox camBounds = new AABox(boundsMeters);
            c.ensureValidForReset(camBounds, 5.0);
            c.fillView(camBounds, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    public UIHook getResetViewOp() {
        return d_resetAllHook;
    }

    public UIHook getResetViewToSelOp() {
        return d_resetToSelectedHook;
    }

    /**
     * Refreshes managers whose type is IEgressComp or a supertype of it.
     */
    public void updateEgressColors() {
        updateAll(IEgressComp.class);
    }

    /**
     * Grid and origin are shown only in orthographic views and only when their toggles are
     * checked; the grid snapper is added to the model's locator whenever either is shown.
     */
    private void updateGridSnapperDisplay() {
        final boolean isOrtho = d_mainView.getCamera() instanceof OrthoCamera;
        // In perspective both are false, so grid and origin are removed and snapping stops.
        final boolean showGrid = isOrtho && d_showSnapGridAction.isSelected();
        final boolean showAxes = isOrtho && d_showOriginAction.isSelected();
        final boolean needsSnapper = showGrid || showAxes;
        if (showGrid)
            d_gridScene.addRenderableObjects(d_gridSnapperDisp);
        else
            d_gridScene.removeRenderableObjects(d_gridSnapperDisp);
        if (showAxes)
            d_originScene.addRenderableObjects(d_origin);
        else
            d_originScene.removeRenderableObjects(d_origin);
        // Added to or removed from the shared locator, which is model state, so callers hold a
        // lock.
        if (needsSnapper)
            d_data.geomLocation.getLocator().add(d_gridSnapper);
        else
            d_data.geomLocation.getLocator().remove(d_gridSnapper);
        // Origin on with grid off snaps only to the origin; for example in the top view with the
        // grid unchecked and origin checked, setOriginOnly gets true.
        d_gridSnapper.setOriginOnly(showAxes && !showGrid);
        d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
    }

    private class TestAction extends guiAction{

        BufferedReader r = null;
        public TestAction() {
            super("Test");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if(r == null){
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                if(clip.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    try {
                        String dataString = (String) clip.getContents(this).getTransferData(DataFlavor.stringFlavor);
                        r = new BufferedReader(
                                new StringReader(dataString)
                                );
                    } catch (Exception e1) {
                        System.out.println("no clipboard text available");
                        return;
                    }
                }
            }

            parseCB();
        }

        private void parseCB() {
            String l;
            try {
                l = r.readLine();
                if(l == null){
                    r = null;
                    return;
                }
                parseLine(l);

                resetCurrentCamera();
                d_renderComp.redraw();
                if(!r.ready()){
                    JOptionPane.showMessageDialog(null, "Done");
                }
            } catch (IOException ex) {
            }
        }

        private void parseLine(String l) {
        }
    }

    /**
     * Camera switch button: each instance holds one CAM_* index and installs that predefined
     * camera when selected.
     */
    private class ChangeViewListener extends AMerlinBoolAction {
        private int d_camera;

        public ChangeViewListener(final String name, final String desc,
                final String iconFN, final int camera) {
            // Icons are loaded from the system class loader's resources by path.
            super(/*modify*/false, name, /*selected*/false, new ImageIcon(ClassLoader.getSystemResource(iconFN)));
            putValue(Action.SHORT_DESCRIPTION, desc);
            d_camera = camera;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            // Deselection is ignored; the button that becomes selected does the switch.
            if (!selected)
                return;
            setMainCamera(d_cameras[d_camera]);
            d_renderComp.repaint();
        }
    }

    /**
     * Asks for a new snap grid spacing and stores it in the model's view properties as an undoable
     * edit; update(Events) then carries it into the grid snapper.
     */
    private static class EditSketchGridSpacingOp extends AMerlinOp {
        @Override
        public void run(final MerlinApp app, final MerlinData data) {
            UnitDouble spacing;
            // Only the current value is read under lock; the lock is released before the modal
            // dialog opens.
            data.beginRead();
            try {
                spacing = data.viewProps.get(ViewProps.SKETCH_GRID_SPACING);
            } finally {
                data.endRead();
            }
            // The field accepts only a length above zero meters.
            final ValueField field = MerlinValueFields.udFld(
                    UnitDoubleVR.above(0., SI.METER, false), 0);
            final guiInputDlg dlg = new guiInputDlg(MerlinApp.getApp()
                    .getMainFrame(), Intl.intl("Edit Snap Grid"), Intl
                    .intl("Snap grid spacing:"), field, spacing, UnitDouble.class);

            // Cancel, or a null value, leaves the spacing unchanged.
            if (dlg.doModal() != guiDialog.OK)
                return;

            final UnitDouble uspacing = (UnitDouble) dlg.getValue();
            if (uspacing == null)
                return;
            // Write lock and undo group wrap the change; Undo.end runs in finally before the lock
            // is released.
            data.beginWrite();
            Undo.begin(Intl.intl("Edit Snap Grid"));
            try {
                Undo.insertUndoEntry_restore(data, data.viewProps);
                // The view properties are recorded for undo before the new spacing is set.
                data.viewProps.setIfNotDefault(ViewProps.SKETCH_GRID_SPACING, uspacing);
            } finally {
                Undo.end(data);
                data.endWrite();
            }
        }
    }

    /**
     * Fill View operation: refits the active camera under the read lock and repaints.
     */
    private class FillViewAction extends AMerlinOp{
        @Override
        public void run(MerlinApp app, MerlinData data) {
            data.beginRead();
            try {
                fillCamera();
            } finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * Reset All operation: fits the active camera to all model bounds under the read lock.
     */
    private class ResetToAllObjectsAction extends AMerlinOp{
        public ResetToAllObjectsAction(){}
        @Override
        public void run(MerlinApp app, MerlinData data) {
            data.beginRead();
            try {
                resetCurrentCamera();
            } finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    private class ResetToSelectedObjectsAction extends AMerlinOp{

        public ResetToSelectedObjectsAction() {
        }

        @Override
        public void run(MerlinApp app, MerlinData data) {
            // Uses the deep selection of geometry sources, so children of selected groups count;
            // an empty result falls back to all model bounds.
            data.beginRead();
            try {
                //get deep selection
                Collection<IMerlinGeomSrc> selected = data.selection.getDeepSelected(IMerlinGeomSrc.class);
                resetCurrentCamera(selected);
            } finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * Base for view toggles that change a render setting: setProp runs under the read lock with a
     * wait cursor, then the view repaints and native work is flushed.
     */
    private abstract class SetPropAction extends AMerlinBoolAction{

        public SetPropAction(boolean selected, String name, String icon2) {
            super(/*modify*/false, name, selected, icon2 == null ? null : new ImageIcon(ClassLoader.getSystemResource(icon2)));
            putValue(Action.SHORT_DESCRIPTION, name);
        }

        protected abstract void setProp(boolean enabled);

        @Override
        protected void work(MerlinData data, boolean selected) {
            // setProp may touch many renderables, hence the wait cursor around it.
            Application.getApp().beginWaitCursor();
            data.beginRead();
            try {
                setProp(selected);
            } finally {
                data.endRead();
            }
            repaint();
            // Flushes native work so the change appears before the wait cursor ends.
            Native.manager.flush();
            Application.getApp().endWaitCursor();
        }
    }

    /**
     * One of the Wireframe/Solid pair; d_wireframe is the value this action writes, true for
     * Wireframe and false for Solid.
     */
    private class UseWireframeAction extends BooleanAction{
        private final boolean d_wireframe;

        public UseWireframeAction(String name, String desc, boolean selected, String iconFN, boolean wierframe) {
            super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconFN)));
            putValue(Action.SHORT_DESCRIPTION, desc);
            d_wireframe = wierframe;
        }

        @Override
        protected void stateChanged() {
            // Acts only on selection, so the other action of the pair becoming deselected does not
            // undo the change.
            if(isSelected()){
                d_drawMode.props.setDrawWireframe(d_wireframe);
                d_renderComp.repaint();
            }
        }
    }

    /**
     * Materials, outlines and smooth lighting toggles write into d_drawMode.props, so they affect
     * whichever mode is active when clicked.
     */
    private class ShowTexturesAction extends SetPropAction{
        public ShowTexturesAction(boolean wire) {
            super(wire, Intl.intl("Show Materials"), "merlin/icons/textures.png");
        }

        @Override
        protected void setProp(boolean enabled) {
            d_drawMode.props.setShowMaterials(enabled);
        }
    }

    private class ShowOutlinesAction extends SetPropAction{
        public ShowOutlinesAction(boolean wire) {
            super(wire, Intl.intl("Show Object Outlines for Imported Geometry"), "merlin/icons/outlines.png");
        }

        @Override
        protected void setProp(boolean enabled) {
            d_drawMode.props.setDrawOutlines(enabled);
        }
    }

    private class UseSmoothLightingAction extends SetPropAction{
        public UseSmoothLightingAction(boolean wire) {
            super(wire, Intl.intl("Use Smooth Lighting"), "merlin/icons/shaded.png");
        }

        @Override
        protected void setProp(boolean enabled) {
            d_drawMode.props.setSmoothLightingEnabled(enabled);
        }
    }

    /**
     * Guide and pointer toggles: updateCurrentTool reads their selected state when reconfiguring
     * the current tool.
     */
    private class ToolUpdateBoolAction extends AMerlinBoolAction{

        public ToolUpdateBoolAction(String label, boolean sel) {
            super(/*modify*/false, label, sel);
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            data.beginRead();
            try {
                updateCurrentTool();
            } finally {
                d_data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * Visibility toggle for one object type: unchecking registers d_filter for d_type in the
     * model's display filter, checking removes it; this is a model change and takes the write
     * lock.
     */
    private class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction{

        private final Class<T> d_type;
        private final Predicate<T> d_filter;

        public FilterAction(String label, Icon icon, boolean selected,
                Class<T> type, Predicate<T> filter) {
            // Constructed with modify true, unlike the render toggles.
            super(/*modify*/true, label, selected, icon);
            d_type = type;
            d_filter = filter;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            Application.getApp().beginWaitCursor();
            data.beginWrite();
            try {
                //swap it - uncheck means 'filtered out'
                if(!selected){
                    // An unchecked box means the predicate is registered.
                    data.displayFilter.registerFilter(d_type, d_filter);
                } else {
                    data.displayFilter.removeFilter(d_type, d_filter);
                }
            } finally {
                data.endWrite();
            }
            Application.getApp().endWaitCursor();
        }

        /**
         * Syncs the checkbox from the model: checked exactly when this action's predicate is not
         * registered.
         */
        public void update(MerlinData data) {
            setSelected(!data.displayFilter.isRegisteredFilter(d_type, d_filter));
        }
    }

    /**
     * Toggles a door draw-option bit in the display props and refreshes corridor and connector
     * displays.
     */
    private class DoorDrawOptionsAction extends AMerlinBoolAction{
        private final int d_options;

        public DoorDrawOptionsAction(String label, int options, boolean selected) {
            super(/*modify*/false, label, selected, null);
            d_options = options;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            d_dispProps.setDoorDrawOptions(d_options, selected);
            // Both corridor and connector managers are refreshed for a door option change.
            updateAll(EgressCorridor.class);
            updateAll(IEgressConnector.class);
            repaint();
        }
    }

    /**
     * Toggles a stair/ramp draw-option bit and refreshes only corridor displays.
     */
    private class CorrDrawOptionsAction extends AMerlinBoolAction{
        private final int d_options;

        public CorrDrawOptionsAction(String label, int options, boolean selected) {
            super(/*modify*/false, label, selected, null);
            d_options = options;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            d_dispProps.setStairDrawOptions(d_options, selected);
            updateAll(EgressCorridor.class);
            repaint();
        }
    }

    /**
     * Snap grid and origin toggles: both re-run updateGridSnapperDisplay, which changes the
     * model's locator, so the write lock is taken.
     */
    private class UpdateSnapGridAction extends AMerlinBoolAction {
        public UpdateSnapGridAction(String label, boolean selected) {
            super(/*modify*/true, label, selected);
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            // The locator belongs to the model, hence beginWrite rather than beginRead.
            data.beginWrite();
            try {
                updateGridSnapperDisplay();
            } finally {
                data.endWrite();
            }
            // Repaint is handed to data.ui rather than called directly.
            data.ui(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }
    }

    /**
     * Predicate that is true for objects that are not descendants of the given root in the model
     * hierarchy.
     */
    private static class DescendentFilter<T extends IMerlinObj>
    implements Predicate<T> {
        private final MerlinData d_data;
        private final IMerlinObj d_root;

        public DescendentFilter(final MerlinData data, final IMerlinObj root) {
            d_data = data;
            d_root = root;
        }

        @Override
        public boolean test(final T obj) {
            // For imported geometry the root is d_data.sceneGeom, so objects under it test false
            // and every other ImportedGeom tests true.
            return !d_data.hierarchy.isDescendent(d_root, obj);
        }
    }

    /**
     * Tool props for planar geometry builders; uses the short MerlinToolPropsInfo constructor, so
     * these tools draw in the main scene and clear the selection on activation.
     */
    private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends MerlinToolPropsInfo<T> {
        public GeomToolPropsInfo(MerlinTool<T> tool, APropEditPanel<T> panel,
                IPropsDisplay<T> display, T builder) {
            super(tool, panel, display, builder);
        }

        @Override
        public void activate() {
            super.activate();
        }
    }

    /**
     * Tool props that also own a props object; on activation that one object is handed to the
     * tool, its editor panel and its display, so all three edit and show the same values.
     */
    private class MerlinToolPropsInfo<PropType extends MerlinProps> extends ToolPropsInfo{
        public final PropType d_props;
        public final IPropsDisplay<? super PropType> d_propDisp;

        public MerlinToolPropsInfo(MerlinTool<PropType> tool,
                APropEditPanel<PropType> panel,
                IPropsDisplay<? super PropType> display,
                PropType props) {
            // Default form: main scene, and the selection is cleared when the tool is activated.
            this(d_mainScene, tool, panel, display, props, /*clearSel*/true);
        }

        /* @param clearSel - clear the selection whenever this tool
         * is activated
         */
        public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool,
                APropEditPanel<PropType> panel,
                IPropsDisplay<? super PropType> d_propDisp,
                PropType props, boolean clearSel) {
            // The display object comes from the props display when one is given, otherwise there
            // is none.
            super(scene, tool, panel, d_propDisp != null ? d_propDisp.getDisplay() : null,
                    clearSel
                    );
            d_props = props;
            // The parameter shares the field's name, so the explicit this is needed to set the
            // field.
            this.d_propDisp = d_propDisp;
        }

        /**
         * Each of tool, editor and display is given d_props only when present.
         */
        @SuppressWarnings("unchecked")
        public void setProps(){
            //update values
            if(d_tool != null){
                ((MerlinTool<PropType>)d_tool).setProps(d_props);
            }
            if(d_editor != null){
                ((APropEditPanel<PropType>)d_editor).setProps(d_props);
            }
            if(d_propDisp != null){
                d_propDisp.setProps(d_props);
            }
        }

        /**
         * Props are pushed before the base activation shows the editor and display objects.
         */
        @Override
        public void activate(){
            setProps();
            super.activate();
        }

        @Override
        public void deactivate(){
            super.deactivate();
        }
    }

    /**
     * Action for the selection panel that forwards enabled state, values and listeners to a tool's
     * own action, so the panel's button mirrors the toolbar button; performing it toggles that
     * tool action.
     */
    private static class SelPanelToolAction extends guiAction {
        public final ToolManager.ToolAction action;

        public SelPanelToolAction(ToolManager.ToolAction toolAction) {
            // Pressing the button flips the tool action's selected state.
            super("", null, e -> toolAction.setSelected(!toolAction.isSelected()));
            action = toolAction;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            action.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            action.removePropertyChangeListener(l);
        }

        @Override
        public Object getValue(String key) {
            return action.getValue(key);
        }

        @Override
        public void putValue(String key, Object newValue) {
            // action is still null while the superclass constructor runs, so a putValue made then
            // is dropped instead of forwarded.
            if (action != null) {
                action.putValue(key, newValue);
            }
        }

        @Override
        public boolean isEnabled() {
            return action.isEnabled();
        }

        @Override
        public void setEnabled(boolean b) {
            action.setEnabled(b);
        }

        /**
         * Exposes the tool behind the wrapped action.
         */
        public Tool getTool() {
            return action.getTool();
        }
    }

    /**
     * One room-coloring mode; selecting it sets the display props' ColorBy and recolors egress
     * components.
     */
    private class ColorByAction extends AMerlinBoolAction{
        private final MerlinDispProps.ColorBy d_colorByType;

        public ColorByAction(MerlinDispProps.ColorBy colorByType) {
            super(/*modify*/false, colorByType.desc, /*selected*/false);
            putValue(Action.SHORT_DESCRIPTION, colorByType.longDesc);
            d_colorByType = colorByType;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            // Only the newly selected action does work; deselection of the previous one is
            // ignored.
            if(!selected) return;

            data.beginRead();
            try {
                setMode();
            } finally {
                data.endRead();
            }

            repaint();
        }

        /**
         * Sets the mode, then rebuilds egress component colors through updateEgressColors.
         */
        private void setMode() {
            d_dispProps.setColorBy(d_colorByType);
            updateEgressColors();
        }
    }

    /**
     * Occupant appearance option; d_type is handed to the agent renderer when selected.
     */
    private class SetEntityTypeAction extends SetPropAction{
        private final int d_type;

        public SetEntityTypeAction(final String name,
                final boolean selected, final int type) {
            super(selected, name, null);
            d_type = type;
        }

        @Override
        protected void setProp(boolean enabled) {
            // Deselection is ignored so only the newly chosen type is applied.
            if (!enabled) return;
            
            d_agentRenderer.setAgentType(d_type);
        }
    }
    
    /**
     * Occupant coloring option; d_type goes to setAgentColorBy when selected, and deselection is
     * ignored.
     */
    private class SetColorOccsByAction extends SetPropAction{
        private final int d_type;

        public SetColorOccsByAction(final String name,
                final boolean selected,
                final int type) {
            super(selected, name, null);
            d_type = type;
        }

        @Override
        protected void setProp(boolean enabled) {
            if (!enabled) return;
            d_agentRenderer.setAgentColorBy(d_type);
        }
    }

    /**
     * Mesh triangle visibility toggle; starts unchecked and hides the triangles as soon as it is
     * built.
     */
    private class DisplayVisToggleAction extends AMerlinBoolAction{
        public DisplayVisToggleAction() {
            super(/*modify*/false, Intl.intl("Show Mesh Triangles"), /*selected*/false);
            // Keeps the display in line with the unchecked initial state.
            d_navMeshTris.setVisible(false);
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            data.beginRead();
            try{
                d_navMeshTris.setVisible(selected);
            } finally {
                data.endRead();
            }
            repaint();
        }
    }

    /**
     * Metadata stored with each modal tool: the scene for its display objects, its editor, and
     * whether activation clears the selection; the tool-change listener calls activate and
     * deactivate.
     */
    private class ToolPropsInfo{
        public final ModelScene d_scene;
        public final Tool d_tool;
        public final IPropEditor d_editor;
        public final IMerlinDisplay d_display;
        public final boolean d_clearSelOnActivate;

        public ToolPropsInfo(Tool tool,
                IPropEditor panel, IMerlinDisplay display) {
            // Short form uses the main scene and clears the selection on activation.
            this(d_mainScene, tool, panel, display, true);
        }

        public ToolPropsInfo(ModelScene scene, Tool tool,
                IPropEditor panel, IMerlinDisplay display,
                boolean clearSel) {
            d_scene = scene;
            d_tool = tool;
            d_editor = panel;
            d_display = display;
            d_clearSelOnActivate = clearSel;
        }


        /**
         * Shows this tool's editor and adds its display objects to the scene; a null editor is
         * passed to setEditor as is.
         */
        public void activate(){
            d_toolPropsPanel.setEditor(d_editor);
            if(d_display != null){
                d_scene.addObjects(d_display.getDisplayObjs());
            }
        }

        /**
         * Removes the same display objects from the same scene that activate added them to.
         */
        public void deactivate(){
            if(d_display != null){
                d_scene.removeObjects(d_display.getDisplayObjs());
            }
        }
    }

    /**
     * Everything one animation run attached to the session: start adds animators, then observers,
     * then connects views before starting the session; stop ends the session first and then undoes
     * each step in reverse order.
     */
    private static class TimeAnimInfo {
        public final MVAnimSession session;
        public final Optional<Component> timeView;
        public final List<IEventObserver> observers;
        public final List<IAnimView> views;
        public final List<Integer> status;
        public final List<IAnimator> animators;

        /**
         * Holds the lists as given; start and stop walk these same lists, so what stop detaches is
         * exactly what start attached.
         */
        public TimeAnimInfo(MVAnimSession session, Optional<Component> timeView,
                List<IEventObserver> observers, List<IAnimView> views,
                List<Integer> status, List<IAnimator> animators) {
            this.session = session;
            this.timeView = timeView;
            this.observers = observers;
            this.views = views;
            this.status = status;
            this.animators = animators;
        }

        /** Points all the parts of the animation system so that
         *  the animation controls the simulation.
         */
        private void start() {
            // sim actions bound to the animation session
            animators.forEach(session::addAnimator);

            // changes to the animation session state reflect in simulation state
            observers.forEach(session.getEvents()::addObserver);

            // animation changes
            views.forEach(IAnimView::connect);

            // Once listeners are added, inform session it has started
            session.start();
        }

        /** Reverses the effects of {@link #start()}.
         */
        private void stop() {
            // Let all interested parties know the session has ended
            session.stop();

            // disconnect animation from everything
            views.forEach(IAnimView::disconnect);

            // stop changes to the animation session state changing simulation
            observers.forEach(session.getEvents()::removeObserver);

            // stop sim actions being bound to the animation session
            animators.forEach(session::removeAnimator);
        }
    }
}
