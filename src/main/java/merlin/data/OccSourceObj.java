/*
 * Models an occupant source, which is either an axis-aligned box region or a reference to an
 * egress component; the constructor that is used fixes which one through `type`. Editable
 * properties live in the `d_data` map: `get` falls back to each Prop's default, and `set` fires
 * change events, while `setProperty`/`getProperty` send NAME, visibility and enabled to their own
 * fields instead. Geometry and display depend on `type`. Undo snapshots come from `clone` via
 * `getRestoreObj` and are copied back with `restoreFrom`. A private dialog builds a step-function
 * flow rate as a piecewise function of time, which is passed as a predefined function to the
 * flow-rate property.
 */
package merlin.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Cloneable backs `clone`, and IRestorable backs the `getRestoreObj`/`restoreFrom` pair used for
 * undo snapshots.
 */
public class OccSourceObj extends NamedMerlinObj implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc {
    // Serialization
    static final long serialVersionUID = 1L;

    /**
     * REGION sources use `d_box` for their geometry; EGRESS_COMPONENT sources use the component
     * stored under PROP_COMPONENT and leave `d_box` unset.
     */
    public enum OccSourceType {
        REGION,
        EGRESS_COMPONENT
    }

    /**
     * Persons per second: a dimensionless count tagged "pers", divided by seconds. The flow-rate
     * defaults and the step-function dialog use this unit.
     */
    public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SI.SECOND);

    // Properties
    public static final Function1dProp PROP_FLOW_RATE = newFlowrateProp(
        "OccSource.Flowrate",
        Intl.intl("Flow Rate"),
        Intl.intl("Modifies flow rate as a function of time."),
        new ConstFunction1d(new UnitDouble(1.0, FLOWRATE_UNIT))
    );

    /**
     * The default is a single Urn instance held by the Prop, so `get` returns that same shared
     * instance for every source that never set this key.
     */
    public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST =
        new IPropertySet.Prop<>("OccSource.PROFILE_DIST", new Urn<>());

    public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST =
        new IPropertySet.Prop<>("OccSource.BEHAVIOR_DIST", new Urn<>());

    public static final IPropertySet.Prop<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST =
        new IPropertySet.Prop<>("OccSource.GROUP_TEMPLATE_DIST", new Urn<>());

    /**
     * Defaults to an urn holding only Boolean.FALSE.
     */
    public static final OccProfile.Prop<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE =
        new OccProfile.Prop<>("OccSource.ENFORCE_FLOWRATE", 0L, new Urn<>(Boolean.FALSE), false, Intl.intl("Enforce Flow Rate"));

    /**
     * Defaults to null; `set` asserts that any stored value is occupiable or a door.
     */
    public static final OccProfile.Prop<IEgressComp> PROP_COMPONENT =
        new OccProfile.Prop<>("OccSource.COMPONENT", 0L, null, false, Intl.intl("Component"));

    /**
     * Left out of PROP_TYPES, so `getPropTypes` does not report it.
     */
    @Deprecated
    public static final IPropertySet.Prop<UnitDouble> PROP_GROUP_PROPORTION =
        new IPropertySet.Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(0, NonSI.PERCENT));

    /**
     * Returned by `getPropTypes` for every selection index. NAME, VISIBILITY and ENABLED are not
     * Props, so `setProperty`/`getProperty` route them to dedicated fields.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(
        NAME,
        PROP_FLOW_RATE,
        PROP_PROFILE_DIST,
        PROP_BEHAVIOR_DIST,
        PROP_GROUP_TEMPLATE_DIST,
        PROP_ENFORCE_FLOWRATE,
        PROP_COMPONENT,
        MerlinData.VISIBILITY,
        MerlinData.ENABLED
    );


    // instance variables
    private OccSourceType type;

    /**
     * Visibility chosen by the user; `isVisible` also requires `d_enabled`.
     */
    private boolean d_visible = true;
    private boolean d_enabled = true;
    /**
     * Set only by the region constructor, `setGeom` and `restoreFrom` from a region snapshot; it
     * stays null for component sources.
     */
    private AABox d_box;
    /**
     * Created empty by `init`. `clone` gives the copy its own map, but `restoreFrom` takes the
     * snapshot's map itself.
     */
    private Map<Object, Object> d_data;


    // static initializers and constructors


    /**
     * Accepts components that allow occupants, excluding elevator rooms.
     */
    public static final Predicate<IEgressComp> occsAllowedFilter() {
        // The instanceof test runs first, so the cast only happens on occupiable components, and
        // elevator rooms are refused even when they allow occupants.
        return (comp) -> (
            (comp instanceof IEgressOccupiable)
            && (((IEgressOccupiable)comp).getOccupantsAllowed())
            && !(comp instanceof ElevatorRoom)
        );
    }


    /**
     * Stores the given box reference as is.
     */
    public OccSourceObj(String name, AABox d_box) {
        super(name);

        this.d_box = d_box;
        this.type = OccSourceType.REGION;
        init();
    }

    public OccSourceObj(String name, IEgressComp comp) {
        super(name);
        this.type = OccSourceType.EGRESS_COMPONENT;
        // `init` must run before `set`, because `set` writes into `d_data`, which is null until
        // `init` creates it.
        init();
        set(PROP_COMPONENT, comp);
    }

    /**
     * Deserialization skips field initializers. Setting `d_enabled` before `defaultReadObject`
     * makes streams that lack that field load as enabled, while a stored value still overwrites
     * it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_enabled = true;
        in.defaultReadObject();
        
        // handle older versions
        if (type == null) {
            // Streams with no `type` field predate component sources, so they are treated as
            // regions.
            this.type = OccSourceType.REGION;
        }
    }

    /**
     * Replaces the property map with an empty one, so calling it on a populated source discards
     * every stored property.
     */
    public void init() {
        d_data = new ListMap<>();
    }


    // accessors
    public void setName(String name) {
        super.setName(name);
        // A rename fires a general change event, so listeners refresh the name.
        changedEvt();
    }

    // interface methods
    public void restoreFrom(Object obj) {
        // Casts without a check, so a non-OccSourceObj argument throws ClassCastException. `type`
        // itself is not restored.
        OccSourceObj occ = (OccSourceObj)obj;

        switch (occ.type) {
            case REGION:
                // The box is copied only from region snapshots; a component source keeps its
                // reference inside `d_data`, which is restored just below.
                d_box = occ.d_box;
                break;

            case EGRESS_COMPONENT:
                break;
        }
        // The map is taken by reference, so after this call the snapshot and this object share one
        // map.
        d_data = occ.d_data;
        d_visible = occ.d_visible;
        d_enabled = occ.d_enabled;

        // A TOPOLOGY event is used because the restored box or component can change the geometry.
        changedEvt(MerlinData.TOPOLOGY);
    }

    public Object getRestoreObj() {
        return clone();
    }

    public OccSourceObj clone() {
        try {
            // `super.clone` is shallow, so a fresh map is made below; otherwise `set` on either
            // object would change both. The property values themselves remain shared.
            OccSourceObj clone = (OccSourceObj)super.clone();
            clone.d_data = new ListMap<>(d_data);

            return clone;
        }
        catch (Throwable e) {
            // `rethrow` never returns; writing `throw` in front lets the compiler see that this
            // branch ends.
            throw rethrow(e);
        }
    }

    // rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics erase the cast to T, so a checked throwable passes through unchecked and
        // unwrapped.
        throw (T)thrown;
    }


    public Set<Object> getPropTypes(int selIndex) {
        return PROP_TYPES;
    }

    /**
     * Prop keys are tested first. Keys matching no branch are ignored silently, and a null Boolean
     * for VISIBILITY or ENABLED fails when it is unboxed.
     */
    public <T> void setProperty(Object type, T value) {
        if (type instanceof IPropertySet.Prop) {
            set((IPropertySet.Prop<T>)type, value);
        }
        else if (type == NAME) {
            setName((String)value);
        }
        else if (type == MerlinData.VISIBILITY) {
            setVisible(((Boolean)value).booleanValue());
        }
        else if (type == MerlinData.ENABLED) {
            setEnabled((Boolean)value);
        }
    }

    /**
     * Unknown keys return NOT_SUPPORTED instead of null, so callers can tell them apart from a
     * property whose value is null.
     */
    public Object getProperty(Object type) {
        if (type == NAME) {
            return getName();
        }
        else if (type == MerlinData.VISIBILITY) {
            return isVisible();
        }
        else if (type == MerlinData.ENABLED) {
            return isEnabled();
        }
        else if (type instanceof IPropertySet.Prop) {
            return get((IPropertySet.Prop)type);
        }
        else {
            return NOT_SUPPORTED;
        }
    }

    // IPropertySet methods
    public <T> T get(IPropertySet.Prop<T> p) {
        // A missing key yields `p.defVal`. The cast is unchecked, so a value of the wrong type
        // only fails where the caller uses it.
        return (T)d_data.getOrDefault(p.key, p.defVal);
    }

    /**
     * The value is stored before any event fires, so listeners read the new value.
     */
    public <T> void set(IPropertySet.Prop<T> p, T v) {
        d_data.put(p.key, v);

        if ( p == PROP_COMPONENT ) {
            // This is checked only when assertions are enabled.
            assert v == null || (v instanceof IEgressOccupiable) || (v instanceof EgressDoor);

            // Changing the component also changes what selecting this source refers to, so
            // SELECTION_CHANGED fires before the property event.
            changedEvt(MerlinData.SELECTION_CHANGED);
        }

        changedEvt(p);
    }


    public boolean isEnabled() {
        return d_enabled;
    }

    /**
     * Events fire only on a real change. VISIBILITY is included because `isVisible` depends on
     * `d_enabled`.
     */
    public void setEnabled(boolean enabled) {
        if ( enabled != d_enabled ) {
            d_enabled = enabled;
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }


    /**
     * Unlike `setEnabled`, this fires even when the value is unchanged.
     */
    public void setVisible(boolean visible) {
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    /**
     * A disabled source reports itself invisible whatever `d_visible` holds.
     */
    public boolean isVisible() { return d_visible && d_enabled; }


    /**
     * The twelve edge styles line up with the twelve LineSegs added to `groupList`, and the six
     * face styles with the faces of the box geometry added last. Keep the counts and order of both
     * lists in step.
     */
    public DisplayGeom getDisplayGeom(IDisplayProps globalProps) {
        switch (type) {
            case REGION: {
                PropsBuilder props = new PropsBuilder();

                // one edge style per box edge, then one face style per box face
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

                // Green with alpha 120 of 255, so the faces are translucent.
                final Color FACE_COLOR = new Color(0, 255, 0, 120);

                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));
                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));
                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));
                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));
                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));
                props.add(new IPrimProps.Face(FACE_COLOR, null, 0));


                AABoxGeom geom = getRegionAreaGeom();

                Point3d min = geom.min;
                Point3d max = geom.max;

                // Corners 0 to 3 go around the bottom face at `min.z` and corners 4 to 7 repeat
                // that order at `max.z`; for example, `min2` is (`max.x`, `max.y`, `min.z`).
                // Corners 0 and 6 reuse the box's own points.
                Point3d min0 = geom.min;
                Point3d min1 = new Point3d(max.x, min.y, min.z);
                Point3d min2 = new Point3d(max.x, max.y, min.z);
                Point3d min3 = new Point3d(min.x, max.y, min.z);

                Point3d min4 = new Point3d(min.x, min.y, max.z);
                Point3d min5 = new Point3d(max.x, min.y, max.z);
                Point3d min6 = geom.max;
                Point3d min7 = new Point3d(min.x, max.y, max.z);

                List<IGeom> groupList = new ArrayList<>();
                // Bottom ring: 0-1-2-3-0.
                groupList.add(new LineSeg(min0, min1));
                groupList.add(new LineSeg(min1, min2));
                groupList.add(new LineSeg(min2, min3));
                groupList.add(new LineSeg(min3, min0));

                // Vertical edges join each bottom corner i to top corner i+4.
                groupList.add(new LineSeg(min0, min4));
                groupList.add(new LineSeg(min1, min5));
                groupList.add(new LineSeg(min2, min6));
                groupList.add(new LineSeg(min3, min7));

                // Top ring: 4-5-6-7-4.
                groupList.add(new LineSeg(min4, min5));
                groupList.add(new LineSeg(min5, min6));
                groupList.add(new LineSeg(min6, min7));
                groupList.add(new LineSeg(min7, min4));

                groupList.add(geom);

                IGeom group = GeomUtil.group(groupList);

                return new DisplayGeom(GeomNodeUtil.newNode(group), props);
            }
            // Component sources draw nothing here, even though `getGeom` returns the component's
            // geometry.
            case EGRESS_COMPONENT: {
                return DisplayGeom.EMPTY;
            }
        }

        // Only reached if `type` holds a constant that no case handles; without assertions it
        // returns null.
        assert false;
        return null;
    }


    /**
     * Only a node that flattens to an AABoxGeom is accepted. Any other shape is ignored without an
     * event, and `type` is not changed.
     */
    public void setGeom(IGeomNode np) {
        IGeom geom = np.flatten().getLocalGeom();
        if ( !(geom instanceof AABoxGeom) ) {
            return;
        }

        AABoxGeom ab = (AABoxGeom)geom;

        Point3d min = ab.min;
        Point3d max = ab.max;
        d_box = new AABox(min, max);

        changedEvt();
    }


    /**
     * A region builds a new node from `d_box` on each call. A component source returns the
     * component's own node, or the empty node when no component is set.
     */
    public IGeomNode getGeom() {
        switch (type) {
            case REGION: {
                return GeomNodeUtil.newNode(getRegionAreaGeom());
            }
            case EGRESS_COMPONENT: {
                if ( Objects.equals(get(PROP_COMPONENT), null) ) {
                    return DisplayGeom.EMPTY.node;
                }
                else {
                    return getComponent().getGeom();
                }
            }
        }
        assert false;
        return null;
    }


    /**
     * Only called for REGION, where `d_box` is set.
     */
    private AABoxGeom getRegionAreaGeom() {
        return new AABoxGeom(d_box);
    }




    /**
     * Builds the flow-rate property with a time variable and a flow-rate variable, each given a
     * lower bound of zero, and offers the step-function dialog as a predefined function.
     */
    private static Function1dProp newFlowrateProp(
        String key,
        String name,
        String desc,
        IFunction1d defaultFunc
    ) {
        // The property supplies the component that opens the dialog. The result is null when there
        // is no component or the dialog is cancelled.
        final Function<Component, IFunction1d> stepFunc = (comp) -> (newStepFunctionDialog(comp));
        Function1dProp.PredefFunction[] predefs = {
            new Function1dProp.PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), stepFunc)
        };

        final int TIME_TYPE = 1;
        // Built from the same unit expression as FLOWRATE_UNIT, so the variable's type matches
        // that unit.
        final int FLOW_TYPE = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND));

        return new Function1dProp(
            key,
            defaultFunc,
            name,
            desc,
            Intl.intl("Flow Rate by Time"),
            new Function1dProp.Var(Intl.intl("Time"), TIME_TYPE, UnitDoubleVR.above(SIUS.newud(0.0, TIME_TYPE), true)),
            new Function1dProp.Var(Intl.intl("Flow Rate"), FLOW_TYPE, UnitDoubleVR.above(SIUS.newud(0.0, FLOW_TYPE), true)),
            new UnitDouble[]{
                SIUS.newud(0.0, TIME_TYPE),
                SIUS.newud(0.0, 9),
                null,
                null
            },
            predefs
        );
    }


    /**
     * Returns the largest shape width among the profiles weighted in the profile urn, or null when
     * the urn is empty. For example, widths 0.4 m and 0.5 m give 0.5 m.
     */
    public UnitDouble getMaxWidth() {
        UnitDouble maxWidth = null;

        for ( OccProfile pro : (Set<OccProfile>)(Set)get(PROP_PROFILE_DIST).getWeights().keySet() ) {
            UnitDouble width = ((OccProfile.OccShape)pro.getProperty(OccProfile.PROP_SHAPE)).getWidth();
            if ( (maxWidth == null) || (width.compareTo(maxWidth) > 0) ) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }


    /**
     * A null component returns null without opening the dialog.
     */
    private static IFunction1d newStepFunctionDialog(Component comp) {
        if ( comp == null ) {
            return null;
        }

        Window window = SwingUtilities.getWindowAncestor(comp);
        FlowrateStepFunctionDialog dialog = new FlowrateStepFunctionDialog(
            window,
            Intl.intl("Create Step Function"),
            9
        );

        IFunction1d func = null;

        // 1: the dialog was accepted
        if ( dialog.doModal() == guiDialog.OK ) {
            // Validation shows warnings before the fields are read into the function.
            dialog.validateData(true, false);
            func = dialog.createStepFunction();
        }

        return func;
    }


    public IEgressComp getComponent() {
        return get(PROP_COMPONENT);
    }

    public OccSourceType getType() {
        return this.type;
    }

    /**
     * Distinct profiles via `getUnique`, requesting a LinkedHashSet; the raw cast removes the
     * compile-time element check.
     */
    public Set<OccProfile> getAllProfiles() {
        return (Set)get(PROP_PROFILE_DIST).getUnique(LinkedHashSet.class);
    }

    public Set<Behavior> getAllBehaviors() {
        return (Set)get(PROP_BEHAVIOR_DIST).getUnique(LinkedHashSet.class);
    }


    public Set<OccGroupTypeObj> getAllGroupTemplates() {
        return (Set)get(PROP_GROUP_TEMPLATE_DIST).getUnique(LinkedHashSet.class);
    }


    /**
     * Removes the given templates from every source's group-template urn. Sources that lose
     * nothing get no undo entry and no event. Membership is tested with
     * `groupTemplatesToRemove.contains`, so that collection's notion of equality applies.
     */
    @SuppressWarnings("unchecked")
    public static void removeOccGroupTemplatesReferences(
        MerlinData data,
        Collection<OccGroupTypeObj> groupTemplatesToRemove
    ) {
        for ( OccSourceObj src : data.occSources.flatten(OccSourceObj.class) ) {
            IUrn<OccGroupTypeObj> gtDist = src.get(PROP_GROUP_TEMPLATE_DIST);
            if ( gtDist != null ) {
                // An identity set, so two templates that compare equal are still tracked
                // separately.
                Set<OccGroupTypeObj> rems = new LinkedIdentityHashSet<>();
                Map m = gtDist.getWeights();

                for ( OccGroupTypeObj gt : (Set<OccGroupTypeObj>)m.keySet() ) {
                    if ( groupTemplatesToRemove.contains(gt) ) {
                        rems.add(gt);
                    }
                }

                // something to remove
                if ( !rems.isEmpty() ) {
                    // Recorded before the change, so the undo entry captures the old urn.
                    Undo.insertUndoEntry_propRestore(data, Collections.singleton(src), PROP_GROUP_TEMPLATE_DIST);

                    // Works on a copy, so the existing urn's weight map is left untouched; the new
                    // urn replaces the old one through `setProperty`, which fires the change
                    // event.
                    m = new LinkedIdentityHashMap(m);
                    for ( OccGroupTypeObj gt : rems ) {
                        m.remove(gt);
                    }

                    src.setProperty(PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(m));
                }
            }

        }
    }

    /**
     * A tree node for sources. `newGroup` returns the same type, so nested groups can hold sources
     * as well.
     */
    public static class OccSourceComp extends Composite<OccSourceObj> {
        static final long serialVersionUID = 1834487306479339241L;

        public OccSourceComp() {
            this(Intl.intl("Occupant Sources"));
        }

        public OccSourceComp(String name) {
            super(name);
        }

        public Composite<?> newGroup(String name) {
            return new OccSourceComp(name);
        }

        public String getNewGroupName() {
            return Intl.intl("Occupant Source Group");
        }

    }


    /**
     * Asks for a flow rate and for delay, on, off and cycle settings, with defaults of 1.0 pers/s,
     * 0 s, 10 s, 20 s and 10 cycles.
     */
    private static class FlowrateStepFunctionDialog extends guiDialog {
        private MerlinUDF flowrateField;
        private MerlinUDF delayField;
        private MerlinUDF onField;
        private MerlinUDF offField;
        private guiIntField countField;

        public FlowrateStepFunctionDialog(Window window, String name, int modalMode) {
            super(window, name, modalMode);

            guiPanel panel = new guiPanel();
            GridBagHelper gbh = new GridBagHelper(panel);

            flowrateField = new MerlinUDF(
                1.0,
                DoubleVR.above(0.0, true),
                OccSourceObj.FLOWRATE_UNIT
            );

            onField = new MerlinUDF(
                10.0,
                DoubleVR.above(0.0, false),
                SI.SECOND
            );

            delayField = new MerlinUDF(
                0.0,
                DoubleVR.above(0.0, true),
                SI.SECOND
            );

            offField = new MerlinUDF(
                20.0,
                DoubleVR.above(0.0, true),
                SI.SECOND
            );

            countField = new guiIntField(10, IntVR.above(0, false));


            gbh.addRow(Intl.intl("Flow Rate:"), flowrateField);
            gbh.addRow(Intl.intl("Initial Delay:"), delayField);
            gbh.addRow(Intl.intl("On Duration:"), onField);
            gbh.addRow(Intl.intl("Off Duration:"), offField);
            gbh.addRow(Intl.intl("Number of Cycles:"), countField);
            gbh.finalizeRows();

            setDialogComponent(panel);
        }


        // SUPERCLASS OVERRIDE: validate
        public boolean validateData(boolean showWarning, boolean getFocus) {
            if ( !super.validateData(showWarning, getFocus) ) {
                return false;
            }

            return true;
        }


        /**
         * Traced with delay 0, on 10, off 20 and 2 cycles, the entries are (9.999, r), (10, 0),
         * (29.999, 0), (30, r), (39.999, r), (40, 0).
         */
        public IFunction1d createStepFunction() {
            double initDelay = ((UnitDouble)delayField.getValue()).get(SI.SECOND);
            double onDur = ((UnitDouble)onField.getValue()).get(SI.SECOND);
            double offDur = ((UnitDouble)offField.getValue()).get(SI.SECOND);
            double cycleDur = onDur + offDur;
            int cycleCount = (Integer)countField.getValue();
            UnitDouble flowrate = (UnitDouble)flowrateField.getValue();
            UnitDouble zeroRate = new UnitDouble(0.0, FLOWRATE_UNIT);

            List<PiecewiseFunction1d.Entry> entryList = new ArrayList<>();

            // The gap placed between a level's end and the next level's start is at most a
            // millisecond, and a tenth of the on time for short pulses; for example, on = 0.005 s
            // gives EPS = 0.0005.
            final double EPS = Math.min(1.0e-3, onDur / 10.0);

            BiConsumer<Double, UnitDouble> saveEntry = ( time, rate ) -> {
                entryList.add(new PiecewiseFunction1d.Entry(new UnitDouble(time, SI.SECOND), rate));
            };


            // Writes a start entry (skipped at time 0, where the function begins) and an end entry
            // EPS before `start + duration`. It returns the next start, `start + duration`. A zero
            // duration writes one entry at `start` and returns `start + EPS`.
            TriFunction<Double, UnitDouble, Double, Double> addEntriesAndAdvanceStart = ( start, rate, duration ) -> {
                if ( start != 0.0 ) {
                    saveEntry.accept(start, rate);
                }

                double end = start + duration;
                if ( duration != 0.0 ) {
                    end -= EPS;
                }
                saveEntry.accept(end, rate);

                // advance for next call
                return end + EPS;
            };


            BiFunction<Double, Double, Double> processOn = ( start, duration ) -> {
                return addEntriesAndAdvanceStart.apply(start, flowrate, duration);
            };

            BiFunction<Double, Double, Double> processOff = ( start, duration ) -> {
                return addEntriesAndAdvanceStart.apply(start, zeroRate, duration);
            };


            double start = 0.0;
            if ( initDelay > 0.0 ) {
                // With a delay of 5 this writes (4.999, 0) and returns 5, so the first on period
                // starts at 5.
                start = processOff.apply(start, initDelay);
            }

            // no off time, so one continuous on period
            double end;
            // An off time of zero makes `onDur` equal `cycleDur`, so every cycle collapses into
            // one on period of `cycleCount * onDur`. For example, 3 cycles of 10 s give entries up
            // to 29.999, then (30, 0).
            if ( theUtil.eq(onDur, cycleDur, 0.0) ) {
                end = processOn.apply(start, cycleCount * onDur);
            }
            else {
                // Each on period starts at `initDelay + i * cycleDur` rather than at the returned
                // end, so EPS gaps never add up across cycles. The last cycle runs outside the
                // loop because it has no trailing off period.
                for ( int i = 0, icnt = cycleCount - 1; i < icnt; i++ ) {
                    end = processOn.apply(initDelay + i * cycleDur, onDur);
                    end = processOff.apply(end, offDur);
                }
                end = processOn.apply((initDelay + (cycleCount - 1) * cycleDur), onDur);
            }
            // The closing zero entry drops the rate to zero after the last on period.
            saveEntry.accept(end, zeroRate);

            PiecewiseFunction1d.Entry[] entries = (PiecewiseFunction1d.Entry[])theUtil.toArray(entryList, PiecewiseFunction1d.Entry.class);
            return new PiecewiseFunction1d(entries);
        }
    }
}
