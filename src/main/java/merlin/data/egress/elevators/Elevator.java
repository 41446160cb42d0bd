/*
 * Models an elevator as a composite of level rooms and doors, plus a property set of settings such
 * as the initial and discharge floors, load and delays. Floors aren't stored per level: each query
 * resolves a room's floor through ElevatorUtil against the active MerlinData, so floor lookups
 * give null when no model is active. The discharge and initial levels fall back in a chain that
 * ends at the first level room found. Per-floor timing is a map from Floor to LevelData, with zero
 * times for a floor that has no entry.
 */
package merlin.data.egress.elevators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/**
 * An elevator: one level room per floor it serves, with the doors to each floor. The levels and floors are
 * kept by the floor they stand on.
 */
public class Elevator extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;

	/** the times spent at one level */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 1L;
		public final UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;
		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime, UnitDouble dischargeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.pickupTime = pickupTime;
			this.dischargeTime = dischargeTime;
			this.delay = delay;
		}
		/**
		 * All five times default to zero seconds; getLevelData returns this when a floor has no
		 * entry.
		 */
		public LevelData() {this(sec(0), sec(0), sec(0), sec(0), sec(0));}
		/**
		 * Calls equals on this object's fields, so all five must be non-null; every time must
		 * match.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LevelData)) return false;
			final LevelData l = (LevelData) o;
			return l.openTime.equals(openTime) && l.closeTime.equals(closeTime) && l.pickupTime.equals(pickupTime)
				&& l.dischargeTime.equals(dischargeTime) && l.delay.equals(delay);
		}
		@Override
		public int hashCode() {return openTime.hashCode() ^ 3 * closeTime.hashCode() ^ 7 * pickupTime.hashCode() ^ 11 * dischargeTime.hashCode() ^ 13 * delay.hashCode();}
	}
	private static UnitDouble sec(double s) {return new UnitDouble(s, SI.SECOND);}

	public static final IPropertySet.Prop<Floor> PROP_INIT_FLOOR = new IPropertySet.Prop<>("Elevator.INIT_FLOOR", null);
	public static final IPropertySet.Prop<Floor> PROP_DISCHARGE_FLOOR = new IPropertySet.Prop<>("Elevator.DISCHARGE_FLOOR", null);
	public static final IPropertySet.Prop<UnitDouble> PROP_CALL_DISTANCE = new IPropertySet.Prop<>("Elevator.CALL_DISTANCE", SIUS.newud(0, 0));
	public static final IPropertySet.Prop<Boolean> PROP_DOUBLE_DECK = new IPropertySet.Prop<>("Elevator.DOUBLE_DECK", Boolean.FALSE);
	public static final IPropertySet.Prop<List<Floor>> PROP_FLOOR_PRIORITY = new IPropertySet.Prop<>("Elevator.FLOOR_PRIORITY", Collections.emptyList());
	public static final IPropertySet.Prop<Map<Floor, LevelData>> PROP_LEVEL_DATA = new IPropertySet.Prop<>("Elevator.LEVEL_DATA", Collections.emptyMap());
	public static final IPropertySet.Prop<UnitDouble> PROP_NOMINAL_LOAD = new IPropertySet.Prop<>("Elevator.NOMINAL_LOAD", SIUS.newud(10, 9));
	public static final IPropertySet.Prop<UnitDouble> PROP_OPEN_DELAY = new IPropertySet.Prop<>("Elevator.OPEN_DELAY", sec(0));
	public static final IPropertySet.Prop<UnitDouble> PROP_CLOSE_DELAY = new IPropertySet.Prop<>("Elevator.CLOSE_DELAY", sec(0));
	/** read only: the floors the elevator has a level on */
	public static final IPropertySet.Prop<Set<Floor>> PROP_SERVABLE_FLOORS = new IPropertySet.Prop<>("Elevator.SERVABLE_FLOORS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES, MerlinData.ENABLED, PROP_INIT_FLOOR, PROP_DISCHARGE_FLOOR,
		PROP_CALL_DISTANCE, PROP_DOUBLE_DECK, PROP_FLOOR_PRIORITY, PROP_LEVEL_DATA, PROP_NOMINAL_LOAD, PROP_OPEN_DELAY, PROP_CLOSE_DELAY, PROP_SERVABLE_FLOORS);
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(ElevatorRoom.class, ElevatorDoor.class);

	private PropertySet d_props = new PropertySet();
	private boolean d_enabled = true;

	public Elevator(String name) {super(name);}

	/** the nominal load (persons) of a car of the given floor area, at the given persons per square metre */
	public static double getNominalLoad(UnitDouble area, double factor) {return Math.floor(area.getValue(SIUS.unit(4)) * factor);}
	/** the size factor (persons per square metre) of a car of the given area carrying the given load */
	public static double getSizeFactorFromLoad(UnitDouble area, double load) {
		// Inverse of getNominalLoad without its floor step: an area of 2.5 at factor 1.5 loads
		// floor(3.75) = 3, and 3 over 2.5 gives back 1.2, not 1.5. A non-positive area returns 0
		// rather than dividing by it.
		final double a = area.getValue(SIUS.unit(4));
		return a > 0 ? load / a : 0;
	}

	public <T> T get(IPropertySet.Prop<T> p) {return d_props.get(p);}
	/**
	 * Every write fires a change event keyed by its property, including writes made through the
	 * named setters below.
	 */
	public <T> void set(IPropertySet.Prop<T> p, T v) {
		d_props.setIfNotDefault(p, v);
		changedEvt(p);
	}
	public boolean isEnabled() {return d_enabled;}
	public void setEnabled(boolean e) {
		d_enabled = e;
		changedEvt(MerlinData.ENABLED);
	}
	public UnitDouble getNominalLoad() {return get(PROP_NOMINAL_LOAD);}
	public void setNominalLoad(UnitDouble load) {set(PROP_NOMINAL_LOAD, load);}
	public UnitDouble getOpenDelay() {return get(PROP_OPEN_DELAY);}
	public UnitDouble getCloseDelay() {return get(PROP_CLOSE_DELAY);}
	public UnitDouble getCallDistance() {return get(PROP_CALL_DISTANCE);}
	/**
	 * Unboxes the stored Boolean, whose default is FALSE.
	 */
	public boolean isDoubleDeck() {return get(PROP_DOUBLE_DECK);}
	public List<Floor> getFloorPriority() {return get(PROP_FLOOR_PRIORITY);}

	/**
	 * Floor lookups use whichever model is active at call time, not a stored reference.
	 */
	private MerlinData data() {return MerlinData.getActive();}
	/** the level room standing on the floor, or null */
	public ElevatorRoom getRoom(Floor f) {
		final MerlinData d = data();
		if (f == null || d == null) return null;
		// Returns the first nested level whose floor is f by identity, so a second level standing
		// on the same floor is never returned.
		for (ElevatorRoom r : getDeepMembers(ElevatorRoom.class)) if (ElevatorUtil.getFloor(d, r, true) == f) return r;
		return null;
	}
	/** the floor a level stands on */
	public Floor getConnectedFloor(ElevatorRoom room) {return data() == null ? null : ElevatorUtil.getFloor(data(), room, true);}
	public Floor getDischargeFloor() {
		// An explicitly set discharge floor wins; otherwise the first level's floor is used, which
		// can still be null.
		final Floor f = get(PROP_DISCHARGE_FLOOR);
		if (f != null) return f;
		final List<ElevatorRoom> rooms = getDeepMembers(ElevatorRoom.class);
		return rooms.isEmpty() ? null : getConnectedFloor(rooms.get(0));
	}
	/** the level occupants leave the elevator at: the discharge floor's level, else the first level */
	public ElevatorRoom getDischargeRoom() {
		// getRoom(null) returns null, so an unset discharge floor falls through to the first
		// level, and so does a set floor that no level stands on.
		final ElevatorRoom r = getRoom(get(PROP_DISCHARGE_FLOOR));
		if (r != null) return r;
		final List<ElevatorRoom> rooms = getDeepMembers(ElevatorRoom.class);
		return rooms.isEmpty() ? null : rooms.get(0);
	}
	/** the level the car starts at: the initial floor's level, else the discharge level */
	public ElevatorRoom getInitRoom() {
		// Same fallback pattern, but it ends at the discharge level instead of the first room.
		final ElevatorRoom r = getRoom(get(PROP_INIT_FLOOR));
		return r != null ? r : getDischargeRoom();
	}
	/** the floors with a level of this elevator */
	public Collection<Floor> getServableFloors() {
		// A LinkedHashSet keeps the order in which levels are found and drops a floor served
		// twice; levels with no resolvable floor are skipped.
		final Set<Floor> ret = new LinkedHashSet<>();
		for (ElevatorRoom r : getDeepMembers(ElevatorRoom.class)) {
			final Floor f = getConnectedFloor(r);
			if (f != null) ret.add(f);
		}
		return ret;
	}
	/**
	 * Both the getter and the setter copy the map, so edits to a returned map change nothing until
	 * it is passed back to setLevelData.
	 */
	public Map<Floor, LevelData> getLevelData() {return new LinkedHashMap<>(get(PROP_LEVEL_DATA));}
	public void setLevelData(Map<Floor, LevelData> m) {set(PROP_LEVEL_DATA, new LinkedHashMap<>(m));}
	/** the times at a level (zero times if none were set) */
	public LevelData getLevelData(ElevatorRoom room) {
		// A level with no resolvable floor, or a floor never given times, gets a fresh all-zero
		// LevelData.
		final LevelData l = get(PROP_LEVEL_DATA).get(getConnectedFloor(room));
		return l != null ? l : new LevelData();
	}

	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return null;}
	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == MerlinData.ENABLED) return d_enabled;
		// Recomputed from the level rooms on every read and returned as a fresh set; setProperty
		// drops writes to this key.
		if (key == PROP_SERVABLE_FLOORS) return new LinkedHashSet<>(getServableFloors());
		// Reports the effective discharge floor, so a read can return a fallback floor that was
		// never set.
		if (key == PROP_DISCHARGE_FLOOR) return getDischargeFloor();
		if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) return get((IPropertySet.Prop<?>) key);
		return super.getProperty(key);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		if (key == MerlinData.ENABLED) setEnabled((Boolean) val);
		else if (key == PROP_SERVABLE_FLOORS) return;
		else if (key instanceof IPropertySet.Prop && PROP_TYPES.contains(key)) set((IPropertySet.Prop<T>) key, val);
		else super.setProperty(key, val);
	}
	@Override
	public Object getRestoreObj() {
		// Gives the snapshot its own clone of the property set on top of the base snapshot.
		final Elevator e = (Elevator) super.getRestoreObj();
		e.d_props = d_props.clone();
		return e;
	}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof Elevator)) return;
		// The base restore and the field copies all run between pauseUpdates and resumeUpdates.
		pauseUpdates();
		super.restoreFrom(o);
		d_props = ((Elevator) o).d_props.clone();
		d_enabled = ((Elevator) o).d_enabled;
		resumeUpdates();
	}
}
