/*
 * Holds the state every egress component shares (enabled flag, visibility, colour, opacity and a
 * typed property set) and reports each change through changedEvt with the key that changed.
 * getProperty and setProperty map generic keys onto the typed accessors, so an editor can work
 * through keys alone, and subclasses widen the accepted keys by overriding getPropTypes. Conflicts
 * found by a topology update are kept in a transient list. Undo takes a snapshot with its own
 * property set through getRestoreObj and copies the fields back in restoreFrom, between
 * pauseUpdates and resumeUpdates.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/** Base of the egress components (and of blockages, which are drawn and edited like them): name, enabled state, visibility, colour, opacity, typed properties, undo. */
public abstract class AEgressComp extends NamedMerlinObj implements ICompElement, IEgressObj, IRestorable, IMutableGeomSrc {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Boolean> PROP_CAPACITY_ENABLED = new IPropertySet.Prop<>("AEgressComp.CAPACITY_ENABLED", Boolean.FALSE);
	public static final IPropertySet.Prop<IOccCount> PROP_CAPACITY = new IPropertySet.Prop<>("AEgressComp.CAPACITY", new ConstOccCount(1));
	/** the keys every egress component has */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.COLOR, MerlinData.OPACITY);

	private boolean d_enabled = true;
	private boolean d_visible = true;
	private Color d_color;
	private float d_opacity = 1f;
	protected PropertySet d_props = new PropertySet();
	/**
	 * Transient, so conflicts are not serialized; null stands for none, because setConflicts
	 * stores an empty collection as null.
	 */
	private transient List<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;

	protected AEgressComp(String name) {super(name);}

	public boolean isEnabled() {return d_enabled;}
	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED);
	}
	public boolean isVisible() {return d_visible;}
	public void setVisible(boolean visible) {
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
	public Color getColor() {return d_color;}
	public void setColor(Color c) {
		d_color = c;
		changedEvt(MerlinData.COLOR);
	}
	public float getOpacity() {return d_opacity;}
	public void setOpacity(float opacity) {
		d_opacity = opacity;
		changedEvt(MerlinData.OPACITY);
	}

	public <T> T get(IPropertySet.Prop<T> prop) {return d_props.get(prop);}
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// The event always fires with the Prop itself as key, whatever value was given.
		d_props.setIfNotDefault(prop, val);
		changedEvt(prop);
	}

	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == NAME) return getName();
		if (key == MerlinData.ENABLED) return d_enabled;
		if (key == MerlinData.VISIBILITY) return d_visible;
		if (key == MerlinData.COLOR) return d_color;
		if (key == MerlinData.OPACITY) return new Opacity(d_opacity);
		// Any other typed Prop is answered from the property set only when getPropTypes (asked
		// with scope 0) lists it; unknown keys give NOT_SUPPORTED instead of null, since null is a
		// real answer, for example a colour that was never set.
		if (key instanceof IPropertySet.Prop && getPropTypes(0).contains(key)) return get((IPropertySet.Prop<?>) key);
		return ICompElement.NOT_SUPPORTED;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		// Each cast follows the key, so a value of the wrong type throws ClassCastException; typed
		// Props go to set without the getPropTypes check that getProperty makes.
		if (key == NAME) setName((String) val);
		else if (key == MerlinData.ENABLED) setEnabled((Boolean) val);
		else if (key == MerlinData.VISIBILITY) setVisible((Boolean) val);
		else if (key == MerlinData.COLOR) setColor((Color) val);
		else if (key == MerlinData.OPACITY) setOpacity(((IOpacity) val).getValue());
		else if (key instanceof IPropertySet.Prop) set((IPropertySet.Prop<T>) key, val);
	}

	/**
	 * These read the Prop defaults when unset: false, and a constant count of 1.
	 */
	public boolean getCapacityEnabled() {return get(PROP_CAPACITY_ENABLED);}
	public IOccCount getCapacity() {return get(PROP_CAPACITY);}

	/**
	 * When conflicts exist, the stored list itself is returned.
	 */
	public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {return d_conflicts == null ? Collections.emptyList() : d_conflicts;}
	/** records the conflicts found by a topology update */
	public void setConflicts(Collection<Pair<IEgressComp, IEgressComp.ConflictType>> conflicts) {d_conflicts = conflicts.isEmpty() ? null : new ArrayList<>(conflicts);}

	/** the bounds of this component */
	public abstract AABox getBounds();

	// ---- connectivity search
	@Override
	public Point3d astarGetTestPoint() {
		final AABox b = getBounds();
		// The centre of the bounds; for bounds (0,0,0)-(4,2,3) the test point is (2,1,1.5).
		return new Point3d((b.getMinX() + b.getMaxX()) / 2, (b.getMinY() + b.getMaxY()) / 2, (b.getMinZ() + b.getMaxZ()) / 2);
	}
	@Override
	public Point3d astarGetSharedPt(IEgressObj from) {
		// Coming through a connector, the shared point is the connector's own test point (a door's
		// midpoint); from anything else it is this component's centre.
		return from instanceof IEgressConnector ? from.astarGetTestPoint() : astarGetTestPoint();
	}
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		final AABox b = getBounds();
		// Clamps each coordinate into the bounds, giving the nearest point of the box: p=(5,1,-1)
		// in (0,0,0)-(4,2,3) becomes (4,1,0). obj plays no part here.
		return new Point3d(clamp(p.x, b.getMinX(), b.getMaxX()), clamp(p.y, b.getMinY(), b.getMaxY()), clamp(p.z, b.getMinZ(), b.getMaxZ()));
	}
	private static double clamp(double v, double min, double max) {return v < min ? min : v > max ? max : v;}

	// ---- undo
	@Override
	public Object getRestoreObj() {
		try {
			// super.clone copies fields shallowly, so without cloning d_props the snapshot would
			// share the live property set and follow later edits.
			final AEgressComp c = (AEgressComp) super.clone();
			c.d_props = d_props.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof AEgressComp)) return;
		final AEgressComp c = (AEgressComp) o;
		// Fields are assigned directly, skipping the per-setter events, and one TOPOLOGY event
		// announces the whole change; the property set is cloned again so the snapshot can be
		// restored more than once.
		pauseUpdates();
		setName(c.getName());
		d_enabled = c.d_enabled;
		d_visible = c.d_visible;
		d_color = c.d_color;
		d_opacity = c.d_opacity;
		d_props = c.d_props.clone();
		changedEvt(MerlinData.TOPOLOGY);
		resumeUpdates();
	}
}
