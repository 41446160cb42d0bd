/*
 * Assembles, for each model class, an EntryPoint: a bundle of callbacks for delete checks,
 * visibility, and tree-view name, icon, font, children, parent and errors. The static initializer
 * fills a registry keyed by (class, function kind) and a table of fallback defaults. A lookup for
 * a class walks its superclasses and interfaces to the nearest registration for each kind, falls
 * back to the default, and caches the result per exact class. Many error getters first take the
 * errors reported for a parent class and then add their own checks. Whole-model checks run in an
 * event observer that fills static identity maps, and the error getters only read those maps.
 */
package merlin;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import javax.swing.Icon;

import merlin.actions.InfernoUtil;
import merlin.actions.RenameAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.VariantUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Every member is static, so there is one registry and one set of warning caches per class loader.
 * Registrations must all happen in the static initializer before any EntryPoint for the affected
 * class is built. A cached EntryPoint does not see a later register call.
 */
public class EntryPointFactory {

  /**
   * Cache of assembled entry points, keyed by the exact runtime class passed to get(Class).
   * Insertion order is kept, so getAll lists entry points in the order they were first built.
   */
  private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();
  /**
   * Registry of explicit functions keyed by the (class, function kind) pair. Lookup depends on
   * Pair equality for a freshly built key. It is a LinkedHashMap, so the closing loop of the
   * static initializer builds entry points in registration order.
   */
  private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs =
      new LinkedHashMap<>();
  /**
   * One fallback function per FuncType, used by findFunc when nothing is registered anywhere in a
   * class's supertype graph.
   */
  private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();

  // Cached warnings, refreshed on model events
  private static final Set< AssistedEvacTeam > unassistedTeamsCache = new IdentityHashSet<>();
  /**
   * Per-agent and per-source warnings about too few assisting occupants, rebuilt by
   * updateNotEnoughAssistingAgentsTeams. The map is identity-keyed, so two distinct model objects
   * that compare equal still get separate entries.
   */
  private static final Map< IMerlinObj, List< SimError > > notEnoughAssistingCached =
      new IdentityHashMap<>();
  /**
   * Per-agent and per-source warnings for occupants whose size plus attached assistants exceeds
   * every elevator a GotoElevators action may use. Rebuilt wholesale by updateFitElevator.
   */
  private static final Map< IMerlinObj, List< SimError > > vehicleNotFitInElevatorCache =
      new IdentityHashMap<>();

  /**
   * A single observer instance, added to the application's event stream in the static initializer
   * when an application exists. Without it, the cached warning maps below stay empty.
   */
  private static final CachedWarningsUpdator cachedWarningsUpdator = new CachedWarningsUpdator();
  /**
   * Warnings for enabled occupant sources on exit doors whose behavior's first action leads
   * straight back out through that door. Filled by updateOccSourceExitDoorWarnings.
   */
  private static final Map< IMerlinObj, List< SimError > > occSourceExitDoorWarnings =
      new IdentityHashMap<>();
  /**
   * Structural warnings for enabled double-deck elevators, keyed by Elevator. Filled by
   * updateDoubleDeckElevatorWarnings and merged into the Elevator error getter.
   */
  private static final Map< IMerlinObj, List< SimError > > doubleDeckElevatorWarnings =
      new IdentityHashMap<>();
  /**
   * Keyed by the Proxy objects that place an agent in a movement group, not by the agent itself.
   * The Proxy error getter can then flag each membership node in the tree.
   */
  private static final Map< IMerlinObj, List< SimError > > occGroupWarnings = new IdentityHashMap<>();
  private static final Map< IMerlinObj, List< SimError > > changeBehaviorWarnings =
      new IdentityHashMap<>();
  /**
   * Warnings for agents and occupant sources whose behavior switches between a polygonal and a
   * non-polygonal occupant shape. It is refreshed only while the profile-switching preference is
   * on.
   */
  private static final Map< IMerlinObj, List< SimError > > changeProfileWarnings =
      new IdentityHashMap<>();


