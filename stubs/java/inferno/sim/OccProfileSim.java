/* Stand-in for the simulator engine (inferno.sim): an occupant profile; its props keep what the program gives them
   and applyToOcc draws an occupant's values from them. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.value.IFunction1d;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import javax.vecmath.Color3b;
import javax.vecmath.Point3f;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class OccProfileSim {
	public static class Prop<T> extends IPropertySet.Prop<T> {
		private final boolean d_distributed;

		public Prop(String key, T defVal) {
			this(key, defVal, defVal instanceof IDistributedVal);
		}

		/** distributed props hold an ICurve or IUrn each occupant draws from */
		public Prop(String key, T defVal, boolean distributed) {
			super(key, defVal);
			d_distributed = distributed;
		}

		public boolean isDistributed() {
			return d_distributed;
		}
	}

	/** a speed function that depends on the profile */
	public interface IProfileFunction {
		IFunction1d apply(OccProfileSim p);
	}

	public static class FromLevelFundamental implements IProfileFunction {
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		@Override
		public IFunction1d apply(OccProfileSim p) { return p.getProperty(PROP_FUNDAMENTAL); }
	}

	public static class ConstProfileFunction implements IProfileFunction {
		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function) { this.function = function; }

		@Override
		public IFunction1d apply(OccProfileSim p) { return function; }
	}

	public enum SpacingType { AREA, COMFORT_DIST, DENSITY }

	public static class Spacing {
		public final SpacingType type;
		public final ICurve val;

		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}
	}

	public static class CompRestrictions {
		public final Set<ANode> nodes;
		public final boolean reject, elevatorsFromBehavior;

		public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
			this.nodes = nodes;
			this.reject = reject;
			this.elevatorsFromBehavior = elevatorsFromBehavior;
		}

		public boolean allows(ANode n) {
			return nodes.contains(n) != reject;
		}
	}

	public static final Map<String, IPropertySet.Prop<?>> PROP_TYPES_MAP = new LinkedHashMap<>();

	private static <T> Prop<T> p(String key, T def) {
		return p(key, def, false);
	}

	private static <T> Prop<T> d(String key) {
		return p(key, null, true);
	}

	private static <T> Prop<T> p(String key, T def, boolean distributed) {
		Prop<T> p = new Prop<>("OccProfile." + key, def, distributed);
		PROP_TYPES_MAP.put(p.key, p);
		return p;
	}

	public static final Prop<ICurve> PROP_MAXVEL = d("MAXVEL");
	public static final Prop<IFunction1d> PROP_FUNDAMENTAL = p("FUNDAMENTAL", null);
	public static final Prop<IFunction1d> PROP_STAIR_SPEED_UP = p("SPEED_STAIR_UP", null);
	public static final Prop<IProfileFunction> PROP_STAIR_FUNDAMENTAL_UP = p("FUNDAMENTAL_STAIR_UP", FromLevelFundamental.INSTANCE);
	public static final Prop<IFunction1d> PROP_STAIR_SPEED_DOWN = p("SPEED_STAIR_DOWN", null);
	public static final Prop<IProfileFunction> PROP_STAIR_FUNDAMENTAL_DOWN = p("FUNDAMENTAL_STAIR_DOWN", FromLevelFundamental.INSTANCE);
	public static final Prop<IFunction1d> PROP_RAMP_SPEED_UP = p("SPEED_RAMP_UP", null);
	public static final Prop<IProfileFunction> PROP_RAMP_FUNDAMENTAL_UP = p("FUNDAMENTAL_RAMP_UP", FromLevelFundamental.INSTANCE);
	public static final Prop<IFunction1d> PROP_RAMP_SPEED_DOWN = p("SPEED_RAMP_DOWN", null);
	public static final Prop<IProfileFunction> PROP_RAMP_FUNDAMENTAL_DOWN = p("FUNDAMENTAL_RAMP_DOWN", FromLevelFundamental.INSTANCE);
	public static final Prop<ICurve> PROP_ACCEL_TIME = d("ACCEL_TIME");
	public static final Prop<ICurve> PROP_DIAMETER = d("DIAMETER");
	public static final Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR = d("MIN_SQUEEZE_FACTOR");
	public static final Prop<Point3f> PROP_COLOR = p("COLOR", new Point3f(.4f, .4f, 1));
	public static final Prop<IUrn<String>> PROP_OCCMODEL = d("OCCMODEL");
	public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = d("PRIORITY_LEVEL");
	public static final Prop<ICurve> PROP_PERSIST_TIME = d("PERSIST_TIME");
	public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME = d("COLLISION_RESPONSE_TIME");
	public static final Prop<Spacing> PROP_SPACING = p("PROP_SPACING", null);
	public static final Prop<ICurve> PROP_SLOW_FACTOR = d("SLOW_FACTOR");
	public static final Prop<ICurve> PROP_HEIGHT = d("HEIGHT");
	public static final Prop<ICurve> PROP_BOUNDARY_LAYER = d("BOUNDARY_LAYER");
	public static final Prop<IUrn<Boolean>> PROP_ASSIST = d("ASSIST");
	public static final Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS = d("CAN_USE_STAIRS");
	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = d("OBEY_ONEWAY_DOORS");
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = d("WALK_ON_ESCALATORS");
	public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = d("LOCAL_QUEUE_TIME_FACTOR");
	public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = d("LOCAL_TRAVEL_TIME_FACTOR");
	public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR = d("TAIL_TIME_FACTOR");
	public static final Prop<ICurve> PROP_CURR_DOOR_PREF = d("CURR_DOOR_PREF");
	public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = d("DIST_TRAVELLED_DOUBLE_DIST");
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = d("PRINT_EXTRA_OUTPUT");
	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = d("REQUIRES_ASSISTANCE");
	public static final Prop<ICurve> PROP_INIT_ORIENT = d("INIT_ORIENT");
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = p("RESTRICTED_COMPONENTS", null);
	public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = d("ELEVATOR_WAIT_TIME");
	public static final Prop<VehicleBody> PROP_VEHICLE_BODY = p("VEHICLE_BODY", null);
	public static final Prop<Float> PROP_REAC_TIME = new Prop<>("OccProfile.REAC_TIME", 0.33f);
	public static final Prop<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new Prop<>("OccProfile.REMOVE_WHEN_FINISHED", null);
	public static final Prop<IOccGroup> PROP_OCCUPANT_GROUP = new Prop<>("OccProfile.OCCUPANT_GROUP", null);

	private final Map<IPropertySet.Prop<?>, Object> d_vals = new HashMap<>();

	public <T> void setProperty(IPropertySet.Prop<T> prop, T val) {
		d_vals.put(prop, val);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return d_vals.containsKey(prop) ? (T) d_vals.get(prop) : prop.defVal;
	}

	public boolean isDefined(IPropertySet.Prop<?> prop) {
		return d_vals.containsKey(prop);
	}

	/** draws a distributed value with a Random seeded from the occupant seed and the prop */
	public Object getDistVal(IPropertySet.Prop<?> prop, Random r, long seed) {
		Object v = getProperty(prop);
		if (!(v instanceof IDistributedVal))
			return v;
		r.setSeed(seed ^ prop.key.hashCode());
		return ((IDistributedVal<?>) v).getValue(r);
	}

	private double num(IPropertySet.Prop<?> prop, Random r, long seed, Unit u, double def) {
		Object v = getDistVal(prop, r, seed);
		return v instanceof UnitDouble ? ((UnitDouble) v).get(u) : def;
	}

	private boolean bool(IPropertySet.Prop<?> prop, Random r, long seed, boolean def) {
		Object v = getDistVal(prop, r, seed);
		return v instanceof Boolean ? (Boolean) v : def;
	}

	public Object getSpacingVal(Random r, long seed) {
		Spacing s = getProperty(PROP_SPACING);
		if (s == null || s.val == null)
			return null;
		r.setSeed(seed ^ PROP_SPACING.key.hashCode());
		return s.val.getValue(r);
	}

	/** the free distance kept to others: given directly or from an area or density per person */
	public UnitDouble getComfortDistance(Random r, long seed, UnitDouble radius) {
		Spacing s = getProperty(PROP_SPACING);
		double d = 0.08, rad = radius.get(SI.METER);
		if (s != null && s.val != null) {
			r.setSeed(seed ^ PROP_SPACING.key.hashCode());
			UnitDouble v = s.val.getValue(r);
			double x = v.getValueNoUnit();
			if (s.type == SpacingType.COMFORT_DIST)
				d = v.get(SI.METER);
			else if (s.type == SpacingType.AREA)
				d = Math.max(0, Math.sqrt(x) - 2 * rad);
			else if (x > 0)
				d = Math.max(0, 1 / Math.sqrt(x) - 2 * rad);
		}
		return new UnitDouble(d, SI.METER);
	}

	public void applyToOcc(Occupant occ, Random r, long seed, IPropertySet.Prop<?> prop) {
		applyToOcc(occ, r, seed, p -> p == prop);
	}

	/** sets the occupant's values of the props the filter accepts */
	public void applyToOcc(Occupant occ, Random r, long seed, Predicate<? super IPropertySet.Prop<?>> filter) {
		Unit one = Unit.ONE, m = SI.METER, s = SI.SECOND;
		if (filter.test(PROP_MAXVEL)) occ.maxVel = (float) num(PROP_MAXVEL, r, seed, m.divide(s), occ.maxVel);
		if (filter.test(PROP_DIAMETER)) occ.radius = num(PROP_DIAMETER, r, seed, m, 2 * occ.radius) / 2;
		if (filter.test(PROP_HEIGHT)) occ.height = (float) num(PROP_HEIGHT, r, seed, m, occ.height);
		if (filter.test(PROP_ACCEL_TIME)) occ.accelFactor = 1 / num(PROP_ACCEL_TIME, r, seed, s, 1 / occ.accelFactor);
		if (filter.test(PROP_MIN_SQUEEZE_FACTOR)) occ.minSqueezeFactor = (float) num(PROP_MIN_SQUEEZE_FACTOR, r, seed, one, occ.minSqueezeFactor);
		if (filter.test(PROP_PERSIST_TIME)) occ.persistTime = (float) num(PROP_PERSIST_TIME, r, seed, s, occ.persistTime);
		if (filter.test(PROP_COLLISION_RESPONSE_TIME)) occ.collisionResponseTime = (float) num(PROP_COLLISION_RESPONSE_TIME, r, seed, s, occ.collisionResponseTime);
		if (filter.test(PROP_SLOW_FACTOR)) occ.slowFactor = (float) num(PROP_SLOW_FACTOR, r, seed, one, occ.slowFactor);
		if (filter.test(PROP_BOUNDARY_LAYER)) occ.boundaryLayer = (float) num(PROP_BOUNDARY_LAYER, r, seed, m, occ.boundaryLayer);
		if (filter.test(PROP_LOCAL_QUEUE_TIME_FACTOR)) occ.localQueueTimeFactor = num(PROP_LOCAL_QUEUE_TIME_FACTOR, r, seed, one, occ.localQueueTimeFactor);
		if (filter.test(PROP_LOCAL_TRAVEL_TIME_FACTOR)) occ.localTravelTimeFactor = num(PROP_LOCAL_TRAVEL_TIME_FACTOR, r, seed, one, occ.localTravelTimeFactor);
		if (filter.test(PROP_TAIL_TIME_FACTOR)) occ.tailTimeFactor = num(PROP_TAIL_TIME_FACTOR, r, seed, one, occ.tailTimeFactor);
		if (filter.test(PROP_CURR_DOOR_PREF)) occ.currDoorFactor = num(PROP_CURR_DOOR_PREF, r, seed, one, occ.currDoorFactor);
		if (filter.test(PROP_CURRENT_ROOM_DIST_PENALTY)) occ.distTravelledFactor = num(PROP_CURRENT_ROOM_DIST_PENALTY, r, seed, m, occ.distTravelledFactor);
		if (filter.test(PROP_ELEVATOR_WAIT_TIME)) occ.elevatorWaitTime.maxWaitTime = num(PROP_ELEVATOR_WAIT_TIME, r, seed, s, occ.elevatorWaitTime.maxWaitTime);
		if (filter.test(PROP_ASSIST)) occ.reqAssistedBy = bool(PROP_ASSIST, r, seed, occ.reqAssistedBy);
		if (filter.test(PROP_REQUIRES_ASSISTANCE)) occ.requiresAssistance = bool(PROP_REQUIRES_ASSISTANCE, r, seed, occ.requiresAssistance);
		if (filter.test(PROP_OBEY_ONEWAY_DOORS)) occ.obeyOnewayDoors = bool(PROP_OBEY_ONEWAY_DOORS, r, seed, occ.obeyOnewayDoors);
		if (filter.test(PROP_WALK_ON_ESCALATORS)) occ.walkOnMovingTerrain = bool(PROP_WALK_ON_ESCALATORS, r, seed, occ.walkOnMovingTerrain);
		if (filter.test(PROP_PRINT_EXTRA_OUTPUT)) occ.outputTimeHistory = bool(PROP_PRINT_EXTRA_OUTPUT, r, seed, occ.outputTimeHistory);
		if (filter.test(PROP_PRIORITY_LEVEL) && getDistVal(PROP_PRIORITY_LEVEL, r, seed) instanceof Integer) occ.priority = (Integer) getDistVal(PROP_PRIORITY_LEVEL, r, seed);
		if (filter.test(PROP_OCCMODEL) && getProperty(PROP_OCCMODEL) != null) occ.avatar = (String) getDistVal(PROP_OCCMODEL, r, seed);
		if (filter.test(PROP_COLOR)) {
			Point3f c = getProperty(PROP_COLOR);
			occ.visColor = new Color3b((byte) Math.round(c.x * 255), (byte) Math.round(c.y * 255), (byte) Math.round(c.z * 255));
		}
		if (filter.test(PROP_INIT_ORIENT)) {
			double a = num(PROP_INIT_ORIENT, r, seed, SI.RADIAN, Math.atan2(occ.orient.y, occ.orient.x));
			occ.orient.set(Math.cos(a), Math.sin(a), 0);
		}
		if (filter.test(PROP_FUNDAMENTAL)) occ.fundamental = getProperty(PROP_FUNDAMENTAL);
		if (filter.test(PROP_STAIR_SPEED_UP)) occ.stairSpeed.upSpeed = getProperty(PROP_STAIR_SPEED_UP);
		if (filter.test(PROP_STAIR_SPEED_DOWN)) occ.stairSpeed.downSpeed = getProperty(PROP_STAIR_SPEED_DOWN);
		if (filter.test(PROP_STAIR_FUNDAMENTAL_UP)) occ.stairSpeed.upFundamental = getProperty(PROP_STAIR_FUNDAMENTAL_UP).apply(this);
		if (filter.test(PROP_STAIR_FUNDAMENTAL_DOWN)) occ.stairSpeed.downFundamental = getProperty(PROP_STAIR_FUNDAMENTAL_DOWN).apply(this);
		if (filter.test(PROP_RAMP_SPEED_UP)) occ.rampSpeed.upSpeed = getProperty(PROP_RAMP_SPEED_UP);
		if (filter.test(PROP_RAMP_SPEED_DOWN)) occ.rampSpeed.downSpeed = getProperty(PROP_RAMP_SPEED_DOWN);
		if (filter.test(PROP_RAMP_FUNDAMENTAL_UP)) occ.rampSpeed.upFundamental = getProperty(PROP_RAMP_FUNDAMENTAL_UP).apply(this);
		if (filter.test(PROP_RAMP_FUNDAMENTAL_DOWN)) occ.rampSpeed.downFundamental = getProperty(PROP_RAMP_FUNDAMENTAL_DOWN).apply(this);
		if (filter.test(PROP_RESTRICTED_COMPONENTS)) occ.compRestrictions = getProperty(PROP_RESTRICTED_COMPONENTS);
		if (filter.test(PROP_VEHICLE_BODY)) {
			VehicleBody b = getProperty(PROP_VEHICLE_BODY);
			occ.bodyShape = b == null ? null : new PolygonShape(b);
		}
		if (filter.test(PROP_REAC_TIME)) occ.reacTime = getProperty(PROP_REAC_TIME);
		if (filter.test(PROP_SPACING)) occ.comfortDist = (float) getComfortDistance(r, seed, new UnitDouble(occ.radius, SI.METER)).get(SI.METER);
	}

}
