/*
 * Builds and runs the main desktop window: the constructor registers resource and native library
 * folders, starts logging and crash handling, probes the graphics adapter, loads colors and the
 * saved unit system, then assembles the toolbar, floor selector, tree view and 3D model view in a
 * split pane and installs the menu bar. Work that needs the frame in place (license check, update
 * check, material scan, opening a file named on the command line) is deferred to the event thread
 * with invokeLater. Preferences are layered from a program-wide file and a per-user file and
 * written back through savePreferences. Quitting runs as an AMerlinOp so running simulations and
 * unsaved changes are dealt with before the base class shuts down. Static helpers build the
 * context menu from whichever hooks are enabled and bind key strokes that throw on purpose to
 * exercise crash handling.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.ImportedGeomOpts;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewCameraTour;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.OrientOnAction;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectChildren;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowFile;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.StopCameraTourPreview;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.nativebuffered.RenderWindow;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class MerlinApp extends Application {
	/**
	 * Model shared by every view and action; the title updater observes its events and the quit
	 * path reads its modified flag.
	 */
	private final MerlinData d_data;
	/**
	 * Color settings, loaded from the application properties in the constructor and stored back to
	 * them in savePreferences.
	 */
	private final MerlinColors d_colorMgr;
	private final TreeView d_tv;
	private final ModelView d_mv;
	/**
	 * Recent-files menu; filled from the properties at startup and stored back into them by the
	 * quit op, ahead of the base class shutdown.
	 */
	private final RecentFilesAction d_recentFilesAction;
	/**
	 * Search path for the help PDFs, tried in order: the working folder, doc, then the results doc
	 * folder; createHelpMenu resolves file names against it.
	 */
	private final ResourcePaths d_docPaths;
	private final JToolBar d_toolbar;

	private guiFileChooser d_fileChooser = null;

	public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";

	/**
	 * Registered on the model's events in the constructor so the frame title follows the file name
	 * and the unsaved state.
	 */
	private final TitleUpdater d_titleUpdater = new TitleUpdater();

	/**
	 * Implemented in native code, so they can only be called once the JNI library loaded by
	 * loadLibraries is present.
	 */
	private static native void setNativeInstallDir(String dir);
	private static native void addNativeResourceDir(String resDir);

	// Accelerator used for UI testing assertions; triggers an unhandled exception in the EDT
	// ctrl+alt+key
	public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(
			KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

	/**
	 * One instance serves as both the input-map key and the action-map value for the ctrl+alt+F6
	 * binding made in createMainMenuBar.
	 */
	private static final AWTCrashAction AWT_CRASH_PATHFINDER = new AWTCrashAction();


	// Accelerator used for UI testing; triggers a worker thread exception
	// ctrl+alt+key
	public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(
			KeyEvent.VK_F7, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

	/**
	 * ctrl+alt+F8, bound to WorkerAWTCrashAction, whose hook is created with UIHook.AWT, so a
	 * throw on that run path can be tested as well.
	 */
	public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(
			KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

	/**
	 * Steps run in a fixed order: paths, logging and crash handling come first so failures while
	 * building the UI are caught, the adapter probe runs before any view exists, and the menu bar
	 * is built after the toolbar and views it draws on.
	 */
	public MerlinApp(String[] args) {
		super("Pathfinder", args);

		// Each entry is tried in turn when a help file is looked up, e.g. users_guide.pdf is
		// searched for in the working folder, then doc, then the results doc folder.
		d_docPaths = new ResourcePaths(this, new String[] { "", "doc", "../Results/doc/Pathfinder" });

		// each dir is also registered as a native resource dir
		Stream.of("../Results/lib",
				"../thunderheadeng/lib").forEach((d) -> {
			// Each folder goes on both the Java resource path and the native resource path, so
			// either side can find files there.
			getResourcePaths().addDir(d);
			addNativeResourceDir(d);
		});

		OutputLog.begin("Pathfinder");
		// The hook closes the log on any JVM exit, including the System.exit call in checkLicense.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> OutputLog.end()));

		// Popups and tooltips are forced to be heavyweight windows, which Swing can draw over
		// heavyweight or native components such as the 3D view; tooltips also stay up for 20
		// seconds.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setDismissDelay(20000);

		CrashCatcher.install("Pathfinder", String.format("%s %s", "2018.2.0417", Version.BITS),
		                     CrashHandler.INSTANCE, 3, new Thread[0]);

		// The native side gets the install folder with a trailing backslash appended, e.g. C:\App
		// becomes C:\App\.
		setNativeInstallDir(getInstallDir() + "\\");
		// Called before ModelView is created, so any graphics preferences it rewrites are already
		// set when the views are built.
		detectVideoAdapter();
		getMainFrame().setTitle(Version.BASE_TITLE);

		// A missing or unreadable icon only prints a stack trace; startup continues with the
		// default frame icon.
		try {
			getMainFrame().setIconImages(Arrays.asList(new BufferedImage[]{
					ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_16x16.png")),
					ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_40x40.png"))
			}));
		} catch (Throwable error) {
			error.printStackTrace();
		}

		d_colorMgr = new MerlinColors();
		// Colors must be loaded before ModelView is constructed, because the view is handed this
		// manager.
		d_colorMgr.load(d_props);

		d_data = new MerlinData(true);

		// English units are chosen only when the stored name equals the English system's name; a
		// missing key or any other value falls back to SI.
		String usVal = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
		if ((usVal != null) && usVal.equals(EnglishUS.getInstance().getSystemName())) {
			d_data.setInitialUnitSystem(EnglishUS.getInstance());
		} else {
			d_data.setInitialUnitSystem(SIUS.getInstance());
		}

		// Created before the menu bar, which inserts this action's submenu into the File menu.
		d_recentFilesAction = new RecentFilesAction(d_data);
		d_recentFilesAction.init(d_props);

		d_toolbar = createMainToolbar();

		// The model view and the tree view both take the same model, so an edit made in one is
		// shown by the other through its events.
		d_mv = new ModelView(d_data, d_colorMgr);
		d_tv = new TreeView(d_data);
		JScrollPane treeViewScrollPane = new JScrollPane(d_tv);
		// The horizontal bar always shows, so long names in the tree can be scrolled rather than
		// clipped.
		treeViewScrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.setName("MerlinApp.treePanel");

		JPanel northTreePanel = new JPanel(new BorderLayout());
		JPanel floorCombo = new JPanel(new GridBagLayout());
		// Grid row of two cells: the label keeps its size at column 0 while the floor combo at
		// column 1 takes all extra width (weightx 1.0).
		GridBagUtil.add(floorCombo, new guiLabel(Intl.intl("Floor:")),
				0, 0, 1, 1, 6, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(floorCombo, new FloorComboBox(d_data), 1, 0, 1, 1, 6, 0, 6, 6,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

		JToolBar treeToolbar = new JToolBar(JToolBar.HORIZONTAL);
		treeToolbar.add(d_tv.getAutoExpandButton());
		treeToolbar.addSeparator();
		treeToolbar.add(d_tv.getCollapseAllButton());
		treeToolbar.add(d_tv.getExpandAllButton());
		treeToolbar.setFloatable(false);
		Utils.noToolBarFocus(treeToolbar);

		northTreePanel.add(floorCombo, BorderLayout.NORTH);
		northTreePanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		northTreePanel.add(treeToolbar, BorderLayout.SOUTH);

		treePanel.add(northTreePanel, BorderLayout.NORTH);
		treePanel.add(treeViewScrollPane, BorderLayout.CENTER);

		createMainMenuBar();
		JComponent mv = d_mv.getMainPanel();

		Container contentPane = getMainFrame().getContentPane();

		JPanel details3D = new JPanel(new BorderLayout());
		details3D.setName("MerlinApp.panel3dCont");
		details3D.add(mv, BorderLayout.CENTER);

		// Continuous layout redraws both sides while the divider is dragged; the tree side starts
		// 200 pixels wide.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel,
				details3D);
		splitPane.setName("MerlinApp.splitPane");
		splitPane.setDividerLocation(200);
		splitPane.setDividerSize(9);

		contentPane.add(d_toolbar, BorderLayout.NORTH);
		contentPane.add(splitPane, BorderLayout.CENTER);

		// Registered last, after every component exists, so an event fired during setup cannot
		// reach a frame that is still being assembled.
		d_data.getEvents().addObserver(d_titleUpdater);

		// Runs on the event thread after the constructor returns, in this order: license, prefs,
		// update check, material scan, then the initial file, so a file is never opened before the
		// license is settled or the materials are scanned.
		SwingUtilities.invokeLater(() -> {
			checkLicense();

			// force load of prefs
			MerlinPrefs.instance();

			// check for new version
			if(getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP)) {
				// A constructor failure leaves the dialog null, and the update check is then
				// skipped without stopping startup.
				CheckForUpdatesDlg trialCheckForUpdatesDlg = null;
				try {
					trialCheckForUpdatesDlg = new CheckForUpdatesDlg(getMainFrame(),
							getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (trialCheckForUpdatesDlg != null) {
					// The dialog shows only when a newer version exists and the server could be
					// reached; the start-up check setting is saved only when doModal returns 1.
					if (!trialCheckForUpdatesDlg.isUpToDate() && trialCheckForUpdatesDlg.isConnected()
							&& (trialCheckForUpdatesDlg.doModal() == 1)) {
						getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP,
								trialCheckForUpdatesDlg.isCheckOnStart());
					}
				}
			}

			// Scans the material database under the model's write lock, then clears the modified
			// flag and fires MODIFIED_CHANGED and MODEL_RESET so the title and views refresh while
			// the fresh model still counts as unchanged.
			AMerlinOp matScan = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					data.beginWrite();
					try {
						data.materials.scan();
						data.modified = false;
						data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
						data.getEvents().changed(data, MerlinData.MODEL_RESET);
					}finally {
						// Releasing the lock in finally keeps a failing scan from leaving the
						// model locked for later operations.
						data.endWrite();
					}
				}
			};
			// The op is handed to UIHook.run with the description shown for the task and a final
			// argument of 0.
			UIHook.run(null, String.format("Scanning material database"), matScan, 0);

			// procArgs also applies any -sz window size, so sizing happens here on the event
			// thread, once the frame exists.
			File initFile = procArgs(args);
			if (initFile != null) {
				AMerlinOp opn = new AMerlinOp() {
					@Override
					public void run(MerlinApp app, MerlinData data) {
						// The folder preference gets the file's absolute path, so the next open
						// dialog starts next to this file.
						Open.open(MerlinApp.this, getData(), initFile.getPath());
						MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, initFile.getAbsolutePath());
					}
				};
				UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()), opn, 0);
			}
		});
	}

	/**
	 * Two layers: the program-wide file provides defaults and the per-user file overrides them,
	 * because the user TeciProps is built on top of defaultPrefs. Either file may be absent, but
	 * an IOException is thrown when both are, leaving the caller with no preferences.
	 */
	public static TeciProps loadAppPreferences() throws IOException {
		TeciProps defaultPrefs = new TeciProps();

		String appDataFileName = getPrefsProgramDataFilename("Pathfinder");

		File appDataPrefsFile = new File(appDataFileName);
		if (appDataPrefsFile.exists()) {
			defaultPrefs.load(new FileInputStream(appDataPrefsFile));
		}

		// Keys not found in the user set are looked up in defaultPrefs.
		TeciProps prefs = new TeciProps(defaultPrefs);

		String userPrefsFileName = getPrefsFilename("Pathfinder");
		File userPrefs = new File(userPrefsFileName);
		if (userPrefs.exists()) {
			prefs.load(new FileInputStream(userPrefs));
		}

		// If there is no app data prefs file, and no user prefs file
		// throw an io exception
		if (!userPrefs.exists() && !appDataPrefsFile.exists()) {
			throw new IOException();
		}

		return prefs;
	}

	@Override
	protected TeciProps loadPreferences() throws IOException {
		return loadAppPreferences();
	}

	/**
	 * True only when the folder holds both one of four named executables (matched without case)
	 * and an entry named lib; e.g. a folder with the executable but no lib scores 1 and fails. A
	 * path that cannot be listed, or is not a folder, returns false.
	 */
	public boolean isInstallFolder(File path) {
		File[] installDirFiles = path.listFiles();

		if (installDirFiles == null) {
			return false;
		}

		int pathfinderEvidenceCount = 0;

		if (Stream.of(installDirFiles).anyMatch(
				f -> f.getName().equalsIgnoreCase("Behemoth.exe") ||
						f.getName().equalsIgnoreCase("Behemoth64.exe") ||
						f.getName().equalsIgnoreCase("Behemoth_d.exe") ||
						f.getName().equalsIgnoreCase("Behemoth64_d.exe"))) {
			pathfinderEvidenceCount++;
		}

		if (Stream.of(installDirFiles).anyMatch(
				f -> f.getName().equalsIgnoreCase("lib"))) {
			pathfinderEvidenceCount++;
		}

		return pathfinderEvidenceCount == 2;
	}

	@Override
	protected void loadSafeModeProps(TeciProps props) {
		super.loadSafeModeProps(props);

		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
		props.set(MerlinPrefs.KEY_USEVERTEXBUFFERS, false);
		props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 33554432L);
		props.set(MerlinPrefs.SCENE_SHADERS, false);
	}

	@Override
	protected void loadLibraries() {
		loadLib("FreeImage");

		try {
			loadLib("Pathfinder_jni");
		} catch (Throwable error) {
			loadLib("jawt");
			loadLib("Pathfinder_jni");
		}
	}

	/**
	 * Runs from the deferred startup block. The license manager is started from the stored license
	 * folder and server settings; when that fails the activation dialog is shown. Any throwable
	 * here ends the process with exit code -1.
	 */
	private void checkLicense() {
		PathfinderLM lm = null;
		try {
			lm = PathfinderLM.getInstance();
			assert(lm != null);

			boolean lmSucceeded = lm.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
			System.out.println(lm.getDescription());
			if (!lmSucceeded) {
				ActivationDlg activationDlg = new ActivationDlg(getMainFrame(), lm);
				activationDlg.doModal();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// Without an authorized license the app quits with exitFromCB false, so the quit op
		// proceeds without asking to confirm terminating simulations.
		if ((lm == null) || !lm.isAuthorized()) {
			quit(false);
			return;
		}

		// Saving at this point keeps any license settings chosen in the activation dialog even if
		// the app later stops abnormally.
		MerlinPrefs.save();
		super.savePreferences();

		// Offers license renewal, with the app name, a support address, the License hook and the
		// value 30 passed to the prompt.
		LicensePrompt.checkRenewPrompt(getActiveFrame(), lm,
		                               "Pathfinder", "www.vendor.example/pathfinder", null, License.UI_HOOK, 30, null);
	}

	/**
	 * Both flags depend only on the system property being present, whatever its value, e.g. -Ddev
	 * or -Ddev=0 both turn dev on.
	 */
	public static boolean isFP() {
		return System.getProperty("fp") != null;
	}

	public static boolean isDev(){
		return System.getProperty("dev")!=null;
	}

	/**
	 * Scans every argument in order. -sz<width>x<height> resizes and centers the active frame,
	 * e.g. -sz1280x720 gives setSize(1280, 720). The first argument not starting with - that names
	 * an existing readable file becomes the file to open; any further file path and every other
	 * dash option is printed as unused.
	 */
	public File procArgs(String[] args){
		File initFile = null;
		for (String arg : args){
			// The length check keeps substring(0,3) from throwing on arguments shorter than three
			// characters such as -s.
			if(arg.length() >= 3 && arg.substring(0,3).equals("-sz")){
				try{
					String size = arg.substring(3, arg.length());
					String[] szArg = size.split("x");
					getActiveFrame().setSize(Integer.parseInt(szArg[0]), Integer.parseInt(szArg[1]));
					getActiveFrame().setLocationRelativeTo(null);
				}catch (NumberFormatException e){e.printStackTrace();}
			}else if (initFile == null && !arg.startsWith("-")) {
				File potentialInitFile = new File(arg);
				if(potentialInitFile.exists() && potentialInitFile.canRead()){
					initFile = potentialInitFile;
				}
			}else{
				System.out.println("Unused Parameter: "+arg);
			}
		}

		return initFile;
	}

	/**
	 * Tests only whether the key has an entry in the preference set, not its value; a stored false
	 * still counts as present.
	 */
	private static <T> boolean test(TypedProp<T> key){
		TeciProps prefs = MerlinPrefs.instance();
		return prefs.containsKey(key.key);
	}

	/**
	 * True when any of the four graphics keys has never been written, e.g. on a fresh profile,
	 * which makes detectVideoAdapter run the capability test again.
	 */
	private static boolean getRetestGraphics(){
		return !test(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10) || !test(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140) || !test(MerlinPrefs.KEY_USEVERTEXBUFFERS)
				|| !test(MerlinPrefs.SCENE_SHADERS);
	}

	/**
	 * Skipped in safe mode, where loadSafeModeProps has already fixed the graphics options.
	 * Otherwise capabilities are tested again when the prefs version is old, when a graphics key
	 * is missing, or when the primary adapter description differs from the one saved last time.
	 */
	private static void detectVideoAdapter(){
		// adapter detection is skipped in safe mode
		if(getApp().isSafeMode()){
			return;
		}

		RenderWindow.Adapter adapter = RenderWindow.detectAdapter();

		MerlinPrefs.Version ver = MerlinPrefs.getVersion();
		// The VER_0002 clause forces a retest on prefs older than that version only when the
		// detected adapter is not NVIDIA.
		boolean retestGraphics = (ver.ordinal() < MerlinPrefs.Version.VER_0001.ordinal())
				|| getRetestGraphics()
				|| (ver.ordinal() < MerlinPrefs.Version.VER_0002.ordinal() && adapter != RenderWindow.Adapter.NVIDIA);

		String savedAdapterDesc = MerlinPrefs.getString(MerlinPrefs.VIDEO_ADAPTER);
		RenderWindow.DeviceInfo deviceInfo = RenderWindow.getPrimaryDisplayAdapterInfo();
		System.out.println("Detected Video Adapter = " + deviceInfo.desc);

		// String equality on the adapter description, so a changed driver or card string forces a
		// new test even when the flags say nothing is stale.
		if(retestGraphics || !deviceInfo.desc.equals(savedAdapterDesc)){
			System.out.print("Testing " + deviceInfo.desc + "...");

			// Each bit of the returned mask is read by testCap; the argument 31 is passed as is.
			int caps = RenderWindow.testCapabilities(31);

			// VP10 skinning is always written as false, while GLSL140 skinning and vertex buffers
			// follow the mask; SCENE_SHADERS is not written here.
			MerlinPrefs.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
			MerlinPrefs.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, testCap(caps, 8));
			MerlinPrefs.set(MerlinPrefs.KEY_USEVERTEXBUFFERS, testCap(caps, 4));

			System.out.printf("done (caps = %d)%n", caps);
			// Saving the description means the test does not repeat on the next start unless the
			// adapter or one of the other conditions changes.
			MerlinPrefs.set(MerlinPrefs.VIDEO_ADAPTER, deviceInfo.desc);
		}
	}

	/**
	 * True only when every bit of testCap is set in caps, e.g. caps 12 with testCap 8 gives 12 & 8
	 * = 8, true, while caps 3 with testCap 4 gives 0, false.
	 */
	private static boolean testCap(int caps, int testCap){
		return (caps & testCap) == testCap;
	}

	/**
	 * Every call returns a new chooser, so no directory or filter chosen in one dialog carries
	 * over to the next.
	 */
	public guiFileChooser getFileChooser() {
		return new guiFileChooser();
	}

	/**
	 * The override hands back a bare bar; the populated bar is built in createMainMenuBar from
	 * super.createMenuBar() and installed on the frame there.
	 */
	@Override
	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	/**
	 * Must run after the toolbar and ModelView exist, since it takes the model view's menu and the
	 * recent-files submenu. Besides the menus it binds the three crash-test key strokes on the
	 * root pane, so they work whichever child has focus.
	 */
	private JMenuBar createMainMenuBar() {
		JMenuBar menuBar = super.createMenuBar();

		JMenu fileMenu = new guiMenu(Intl.intl("&File"));
		fileMenu.add(New.UI_HOOK.getMenuItem());
		fileMenu.add(Open.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(Save.UI_HOOK.getMenuItem());
		fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(WriteMesh.UI_HOOK.getMenuItem());
		fileMenu.add(WriteViews.UI_HOOK.getMenuItem());
		fileMenu.add(WriteVis.UI_HOOK.getMenuItem());
		// Extra entries such as the object export appear only when the dev system property is set,
		// here and in the Model and Results menus.
		if(isDev()){
			fileMenu.add(ExportObj.UI_HOOK.getMenuItem());
		}
		fileMenu.addSeparator();
		fileMenu.add(Import.UI_HOOK.getMenuItem());
		fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(d_recentFilesAction.getMenu());
		fileMenu.addSeparator();
		fileMenu.add(Exit.UI_HOOK.getMenuItem());

		JMenu editMenu = new guiMenu(Intl.intl("&Edit"));
		editMenu.add(Undo.UI_HOOK_UNDO.getMenuItem());
		editMenu.add(Undo.UI_HOOK_REDO.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(Delete.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(FindAction.UI_HOOK.getMenuItem());
		editMenu.add(Hide.UI_HOOK.getMenuItem());
		editMenu.add(Show.UI_HOOK.getMenuItem());
		editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
		editMenu.add(ShowAll.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(EditPreferences.UI_HOOK.getMenuItem());

		JMenu modelMenu = new guiMenu(Intl.intl("&Model"));
		modelMenu.add(NewGroup.MENU_HOOK.getMenuItem());
		modelMenu.addSeparator();
		modelMenu.add(EditObjects.UI_HOOK_LIBRARIES.getMenuItem());
		modelMenu.add(ManageMaterials.UI_HOOK.getMenuItem());
		modelMenu.addSeparator();
		modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
		modelMenu.add(EditObjects.UI_HOOK_PROFILE.getMenuItem());
		modelMenu.add(EditObjects.UI_HOOK_VEHICLE_SHAPE.getMenuItem());
		modelMenu.add(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM.getMenuItem());
		modelMenu.add(NewBehavior.MENU_HOOK.getMenuItem());
		modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
		modelMenu.add(EditObjects.UI_HOOK_OCC_GROUP_TYPES.getMenuItem());
		modelMenu.add(CreateElevator.UI_HOOK.getMenuItem());
		modelMenu.add(NewViewFromCamera.MENU_HOOK.getMenuItem());
		modelMenu.add(NewCameraTour.MENU_HOOK.getMenuItem());
		if(isDev()) {
			modelMenu.add(EditJsonObjs.UI_HOOK.getMenuItem());
		}
		modelMenu.addSeparator();
		modelMenu.add(StopCameraTourPreview.UI_HOOK.getMenuItem());
		modelMenu.addSeparator();
		modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
		modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());

		JMenu simMenu = new guiMenu(Intl.intl("&Simulation"));
		simMenu.add(EditSimParams.UI_HOOK.getMenuItem());
		simMenu.addSeparator();
		simMenu.add(RunInferno.UI_HOOK_RUN.getMenuItem());
		simMenu.add(RunInferno.UI_HOOK_DEBUG.getMenuItem());
		simMenu.add(ResumeInferno.UI_HOOK.getMenuItem());

		JMenu resultsMenu = new guiMenu(Intl.intl("&Results"));
		resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
		resultsMenu.add(ShowFile.SHOW_SUMMARY_HOOK.getMenuItem());
		if (isDev()) {
			resultsMenu.add(ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem());
			resultsMenu.add(ShowFile.SHOW_REPORT_HOOK.getMenuItem());
		}

		// The model view supplies its own menu, placed between Model and Simulation in the bar.
		JMenu csMenu = d_mv.getMainMenu();

		JMenu helpMenu = createHelpMenu();

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(modelMenu);
		menuBar.add(csMenu);
		menuBar.add(simMenu);
		menuBar.add(resultsMenu);
		menuBar.add(helpMenu);

		// Each binding uses the action itself as the action-map key, so input map and action map
		// agree without a separate name.
		JFrame mainFrame = getMainFrame();
		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER);
		mainFrame.getRootPane().getActionMap().put(AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER);

		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
		mainFrame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);

		mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
		mainFrame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);

		mainFrame.setJMenuBar(menuBar);
		return menuBar;
	}

	public ResourcePaths getDocPaths() {
		return d_docPaths;
	}

	/**
	 * Manual entries are resolved through d_docPaths when the menu is built; the online help and
	 * forum entries open web addresses.
	 */
	public JMenu createHelpMenu() {
		OpenExternalLinkAction usersGuideAction = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("users_guide.pdf"));
		OpenExternalLinkAction onlineHelpAction = new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "http://www.vendor.example/pathfinder/support/");
		OpenExternalLinkAction techRefAction = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("tech_ref.pdf"));
		OpenExternalLinkAction forumAction = new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "http://www.vendor-forum.example/forum/index.php/board,2.0.html");
		OpenExternalLinkAction resultsUsersGuideAction = new OpenExternalLinkAction(OpenExternalLinkAction.Type.FILE, d_docPaths.get("results_users_guide.pdf"));

		guiMenu helpMenu = new guiMenu(Intl.intl("&Help"));
		helpMenu.add(new UIHook(usersGuideAction, Intl.intl("Pathfinder &Manual"), null, 64).getMenuItem());
		helpMenu.add(new UIHook(resultsUsersGuideAction, Intl.intl("Pathfinder &Results Manual"), null, 64).getMenuItem());
		helpMenu.add(new UIHook(onlineHelpAction, Intl.intl("&Online Help"), null, 64).getMenuItem());
		helpMenu.add(new UIHook(techRefAction, Intl.intl("Pathfinder &Technical Reference"), null, 64).getMenuItem());
		helpMenu.add(new UIHook(forumAction, Intl.intl("Pathfinder &Forum")));
		helpMenu.addSeparator();
		helpMenu.add(CheckForUpdatesAction.UI_HOOK.getMenuItem());
		helpMenu.addSeparator();
		helpMenu.add(License.UI_HOOK.getMenuItem());
		helpMenu.addSeparator();
		helpMenu.add(SaveOutputLogAction.UI_HOOK.getMenuItem());
		helpMenu.add(AboutAction.UI_HOOK.getMenuItem());
		return helpMenu;
	}

	/**
	 * Mirrors common menu commands using the same hook objects, so a hook's enabled state shows in
	 * both places. The two result plots share one drop-down that shows icons only; a zero minimum
	 * size lets the frame shrink below the toolbar's width.
	 */
	private JToolBar createMainToolbar() {
		JToolBar toolbar = new guiToolBar();
		toolbar.setFloatable(false);
		toolbar.add(New.UI_HOOK);
		toolbar.add(Open.UI_HOOK);
		toolbar.add(Save.UI_HOOK);
		toolbar.add(Import.UI_HOOK);
		toolbar.addSeparator();
		toolbar.add(Undo.UI_HOOK_UNDO);
		toolbar.add(Undo.UI_HOOK_REDO);
		toolbar.add(Delete.UI_HOOK);
		toolbar.addSeparator();
		// The SI and English unit actions are added together through guiUtil.addMEToolbarItems.
		guiUtil.addMEToolbarItems(toolbar, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
		toolbar.addSeparator();
		toolbar.add(RunInferno.UI_HOOK_RUN);

		DropDownButton resultDropDown = new DropDownButton(
				new Action[]{TimeHistoryPlots.UI_HOOK_ROOM_USAGE, TimeHistoryPlots.UI_HOOK_DOOR_FLOW});
		resultDropDown.setHideActionText(true);

		toolbar.add(resultDropDown);
		toolbar.add(Behemoth.UI_HOOK);

		Utils.noToolBarFocus(toolbar);
		toolbar.setMinimumSize(new Dimension(0, 0));
		return toolbar;
	}

	/**
	 * Only enabled hooks are kept, so the context menu lists just the commands that apply at the
	 * moment it is built.
	 */
	private static void addHook(List<UIHook> hookList, UIHook hook) {
		if (hook.isEnabled()) {
			hookList.add(hook);
		}
	}

	/**
	 * A null entry marks a separator; none is added to an empty list or right after another null,
	 * so separators never start the list or sit next to each other.
	 */
	private static void addSeparatorHook(List<UIHook> hookList) {
		if ((hookList.size() > 0) && (hookList.get(hookList.size() - 1) != null)) {
			hookList.add(null);
		}
	}

	/**
	 * Non-null entries become menu items and null entries become separators, except a null at the
	 * first or last position, which is dropped; e.g. [A, null, B, null] gives A, separator, B.
	 */
	private static JPopupMenu generateContextMenu(List<UIHook> hooks) {
		JPopupMenu contextMenu = new JPopupMenu();

		for (int i = 0; i < hooks.size(); ++i) {
			UIHook hook = hooks.get(i);
			if (hook != null) {
				contextMenu.add(hook);
			} else if ((i > 0) && (i < (hooks.size() - 1))) {
				contextMenu.addSeparator();
			}
		}

		return contextMenu;
	}

	/**
	 * Rebuilt on each call from the hooks' current enabled state, in fixed groups split by
	 * separator markers; a group with no enabled hook adds nothing, and its marker is skipped
	 * because the previous entry is already null.
	 */
	public static JPopupMenu getContextMenu() {
		List<UIHook> contextHooks = new ArrayList<UIHook>();

		addHook(contextHooks, EnableAction.UI_ENABLE_HOOK);
		addHook(contextHooks, EnableAction.UI_DISABLE_HOOK);

		addHook(contextHooks, ImportedGeomOpts.INCLUDE_IN_ROOM_EXTRACTION_HOOK);
		addHook(contextHooks, ImportedGeomOpts.EXCLUDE_FROM_ROOM_EXTRACTION_HOOK);

		addHook(contextHooks, AddBackgroundQuad.UI_HOOK);
		addHook(contextHooks, SelectChildren.UI_HOOK);
		addHook(contextHooks, SelectInvalidObjs.CRITICAL_HOOK);
		addHook(contextHooks, SelectInvalidObjs.MODERATE_HOOK);
		addHook(contextHooks, SelectConflictingComps.UI_HOOK);
		addHook(contextHooks, SelectReferencing.UI_HOOK);
		addHook(contextHooks, SelectCustomOccs.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, NewBehavior.CONTEXT_HOOK);
		addHook(contextHooks, NewObject.UI_HOOK_PROFILE);
		addHook(contextHooks, NewObject.UI_HOOK_VEHICLE_SHAPE);
		addHook(contextHooks, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
		addHook(contextHooks, NewObject.UI_HOOK_OCCGROUP_TYPE);

		addHook(contextHooks, NewViewFromCamera.CONTEXT_HOOK);

		addHook(contextHooks, NewCameraTour.CONTEXT_CAMERALIST_HOOK);
		addHook(contextHooks, NewCameraTour.CONTEXT_CAMERAS_HOOK);

		addHook(contextHooks, SetActiveFloor.UI_HOOK);

		addHook(contextHooks, NewGroup.CONTEXT_HOOK);
		addHook(contextHooks, ChangeGroupAction.UI_HOOK);
		addHook(contextHooks, Delete.UI_HOOK);
		addHook(contextHooks, RenameAction.UI_HOOK);
		addHook(contextHooks, SortAlphaAction.UI_HOOK);
		addHook(contextHooks, SortByFloor.UI_HOOK);

		addHook(contextHooks, NewAgentSeeds.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, StartCameraTourPreview.UI_HOOK);
		addHook(contextHooks, StopCameraTourPreview.UI_HOOK);

		addHook(contextHooks, ShowView.CONTEXT_HOOK);
		addHook(contextHooks, CaptureCamera.CONTEXT_HOOK);

		addHook(contextHooks, SelectOccupants.UI_HOOK);
		addHook(contextHooks, SelectConnectedComps.UI_HOOK);
		addHook(contextHooks, AddOccupants.UI_HOOK);
		addHook(contextHooks, AddOccupantSourceAction.UI_HOOK);
		addHook(contextHooks, ReducePopulation.UI_HOOK);
		addHook(contextHooks, RandomizeOccPositions.UI_HOOK);
		addHook(contextHooks, CreateSingleGroupAction.UI_HOOK);
		addHook(contextHooks, CreateGroupsAction.UI_HOOK);
		addHook(contextHooks, SelectByColor.UI_HOOK);
		addHook(contextHooks, SelectByMaterial.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, CreateElevator.UI_HOOK);
		addHook(contextHooks, MakeDoorsOneway.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, MergeGeom.UI_HOOK);
		addHook(contextHooks, SeparateGeom.UI_HOOK);
		addHook(contextHooks, CloseGapsAction.UI_HOOK);
		addHook(contextHooks, CleanupRooms.UI_HOOK);
		addHook(contextHooks, SetZAction.UI_HOOK);
		addHook(contextHooks, OrientOnAction.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, Hide.UI_HOOK);
		addHook(contextHooks, Show.UI_HOOK);
		addHook(contextHooks, FilterVisible.UI_HOOK);
		addHook(contextHooks, ShowAll.UI_HOOK);

		addSeparatorHook(contextHooks);

		addHook(contextHooks, EditProps.UI_HOOK);

		return generateContextMenu(contextHooks);
	}

	/**
	 * Errors and unchecked exceptions are rethrown unchanged; a checked exception is unwrapped
	 * down to its deepest cause and thrown wrapped in a RuntimeException, e.g. an exception caused
	 * by an IOException becomes a RuntimeException around that IOException.
	 */
	public static void crash(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else {
			while (t.getCause() != null) {
				t = t.getCause();
			}
			throw new RuntimeException(t);
		}
	}

	/**
	 * Blocks the caller on the application object's monitor until notifyAwaiting is called;
	 * returns true after a wake-up and false when interrupted. It waits once with no condition to
	 * recheck.
	 */
	public static boolean waitOn() {
		synchronized (getApp()) {
			try {
				getApp().wait();
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Wakes every thread blocked in waitOn, since both use the application object as the monitor.
	 */
	public static void notifyAwaiting() {
		synchronized (getApp()) {
			getApp().notifyAll();
		}
	}

	/**
	 * Returns null when the running application is not this class, so callers that dereference the
	 * result need a MerlinApp to be running.
	 */
	public static MerlinApp getApp() {
		Application appBase = Application.getApp();
		return appBase instanceof MerlinApp ? (MerlinApp) appBase : null;
	}

	public MerlinData getData() {
		return d_data;
	}

	public ModelView getModelView() {
		return d_mv;
	}

	public TreeView getTreeView() {
		return d_tv;
	}

	/**
	 * With simulations running, a quit started with exitFromCB false only informs the user, while
	 * one with exitFromCB true asks to confirm and stops on cancel. The recent files are stored,
	 * and if the save prompt allows it, or exitFromCB is false, the license manager is closed and
	 * the base class quits on the UI thread.
	 */
	public AMerlinOp getQuitOp(final boolean exitFromCB) {
		return new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				// Number of simulations currently running, read once so the dialog text and the
				// decision use the same count.
				final int simsInProgress = RunInferno.COUNT.get();
				if (simsInProgress > 0) {
					if (!exitFromCB) {
						String msg = String.format(Intl.intl("%d simulation(s) will terminate."), simsInProgress);
						JOptionPane.showMessageDialog(getMainFrame(), msg, Intl.intl("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
					} else if ((JOptionPane.showConfirmDialog(getMainFrame(),
							String.format(Intl.intl("Exit and terminate %d simulation(s)?"),
									simsInProgress),
							Intl.intl("Simulation(s) in Progress"),
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) &&
							exitFromCB) {
						return;
					}
				}

				// Stored before the save prompt, so the list is recorded even if the prompt is
				// canceled.
				d_recentFilesAction.store(d_props); //Capture these before shut down

				// promptSaveIfModified is evaluated first, so the save dialog appears even when
				// exitFromCB is false, though its answer cannot stop that shutdown.
				if (promptSaveIfModified() || !exitFromCB) {
					// Run through data.ui, so the license manager is closed and the base shutdown
					// entered after the work done above.
					data.ui(() -> {
						PathfinderLM.getInstance().closeLM();
						MerlinApp.super.quit(exitFromCB);
					});
				}
			}
		};
	}

	/**
	 * Runs the quit op through UIHook.run with UIHook.NOW; the save and simulation dialogs come
	 * from that op.
	 */
	@Override
	public void quit(final boolean exitFromCB) {
		UIHook.run(null, "quit", getQuitOp(exitFromCB), UIHook.NOW);
	}

	/**
	 * Returns true when closing may go ahead: nothing modified, No chosen, or Yes chosen and the
	 * save succeeded. Cancel, closing the dialog, or a failed save returns false.
	 */
	public boolean promptSaveIfModified() {
		if (d_data.modified) {
			String title = Intl.intl("Save Changes");
			String message = Intl.intl("Save changes to current model?");
			int result = JOptionPane.showConfirmDialog(getActiveFrame(),
					message, title, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (result) {
				case JOptionPane.YES_OPTION:
					return Save.saveToFile(this, d_data, false);
				case JOptionPane.NO_OPTION:
					return true;
				case JOptionPane.CANCEL_OPTION:
					return false;
			}
			// Any other answer, such as closing the dialog with its window button, is treated like
			// Cancel.
			return false;
		}

		return true;
	}

	/**
	 * Collects every module's settings into the property set first (global prefs, model view, unit
	 * system name, colors) and calls the base class last, so the file it writes contains all of
	 * them.
	 */
	@Override
	public void savePreferences() {
		MerlinPrefs.save();

		d_mv.savePreferences();

		getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());

		d_colorMgr.store(d_props);

		super.savePreferences();
	}

	public UnitSystem getUnitSystem() {
		return d_data.getUnitSystem();
	}

	public MerlinColors getColorManager() {
		return d_colorMgr;
	}

	/**
	 * Builds the title as the base title plus " - ", an asterisk when the model is modified, and
	 * the bare file name; e.g. a modified C:\models\tower.pth gives " - *tower.pth", and no file
	 * gives " - untitled".
	 */
	private class TitleUpdater implements IEventObserver {
		@Override
		public void update(Events e) {
			String fn = d_data.filename;
			// A null name and the literal string "null" are both treated as an unsaved model.
			if ((fn == null) || (fn.compareTo("null") == 0)) {
				fn = "untitled";
			} else {
				// Scans back from the second-to-last character for the last backslash and keeps
				// what follows; a name with no backslash is kept whole.
				for (int i = fn.length() - 2; i >= 0; --i) {
					if (fn.charAt(i) == '\\') {
						fn = fn.substring(i + 1);
						break;
					}
				}
			}
			if (d_data.modified) {
				fn = "*" + fn;
			}

			String modText = " - " + fn;
			getMainFrame().setTitle(Version.BASE_TITLE + modText);
		}
	}

	/**
	 * Bound to ctrl+alt+F6; throws straight from actionPerformed on the event thread to test
	 * handling of uncaught exceptions there.
	 */
	private static class AWTCrashAction extends guiAction {

		public AWTCrashAction() {
			super("x_x");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			throw new RuntimeException();
		}
	}


	// crash test for worker exception handling
	private static class WorkerCrashAction extends AMerlinOp {

		/**
		 * Bound to ctrl+alt+F7; its op throws as soon as UIHook runs it, testing how exceptions
		 * from that path are handled.
		 */
		private static final UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");

		@Override
		public void run(MerlinApp app, MerlinData data) {
			throw new RuntimeException();
		}
	}

	// crash test for AWT exception handling
	private static class WorkerAWTCrashAction extends AMerlinOp {
		/**
		 * Same throwing op as above, but its hook is created with UIHook.AWT, so the exception is
		 * raised on that run path instead.
		 */
		private static final UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test", UIHook.AWT);

		@Override
		public void run(MerlinApp app, MerlinData data) {
			throw new RuntimeException();
		}
	}
}
