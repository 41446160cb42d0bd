/*
 * Describes a vehicle outline as a named object whose settings live in one property set, read and
 * written through the Prop keys listed in PROP_TYPES. The name is kept by the base object rather
 * than the set, so PROP_NAME and NAME both route to getName and setName. Keys outside PROP_TYPES
 * read as NOT_SUPPORTED and are ignored on write. Each setting change fires a change event for its
 * key, while clone and restoreFrom duplicate or replace the whole property set.
 */
package merlin.data.egress.agents;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/** The outline of a vehicle an occupant moves with (wheelchair, bed...), used instead of the occupant's cylinder. */
public class VehicleShape extends NamedMerlinObj implements ICompElement, IRestorable {
	static final long serialVersionUID = 1L;
	/** no vehicle: the occupant is a cylinder */
	public static final VehicleShape NONE = null;
	public enum ShapeType {CYLINDER, POLYGON}
	public enum AnimType {
		NORMAL(Intl.intl("Normal")), WHEELCHAIR(Intl.intl("Wheelchair")), BED(Intl.intl("Bed"));
		public final String desc;
		AnimType(String desc) {this.desc = desc;}
		@Override public String toString() {return desc;}
	}
	private static UnitDouble m(double v) {return new UnitDouble(v, SI.METER);}

	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("VehicleShape.NAME", "");
	public static final IPropertySet.Prop<Point3d> PROP_PIVOT = new IPropertySet.Prop<>("VehicleShape.PIVOT", new Point3d(0, 0, 0));
	public static final IPropertySet.Prop<Point3d[]> PROP_POINTS = new IPropertySet.Prop<>("VehicleShape.POINTS",
		new Point3d[] {new Point3d(-0.55, -0.35, 0), new Point3d(0.55, -0.35, 0), new Point3d(0.55, 0.35, 0), new Point3d(-0.55, 0.35, 0)});
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT = new IPropertySet.Prop<>("VehicleShape.HEIGHT", m(1.0));
	public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS", new Point3d[0]);
	public static final IPropertySet.Prop<AnimType> PROP_ANIM_TYPE = new IPropertySet.Prop<>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
	public static final IPropertySet.Prop<IAvatar> PROP_MODEL = new IPropertySet.Prop<>("VehicleShape.MODEL", new ShapeAvatar());
	public static final IPropertySet.Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new IPropertySet.Prop<>("VehicleShape.OCCAVATAR_OFFSET", new UnitPoint3D(m(0), m(0), m(0)));
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(PROP_NAME, PROP_PIVOT, PROP_POINTS, PROP_HEIGHT,
		PROP_ATTACHED_AGENTS_POSITIONS, PROP_ANIM_TYPE, PROP_MODEL, PROP_OCCAVATAR_OFFSET);

	private PropertySet d_props = new PropertySet();

	public VehicleShape() {this(Intl.intl("Vehicle Shape"));}
	public VehicleShape(String name) {super(name);}

	/** the outline, around the pivot */
	public Point3d[] getBodyPoints() {return getProperty(PROP_POINTS);}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> p) {
		if (p == PROP_NAME) return (T) getName();
		return d_props.get(p);
	}
	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == NAME) return getName();
		// Only keys listed in PROP_TYPES reach the typed getter; any other Prop key falls through
		// to NOT_SUPPORTED.
		if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) return getProperty((IPropertySet.Prop<?>) key);
		return NOT_SUPPORTED;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		// Both name keys update the base name, so PROP_NAME never enters the property set.
		if (key == NAME || key == PROP_NAME) setName((String) val);
		else if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) {
			d_props.setIfNotDefault((IPropertySet.Prop<T>) key, val);
			changedEvt(key);
		}
	}

	@Override
	public VehicleShape clone() {
		try {
			// The field reference carried over by super.clone is replaced with a clone of the set,
			// so the copy and this object don't share one property set object.
			final VehicleShape v = (VehicleShape) super.clone();
			v.d_props = d_props.clone();
			return v;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	public Object getRestoreObj() {return clone();}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof VehicleShape)) return;
		setName(((VehicleShape) o).getName());
		// Takes a clone of the source's set rather than its reference, then fires a single change
		// event with no key.
		d_props = ((VehicleShape) o).d_props.clone();
		changedEvt();
	}
	/** equal when the name and every setting are */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof VehicleShape) || !Objects.equals(getName(), ((VehicleShape) o).getName())) return false;
		// Checks every key except PROP_NAME, which the name check already covers; deepEquals
		// compares the Point3d arrays element by element rather than by reference.
		for (Object k : PROP_TYPES) {
			if (k == PROP_NAME) continue;
			final IPropertySet.Prop<?> p = (IPropertySet.Prop<?>) k;
			if (!Objects.deepEquals(getProperty(p), ((VehicleShape) o).getProperty(p))) return false;
		}
		return true;
	}
	@Override
	public int hashCode() {
		// Hashes a subset of what equals compares, leaving out the model and the avatar offset, so
		// equal shapes still hash alike.
		return Arrays.deepHashCode(new Object[] {getName(), getProperty(PROP_PIVOT), getBodyPoints(), getProperty(PROP_HEIGHT), getProperty(PROP_ATTACHED_AGENTS_POSITIONS), getProperty(PROP_ANIM_TYPE)});
	}
}