  /**
   * Icons are public static fields loaded once when the class initializes, and several share the
   * same image file. Reassigning one affects only registrations made after the change, because
   * registerIcon captures the current value in a ConstantGetter.
   */
  public static Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
  public static Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
  public static Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
  public static Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);

  public static Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
  public static Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
  public static Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
  public static Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
  public static Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
  public static Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
  public static Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
  public static Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
  public static Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
  public static Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
  public static Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
  public static Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
  public static Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);

  public static Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
  public static Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
  public static Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
  public static Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
  public static Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
  public static Icon blankIcon = guiUtil.loadMerlinIcon("blank16.png", 16);
  public static Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
  public static Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
  public static Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
  public static Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);

  public static Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
  public static Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);
  public static Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
  public static Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);

  public static Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
  public static Icon waitForAssistanceIcon =
      guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
  public static Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
  public static Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
  public static Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);

  /**
   * All tree fonts share one family and size and differ only in style. The getters below pick a
   * style to mark the active floor, the working geometry group and the elevator discharge level.
   */
  private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
  private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
  private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
  /**
   * Derived from the italic font so the combined style keeps the same family and size.
   */
  private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);


  static {
    // Defaults go in first so every FuncType resolves to something. A null CheckDelete result
    // means no objection to deleting. A false Delete result means nothing was removed.
    registerDefault(FuncType.CheckDelete, new NullAction< >(null));
    registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<>(Collections.EMPTY_LIST));
    registerDefault(FuncType.Delete, new NullAction<>(false));
    registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<>(false));
    registerDefault(FuncType.IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.SetVisible, new NullSetter<>());
    registerDefault(FuncType.TV_GetErrors, new ConstantGetter<>(Collections.EMPTY_LIST));
    // The default name is empty, and renaming is off unless INamed or a subtype registers
    // otherwise.
    registerDefault(FuncType.TV_GetName, new ConstantGetter<>(""));
    registerDefault(FuncType.TV_SetName, new NullSetter< >());
    registerDefault(FuncType.TV_CanRename, new ConstantGetter<>(false));
    registerDefault(FuncType.TV_GetIcon, new ConstantGetter<>(null));
    registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<>(s_plain));
    registerDefault(FuncType.TV_IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(false));
    // The defaults describe a leaf with no children and no parent. IMerlinObj overrides the
    // children, parent and leaf functions for model objects.
    registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_GetChildren, new ConstantGetter<>(Collections.EMPTY_LIST));
    registerDefault(FuncType.TV_GetParent, new ConstantGetter<>(null));


    // Fixes the order of the root's top-level tree nodes. These are the data object's containers,
    // listed explicitly rather than taken from its children.
    register(MerlinData.class, FuncType.TV_GetChildren, (d, o) -> Arrays
        .< Object > asList(d.cameras, d.sceneGeom, d.profiles, d.vehicleShapes, d.assistedEvacTeams,
            d.behaviors, d.occSources, d.agents, d.occGroups, d.occGroupTypes, d.elevators,
            d.regions, d.floors));
    // The root's error list concatenates the errors each child reports through its own entry
    // point. Every container's getter, including the Composite summary, therefore feeds the root.
    register(MerlinData.class, FuncType.TV_GetErrors, (d, o) -> {
      List< SimError> errors = new ArrayList< >();
      Collection< ? extends Object> objs = d.getChildren();
      for (Object c : objs) {
        errors.addAll(get(c).tvEntryPoint.getErrors(d, c));
      }
      return errors;
    });
    register(INamed.class, FuncType.TV_GetName, new EntryPoint.Getter< INamed, String >() {

      @Override
      public String get(MerlinData d, INamed t) {
        return t.getName();
      }
    });
    // Renaming from the tree goes through RenameAction with a one-element list, not through a
    // direct setName. This keeps tree renames on the same path as other renames.
    register(INamed.class, FuncType.TV_SetName, new EntryPoint.Setter< INamed, String >() {

      @Override
      public void set(MerlinData d, INamed t, String s) {
        RenameAction.rename(d, Arrays.asList(t), s);
      }
    });
    register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter< INamed, Boolean >() {

      @Override
      public Boolean get(MerlinData d, INamed t) {
        return true;
      }
    });
    // Model objects take their tree children from getChildren and their parent from the data
    // hierarchy. A node is a leaf exactly when getChildren is empty.
    register(IMerlinObj.class, FuncType.TV_GetChildren, (d, o) -> o.getChildren());
    register(IMerlinObj.class, FuncType.TV_GetParent, (d, o) -> d.hierarchy.getParent(o));
    register(IMerlinObj.class, FuncType.TV_IsLeaf, (d, o) -> o.getChildren().isEmpty());


    // Occupant profile
    registerIcon(OccProfile.class, occupantProfileIcon);
    // diffSet holds every object about to be deleted. The deletion is refused when it covers all
    // defined profiles. For example, with profiles P1 and P2, deleting both is refused, while
    // deleting only P1 returns null.
    register(OccProfile.class, FuncType.CheckDelete,
        new EntryPoint.Action< OccProfile, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, OccProfile t,
              Set< ? extends IMerlinObj > diffSet) {
            if (diffSet.containsAll(d.profiles.getMembers())) {
              return new Exception(
                  Intl.intl("You must have at least one profile defined at all times."));
            }
            return null;
          }
        });
    register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    registerIcon(OccProfileComp.class, occupantProfileIcon);

    registerIcon(VehicleShape.class, vehicleIcon);
    // Same rule as for profiles: a deletion set that includes every vehicle shape is refused with
    // an exception rather than performed.
    register(VehicleShape.class, FuncType.CheckDelete,
        new EntryPoint.Action< VehicleShape, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, VehicleShape t, Set< ? extends IMerlinObj > s) {
            if (s.containsAll(d.vehicleShapes.getMembers())) {
              return new Exception(
                  Intl.intl("You must have at least one vehicle shape defined at all times."));
            }
            return null;
          }
        });
    register(VehicleShape.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    registerIcon(VehicleShapeComp.class, vehicleGroupIcon);

    // Assisted evacuation teams
    registerIcon(AssistedEvacTeam.class, assistedEvacTeamIcon);
    // Same rule for assisted evacuation teams: at least one must remain after the deletion.
    register(AssistedEvacTeam.class, FuncType.CheckDelete,
        new EntryPoint.Action< AssistedEvacTeam, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, AssistedEvacTeam t,
              Set< ? extends IMerlinObj > s) {
            if (s.containsAll(d.assistedEvacTeams.getMembers())) {
              return new Exception(Intl.intl(
                  "You must have at least one assisted evacuation team defined at all times."));
            }
            return null;
          }
        });
    register(AssistedEvacTeam.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< AssistedEvacTeam, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, AssistedEvacTeam e) {
            ArrayList< SimError > errors = new ArrayList< >();
            if (unassistedTeamsCache.contains(e)) {
            }
            return errors;
          }
        });
    register(AssistedEvacTeam.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    registerIcon(AssistedEvacTeamComp.class, assistedEvacTeamGroupIcon);

    // Composite
    register(ICompElement.class, FuncType.Delete, new EntryPoint.Action< ICompElement, Boolean,
        Object >() {

          @Override
          public Boolean perform(MerlinData d, ICompElement t, Object s) {
            // Deletion only works for elements whose hierarchy parent is a Composite. The result
            // is whatever Composite.remove reports, and a non-Composite parent yields false,
            // meaning nothing was deleted.
            Object parent = d.hierarchy.getParent(t);
            if (!(parent instanceof Composite)) {
              return false;
            }
            Composite< ? > c = (Composite< ? >) parent;
            return c.remove(t);
          }
        });

    register(ICompElement.class, FuncType.IsVisible, new EntryPoint.Getter< ICompElement, Boolean >() {

      @Override
      public Boolean get(MerlinData d, ICompElement t) {
        // Walks up through every ICompElement ancestor. An explicit Boolean.FALSE visibility on
        // any ancestor hides this element regardless of its own setting. For example, a hidden
        // group hides a member marked visible.
        for (Object p = d.hierarchy.getParent(t); p instanceof ICompElement; p = d.hierarchy.getParent(p))
          if (Boolean.FALSE.equals(((ICompElement) p).getProperty(MerlinData.VISIBILITY))) return false;
        // Only an explicit Boolean counts as the element's own setting, and anything else means
        // visible. A visible element is still hidden when the display filter rejects it.
        Object result = t.getProperty(MerlinData.VISIBILITY);
        return ((result instanceof Boolean) ? (Boolean) result : true)
            && !d.displayFilter.filter(t);
      }
    });

    register(ICompElement.class, FuncType.TV_IsEnabled, new EntryPoint.Getter< ICompElement, Boolean >() {

      @Override
      public Boolean get(MerlinData d, ICompElement t) {
        // Enabled unless the ENABLED property is an actual Boolean false, so elements that never
        // set the property count as enabled.
        Object result = t.getProperty(MerlinData.ENABLED);
        return (result instanceof Boolean) ? (Boolean) result : true;
      }
    });

    register(ICompElement.class, FuncType.SetVisible, new EntryPoint.Setter< ICompElement, Boolean >() {

      @Override
      public void set(MerlinData d, ICompElement t, Boolean s) {
        t.setProperty(MerlinData.VISIBILITY, s);
      }
    });
    register(ICompElement.class, FuncType.TV_IsVisible, new EntryPoint.Getter< ICompElement, Boolean >() {

      @Override
      public Boolean get(MerlinData d, ICompElement t) {
        // Unlike IsVisible above, the tree's visibility flag reflects only the element's own
        // property, ignoring ancestors and the display filter.
        Object result = t.getProperty(MerlinData.VISIBILITY);
        return (result instanceof Boolean) ? (Boolean) result : true;
      }
    });

    register(Composite.class, FuncType.GetOtherDeleteObjs,
        new EntryPoint.Getter< Composite< ? >, Collection< ? extends IMerlinObj > >() {

          @Override
          public Collection< ? extends IMerlinObj > get(MerlinData d, Composite< ? > t) {
            // The per-child calls add into this set instead of each returning its own list.
            // Because the set is identity-based and keeps insertion order, an object reached
            // through several children is listed once, in first-seen order.
            LinkedIdentityHashSet< IMerlinObj > list = new LinkedIdentityHashSet< >();
            Collection< ? > objs = t.getChildren();
            for (Object o : objs) {
              EntryPointFactory.get(o).getOtherDeleteObjs(d, list, (IMerlinObj) o);
            }
            return list;
          }
        });

    register(Composite.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< Composite< ? >, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, Composite< ? > c) {
            // Builds a summary with at most two entries, one MODERATE and one CRITICAL. Each holds
            // the total count and the cause objects of all descendant errors of that level.
            int numModerate = 0;
            int numCritical = 0;
            List< IMerlinObj > moderateObjs = new ArrayList< >();
            List< IMerlinObj > criticalObjs = new ArrayList< >();

            Collection< ICompElement > objs = c.getMembers(ICompElement.class);
            for (ICompElement o : objs) {
              EntryPoint ep = EntryPointFactory.get(o);
              Collection< ? extends SimError > errors = ep.tvEntryPoint.getErrors(d, o);
              for (SimError e : errors) {
                // Nested composites report their own CompositeSimError, so the count it carries is
                // added instead of 1. For example, a child group summarizing 4 critical errors
                // plus one plain critical error here gives numCritical 5.
                int val = e instanceof CompositeSimError ? ((CompositeSimError) e).errorCount : 1;

                if (e.level == SimError.Level.CRITICAL) {
                  numCritical += val;
                  criticalObjs.addAll(e.causeObjs);
                } else {
                  numModerate += val;
                  moderateObjs.addAll(e.causeObjs);
                }
              }
            }
            // When at least one level has errors, the moderate entry goes first. When there are no
            // errors at all, the shared immutable empty list is returned.
            if (numModerate > 0 || numCritical > 0) {
              List< SimError > list = new ArrayList< >(2);
              if (numModerate > 0) {
                list.add(new CompositeSimError(SimError.Level.MODERATE, numModerate, moderateObjs));
              }
              if (numCritical > 0) {
                list.add(new CompositeSimError(SimError.Level.CRITICAL, numCritical, criticalObjs));
              }
              return list;
            } else {
              return Collections.EMPTY_LIST;
            }
          }
        });
    register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter< GeomComposite< ? >,
        Font >() {

          @Override
          public Font get(MerlinData d, GeomComposite< ? > g) {
            // The working geometry group of the active floor is shown in italics.
            if (d.floors.getActive().getWorkingGeomGroup() == g) {
              return s_italic;
            } else {
              // Other geometry groups defer to the entry point of GeomComposite's superclass, so
              // they get whatever font an ancestor type registers, or the default.
              return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint
                  .getBaseFont(d, g);
            }
          }
        });
    register(GeomComposite.class, FuncType.TV_GetIcon,
        new EntryPoint.Getter< GeomComposite< ? >, Icon >() {

          @Override
          public Icon get(MerlinData d, GeomComposite< ? > g) {
            // The icon depends on which top-level container holds the group: imported scene
            // geometry, floors, or elevators. Those containers are tested in that order, and any
            // other location gets the blank icon.
            if (d.hierarchy.isDescendent(d.sceneGeom, g)) {
              return importedGeometryGroupIcon;
            } else if (d.hierarchy.isDescendent(d.floors, g)) {
              return floorGroupIcon;
            } else if (d.hierarchy.isDescendent(d.elevators, g)) {
              return elevatorIcon;
            } else {
              return blankIcon;
            }
          }
        });


    // Egress Agent
    registerIcon(EgressAgent.class, occupantIcon);
    register(EgressAgent.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< EgressAgent, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, EgressAgent e) {
            OccLocation loc = e.getLocInfo();

            List< SimError > errors = new ArrayList< >(3);

            // Disabled occupants report no errors.
            if (!e.isEnabled()) {
              return errors;
            }

            // A missing room, or a room that is a disabled AEgressComp, both count as not being in
            // a room. This is a CRITICAL error.
            if (loc.room == null || (loc.room instanceof AEgressComp
                && !((AEgressComp) loc.room).isEnabled())) {
              String s = String.format(Intl.intl("%s is not in a room."), e.getName());
              String s2 = Intl.intl("Delete or move to a room.");
              errors.add(new SimError(SimError.Level.CRITICAL, s, s2, e));
            }

            // Overlapping other occupants is only MODERATE, while overlapping a room boundary
            // below is CRITICAL.
            if (loc.isOverlappingAgents()) {
              String s = String.format(Intl.intl("%s is overlapping other occupants."), e.getName());
              String s2 = Intl.intl("Delete or move to avoid overlap.");
              errors.add(new SimError(SimError.Level.MODERATE, s, s2, e));
            }

            if (loc.overlapsWalls) {
              String s = String.format(Intl.intl("%s is overlapping a room boundary."), e.getName());
              String s2 = Intl.intl("Delete or move to avoid overlap.");
              errors.add(new SimError(SimError.Level.CRITICAL, s, s2, e));
            }

            // failsFilter marks an occupant placed in a rejected component, reported as MODERATE.
            if (loc.failsFilter) {
              String s = String.format(Intl.intl("%s is placed in a rejected component."),
                  e.getName());
              String s2 = Intl.intl(
                  "Delete or move to another location, or change " + "rejected components.");
              errors.add(new SimError(SimError.Level.MODERATE, s, s2, e));
            }

            // Runs the profile/behavior/vehicle-shape consistency checks against the agent's own
            // profile and behavior.
            getAssistedEvacErrors(e, e.getProfile(), e.getBehavior(), errors);

            // These lists come from CachedWarningsUpdator. They are current only as of the last
            // relevant model event, and are empty when no observer was registered.
            errors.addAll(notEnoughAssistingCached.getOrDefault(e, Collections.emptyList()));

            errors.addAll(
                vehicleNotFitInElevatorCache.getOrDefault(e, Collections.< SimError >emptyList()));
            errors.addAll(changeProfileWarnings.getOrDefault(e, Collections.emptyList()));

            return errors;
          }
        });
    // The observer is attached only when an application instance exists during class
    // initialization. In a context without one, all cached warning maps stay empty and the getters
    // add nothing from them.
    MerlinApp app = MerlinApp.getApp();
    if (app != null) {
      app.getData().getEvents().addObserver(cachedWarningsUpdator);
    }

    registerIcon(EgressAgentComp.class, occupantGroupIcon);
    register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup,
        new EntryPoint.Getter< EgressAgentComp, Boolean >() {

          @Override
          public Boolean get(MerlinData d, EgressAgentComp t) {
            // Every agent group except the root agent container counts as an auto-delete group.
            return t != d.agents;
          }
        });

    registerIcon(CameraList.class, cameraListIcon);
    register(CameraList.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter< CameraList, Boolean >() {

      @Override
      public Boolean get(MerlinData d, CameraList t) {
        // Same rule as for agent groups: only the root camera list is exempt.
        return d.cameras != t;
      }
    });

    registerIcon(Camera.class, cameraIcon);
    registerIcon(CameraTour.class, cameraTourIcon);
    register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));

    // Egress geometry
    registerIcon(Floor.class, floorIcon);
    register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter< Floor, Font >() {

      @Override
      public Font get(MerlinData d, Floor t) {
        // Both flags are computed separately, so a floor that is both the active floor and its own
        // working geometry group gets the combined italic-bold style.
        boolean active = d.floors.getActive() == t;
        boolean working = d.floors.getActive().getWorkingGeomGroup() == t;
        if (active && working) {
          return s_italicBold;
        } else if (active) {
          return s_bold;
        } else if (working) {
          return s_italic;
        } else {
          // Floors that are neither active nor working defer to the entry point of Floor's
          // superclass.
          return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(d, t);
        }
      }
    });
    register(Floor.class, FuncType.CheckDelete,
        new EntryPoint.Action< Floor, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, Floor t, Set< ? extends IMerlinObj > s) {
            // Only the floor returned by activeFloor is protected; any other floor may be deleted.
            if (t == d.activeFloor()) {
              return new Exception(Intl.intl("The active floor cannot be deleted."));
            } else {
              return null;
            }
          }
        });
    register(Floor.class, FuncType.GetOtherDeleteObjs,
        new EntryPoint.Getter< Floor, Collection< ? extends IMerlinObj > >() {

          @Override
          public Collection< ? extends IMerlinObj > get(MerlinData d, Floor t) {
            // For the active floor, its children are reported as extra objects to delete alongside
            // it; other floors report none.
            if (t == d.activeFloor()) {
              return t.getChildren();
            } else {
              return Collections.EMPTY_LIST;
            }
          }
        });
    registerIcon(FloorComposite.class, floorIcon);

    register(IEgressComp.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< IEgressComp, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, IEgressComp t) {
            // Starts with the shared immutable empty list, and lazyAdd swaps in a mutable
            // collection on the first real error. Error-free components therefore allocate
            // nothing.
            Collection< SimError > errors = Collections.EMPTY_LIST;
            boolean nonManifold = false;
            // Each conflict pairs the other component (v1) with the kind of conflict (v2).
            for (Pair< IEgressComp, IEgressComp.ConflictType > p : t.getConflicts()) {
              String msg = "";
              String recommendation = "";
              // EDGE conflicts produce one message per conflicting component. NON_MANIFOLD
              // conflicts only set a flag, so any number of them yield a single message after the
              // loop. Other conflict types add nothing.
              switch (p.v2) {
                case NON_MANIFOLD:
                  nonManifold = true;
                  break;
                case EDGE:
                  msg = String.format(Intl.intl("%1$s overlaps %2$s."), t.getName(), p.v1.getName());
                  recommendation = Intl.intl("Adjust edges so components no longer overlap.");
                  break;
                default:
                  break;
              }
              if (!msg.isEmpty()) {
                errors = lazyAdd(errors,
                    (new SimError(SimError.Level.MODERATE, msg, recommendation, t)));
              }
            }
            // The non-manifold text is specific to doors and corridors. For other component types
            // both strings stay empty but the error is still added.
            if (nonManifold) {
              String s1 = "";
              String s2 = "";
              if (t instanceof EgressDoor) {
                s1 = String
                    .format(Intl.intl("%s must be connected to exactly one or two rooms."), t.getName());
              } else if (t instanceof EgressCorridor) {
                s1 = String.format(Intl.intl("Each end of %s must be connected to an outer edge of "
                    + "exactly one room."), t.getName());
              }
              errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, s1, s2, t));
            }

            return errors;
          }
        });
    registerIcon(IEgressOccupiable.class, roomIcon);
    register(IEgressOccupiable.class, FuncType.GetOtherDeleteObjs,
        new EntryPoint.Getter< IEgressOccupiable, Collection< ? extends IMerlinObj > >() {

          @Override
          public Collection< ? extends IMerlinObj > get(MerlinData d, IEgressOccupiable t) {
            // Deleting a room also deletes the occupants and waypoints inside it. The list is
            // presized to hold both groups.
            List< IMerlinObj > objs = new ArrayList< >(
                t.getOccupants().size() + t.getWaypoints().size());
            objs.addAll(t.getOccupants());
            objs.addAll(t.getWaypoints());
            return objs;
          }
        });

    register(IEgressConnector.class, FuncType.TV_GetIcon,
        new EntryPoint.Getter< IEgressConnector, Icon >() {

          @Override
          public Icon get(MerlinData d, IEgressConnector c) {
            // Connectors pick their icon per object: exit connectors show the exit icon, all
            // others the door icon.
            return c.isExit() ? exitIcon : doorIcon;
          }
        });
    registerIcon(EgressStair.class, stairsIcon);
    registerIcon(EgressCorridor.class, rampIcon);

    register(EgressCorridor.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< EgressCorridor, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, EgressCorridor t) {
            // Starts from the empty list and uses lazyAdd so the IEgressComp conflict errors are
            // merged without copying when there are none.
            Collection< SimError > errors = Collections.EMPTY_LIST;
            // Handle superclass's errors.
            Collection< ? extends SimError > superErrors =
                EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(d, t);
            for (SimError e : superErrors) {
              errors = lazyAdd(errors, e);
            }

            // Connection checks run only for enabled corridors. A disabled one reports just the
            // geometric conflicts.
            if (t.isEnabled()) {
              IEgressOccupiable r1 = t.getDoor1().getRoom();
              IEgressOccupiable r2 = t.getDoor2().getRoom();
              // Not connected to rooms
              if (r1 == null && r2 == null) {
                String s = String.format(Intl.intl("%s is not connected to any rooms."), t.getName());
                String s2 = Intl.intl("Delete or adjust handles to connect to a room.");
                errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, s, s2, t));
              } else if (r1 instanceof ElevatorRoom || r2 instanceof ElevatorRoom) {
                String s = Intl.intl("Stairs and ramps may not be connected to elevators.");
                String s2 = Intl.intl("Remove this object or reconnect to a non-elevator room.");
                errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, s, s2, t));
              }
              // The title depends on type: EgressStair instances are called stairways and any
              // other corridor a ramp.
              if (r1 == null || r2 == null) {
                String s = t instanceof EgressStair ? Intl.intl("Disconnected Stairway")
                    : Intl.intl("Disconnected Ramp");
                String s2 = Intl.intl("Modify geometry or add a landing.");
                errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, s, s2, t));
              }
            }

            return errors;
          }

        });

    register(EgressDoor.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< EgressDoor, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, EgressDoor t) {
            // Starts from the empty immutable set. Every addition goes through lazyAdd, which
            // replaces it with a mutable collection first.
            Collection< SimError > errors = Collections.EMPTY_SET;
            // Handle superclass's errors.
            Collection< ? extends SimError > superErrors =
                EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(d, t);
            for (SimError e : superErrors) {
              errors = lazyAdd(errors, e);
            }

            // If disabled, no other errors.
            if (!t.isEnabled()) {
              // Disabled doors report only the geometric conflict errors gathered above.
              return errors;
            }

            String msg = null;
            String recommendation = null;
            IEgressOccupiable r1 = t.getRoom1();
            IEgressOccupiable r2 = t.getRoom2();

            // At most one connection error is reported, chosen in this order: not connected at
            // all, a non-exit door with only one room, then a plain door touching an elevator
            // room. For example, an exit door with one room skips the second case and can still
            // hit the third.
            if (r1 == null && r2 == null) {
              // Not connected to things.
              msg = String.format(Intl.intl("%s is not connected to any elements."), t.getName());
              recommendation = Intl.intl("Delete door.");
            } else if ((r1 == null || r2 == null) && !t.isExit()) {
              msg =
                  String.format(Intl.intl("Non-exit, %s, is only connected to one room."), t.getName());
              recommendation = Intl.intl("Delete or adjust handles to connect to another room.");
            } else if ((r1 instanceof ElevatorRoom || r2 instanceof ElevatorRoom)
                && !(t instanceof ElevatorDoor)) {
              msg = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
              recommendation = Intl.intl("Remove this door or reconnect to a non-elevator room.");
            }

            if (msg != null) {
              errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL, msg, recommendation, t));
            }

            // Exit doors are checked for direction markings on every value their state can take.
            // One MODERATE warning is added at the first state other than open or closed, and the
            // loop then stops.
            if (t.isExit()) {
              DiscreteVariant<EgressConnectorState> dState=VariantUtil.getDiscreteValues(t.getRawState(), true);
              for(DiscreteVariant.Entry<EgressConnectorState> state : dState){
                if (state.val != EgressConnectorState.CONNECTOR_OPEN && state.val != EgressConnectorState.CONNECTOR_CLOSED){
                  msg = Intl.intl("One-way markings on exits are ignored.");
                  recommendation = Intl.intl("Remove one-way marking on exit.");
                  errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, recommendation, t));
                  break;
                }
              }
              
            } 

            return errors;
          }

        });

    register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
    register(Elevator.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< Elevator, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, Elevator t) {
            // Starts from the errors found for Elevator's superclass and then appends each child's
            // own errors. The elevator's node thus shows the problems of its rooms and doors.
            EntryPoint ep = EntryPointFactory.get(t.getClass().getSuperclass());
            List< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, t));
            for (Object c : t.getChildren()) {
              ep = EntryPointFactory.get(c);
              errors.addAll(ep.tvEntryPoint.getErrors(d, c));
            }

            // The discharge-floor check is skipped only when ENABLED is explicitly Boolean.FALSE,
            // so elevators without the property are checked.
            if (t.getDischargeFloor() == null
                && !Boolean.FALSE.equals(t.getProperty(MerlinData.ENABLED))) {
              errors.add(new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Elevator is not connected at its discharge floor."),
                  Intl.intl("Make sure the elevator's doors are enabled at the discharge floor" +
                      " or change the elevator's discharge floor."),
                  t));
            }
            // Double-deck structural warnings come from the cache filled by
            // updateDoubleDeckElevatorWarnings.
            errors.addAll(doubleDeckElevatorWarnings.getOrDefault(t, Collections.emptyList()));

            return errors;
          }
        });

    register(ElevatorGroup.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< ElevatorGroup, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, ElevatorGroup t) {
            EntryPoint ep = EntryPointFactory.get(t.getClass().getSuperclass());
            List< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, t));
            for (Object c : t.getChildren()) {
              ep = EntryPointFactory.get(c);
              errors.addAll(ep.tvEntryPoint.getErrors(d, c));
            }

            // Records the first non-null discharge floor and compares the rest to it by identity.
            // Elevators with no discharge floor are skipped. For example, floors A, none, A, B
            // give one warning at B, and the loop stops there.
            Optional< Floor > sameDischargeFloor = Optional.empty();
            for (Elevator e : t.flatten(Elevator.class)) {
              Floor df = e.getDischargeFloor();
              if (df == null) {
                continue;
              } else if (!sameDischargeFloor.isPresent()) {
                // First encountered floor.
                sameDischargeFloor = Optional.of(df);
              } else if (sameDischargeFloor.get() != df) {
                // Elevators have different discharge floors.
                errors.add(new SimError(SimError.Level.MODERATE,
                    Intl.intl(
                        "Elevators in the same group (call set) should have the same discharge floor." +
                            " Different floors may produce unknown behavior."),
                    Intl.intl("Set all elevators in the group to the same discharge floor."),
                    t));
                // Early exit.
                break;
              }
            }
            return errors;
          }
        });

    register(IElevatorComp.class, FuncType.CheckDelete,
        new EntryPoint.Action< IElevatorComp, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, IElevatorComp t,
              Set< ? extends IMerlinObj > diffSet) {
            // Elevator rooms and doors may be deleted only as part of deleting their whole
            // elevator. That means the elevator itself is in the set, or every one of its children
            // is. A component whose parent is not an Elevator is refused.
            Object parent = d.hierarchy.getParent(t);
            if (parent instanceof Elevator) {
              Elevator elev = (Elevator) parent;
              if (diffSet.contains(elev) || diffSet.containsAll(elev.getChildren())) {
                return null;
              }
            }
            return new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted."));
          }
        });

    register(ElevatorRoom.class, FuncType.TV_GetBaseFont,
        new EntryPoint.Getter< ElevatorRoom, Font >() {

          @Override
          public Font get(MerlinData d, ElevatorRoom t) {
            Object parent = d.hierarchy.getParent(t);
            // The elevator's discharge level is shown in bold. Other levels defer to the entry
            // point of ElevatorRoom's superclass.
            if (parent instanceof Elevator && ((Elevator) parent).getDischargeRoom() == t) {
              return s_bold;
            } else {
              return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint
                  .getBaseFont(d, t);
            }
          }
        });
    register(ElevatorRoom.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< ElevatorRoom, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, ElevatorRoom t) {
            EntryPoint ep = EntryPointFactory.get(t.getClass().getSuperclass());
            List< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, t));
            for (Object c : t.getChildren()) {
              ep = EntryPointFactory.get(c);
              errors.addAll(ep.tvEntryPoint.getErrors(d, c));
            }

            // Collects, by identity and without repeats, the floors reached through this level's
            // elevator doors. Doors whose floor cannot be resolved are ignored.
            Set< Floor > connectedFloors = new LinkedIdentityHashSet< >();
            for (ElevatorDoor ed : t.getElevatorDoors()) {
              Floor f = ElevatorUtil.getFloor(d, t, ed);
              if (f != null) {
                connectedFloors.add(f);
              }
            }
            // A level must connect to a single floor. For example, doors leading to floors F1 and
            // F2 give a critical error quoting 2.
            if (connectedFloors.size() > 1) {
              errors.add(new SimError(SimError.Level.CRITICAL,
                  String.format(
                      Intl.intl("Elevator level is connected to %d floors." +
                          "  It must only be connected to one."),
                      connectedFloors.size()),

                  Intl.intl("Move all rooms connected to the elevator level to the same floor."),
                  t));
            }

            // Count the elevator's levels on each floor.
            if (connectedFloors.size() >= 1) {
              Elevator elevator = (Elevator) t.getParent();
              if (elevator != null) {
                Map< Floor, Integer > elevatorFloorRoomCountMap = new IdentityHashMap< >();
                for (ElevatorRoom er : elevator.getMembers(ElevatorRoom.class)) {
                  Floor f = ElevatorUtil.getFloor(d, er);
                  if (f == null) {
                    continue;
                  }
                  // Two levels of one elevator on the same floor give that floor a count of 2.
                  // This triggers the stacking error below for every level connected to it.
                  Integer count = elevatorFloorRoomCountMap.get(f);
                  if (count == null) {
                    elevatorFloorRoomCountMap.put(f, 1);
                  } else {
                    elevatorFloorRoomCountMap.put(f, ++count);
                  }
                }
                // Elevator can have at most one room on single floor - else the elevator is
                // improperly stacked within the same floor level.
                Integer roomsOnFloor =
                    elevatorFloorRoomCountMap.get(connectedFloors.iterator().next());
                if (roomsOnFloor != null && roomsOnFloor > 1) {
                  errors.add(new SimError(SimError.Level.CRITICAL,
                      Intl.intl("Multiple elevator levels connected to one floor."),
                      Intl.intl("This elevator level must be connected to its own floor."), t));
                }
              } else {
                // This branch is reached when the level's own getParent returns null while it
                // still connects to a floor.
                errors.add(new SimError(SimError.Level.CRITICAL,
                    Intl.intl("This elevator is in an invalid state."),
                    Intl.intl("elevatorRoom.getParent() is returning null."), t));
              }
            }

            return errors;
          }
        });

    register(ElevatorDoor.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< ElevatorDoor, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, ElevatorDoor t) {
            Collection< ? extends SimError > errors =
                EntryPointFactory.get(t.getClass().getSuperclass()).tvEntryPoint.getErrors(d, t);
            // Flags a door whose two rooms are different elevator rooms. A door with the same
            // elevator room on both sides does not trigger this.
            if (t.getRoom1() instanceof ElevatorRoom && t.getRoom2() != t.getRoom1() &&
                t.getRoom2() instanceof ElevatorRoom) {
              SimError e = new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Elevator doors can only be connected to one elevator."),
                  Intl.intl("Delete one of the elevators."), t);
              // The superclass result may be an immutable empty collection, so it is copied before
              // the new error is appended.
              List< SimError > list = new ArrayList< >(errors);
              list.add(e);
              errors = list;
            }
            return errors;
          }
        });

    register(EgressBlockage.class, FuncType.Delete, new EntryPoint.Action< EgressBlockage,
        Boolean, Object >() {

          @Override
          public Boolean perform(MerlinData d, EgressBlockage t, Object s) {
            // Blockages are removed through their room rather than the composite path used for
            // other elements. The call's boolean result is passed back as the delete result.
            return t.getRoom().removeBlockage(t, true);
          }
        });

    register(ImportedGeom.class, FuncType.TV_GetIcon,
        new EntryPoint.Getter< ImportedGeom, Icon >() {

          @Override
          public Icon get(MerlinData d, ImportedGeom t) {
            Icon i;
            // A positive count from getNumPrims(1) selects the 3D icon; otherwise the geometry is
            // shown as 2D.
            if (t.getGeom().getNumPrims(1) > 0) {
              i = importedGeometry3DIcon;
            } else {
              i = importedGeometry2DIcon;
            }
            return i;
          }
        });

    registerIcon(RasterImage.class, backgroundImageIcon);

    // Measurement Regions
    registerIcon(MeasurementRegionObj.class, measurementRegionIcon);
    registerIcon(MeasurementRegions.class, measurementRegionGroupIcon);

    // Occupant Sources
    registerIcon(OccSourceObj.class, occupantSourceIcon);
    register(OccSourceObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter< OccSourceObj,
        Boolean >(true));
    register(OccSourceObj.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< OccSourceObj, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, OccSourceObj o) {
            List< SimError > errors = new ArrayList< >();
            // Only the keys of the profile and behavior distributions matter here; the weights are
            // ignored.
            Set< OccProfile > profiles =
                ((IUrn< OccProfile >) o.getProperty(OccSourceObj.PROP_PROFILE_DIST)).getWeights()
                    .keySet();
            Set< Behavior > behaviors =
                ((IUrn< Behavior >) o.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights()
                    .keySet();
            // Runs the assistance checks for every profile and behavior pair the source can
            // produce. A problem shared by several pairs is therefore reported once per pair.
            for (OccProfile p : profiles) {
              for (Behavior b : behaviors) {
                getAssistedEvacErrors(o, p, b, errors);
              }
            }

            errors.addAll(notEnoughAssistingCached.getOrDefault(o, Collections.emptyList()));
            errors.addAll(vehicleNotFitInElevatorCache.getOrDefault(o,
                Collections.< SimError >emptyList()));
            errors.addAll(occSourceExitDoorWarnings.getOrDefault(o, Collections.emptyList()));
            errors.addAll(changeProfileWarnings.getOrDefault(o, Collections.emptyList()));
            // If occupant source component deleted
            if (o.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT && Objects
                .equals(o.getProperty(OccSourceObj.PROP_COMPONENT), null)) {
              // A component-based source whose component property is null has lost its component.
              // The error carries an empty cause list.
              String msg = Intl.intl("Component of this occupant source was deleted.");
              String recommendation = Intl.intl("Assign this occupant source to an existing component.");
              errors.add(new SimError(SimError.Level.CRITICAL, msg, recommendation,
                  Collections.emptyList()));
            }
            return errors;
          }
        });

    registerIcon(OccSourceObj.OccSourceComp.class, occupantSourceGroupIcon);

    // Occupant Groups
    registerIcon(OccGroupObj.class, occupantGroupIcon);
    register(OccGroupObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccGroupObj.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));

    register(OccGroupObj.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< OccGroupObj, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, OccGroupObj o) {
            // Starts from the errors found for OccGroupObj's superclass, then adds the
            // movement-group checks.
            EntryPoint ep = EntryPointFactory.get(o.getClass().getSuperclass());
            ArrayList< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, o));
            getOccGroupErrors(o, errors, d);
            return errors;
          }
        });

    registerIcon(OccGroupObj.OccGroupComp.class, occupantGroupIcon);

    registerIcon(OccGroupTypeObj.class, occupantGroupIcon);
    register(OccGroupTypeObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccGroupTypeObj.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< OccGroupTypeObj, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, OccGroupTypeObj o) {
            // Group templates skip the superclass errors and report only the movement-group
            // checks. Inside getOccGroupErrors, the template-specific branches take over from the
            // leader checks.
            ArrayList< SimError > errors = new ArrayList< >();
            getOccGroupErrors(o, errors, d);
            return errors;
          }
        });

    registerIcon(OccGroupTypeObj.OccGroupTypeComp.class, occupantGroupIcon);

    register(Proxy.class, FuncType.TV_GetForcedAutoexpand,
        new EntryPoint.Getter< Proxy< ? extends ICompElement >, Boolean >() {

          @Override
          public Boolean get(MerlinData d, Proxy< ? extends ICompElement > p) {
            // A proxy's node is auto-expanded while the proxy is selected.
            return d.selection.isSelected(p);
          }
        });
    register(Proxy.class, FuncType.TV_GetIcon,
        new EntryPoint.Getter< Proxy< ? extends ICompElement >, Icon >() {

          @Override
          public Icon get(MerlinData d, Proxy< ? extends ICompElement > p) {
            ICompElement obj = p.getObj();
            // Resolves the icon function for the runtime class of the wrapped object, including
            // inherited registrations and the default. The proxy thus shows the same icon as the
            // object it stands for.
            return (Icon) ((EntryPoint.Getter) findFunc(obj.getClass(),
                FuncType.TV_GetIcon)).get(d, obj);
          }
        });

    register(Proxy.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< Proxy, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, Proxy o) {
            // Adds any multiple-group warnings stored for this exact proxy to the errors found for
            // the proxy's superclass.
            EntryPoint ep = EntryPointFactory.get(o.getClass().getSuperclass());
            ArrayList< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, o));
            errors.addAll(occGroupWarnings.getOrDefault(o, Collections.emptyList()));
            return errors;

          }
        }
        );

    // Behaviors
    registerIcon(Behavior.class, behaviorIcon);
    register(Behavior.class, FuncType.CheckDelete,
        new EntryPoint.Action< Behavior, Exception, Set< ? extends IMerlinObj > >() {

          @Override
          public Exception perform(MerlinData d, Behavior t, Set< ? extends IMerlinObj > s) {
            // A deletion that includes every behavior is refused, as with profiles, so at least
            // one behavior remains.
            if (s.containsAll(d.behaviors.getMembers())) {
              return new Exception(
                  Intl.intl("You must have at least one behavior defined at all times."));
            }
            return null;
          }
        });
    register(Behavior.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< Behavior, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, Behavior behavior) {
            EntryPoint ep = EntryPointFactory.get(Behavior.class.getSuperclass());
            List< SimError > errors = new ArrayList< >(ep.tvEntryPoint.getErrors(d, behavior));
            // A behavior does nothing when its initial delay is a constant of exactly zero and it
            // contains no actions at any depth. For example, a behavior with a five-second
            // constant delay and no actions is not flagged.
            if (behavior.getInitialDelay() instanceof ConstantCurve &&
                ((ConstantCurve) behavior.getInitialDelay()).getValue().getRawValue() == 0. &&
                behavior.flatten(IBehaviorAction.class).isEmpty()) {
              String msg = String
                  .format(Intl.intl("Behavior, %s, does nothing. Occupants will be removed "
                      + "immediately during simulation."), behavior.getName());
              String recommendation = Intl.intl(
                  "Set an initial delay or add actions for the occupants to perform.");
              errors.add(new SimError(SimError.Level.MODERATE, msg, recommendation, behavior));
            }

            // The flag is true while an assistance span is open: set by WaitForAssistance and
            // cleared by DetachAssistants. Only direct members are scanned, in list order.
            boolean b_isClosedPath = false;
            for (IBehaviorAction action : behavior.getMembers(IBehaviorAction.class)) {
              // Example: Wait for Assistance, Wait for Assistance flags the second one. Detach
              // first flags the detach. Wait, Detach, Wait passes. A span still open at the end is
              // not reported here.
              if (action instanceof WaitForAssistance) {
                if (b_isClosedPath) {
                  //error. Wait for assistance should follow end-of assistance
                  String msg = Intl
                      .intl("Assistance doesn't end before another Wait for Assistance action starts.");
                  String recommendation = Intl
                      .intl("Remove the second Wait for Assistance action, or add a "
                          + "Detach from Assistants action.");
                  errors.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, action));
                } else {
                  b_isClosedPath = true;
                }
              } else if (action instanceof DetachAssistants) {
                if (b_isClosedPath) {
                  b_isClosedPath = false;
                } else {
                  //error. End of assistance should follow Wait for Assistance.
                  String msg = Intl
                      .intl("Detach from Assistants action must be preceded by a Wait for Assistance " +
                          "action.");
                  String recommendation = Intl
                      .intl("Add a Wait for Assistance action before the Detach from Assistants "
                          + "action.");
                  errors.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, action));
                }
              }
            }
            return errors;
          }
        });

    // Behavior Actions
    register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand,
        new ConstantGetter<>(true));
    register(IBehaviorAction.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< IBehaviorAction, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, IBehaviorAction t) {
            // Collects the errors reported by the entry point for IBehaviorAction's superclass,
            // then the shared terminal-action placement check.
            ArrayList< SimError > errors = new ArrayList< >();
            //get the superclasses errors
            forEachSuperclass(IBehaviorAction.class,
                (entryPoint) -> errors.addAll(entryPoint.tvEntryPoint.getErrors(d, t)));
            //handle errors for this particular class
            getBehaviorActionErrors(d, t, errors);
            return errors;
          }
        });
    registerIcon(Wait.class, waitIcon);
    registerIcon(WaitUntil.class, waitIcon);

    registerIcon(GotoWaypoint.class, gotoIcon);
    register(GotoWaypoint.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< GotoWaypoint, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, GotoWaypoint w) {
            // Order of checks: errors from the entry point reached via forEachSuperclass, then the
            // room check, then the terminal placement check.
            List< SimError > errors = new ArrayList< >();
            //get the superclasses errors
            forEachSuperclass(GotoExits.class,
                ep -> errors.addAll(ep.tvEntryPoint.getErrors(d, w)));
            //handle errors specific for this class
            if (w.getRoom() == null) {
              // A waypoint without a room is CRITICAL, because the occupant has no reachable
              // target.
              String msg = Intl.intl("Waypoint is not in a room.");
              String recommendation = Intl.intl("Move waypoint to a room.");
              errors.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, w));
            }
            //handle generic behavior action errors
            getBehaviorActionErrors(d, w, errors);
            return errors;
          }
        });

    registerIcon(GotoExits.class, exitIcon);
    register(GotoExits.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< GotoExits, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, GotoExits e) {
            List< SimError > errors = new ArrayList< >();
            //get the superclasses errors
            forEachSuperclass(GotoExits.class,
                ep -> errors.addAll(ep.tvEntryPoint.getErrors(d, e)));

            //Handle errors specific for this class
            boolean b_hasInvalidExit = false;
            // Stops at the first listed door that is not an exit. The whole action gets one
            // CRITICAL error however many such doors are listed.
            for (EgressDoor dr : e.get(GotoExits.PROP_EXITS)) {
              if (!dr.isExit()) {
                b_hasInvalidExit = true;
                break;
              }
            }
            if (b_hasInvalidExit) {
              String msg = String.format(Intl.intl("%s is set to exit out non-exit doors."),
                  e.getName());
              String hint = Intl.intl("Edit exits.");
              errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, e));
            }
            getBehaviorActionErrors(d, e, errors);

            return errors;
          }
        });

    registerIcon(GotoElevators.class, elevatorIcon);

    register(GotoRooms.class, FuncType.TV_GetIcon,
        new EntryPoint.Getter< GotoRooms, Icon >() {

          @Override
          public Icon get(MerlinData d, GotoRooms t) {
            // Terminal room actions show the refuge room icon; non-terminal ones the ordinary room
            // icon.
            if (t.isTerminal()) {
              return refugeRoomIcon;
            } else {
              return roomIcon;
            }
          }
        });
    register(GotoRooms.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< GotoRooms, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, GotoRooms t) {
            List< SimError > errors = new ArrayList< >();
            // An empty room list is only an error when the filter does not allow any room.
            if (t.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(t.getFilter())) {
              String msg = String.format(Intl.intl("No rooms are selected."), t.getName());
              String hint = Intl.intl("Specify rooms to go to.");
              errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, t));
            }
            getBehaviorActionErrors(d, t, errors);
            return errors;
          }
        });

    registerIcon(AssistOccupants.class, assistIcon);
    registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
    registerIcon(DetachAssistants.class, detachIcon);

    registerIcon(JoinOccGroup.class, joinGroupIcon);
    register(JoinOccGroup.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< JoinOccGroup, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, JoinOccGroup t) {
            List< SimError > errors = new ArrayList< >();
            if (t.getGroup() == null) {
              String msg = Intl.intl("No movement group is selected.");
              String hint = Intl.intl("Specify a movement group to join.");
              errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, t));
            } else if (t.type.equals(JoinOccGroup.Type.LEAD_GROUP)) {
              // A lead-group action needs a group whose PROP_REQUIRES_GROUP_LEADER is true. The
              // property value is unboxed here, so the check assumes it is set.
              if (!t.getGroup().getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER).booleanValue()) {
                String msg = Intl
                    .intl("This action must be used with a movement group or a movement group "
                        + "template that follows a leader.");
                String hint = String
                    .format(Intl.intl("Check the Follow Leader checkbox in the dialog for %s"),
                        t.getGroup().getName());
                errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, t));
              }
            }
            getBehaviorActionErrors(d, t, errors);
            return errors;
          }
        });

    registerIcon(ChangeBehavior.class, behaviorIcon);
    register(ChangeBehavior.class, FuncType.TV_GetErrors,
        new EntryPoint.Getter< ChangeBehavior, Collection< ? extends SimError > >() {

          @Override
          public Collection< ? extends SimError > get(MerlinData d, ChangeBehavior t) {
            // Change-behavior actions report only cached warnings keyed by the action itself.
            return changeBehaviorWarnings.getOrDefault(t, Collections.emptyList());
          }
        });

    registerIcon(ChangeProfile.class, occupantProfileIcon);

    registerIcon(BehaviorRoot.class, behaviorIcon);

    register(MaterialDB.class, FuncType.TV_GetParent, (d, o) -> {
      // Returning null makes the material database a root node in the tree, whatever the hierarchy
      // says.
      return null;
    });

    register(Material.class, FuncType.Delete, new EntryPoint.Action< Material, Boolean, Object >() {

      @Override
      public Boolean perform(MerlinData d, Material m, Object o) {
        // Materials are deleted through the material database. The boolean flag is passed along
        // and the database's result is returned.
        return d.materials.remove(m, true);
      }
    });

    register(Material.class, FuncType.TV_GetIcon, new EntryPoint.Getter< Material, Icon >() {

      @Override
      public Icon get(MerlinData d, Material m) {
        // Builds a 16 by 16 icon from the material using the NORMAL image filter and takes the
        // first icon returned.
        return guiUtil.getIcons(m, 16, 16, 0, new thunderheadeng.gui.guiUtil.ImageFilter[] {
            thunderheadeng.gui.guiUtil.ImageFilter.NORMAL })[0];
      }
    });

    // Build the entry points for every registered class.
    for (Pair< Class< ? >, FuncType > p : s_funcs.keySet()) {
      get(p.v1);
    }
  }

  /**
   * A later call for the same FuncType replaces the earlier default.
   */
  private static void registerDefault(FuncType t, EntryPoint.Func< ? > func) {
    s_defaults.put(t, func);
  }

  /**
   * The untyped core of registration. A later call for the same (class, kind) pair replaces the
   * earlier function. The typed overloads below only let Getter, Action and Setter arguments be
   * passed without casts.
   */
  private static < T > void register(Class< T > pojoType, FuncType featureType,
      EntryPoint.Func< ? > func) {
    s_funcs.put(new Pair< Class< ? >, FuncType >(pojoType, featureType), func);
  }

  private static < T, ReturnT > void register(Class< T > pojoType, FuncType featureType,
      EntryPoint.Getter< T, ReturnT > func) {
    register(pojoType, featureType, (EntryPoint.Func< ? >) func);
  }

  private static < T, ReturnT, ArgT > void register(Class< T > pojoType, FuncType featureType,
      EntryPoint.Action< T, ReturnT, ArgT > func) {
    register(pojoType, featureType, (EntryPoint.Func< ? >) func);
  }

  private static < T, ArgT > void register(Class< T > pojoType, FuncType featureType,
      EntryPoint.Setter< T, ArgT > func) {
    register(pojoType, featureType, (EntryPoint.Func< ? >) func);
  }

  /**
   * Registers a ConstantGetter, so every instance of the class and its subtypes without a closer
   * registration shows this icon.
   */
  private static void registerIcon(Class< ? > pojoType, Icon icon) {
    register(pojoType, FuncType.TV_GetIcon, new ConstantGetter< >(icon));
  }

  /**
   * Keys on the object's runtime class, so each concrete class gets its own EntryPoint. A class
   * with no registrations is still assembled from inherited ones and defaults.
   */
  @SuppressWarnings("unchecked")
  public static < T > EntryPoint< T > get(T pojo) {
    return get((Class< T >) pojo.getClass());
  }

  /**
   * Synchronized so that concurrent first lookups of one class build and cache a single
   * EntryPoint. Every function kind is resolved once at build time, and later calls return the
   * cached bundle.
   */
  @SuppressWarnings("unchecked")
  public synchronized static < T > EntryPoint< T > get(Class< T > pojoType) {
    EntryPoint< T > ep = s_entryPoints.get(pojoType);
    if (ep != null) {
      return ep;
    } else {
      // Create TV entry point.
      TVEntryPoint< T > tvEntryPoint = new TVEntryPoint< >(
          (EntryPoint.Getter< T, Collection< ? extends SimError > >) findFunc(pojoType,
              FuncType.TV_GetErrors),
          (EntryPoint.Getter< T, String >) findFunc(pojoType, FuncType.TV_GetName),
          (EntryPoint.Setter< T, String >) findFunc(pojoType, FuncType.TV_SetName),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.TV_CanRename),
          (EntryPoint.Getter< T, Icon >) findFunc(pojoType, FuncType.TV_GetIcon),
          (EntryPoint.Getter< T, Font >) findFunc(pojoType, FuncType.TV_GetBaseFont),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.TV_IsVisible),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.TV_IsEnabled),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.TV_GetForcedAutoexpand),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.TV_IsLeaf),
          (EntryPoint.Getter< T, Collection< ? extends Object > >) findFunc(pojoType,
              FuncType.TV_GetChildren),
          (EntryPoint.Getter< T, Object >) findFunc(pojoType, FuncType.TV_GetParent));

      // Resolved functions are cast to the signature each slot expects. A registration made with a
      // mismatched functional type is only detected when the slot is invoked.
      ep = new EntryPoint< T >(pojoType, tvEntryPoint,
          (EntryPoint.Action< T, Exception, Set< ? extends IMerlinObj > >) findFunc(pojoType,
              FuncType.CheckDelete),
          (EntryPoint.Getter< T, Collection< ? extends IMerlinObj > >) findFunc(pojoType,
              FuncType.GetOtherDeleteObjs),
          (EntryPoint.Action< T, Boolean, Object >) findFunc(pojoType, FuncType.Delete),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.IsAutoDeleteGroup),
          (EntryPoint.Getter< T, Boolean >) findFunc(pojoType, FuncType.IsVisible),
          (EntryPoint.Setter< T, Boolean >) findFunc(pojoType, FuncType.SetVisible)

      );
      s_entryPoints.put(pojoType, ep);
      return ep;
    }
  }

  /**
   * Callers must store the returned collection. An empty input, such as the shared immutable empty
   * list, is replaced by a new ArrayDeque before adding. A non-empty input is added to in place.
   */
  private static Collection< SimError > lazyAdd(Collection< SimError > errors, SimError e) {
    if (errors.isEmpty()) {
      errors = new ArrayDeque< SimError >();
    }

    errors.add(e);
    return errors;
  }

  @SuppressWarnings("unchecked")
  private static < T extends IMerlinObj > EntryPoint.Func< T > findFunc(Class< ? > pojoType,
      FuncType t) {
    // Falls back to the default for the kind when no supertype has a registration.
    EntryPoint.Func< T > func = findFuncHelper(pojoType, t);
    return func != null ? func : (EntryPoint.Func< T >) s_defaults.get(t);
  }

  @SuppressWarnings("unchecked")
  private static < T extends IMerlinObj > EntryPoint.Func< T > findFuncHelper(Class< ? > pojoType,
      FuncType t) {
    if (pojoType == null) {
      return null;
    }
    // Search order for a class: its own entry, then its whole superclass chain (each level
    // checking its own interfaces after its superclasses), then its directly implemented
    // interfaces in declaration order. A registration on a superclass therefore wins over one on
    // an interface the subclass implements.
    EntryPoint.Func< T > func =
        (EntryPoint.Func< T >) s_funcs.get(new Pair< Class< ? >, FuncType >(pojoType, t));
    if (func != null) {
      return func;
    }

    // A null class, past Object or above an interface, ends the recursion.
    func = findFuncHelper(pojoType.getSuperclass(), t);
    if (func != null) {
      return func;
    }

    for (Class< ? > c : pojoType.getInterfaces()) {
      func = findFuncHelper(c, t);
      if (func != null) {
        return func;
      }
    }
    return null;
  }

  /**
   * Returns the cache's live values view in build order, not a snapshot.
   */
  public synchronized static Collection< EntryPoint > getAll() {
    return s_entryPoints.values();
  }

  /**
   * Appends consistency errors between an occupant's profile, behavior and vehicle shape. It
   * serves both placed agents and occupant sources, and the wording changes for sources.
   */
  private static void getAssistedEvacErrors(IMerlinObj obj, OccProfile profile, Behavior behavior,
      List< SimError > errors) {
    Set< Boolean > requiresAssistance =
        ((IUrn< Boolean >) (profile.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)))
            .getWeights()
            .keySet();
    // The requires-assistance distribution is expected to hold a single Boolean key. Only the
    // first key is read, and it decides whether the occupant needs help.
    assert (requiresAssistance.size() == 1);
    boolean b_requiresAssistance = requiresAssistance.iterator().next();
    // A behavior that requests assistance on every path also counts as requesting it. For example,
    // a behavior where only one branch waits still sets b_behaviorRequestsAssistance but not
    // b_allPathsRequestAssistance.
    boolean b_allPathsRequestAssistance = behavior.allPathsContain(WaitForAssistance.class);
    boolean b_behaviorRequestsAssistance = b_allPathsRequestAssistance
        || behavior.somePathsContain(WaitForAssistance.class);
    boolean b_isOccupantSource = obj instanceof OccSourceObj;

    VehicleShape vehicleShape = profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);

    // Without a vehicle shape, both needing assistance and requesting it are CRITICAL. Each
    // condition adds its own error.
    if (vehicleShape == null) {
      if (b_requiresAssistance) {
        errors.add(new SimError(SimError.Level.CRITICAL, Intl
            .intl("Only occupants with vehicle shapes can receive assistance."),
            Intl.intl(
                "Change shape or change profile so the occupant can move without assistance."),
            obj));
      }

      if (b_behaviorRequestsAssistance) {
        errors.add(new SimError(SimError.Level.CRITICAL, Intl
            .intl("Only occupants with vehicle shapes can wait for assistance."),
            Intl.intl(
                "Change shape or change behavior so occupant does not request assistance."),
            obj));
      }
    } else {
      // With a vehicle shape, needing assistance is MODERATE unless every path of the behavior
      // waits for it.
      if (b_requiresAssistance && !b_allPathsRequestAssistance) {
        String msg;
        String recommendation;
        if (b_isOccupantSource) {
          msg = Intl.intl("Generated occupants "
              + "require assistance to move but do not request assistance through their "
              + "behavior.");
          recommendation = Intl.intl("Change behavior or change profile so occupants do not "
              + "require assistance.");
        } else {
          msg = Intl.intl("Occupant requires assistance to move but does not request assistance"
              + " through its behavior.");
          recommendation = Intl.intl("Change behavior or change profile so occupant does "
              + "not require assistance.");
        }
        errors.add(new SimError(SimError.Level.MODERATE, msg, recommendation, obj));
      }

      // Waiting for assistance is useless when the vehicle shape defines zero positions for
      // attached occupants.
      if (b_behaviorRequestsAssistance) {
        if (vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length == 0) {
          String hint =
              Intl.intl("In vehicle shape, define attached occupant positions.");
          String msg;
          if (b_isOccupantSource) {
            msg = Intl
                .intl("Generated occupants do not have any positions defined for attached occupants.");
          } else {
            msg = Intl
                .intl("Occupant vehicle does not have any positions defined for attached occupants.");
          }
          errors.add(new SimError(SimError.Level.MODERATE, msg, hint, obj));
        }
      }

    }
  }

  /**
   * Movement-group checks shared by groups and group templates. Member, leader and branching
   * checks run only for enabled groups. Minimum-size checks run only for templates.
   */
  private static void getOccGroupErrors(OccGroupObj o, Collection< SimError > errors,
      MerlinData d) {
    boolean b_hasMismatchedBehaviors = false;

    //Get errors relating to occupant group parameters
    String msg = Intl.intl("Movement group leader is disabled.");
    String hint = Intl.intl("Enable the movement group leader.");

    // Unlike the element getters, a missing ENABLED property here means disabled: only an explicit
    // true enables the checks below.
    Object obj = o.getProperty(MerlinData.ENABLED);
    boolean b_enabled = obj instanceof Boolean && (Boolean) obj;
    if (b_enabled) {
      Behavior behavior = null;
      // Scans member proxies in flatten order, skipping those without a Boolean enabled flag or
      // not wrapping an EgressAgent.
      for (Proxy< ? > pObj : o.flatten(Proxy.class)) {
        Object oAgent = pObj.getProperty(MerlinData.ENABLED);
        if (!(oAgent instanceof Boolean)) {
          // Skip proxies without an enabled state
          continue;
        }
        ICompElement agent = pObj.getObj();
        if (!(agent instanceof EgressAgent)) {
          continue;
        }
        boolean b_agentEnabled = (Boolean) oAgent;
        if (b_agentEnabled) {
          // The first enabled member's behavior is the reference. The first member with a
          // different behavior adds one CRITICAL error, and later mismatches add nothing more.
          if (behavior == null) {
            behavior = ((EgressAgent) agent).getBehavior();
          } else if (!b_hasMismatchedBehaviors && ((EgressAgent) agent).getBehavior() != behavior) {
            b_hasMismatchedBehaviors = true;
            String msg1 = Intl.intl("Occupants in the movement group have multiple behaviors. "
                + "Movement group members must share the same behavior.");
            String hint1 = Intl.intl("Change the behavior of selected occupants.");
            errors.add(new SimError(SimError.Level.CRITICAL, msg1, hint1, o));
          }
        }
        else if (!(o instanceof OccGroupTypeObj)
            && o.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)
            && o.getProperty(OccGroupObj.PROP_GROUP_LEADER) == agent)
        {
          // A disabled member that is the required leader of a plain group, not a template, yields
          // the leader-disabled error built at the top of the method.
          errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, o));
        }
      }
      //Do a double check for behaviors that might branch differently for different members
      // of the occupant group
      if (behavior != null) {
        // Even with one shared behavior, members could diverge if the behavior contains a
        // ChangeBehavior with several targets. The first such action found produces one error
        // naming its parent behavior.
        Collection< ChangeBehavior > changeBehaviors =
            behavior.deepFlatten(ChangeBehavior.class);
        for (ChangeBehavior changeBehavior : changeBehaviors) {
          if (changeBehavior.getAllTargetBehaviors().size() > 1) {
            String msg1 = String
                .format(Intl.intl("Occupants in the movement group have behavior change with multiple "
                    + "options in behavior %s. "
                    + "Only a single-option behavior change is allowed for movement group members."),
                    ((Behavior) d.hierarchy.getParent(changeBehavior)).getName());

            String hint1 = Intl.intl("Change the behavior of movement group members.");
            errors.add(new SimError(SimError.Level.CRITICAL, msg1, hint1, o));
            break;
          }
        }

      }
      // When a leader is required: an unset leader gets its own message, and a disabled leader
      // reuses the leader-disabled text set at the start.
      if (!(o instanceof OccGroupTypeObj) &&
          o.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
        EgressAgent agentLeader = o.getProperty(OccGroupObj.PROP_GROUP_LEADER);
        if (agentLeader == null) {
          msg = Intl.intl("Movement group leader is not set.");
          hint = Intl.intl("Set the movement group leader to one of the movement group members.");
          errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, o));
        } else if (!agentLeader.isEnabled()) {
          errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, o));
        }
      }
    }
    // Templates must guarantee at least one member. With per-profile data, the minimum preferred
    // member counts of the profiles are summed. Otherwise the single preferred-count minimum is
    // used.
    if (o instanceof OccGroupTypeObj) {
      OccGroupTypeObj t = (OccGroupTypeObj) o;
      if (t.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
        Map< OccProfile, OccGroupTypeObj.GroupCreationDataObj > profileData =
            t.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
        double sumOfMinMembers = 0;
        for (OccProfile p : profileData.keySet()) {
          OccGroupTypeObj.GroupCreationDataObj groupData = profileData.get(p);
          sumOfMinMembers += groupData.prefNumberOfMembers.getMin().get(Unit.ONE);

          // Stops summing once the total reaches 1. For example, minimums 0 and 0 give 0 and an
          // error, while 0 and 1 stop at 1 with no error.
          if (sumOfMinMembers >= 1.0) {
            break;
          }
        }
        if (sumOfMinMembers < 1.0) {
          msg = OccGroupsPanel.MIN_WARNING;
          hint = Intl.intl("Review movement group creation parameters.");
          errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, o));
        }
      } else {
        if (t.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin()
            .get(Unit.ONE) < 1.0) {
          msg = OccGroupsPanel.MIN_WARNING;
          hint = Intl.intl("Review group creation parameters.");
          errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, o));
        }
      }

    }

  }

  /**
   * A terminal action must be the last direct member of its behavior. For example, a terminal
   * action at index 1 of three members is flagged; at index 2 it is not.
   */
  private static void getBehaviorActionErrors(MerlinData d, IBehaviorAction action,
      List< SimError > errors) {
    if (action.isTerminal()) {
      Behavior behavior = (Behavior) d.hierarchy.getParent(action);
      if (behavior == null) {
        // The action is not attached to a behavior.
        return;
      }
      // The position is taken among the behavior's direct members, so the action must be a direct
      // child of the behavior found above.
      int index = behavior.indexOf(action);
      if (index != behavior.getMembers().size() - 1) {
        String msg = String.format(Intl.intl("%s must be last in the behavior list."), action.getName());
        String hint = String.format(Intl
            .intl("Delete %s or drag it until it is the last action in the behavior list."),
            action.getName());
        errors.add(new SimError(SimError.Level.CRITICAL, msg, hint, action));
      }

    }
  }

  /**
   * Looks up or builds the entry point for c's superclass and hands it to the consumer once.
   */
  private static void forEachSuperclass(Class< ? > c,
      Consumer< EntryPoint > consumer) {
    EntryPoint ep;
    ep = get(c.getSuperclass());
    consumer.accept(ep);
  }

  /**
   * Summary error used by Composite nodes. The message text is just the count, and errorCount
   * carries the same number so parent composites can add it instead of 1.
   */
  public static class CompositeSimError extends SimError {
    public final int errorCount;

    public CompositeSimError(Level level, int errorCount,
        Collection< ? extends IMerlinObj > causeObjs) {
      super(level, Integer.toString(errorCount), "", causeObjs);
      this.errorCount = errorCount;
    }
  }

  /**
   * Recomputes the cached whole-model warnings when relevant model classes change. Each update
   * method clears and refills its own map from the application's current data, so the error
   * getters only read finished results.
   */
  private static class CachedWarningsUpdator implements IEventObserver {

    //eagerly evaluate all the fit elevator errors for agents and sources
    private void updateFitElevator() {
      // The cache is cleared first, so when the model has no elevators the early return leaves it
      // empty.
      vehicleNotFitInElevatorCache.clear();

      MerlinData data = MerlinApp.getApp().getData();
      Collection< Elevator > elevators = data.elevators.flatten(Elevator.class);
      if (elevators.isEmpty()) {
        return;
      }
      // Occupants without a vehicle shape are not checked for elevator fit.
      List< EgressAgent > agents = data.agents.flatten(EgressAgent.class).stream()
          .filter(a -> a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE) != null)
          .collect(Collectors.toList());

      //caches the blocked actions for a (vehicleShape, behavior) pair
      HashMap< Pair< VehicleShape, Behavior >, List< Pair< Integer, Integer > > > blocked =
          new HashMap<>();
      //cache the sim errors for each list of blocked actions
      Map< List< Pair< Integer, Integer > >, List< SimError > > cachedWarnings =
          new IdentityHashMap<>();

      //fxn to evaluate all elevators for a fitting
      Function< Pair< VehicleShape, Behavior >, List< Pair< Integer, Integer > > > fxnIsBlocked =
          (pair) -> {
            // Evaluates one (vehicle shape, behavior) pair. It walks all actions in flatten order
            // and returns, for each GotoElevators action that no candidate elevator can hold, its
            // 1-based action number and the load it needs.
            Collection< GotoElevators > goToElevators = pair.v2.flatten(GotoElevators.class);
            Collection< IBehaviorAction > actions = pair.v2.flatten(IBehaviorAction.class);
            if (goToElevators.isEmpty()) {
              return Collections.emptyList();
            }
            //occupant area expressed as a number of standard occupant areas
            int occArea =
                (int) Math.round(Util3D.simplePolygonArea(Arrays.asList(pair.v1.getBodyPoints()))/
                    (Math.PI * Math.pow(.24, 2)));

            //caches whether the occupant fits into each elevator
            Map< Elevator, Boolean > fitsByElevator = new HashMap<>();

            //1-based index of the behavior action
            int actionNo = 1;

            //number of occupants attached through assistance
            int attachedOccs = 0;

            //the actions that block us, with the required nominal load
            List< Pair< Integer, Integer > > blockedActions = new ArrayList<>();

            // Example: actions Wait, WaitForAssistance, GotoElevators, with occArea 2 and two
            // attached positions. At action 3, occsInEle is 4. If every candidate elevator's
            // nominal load is 3, the pair (3, 4) is recorded.
            for (IBehaviorAction action : actions) {
              // Attached assistants add to the load. Any earlier fit results used a smaller load,
              // so they are discarded.
              if (action instanceof WaitForAssistance) {
                //add positions on the assisting occ
                attachedOccs += pair.v1.getProperty(
                    VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                //reset all the elevator checks
                fitsByElevator.clear();
              } else if (action instanceof DetachAssistants) {
                //remove all stuff added through WaitForAssistance action
                attachedOccs = 0;
                fitsByElevator.clear();
              } else if (action instanceof GotoElevators) {
                GotoElevators gotToElevatorAction = (GotoElevators) action;

                boolean b_blocked = true;
                // The required load counts the occupant's own standard areas plus everyone
                // currently attached.
                final int occsInEle = occArea + attachedOccs;

                //get the elevators
                Set< Elevator > elevatorsToCheck = gotToElevatorAction.getElevators();
                //if it's an empty this means they are all
                if (elevatorsToCheck.isEmpty()) {
                  // An action with no elevators listed may use every elevator in the model.
                  elevatorsToCheck = new HashSet<>(elevators);
                }

                if (elevatorsToCheck.isEmpty()) {
                  b_blocked = false;
                }
                for (Elevator ee : elevatorsToCheck) {
                  // Fit means the required load is at most the elevator's nominal load. The result
                  // is cached per elevator until the attached count changes, and the first fitting
                  // elevator ends the search as not blocked.
                  boolean b_fits = fitsByElevator.computeIfAbsent(ee,
                      e -> occsInEle <= e.getNominalLoad().get(Unit.ONE));
                  b_blocked &= !b_fits;
                  if (b_fits) {
                    break;
                  }
                }

                if (b_blocked) {
                  blockedActions
                      .add(new Pair< >(actionNo, attachedOccs + occArea));
                }
              }
              // Every action is counted, not just GotoElevators, so reported numbers match the
              // position in the full action list.
              actionNo++;
            }
            return blockedActions;
          };

      //function converting the blocked actions to sim errors
      Function< List< Pair< Integer, Integer > >, List< SimError > > fxnGetWarnings = (actions) -> {
        // Turns one blocked-action list into agent-facing warnings, one per blocked action, with
        // no cause objects attached.
        String msg;
        String recommendation;
        List< SimError > warnings = new ArrayList<>(actions.size());

        for (Pair< Integer, Integer > action : actions) {
          Integer numAction = action.v1;
          Integer minNominalLoad = action.v2;
          msg = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior "
              + "action %1$d, minimum nominal load required is %2$d."),
              numAction, minNominalLoad);
          recommendation = String
              .format(
                  Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."),
                  numAction, minNominalLoad);
          warnings.add(new SimError(SimError.Level.MODERATE, msg, recommendation));
        }
        return warnings;
      };

      //function converting the blocked actions to SimErrors and is bound to profile and behavior
      TriFunction< List< Pair< Integer, Integer > >, OccProfile, Behavior,
          List< SimError > > fxnGetThreeWarnings =
              (ActionsList, prof, beh) -> {
                // Source-facing variant: the same per-action warnings, but naming the profile and
                // behavior and carrying both as cause objects.
                String msg;
                String recommendation;
                List< SimError > errors = new ArrayList< >(ActionsList.size());
                for (Pair< Integer, Integer > action : ActionsList) {
                  Integer numAction = action.v1;
                  Integer minNominalLoad = action.v2;
                  msg = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and "
                      + "behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, "
                      + "minimum nominal load required is %4$d."),
                      prof.getName(), beh.getName(), numAction, minNominalLoad);

                  recommendation = String.format(Intl.intl("Increase Nominal Load of at least one "
                      + "elevator used in behavior action %1$d to %2$d."),
                      numAction, minNominalLoad);

                  errors.add(new SimError(SimError.Level.MODERATE, msg, recommendation, prof, beh));
                }
                return errors;
              };

      //Start getting warnings for occupants
      for (EgressAgent occ : agents) {
        // Agents sharing a vehicle shape and behavior share one blocked-list computation through
        // the blocked cache.
        VehicleShape vehicleShape = occ.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE);
        Behavior behavior = occ.getBehavior();
        Pair< VehicleShape, Behavior > vehicleBehavior =
            new Pair< VehicleShape, Behavior >(vehicleShape, behavior);
        //find out the blocked elevators for the pair occupant/behavior
        List< Pair< Integer, Integer > > occBlocked =
            blocked.computeIfAbsent(vehicleBehavior, fxnIsBlocked);

        //skip any occupant that gets directed to an elevator he can fit in.
        if (occBlocked.isEmpty()) {
          continue;
        }

        //get the elevator errors for this behavior
        List< SimError > warnings =
            cachedWarnings.computeIfAbsent(occBlocked, fxnGetWarnings);
        // cachedWarnings is identity-keyed on the blocked list, so agents whose pair hit the same
        // cached list also share one warnings list instance.
        vehicleNotFitInElevatorCache.put(occ, warnings);
      }

      //start finding which occupant sources have problems
      //Note the clearing of cached warnings!
      blocked.clear();
      // The warning lists built for agents use agent wording. Clearing both caches makes sources
      // compute fresh blocked lists and source-worded warnings.
      cachedWarnings.clear();
      
      
      // For each source, every profile that has a vehicle shape is crossed with every behavior in
      // the distribution. Blocked actions for all pairs are collected into one list, which is
      // stored only if non-empty.
      for (OccSourceObj src : data.occSources.flatten(OccSourceObj.class)) {
        List< SimError > errors = new ArrayList< >();
        Set< OccProfile > opros =
            ((IUrn< OccProfile >) src.getProperty(OccSourceObj.PROP_PROFILE_DIST)).getWeights()
                .keySet();
        for (OccProfile ppt : opros) {
          VehicleShape vsh = ppt.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
          if (vsh == null) {
            continue;
          }
          //find out if we have blocked actions for this occupant profile
          //behavior pair
          Set< Behavior > beha =
              ((IUrn< Behavior >) src.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights()
                  .keySet();
          for (Behavior be : beha) {
            Pair< VehicleShape, Behavior > vb = new Pair<>(vsh, be);
            // The blocked cache is again keyed by (vehicle shape, behavior), so profiles with the
            // same shape reuse the computed list.
            List< Pair< Integer, Integer > > occBlocked = blocked.computeIfAbsent(vb, fxnIsBlocked);
            if (occBlocked.isEmpty()) {
              continue;
            }

            List< SimError > thisWarnings = null;
            // Reuses warnings already built for the same blocked-list instance; otherwise builds
            // and caches them.
            thisWarnings = cachedWarnings.get(occBlocked);
            if (thisWarnings == null) {
              thisWarnings = fxnGetThreeWarnings.apply(occBlocked, ppt, be);
              cachedWarnings.put(occBlocked, thisWarnings);
            }
            errors.addAll(thisWarnings);
          }
        }
        if (!errors.isEmpty()) {
          vehicleNotFitInElevatorCache.put(src, errors);
        }
      }
    }

    /**
     * Finds enabled occupant sources attached to an exit door whose behavior starts by going to
     * any exit, or to that very door. Generated occupants would leave at once.
     */
    private void updateOccSourceExitDoorWarnings() {
      MerlinData data = MerlinApp.getApp().getData();

      Collection< OccSourceObj > occSources = data.occSources.flatten(OccSourceObj.class);

      occSourceExitDoorWarnings.clear();
      for (OccSourceObj src : occSources) {
        if (!src.isEnabled()) {
          continue;
        }

        IEgressComp srcDoor = src.getComponent();

        // Sources without a component, or on a component that is not an exit door, are skipped.
        if (srcDoor == null || !(srcDoor instanceof EgressDoor) ||
            !((EgressDoor) srcDoor).isExit()) {
          continue;
        }
        List< SimError > warnings = new ArrayList< >();

        IUrn< merlin.data.egress.scripting.Behavior > behaviorDist =
            (IUrn< merlin.data.egress.scripting.Behavior >) src
                .getProperty(OccSourceObj.PROP_BEHAVIOR_DIST);

        for (merlin.data.egress.scripting.Behavior oneBehavior : behaviorDist.getWeights()
            .keySet()) {
          Collection< IBehaviorAction > actions = oneBehavior.flatten(IBehaviorAction.class);
          // Only the first action in flatten order is examined. A behavior with no actions, or
          // whose first action is not GotoExits, is skipped.
          IBehaviorAction firstBehavior = actions.isEmpty() ? null : actions.iterator().next();
          if (firstBehavior == null || !(firstBehavior instanceof GotoExits)) {
            continue;
          }
          GotoExits behaviorAction = (GotoExits) firstBehavior;

          // Matches when the action targets any exit, or when its exit list contains the source's
          // door.
          if (behaviorAction.isGotoAny() || behaviorAction.get(GotoExits.PROP_EXITS)
              .contains(srcDoor)) {

            String msg = String.format(Intl.intl("Occupants generated with behavior:"
                + "\"%s\" will immediately exit through the door to which this occupant source "
                + "is attached."),
                oneBehavior.getName());
            String hint = String.format(Intl
                .intl("Change the first action in behavior:\"%s\" ."),
                oneBehavior.getName());
            warnings.add(new SimError(SimError.Level.MODERATE, msg, hint, src, oneBehavior, srcDoor));
          }

        }
        if (!warnings.isEmpty()) {
          occSourceExitDoorWarnings.put(src, warnings);
        }
      }

    }

    /**
     * Validates every enabled double-deck elevator. Level counts around the discharge level must
     * be even, and each level pair must have the same spacing as the two discharge levels.
     */
    private static void
        updateDoubleDeckElevatorWarnings() {
      MerlinData data = MerlinApp.getApp().getData();

      Collection< Elevator > allElevators = data.elevators.getDeepMembers(Elevator.class);

      doubleDeckElevatorWarnings.clear();
      for (Elevator e : allElevators) {
        Object b_enabled = e.getProperty(MerlinData.ENABLED);
        // An elevator counts as enabled unless ENABLED is an explicit Boolean false.
        boolean isEnabled = (b_enabled instanceof Boolean && (Boolean) b_enabled) || !(b_enabled instanceof Boolean);
        if (!isEnabled || !e.isDoubleDeck()) {
          continue;
        }

        List< SimError > warnings = new ArrayList< >();
        ElevatorRoom dischargeRoom = e.getDischargeRoom();

        // Levels are taken in getDeepMembers order, and the index arithmetic below assumes that
        // order runs from the lowest level upward.
        List< ElevatorRoom > rooms = new ArrayList<>(e.getDeepMembers(ElevatorRoom.class));
        int dischargeFloorIndex = 0;
        for (ElevatorRoom room : rooms) {
          if (dischargeRoom == room) {
            break;
          }
          dischargeFloorIndex++;
        }
        // The index is the discharge room's position in the list. If the room is missing, the loop
        // leaves the index equal to the list size.
        assert dischargeFloorIndex < rooms.size();

        // The discharge level and the one above it form the lower and upper discharge pair. For
        // example, six levels with discharge index 2 give 2 below and 2 above, both even.
        int floorsUnder = dischargeFloorIndex;
        int floorsAbove = rooms.size() - dischargeFloorIndex - 2;

        boolean b_error = false;
        // Fewer than four levels is an error on its own; the even-count checks below still run and
        // may add more errors.
        if (rooms.size() < 4) {
          String msg = Intl.intl("Double-deck elevator has to contain at least 4 levels.");
          String recommendation = Intl
              .intl("Connect the double-deck elevator to additional levels.");
          warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
          b_error = true;
        }

        if (floorsUnder % 2 != 0) {
          String msg = Intl
              .intl("Double-deck elevator has to contain an even number of levels under the "
                  + "discharge level.");
          String recommendation = Intl
              .intl("Make sure the double-deck elevator contains even number of levels under the "
                  + "discharge level.");
          warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
          b_error = true;
        }

        // A negative count above means the discharge level is the topmost one, leaving no upper
        // discharge level.
        if (floorsAbove < 0) {
          String msg = Intl
              .intl("Double-deck elevator has to contain at least one level above the "
                  + "discharge level.");
          String recommendation = Intl
              .intl("Make sure the double-deck elevator contains at least one level above the "
                  + "discharge level.");
          warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
          b_error = true;
        } else if (floorsAbove % 2 != 0) {
          String msg = Intl
              .intl("Double-deck elevator has to contain an even number of levels above the "
                  + "upper discharge level.");
          String recommendation = Intl
              .intl("Make sure the double-deck elevator contains even number of levels above the "
                  + "upper discharge level.");
          warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
          b_error = true;
        }

        // The spacing and upper-discharge checks run only when all count checks passed. The level
        // count is then even, so stepping by two never reads past the end of the list.
        if (!b_error) {
          //Make sure all the pertinent floor-to-floor distances are equal for the whole double deck
          //elevator.
          double dischargeFloorElevation = dischargeRoom.getBounds().getMinZ();
          // The reference spacing is the height difference between the lower and upper discharge
          // levels.
          double floorToFloorHeight =
              rooms.get(dischargeFloorIndex + 1).getBounds().getMinZ() - dischargeFloorElevation;
          // Compares each pair (0,1), (2,3), and so on against the reference within 1e-6, and
          // reports the first mismatch only.
          for (int floor = 0; floor < rooms.size(); floor += 2) {
            ElevatorRoom lowerRoom = rooms.get(floor);
            ElevatorRoom upperRoom = rooms.get(floor + 1);
            double thisFloorElevation = lowerRoom.getBounds().getMinZ();
            if (!theUtil
                .eq(upperRoom.getBounds().getMinZ() - thisFloorElevation, floorToFloorHeight,
                    1e-6)) {
              String msg = Intl.intl("Distances between odd and even elevator levels within pairs "
                  + "of levels in a double-deck elevator have to be equal to the distance between "
                  + "discharge floors.");
              String recommendation = Intl.intl("Change height of floors to match the requirement.");
              warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
              break;
            }
          }
          //Make sure we are connected to the upper discharge floor, the level right above the
          //discharge level
          ElevatorRoom uDischargeFloor = rooms.get(dischargeFloorIndex + 1);
          // The level right above the discharge level must also be connected to a floor.
          if (e.getConnectedFloor(uDischargeFloor) == null) {
            String msg = Intl
                .intl("Elevator is not connected at its upper discharge floor.");
            String recommendation = Intl
                .intl("Make sure the elevator's doors are enabled at the upper discharge floor " +
                    "or change the elevator's discharge floor.");
            warnings.add(new SimError(SimError.Level.CRITICAL, msg, recommendation, e));
          }
        }

        if (!warnings.isEmpty()) {
          doubleDeckElevatorWarnings.put(e, warnings);
        }
      }

    }

    /**
     * Estimates how many occupants will run each behavior and how many of them will assist each
     * team at each AssistOccupants position. Each WaitForAssistance is then compared with its
     * vehicle shape's attached-position count.
     */
    @SuppressWarnings("unchecked")
    private static void updateNotEnoughAssistingAgentsTeams() {
      MerlinData data = MerlinApp.getApp().getData();
      // Maps the index of an AssistOccupants action within its behavior (0 for the first) to the
      // number of assisting occupants per team at that index.
      Map< Integer, Map< AssistedEvacTeam, int[] > > assistedTeams =
          new HashMap< >();
      Function< Integer, Map< AssistedEvacTeam, int[] > > fxnNewMap = (t) -> new IdentityHashMap<>();

      Function< AssistedEvacTeam, int[] > fxnNewList = (ii) -> new int[] { 0 };

      // Occupant count per behavior, accumulated in single-element arrays so computeIfAbsent can
      // return a mutable counter.
      Map< Behavior, int[] > behaviors = new LinkedIdentityHashMap< >();
      Function< Behavior, int[] > fxnBehaviorList = (ii) -> new int[] { 0 };

      // Each placed agent counts once toward its own behavior.
      for (EgressAgent ee : data.agents.flatten(EgressAgent.class)) {
        int[] behaviorNumber = behaviors.computeIfAbsent(ee.getBehavior(), fxnBehaviorList);
        ++behaviorNumber[0];
      }

      //expected number of occupants generated by a source during the simulation
      ToDoubleFunction< OccSourceObj > fxnSrcFlow =
          (src) -> InfernoUtil
              .convert(src.get(OccSourceObj.PROP_FLOW_RATE), SI.SECOND,
                  Unit.ONE.divide(SI.SECOND))
              .getAUC(0, data.simParams.runTimeMax.get(SI.SECOND));
      Set< Map.Entry< Behavior, Double > > srcBehaviors;

      // Sources with an expected total of exactly zero are skipped.
      for (OccSourceObj oo : data.occSources.flatten(OccSourceObj.class)) {
        double rate = fxnSrcFlow.applyAsDouble(oo);
        if (rate == 0.) {
          continue;
        }
        srcBehaviors = (Set< Map.Entry< Behavior, Double > >) (Set) oo
            .get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().entrySet();
        for (Map.Entry< Behavior, Double > behaviorWeight : srcBehaviors) {
          // Each behavior's share is the expected total times its weight, rounded. For example, 10
          // expected occupants and weight 0.25 add 3, since 2.5 rounds up.
          int num = (int) Math.round(rate * behaviorWeight.getValue());
          int[] behaviorNumber = behaviors.computeIfAbsent(behaviorWeight.getKey(), fxnBehaviorList);
          behaviorNumber[0] += num;
        }
      }

      // Example: behavior B with 5 occupants and actions Assist(T1), Assist(T2) adds 5 to T1 at
      // index 0 and 5 to T2 at index 1.
      for (Map.Entry< Behavior, int[] > bb : behaviors.entrySet()) {
        Behavior behavior = bb.getKey();
        int numberBehavior = bb.getValue()[0];
        Collection< AssistOccupants > actions = behavior.flatten(AssistOccupants.class);
        Map< AssistedEvacTeam, int[] > theseTeams;


        int i = 0;
        //store these in their order of occurrence
        AssistedEvacTeam aet;
        for (AssistOccupants action : actions) {
          aet = action.get(AssistOccupants.TEAM);
          theseTeams = assistedTeams.computeIfAbsent(i, fxnNewMap);
          int[] num = theseTeams.computeIfAbsent(aet, fxnNewList);
          num[0] += numberBehavior;
          ++i;
        }
      }

      // Shared zero counter returned for teams absent at an index. It is only read, never
      // incremented.
      int[] numberAgents = { 0 };

      //stores the warnings per a pair of (vehicle shape, behavior)
      Function< Pair< VehicleShape, Behavior >, List< int[] > > fxnGetWarnings =
          (pair) -> {
            // For one (vehicle shape, behavior) pair, returns [action index, shortfall] for each
            // WaitForAssistance whose team demand cannot be covered at any assist index.
            List< int[] > warnings;
            VehicleShape shape = pair.v1;
            Behavior behavior = pair.v2;
            warnings = Collections.emptyList();

            Collection< IBehaviorAction > actions;
            actions = behavior.flatten(IBehaviorAction.class);
            int occ = 0;
            // occ counts every flattened action, so the stored index is zero-based across the full
            // list and is shown plus one in messages.
            for (IBehaviorAction action : actions) {
              if (!(action instanceof WaitForAssistance)) {
                ++occ;
                continue;
              }
              WaitForAssistance assist = (WaitForAssistance) action;
              int added = 0;
              // With no assisting occupants anywhere, the shortfall is the full number of attached
              // positions.
              if (!assistedTeams.isEmpty()) {
                Set< AssistedEvacTeam > teams = assist.get(WaitForAssistance.TEAMS);
                //check the teams of each assist action position
                for (Map< AssistedEvacTeam, int[] > stringOfTeams : assistedTeams.values()) {
                  // Each assist index is tried separately; the first index whose selected teams
                  // cover all positions clears the action.
                  int remaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;

                  // if there are no teams specified, any team can assist
                  Collection< AssistedEvacTeam > teamsChecked =
                      teams.isEmpty() ? stringOfTeams.keySet() : teams;

                  // Example: 2 positions, teams {T1}, index 0 has 1 T1 assistant, giving shortfall
                  // 1. Index 1 has no T1, giving shortfall 2. The reported shortfall is the
                  // larger, 2.
                  boolean b_enough = false;
                  for (AssistedEvacTeam team : teamsChecked) {
                    // Teams missing from this index contribute zero through the shared counter.
                    int[] assigned = stringOfTeams.getOrDefault(team, numberAgents);
                    remaining = remaining - assigned[0];
                    if (remaining <= 0) {
                      b_enough = true;
                      break;
                    }
                  }
                  if (b_enough) {
                    added = 0;
                    break;
                  }
                  // Without a covering index, the reported shortfall is the largest remaining gap
                  // over all indexes tried.
                  added = Math.max(added, remaining);
                }
              }
              else {
                added = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
              }

              if (added > 0) {
                if (warnings.isEmpty()) {
                  warnings = new ArrayList<>(1);
                }
                warnings.add(new int[] { occ, added });
              }
              // increase the counter that is used to enumerate the actions
              ++occ;
            }
            return warnings;
          };

      List< SimError > errors;
      SimError simErr;
      // Only this map is cleared; assistedTeams and behaviors are rebuilt locally on every call.
      notEnoughAssistingCached.clear();
      Map< Pair< VehicleShape, Behavior >, List< int[] > > warningsCache = new HashMap<>();

      for (EgressAgent ee : data.agents.flatten(EgressAgent.class)) {
        OccProfile thisProf = ee.getProfile();
        VehicleShape vthis = thisProf.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        // Agents whose profile uses the NONE vehicle shape are skipped.
        if (vthis == VehicleShape.NONE) {
          continue;
        }
        Behavior behavior = ee.getBehavior();

        Pair< VehicleShape, Behavior > sb = new Pair<>(vthis, behavior);
        // Agents sharing a vehicle shape and behavior reuse one computed warning list through
        // warningsCache.
        List< int[] > warnings = warningsCache.computeIfAbsent(sb, fxnGetWarnings);
        if (warnings.isEmpty()) {
          continue;
        }

        errors = new ArrayList<>(warnings.size());
        String msg;
        String hint;
        for (int[] ww : warnings) {
          msg = String.format(Intl
              .intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" "
                  + "action %d."), behavior.getName(), ww[0] + 1);

          hint = String.format(Intl.intl("Have at least %d more occupants assist the teams in this "
              + "behavior action."), ww[1]);
          simErr = new SimError(SimError.Level.MODERATE, msg, hint, ee);
          errors.add(simErr);

        }
        notEnoughAssistingCached.put(ee, errors);
      }

      Set< Map.Entry< Behavior, Double > > behaviors2;
      for (OccSourceObj oo : data.occSources.flatten(OccSourceObj.class)) {
        // Same expected-count estimate as above, skipping sources that produce nobody.
        double num = fxnSrcFlow.applyAsDouble(oo);
        if (num == 0.) {
          continue;
        }
        Behavior behavior;
        OccProfile prof;
        VehicleShape vehicleShape;
        behaviors2 = (Set< Map.Entry< Behavior, Double > >) (Set) oo
            .get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().entrySet();
        Set< Map.Entry< OccProfile, Double > > profiles = (Set< Map.Entry< OccProfile, Double > >) (Set) oo
            .get(OccSourceObj.PROP_PROFILE_DIST).getWeights().entrySet();

        List< SimError > warnings = new ArrayList<>();
        for (Map.Entry< OccProfile, Double > nonDetOcc : profiles) {
          vehicleShape = nonDetOcc.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
          if (vehicleShape == VehicleShape.NONE) {
            continue;
          }
          prof = nonDetOcc.getKey();

          for (Map.Entry< Behavior, Double > nonDetBeh : behaviors2) {
            // Expected occupants for a profile and behavior pair are the total times both weights,
            // rounded. For example, 10 × 0.5 × 0.1 rounds to 1, while 10 × 0.1 × 0.1 rounds to 0
            // and the pair is skipped.
            int numberAgents2 = (int) Math.round(num * nonDetOcc.getValue() * nonDetBeh.getValue());
            if (numberAgents2 == 0) {
              continue;
            }
            behavior = nonDetBeh.getKey();
            Pair< VehicleShape, Behavior > sb = new Pair<>(vehicleShape, behavior);

            List< int[] > singleWarnings = warningsCache.computeIfAbsent(sb, fxnGetWarnings);
            if (singleWarnings.isEmpty()) {
              continue;
            }
            // Found some warnings
            String msg;
            String hint;
            for (int[] ww : singleWarnings) {
              msg = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and "
                  + "behavior, \"%2$s\", might not be assisted by enough occupants in behavior "
                  + "action %3$d."), prof.getName(), behavior.getName(), ww[0] + 1);

              hint = String.format(Intl.intl("Have at least %d more occupants assist the teams in "
                  + "this behavior action."), ww[1]);
              simErr =
                  new SimError(SimError.Level.MODERATE, msg, hint, oo, behavior, prof);
              // aggregates the warnings for the whole occupant source
              warnings.add(simErr);
            }
          }
        }

        // Only sources with warnings are stored, and the list is trimmed because it stays cached
        // until the next recompute.
        if (!warnings.isEmpty()) {
          ((ArrayList< SimError >) warnings).trimToSize();
          notEnoughAssistingCached.put(oo, warnings);
        }
      }
    }

    /**
     * Each cached map is recomputed only when an event touches one of the classes it depends on.
     * Modifications made up only of selection changes are ignored.
     */
    @Override
    public void update(Events events) {
      // A class counts as changed when its record is modified and the changes are not purely
      // selection changes. For example, selecting an agent alone triggers nothing.
      Predicate< Class< ? > > nonTrivialChange = (c) -> {
        IEventRecord rec = events.getEvents(c);
        return rec.isModified() && (!rec.areChangesOnly()
            || !rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED));
      };

      if (nonTrivialChange.test(OccProfile.class) ||
          nonTrivialChange.test(EgressAgent.class) ||
          nonTrivialChange.test(OccSourceObj.class) ||
          nonTrivialChange.test(Behavior.class) ||
          nonTrivialChange.test(VehicleShape.class)) {
        updateNotEnoughAssistingAgentsTeams();
      }
      // Elevator changes also trigger the fit check, because nominal loads and elevator membership
      // affect it.
      if (nonTrivialChange.test(OccProfile.class) ||
          nonTrivialChange.test(EgressAgent.class) ||
          nonTrivialChange.test(OccSourceObj.class) ||
          nonTrivialChange.test(Behavior.class) ||
          nonTrivialChange.test(VehicleShape.class) ||
          nonTrivialChange.test(Elevator.class)) {
        updateFitElevator();
      }
      if (nonTrivialChange.test(OccSourceObj.class) ||
          nonTrivialChange.test(Behavior.class) ||
          nonTrivialChange.test(EgressDoor.class)) {

        updateOccSourceExitDoorWarnings();
      }

      if (nonTrivialChange.test(Elevator.class)) {
        updateDoubleDeckElevatorWarnings();
      }

      if (nonTrivialChange.test(OccGroupObj.class)) {
        updateOccsInMultipleGroupsWarnings();
      }
      // The change-profile check runs only while the ENABLE_PROFILE_SWITCHING preference is on.
      if (MerlinPrefs.getBoolean(MerlinPrefs.ENABLE_PROFILE_SWITCHING) && (nonTrivialChange.test(OccProfile.class) ||
          nonTrivialChange.test(EgressAgent.class) ||
          nonTrivialChange.test(OccSourceObj.class) ||
          nonTrivialChange.test(Behavior.class) ||
          nonTrivialChange.test(OccGroupTypeObj.class))) {
        updateChangeProfileWarnings();
      }

    }

    /**
     * Flags behaviors whose ChangeProfile actions switch between a polygonal and a non-polygonal
     * shape. This is checked against each agent's starting profile and each profile a source can
     * produce.
     */
    private void updateChangeProfileWarnings() {
     
      MerlinData data = MerlinApp.getApp().getData();
      
      changeProfileWarnings.clear();
      // Returns null instead of an empty list when nothing is wrong, so callers store only
      // non-null results.
      TriFunction< Pair< Pair< String, String >, String >, OccProfile, 
        Behavior, List< SimError > > gatherWarnings = 
          
          (namesPair, initOccProfile, behavior) ->{
            List< SimError > ret = null;

            // The starting profile's shape type decides which message is used: polygonal shapes
            // get the first message of the inner pair.
            boolean b_isPolygonal = 
                (((OccProfile.OccShape)initOccProfile.getProperty(OccProfile.PROP_SHAPE)).type.
                  equals(VehicleShape.ShapeType.POLYGON));
            
            Collection<ChangeProfile> allChangeProfiles = behavior.deepFlatten(
                ChangeProfile.class);
            // Every target of every ChangeProfile at any depth is compared. One error is added per
            // target whose polygon status differs from the starting profile.
            for(ChangeProfile chp : allChangeProfiles){
                for(OccProfile pp : chp.getAllTargetProfiles()){
                  boolean bb = (((OccProfile.OccShape)pp.getProperty(OccProfile.PROP_SHAPE)).type == 
                      VehicleShape.ShapeType.POLYGON);
                  if(b_isPolygonal != bb){
                    if(ret == null){ret = new ArrayList<>();}  
                    ret.add(new SimError(SimError.Level.CRITICAL, 
                        b_isPolygonal? namesPair.v1.v1 : namesPair.v1.v2, namesPair.v2));
                }
              }          
            }
            return ret;
          };
      Pair< Pair< String, String >, String> errorNames;
      String msg = Intl.intl("Occupant's behavior is requesting an unsupported change "
          + "in occupant's shape from vehicle to cylinder shape.");
      String msg2 = Intl.intl("Occupant's behavior is requesting an unsupported change "
          + "in occupant's shape from cylinder to vehicle shape.");
      String hint = Intl.intl("Change occupant's shape or behavior."); 
      
      errorNames = new Pair<Pair<String, String>, String>(new Pair<String, String>(msg, msg2), hint);
      // Agents are checked with their own profile and behavior, using agent wording.
      for(EgressAgent ag : data.agents.flatten(EgressAgent.class)){ 
        List<SimError> errors = gatherWarnings.apply(errorNames, ag.getProfile(), 
            ag.getBehavior());
        if(errors != null){
          changeProfileWarnings.put(ag, errors);
        }
      }
      //Now issue the warnings for occupant sources.
      msg = Intl.intl("A behavior used by this occupant source is requesting an unsupported change "
          + "in occupant's shape from vehicle to cylinder shape.");
      
      msg2 = Intl.intl("A behavior used by this occupant source is requesting an unsupported change "
          + "in occupant's shape from cylinder to vehicle shape.");
      hint = Intl.intl("Change profiles or behaviors used by this occupant source.");
      
      errorNames = new Pair<Pair<String, String>, String>(new Pair<String, String>(msg, msg2), 
          hint);
      
      // Sources are checked for each behavior and profile pair in their distributions.
      for(OccSourceObj occs : data.occSources.flatten(OccSourceObj.class)){
        Set< OccProfile > profiles = occs.getAllProfiles();
        Set< Behavior > behaviors = occs.getAllBehaviors();
        for(Behavior beh : behaviors){
          for(OccProfile pp : profiles){
            List<SimError> errors = gatherWarnings.apply(errorNames, pp, beh);
            if(errors !=null){
              changeProfileWarnings.put(occs, errors);
            }
          }
        }
        
        // Group templates with per-profile data can introduce profiles not in the source's own
        // profile set, so those extra profiles are checked against every behavior too.
        for(OccGroupTypeObj gg : occs.getAllGroupTemplates()){
          //need to check the profiles used in the templates for specifed profiles
          if(gg.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)){
            for(OccProfile pp : gg.getAllProfiles()){
              if(!profiles.contains(pp)){
                for(Behavior beh : behaviors){
                  List<SimError> errors = gatherWarnings.apply(errorNames, pp, beh);
                  if(errors != null){
                    changeProfileWarnings.put(occs, errors);
                  }
                }
              }
            }
          }
        }
      }
    }


    /**
     * Check that any occupant <b>member</b> of an occupant-group belongs
     * to at most one occupant-group
     */
    private void updateOccsInMultipleGroupsWarnings() {
      // Builds, per agent, the list of groups and proxies through which it is an enabled member.
      // Agents in more than one group get a CRITICAL warning on each of their proxies.
      MerlinData data = MerlinApp.getApp().getData();
      String msg;
      String hint;
      occGroupWarnings.clear();
      // Insertion-ordered identity maps keep agents in first-seen order and do not merge distinct
      // agents that compare equal.
      Map< EgressAgent, List< OccGroupObj > > occ2groupsMap = new LinkedIdentityHashMap<>();
      Map< EgressAgent, List< Proxy< ? > > > occ2ProxyMap = new LinkedIdentityHashMap<>();
      Collection< OccGroupObj > allGroups = data.occGroups.flatten(OccGroupObj.class);
      List< OccGroupObj > listOfGroups;
      List< Proxy< ? > > listOfProxies;
      ICompElement element;

      for (OccGroupObj group : allGroups) {
        Collection< Proxy > agentProxies = group.flatten(Proxy.class);
        for (Proxy< ? > pObj : agentProxies) {
          // Only proxies with an explicit true ENABLED value count as memberships.
          Object obj = pObj.getProperty(MerlinData.ENABLED);
          if (!(obj instanceof Boolean) || !((Boolean) obj)) {
            continue;
          }
          element = pObj.getObj();
          if (!(element instanceof EgressAgent)) {
            continue;
          }
          EgressAgent agent = (EgressAgent) element;
          // compute creates the list on first sight of an agent and returns the existing one
          // afterwards.
          listOfGroups = occ2groupsMap.compute(agent, (e, lG) -> {
            return (lG == null) ? new ArrayList< OccGroupObj >() : lG;
          });
          listOfGroups.add(group);

          listOfProxies = occ2ProxyMap.compute(agent, (e, lP) -> {
            return (lP == null) ? new ArrayList< Proxy< ? > >() : lP;
          });
          listOfProxies.add(pObj);
        }
      }

      StringBuilder msgBuild;
      for (EgressAgent oo : occ2groupsMap.keySet()) {
        listOfGroups = occ2groupsMap.get(oo);
        listOfProxies = occ2ProxyMap.get(oo);
        assert (listOfGroups != null);
        if (listOfGroups.size() > 1) {
          msg = String
              .format(Intl.intl("Occupants can only participate in a single movement group. Occupant "
                  + "%s is a member of following movement groups: "),
                  oo.getName());

          msgBuild = new StringBuilder();
          for (int i = 0; i < listOfGroups.size(); ++i) {
            msgBuild.append(listOfGroups.get(i).getName());
            if (i < listOfGroups.size() - 1) {
              msgBuild.append(", ");
            }
          }
          // Group names are joined with ", " and end with a period. For example, groups A and B
          // give "...movement groups: A, B."
          msg += msgBuild.toString() + '.';

          hint = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement"
              + " group."),
              oo.getName());

          // Each proxy gets a one-element list holding an error that names that proxy as the
          // cause.
          for (Proxy pp : listOfProxies) {
            occGroupWarnings.put(pp,
                Collections.singletonList(new SimError(SimError.Level.CRITICAL, msg, hint, pp)));
          }

        }
      }

    }

  }

  /**
   * Function kinds an EntryPoint can hold. Kinds prefixed TV_ feed the TVEntryPoint used by the
   * tree view; the rest go directly into EntryPoint.
   */
  private static enum FuncType {
    CheckDelete,
    GetOtherDeleteObjs,
    Delete,
    IsAutoDeleteGroup,

    IsVisible,
    SetVisible,

    TV_GetErrors,
    TV_GetName,
    TV_SetName,
    TV_CanRename,
    TV_GetIcon,
    TV_GetBaseFont,
    TV_IsVisible,
    TV_IsEnabled,
    TV_GetForcedAutoexpand,
    TV_IsLeaf,
    TV_GetChildren,
    TV_GetParent,


  }


  /**
   * Returns the value given at construction for any data and object. It serves both the defaults
   * and fixed per-class settings such as icons.
   */
  private static class ConstantGetter< T, ReturnT > implements EntryPoint.Getter< T, ReturnT > {
    private final ReturnT d_value;

    public ConstantGetter(ReturnT result) {
      this.d_value = result;
    }

    @Override
    public ReturnT get(MerlinData d, T pojo) {
      return d_value;
    }
  };

  /**
   * Performs nothing and returns the value given at construction, ignoring all arguments.
   */
  private static class NullAction< T, ReturnT, ArgT >
      implements EntryPoint.Action< T, ReturnT, ArgT > {
    private final ReturnT d_value;

    public NullAction(ReturnT returnObj) {
      d_value = returnObj;
    }

    @Override
    public ReturnT perform(MerlinData d, T pojo, ArgT arg) {
      return d_value;
    }
  };

  /**
   * Accepts and discards the value, so default setters do nothing.
   */
  private static class NullSetter< T, ArgT > implements EntryPoint.Setter< T, ArgT > {
    @Override
    public void set(MerlinData d, T pojo, ArgT arg) {}
  };

  /**
   * Creates the display managers on the first perform call and keeps them. Later calls return the
   * same collection regardless of the data, object or view passed.
   */
  private static abstract class MVMgrConstructor< T >
      implements EntryPoint.Action< T, Collection< ? extends IMerlinDispMgr< ? > >, ModelView > {
    private Collection< ? extends IMerlinDispMgr< ? > > d_managers;

    @Override
    public Collection< ? extends IMerlinDispMgr< ? > > perform(MerlinData d, T pojo, ModelView arg) {
      // Once create has returned a non-null collection, create is not called again.
      if (d_managers != null) {
        return d_managers;
      }
      d_managers = create(d, pojo, arg);
      return d_managers;
    }

    protected abstract Collection< ? extends IMerlinDispMgr< ? > > create(MerlinData d, T pojo,
        ModelView mv);
  };

}
