/*
 * Holds an occupant behavior profile: a layered set of typed properties that set how simulated
 * evacuees move, how big they are and how they choose routes, along with the value types those
 * properties store. Each profile keeps only its locally set values in d_data. Every other property
 * is read from the parent chain and, failing that, from the Prop's default, so setProperty, remove
 * and setIfNotDefault decide what a child overrides and what it inherits. Distributed values are
 * sampled by reseeding a caller's Random with the agent seed XOR the property's own seed, which
 * gives repeatable draws per agent and property. Deserialization rewrites values saved in older
 * file formats. A static helper strips deleted components from every restriction set that lists
 * them, recording undo entries first.
 */
package merlin.data.egress.agents;

import inferno.sim.VehicleBody;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Implements IRestorable so undo can snapshot a profile: getRestoreObj hands out a clone, and
 * restoreFrom adopts that clone's map and parent.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable {
   static final long serialVersionUID = 1L;
   /**
    * The speed fraction function by slope defined by the SFPE handbook for stairs
    */
   public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.,1., .5,0.8785714285714287, .541,0.8285714285714285, .638,0.7714285714285716, .748,0.7142857142857143, 1.8,0.02428571428571429);
   /**
    * The speed fraction function by slope defined by the SFPE handbook for ramps (essentially one)
    */
   public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.,1., 1.,1.);
   //key for the parent profile. see getProfParent() and setProfParent().
   public static final Object PROP_PROF_PARENT = new Object();
   /**
    * Uses the constructor without a seed, so its seed is 0; name and description are plain
    * strings, not distributions.
    */
   public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false, Intl.intl("Name"));//$NON-NLS-1$
   public static final Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false, Intl.intl("Description"));//$NON-NLS-1$
   /**
    * Default is a constant 1.19 m/s. The default visibility curve further down is computed from
    * this default's average, so this field must stay declared above PROP_VISIBILITY_REDUCTION.
    */
   public static final Prop<ICurve> PROP_MAXVEL = new Prop<>("OccProfile.MAXVEL", 160705858904975L, cc(1.19,SI.METER.divide(SI.SECOND)), false, Intl.intl("Speed"));//$NON-NLS-1$
   /**
    * Speed-density curve for level travel; the stair and ramp speed-density props below fall back
    * to this one through FromLevelFundamental when they are not set.
    */
   public static final Function1dProp PROP_FUNDAMENTAL = newFundamentalProp("OccProfile.FUNDAMENTAL", Intl.intl("Speed-Density Profile"), Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."), Intl.intl("Speed-Density Profile"), getSFPEFundamentalCurve(0.15));//$NON-NLS-1$
   /**
    * The stair slope constant serves as both the default and the predefined choice, so loading the
    * predefined function resets the curve to this default.
    */
   public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP", Intl.intl("Speed Fraction Up"), "<html>"+Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Up"), SFPE_STAIR_FUNCTION);//$NON-NLS-1$
   /**
    * Wraps a Function1dProp built with a null default; the wrapper's own default is
    * FromLevelFundamental.INSTANCE, so unless it is set, stair ascent uses the profile's level
    * speed-density curve.
    */
   public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP", Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up stairs."), Intl.intl("Stair Speed-Density Up"), null));//$NON-NLS-1$
   public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", Intl.intl("Speed Fraction Down"), "<html>"+Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Down"), SFPE_STAIR_FUNCTION);//$NON-NLS-1$
   /**
    * Same arrangement as the up-direction prop: an unset value resolves to the profile's
    * PROP_FUNDAMENTAL.
    */
   public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN", Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down stairs."), Intl.intl("Stair Speed-Density Down"), null));//$NON-NLS-1$
   /**
    * Ramp defaults use the flat ramp constant, which keeps a speed fraction of 1 across slopes
    * from 0 to 1.
    */
   public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP", Intl.intl("Speed Fraction Up"), "<html>"+Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope."), Intl.intl("Ramp Speed Fraction Up"), SFPE_RAMP_FUNCTION);//$NON-NLS-1$
   public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP", Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up ramps."), Intl.intl("Ramp Speed-Density Up"), null));//$NON-NLS-1$
   public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", Intl.intl("Speed Fraction Down"), "<html>"+Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope."), Intl.intl("Ramp Speed Fraction Down"), SFPE_RAMP_FUNCTION);//$NON-NLS-1$
   public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN", Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down ramps."), Intl.intl("Ramp Speed-Density Down"), null));//$NON-NLS-1$
   /**
    * The default curve is computed once, at class load, from PROP_MAXVEL's default; it does not
    * follow any profile's own speed setting.
    */
   public static final Function1dProp PROP_VISIBILITY_REDUCTION = newVisibilityProp("OccProfile.VISIBILITY_REDUCTION", Intl.intl("Speed-Visibility Function"), Intl.intl("The relationship between occupant speed and FDS visibility."), Intl.intl("Speed-Visibility Function"), getDefaultFridolfVisibilityCurve());//$NON-NLS-1$ //$NON-NLS-2$
   public static final Prop<ICurve> PROP_ACCEL_TIME =  new Prop<>("OccProfile.ACCEL_TIME", 3772195293760533400L, cc(1.1,SI.SECOND), false, Intl.intl("Acceleration Time"));//$NON-NLS-1$
   /**
    * The default of 0.4558 m equals the shoulder width inside PROP_SHAPE's default, so the two
    * agree on a profile where neither is set.
    */
   public static final Prop<ICurve> PROP_DIAMETER = new Prop<>("OccProfile.DIAMETER", 70367L, cc(.4558, SI.METER), true, Intl.intl("Shoulder Width"));//$NON-NLS-1$ //$NON-NLS-2$
   public static final Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR = new Prop<>("OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L, cc(0.7), false, Intl.intl("Reduction Factor"));//$NON-NLS-1$
   public static final Prop<Point3f> PROP_COLOR = new Prop<>("OccProfile.COLOR", new Point3f(.4f, .4f, 1), false, Intl.intl("Color"));//$NON-NLS-1$ //$NON-NLS-2$ //the base color of the occupant
   /**
    * The default urn holds the fourteen avatars from getDefaultAvatars; that method is static, so
    * it can run during static initialization.
    */
   public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL = new Prop<>("OccProfile.OCCMODEL", 59846346733L, new Urn<>(getDefaultAvatars()), false, Intl.intl("3D Model"));//$NON-NLS-1$ //$NON-NLS-2$
   /**
    * The default urn holds the single value 0, so every agent draws priority 0 unless this is
    * overridden.
    */
   public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = new Prop<>("OccProfile.PRIORITY_LEVEL", 691837209914168L, new Urn<>(new Integer[]{0}), false, Intl.intl("Priority Level"));//$NON-NLS-1$ //$NON-NLS-2$
   public static final Prop<ICurve> PROP_PERSIST_TIME = new Prop<>("OccProfile.PERSIST_TIME", 4501553410181778L, cc(1.,SI.SECOND), false, Intl.intl("Persist Time"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME = new Prop<>("OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L, cc(1.5, SI.SECOND), false, Intl.intl("Collision Response Time"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_COMFORT_DIST = new Prop<>("OccProfile.COMFORT_DIST", 29593671191177727L, cc(0.08, SI.METER), false, Intl.intl("Comfort Distance"));//$NON-NLS-1$
   /**
    * The default Spacing wraps the same 0.08 m constant as PROP_COMFORT_DIST's default; readObject
    * moves comfort-distance values from older files into this prop.
    */
   public static final Prop<Spacing> PROP_SPACING = new Prop<>("OccProfile.PROP_SPACING", 685236812626031156L, new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), false, Intl.intl("Comfort Distance"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_SLOW_FACTOR = new Prop<>("OccProfile.SLOW_FACTOR", 41361678648555699L, cc(.1), false, Intl.intl("Slow Factor"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_HEIGHT = new Prop<>("OccProfile.HEIGHT", 4823856332702527L, cc(1.8288, SI.METER), true, Intl.intl("Height"));//$NON-NLS-1$ //$NON-NLS-2$
   public static final Prop<ICurve> PROP_BOUNDARY_LAYER = new Prop<>("OccProfile.BOUNDARY_LAYER", 265469670362069667L, cc(15, SI.CENTI(SI.METER)), false, Intl.intl("Wall Boundary Layer"));//$NON-NLS-1$ //$NON-NLS-2$//Boundary layer thickness.
   /**
    * Older files stored this as a plain Boolean; readObject wraps any such value in an
    * InfiniteUrn.
    */
   public static final Prop<IUrn<Boolean>> PROP_ASSIST = new Prop<>("OccProfile.ASSIST", 9435912272635L, new Urn<>(new Boolean[]{false}), false, Intl.intl("Requires Assistance to Move"));//$NON-NLS-1$ //$NON-NLS-2$
   //Use PROP_RESTRICTED_COMPONENTS instead.
   @Deprecated
   public static final Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS = new Prop<>("OccProfile.CAN_USE_STAIRS", 339744713286479L, new Urn<>(new Boolean[]{true}), true, Intl.intl("Use Stairs"));//$NON-NLS-1$ //$NON-NLS-2$
   
   public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new Prop<>("OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, new Urn<>(new Boolean[]{true}), false, Intl.intl("Ignore One-way Door Restrictions"));//$NON-NLS-1$
   public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new Prop<>("OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, new Urn<>(new Boolean[]{false}), false, Intl.intl("Walk on Escalators"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new Prop<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1d), false, Intl.intl("Current Room Queue Time"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new Prop<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1d), false, Intl.intl("Current Room Travel Time"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR = new Prop<>("OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1d), false, Intl.intl("Global Travel Time"));//$NON-NLS-1$
   /**
    * Stored as a percentage. readObject converts files older than VER_0028, which stored a
    * fraction, so an old 0.65 becomes 35 %, the default.
    */
   public static final Prop<ICurve> PROP_CURR_DOOR_PREF = new Prop<>("OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35d,NonSI.PERCENT), false, Intl.intl("Current Door Preference"));//$NON-NLS-1$
   /**
    * Lookups in d_data go by the key string, which differs from this field's name; changing the
    * string would stop it matching values already stored under it.
    */
   public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new Prop<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST",  18843351117539L, cc(35d,SI.METER), false, Intl.intl("Current Room Distance Penalty"));//$NON-NLS-1$
   public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new Prop<>("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, new Urn<>(new Boolean[]{false}), false, Intl.intl("Print CSV Data"));//$NON-NLS-1$ //$NON-NLS-2$
   public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE = new Prop<>("OccProfile.VEHICLE_SHAPE", VehicleShape.NONE, true, Intl.intl("Vehicle Shape"));//$NON-NLS-1$
   //note there is still a getter and setter for PROP_SHAPE. This represents the union of two other properties (PROP_VEHICLE_SHAPE and (PROP_DIAMETER + PROP_HEIGHT))
   //having a null value for PROP_VEHICLE_SHAPE makes the shape a cylinder.
   public static final Prop<OccShape> PROP_SHAPE = new Prop<>("OccProfile.SHAPE", new OccShape(VehicleShape.NONE, cc(.4558d, SI.METER), cc(1.8288, SI.METER)), true, Intl.intl("Shape"));//$NON-NLS-1$
   public static final Prop<merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE = new Prop<>("OccProfile.ASSISTED_EVAC_ROLE", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.NONE, true, Intl.intl("Assisted Evacuation Role"));//$NON-NLS-1$
   public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new Prop<>("OccProfile.REQUIRES_ASSISTANCE", 281103528794162L, new Urn<>(new Boolean[] { false }), true, Intl.intl("Requires Assistance to Move"));//$NON-NLS-1$
   /**
    * Seedless, so draws use the agent seed unmixed; the default spreads initial headings uniformly
    * over 0 to 2π radians.
    */
   public static final Prop<ICurve> PROP_INIT_ORIENT = new Prop<>("OccProfile.INIT_ORIENT", new UniformCurve(new UnitDouble(0,SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)), true, Intl.intl("Initial Orientation"));//$NON-NLS-1$ //$NON-NLS-2$
   /**
    * The default is one shared CompRestrictions instance. readObject and
    * removeCompsFromProfReferences clone the resolved value before editing it, because an in-place
    * edit could change this shared default.
    */
   public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new Prop<>("OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions(), true, Intl.intl("Component Restrictions"));//$NON-NLS-1$
   public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME =  new Prop<>("OccProfile.ELEVATOR_WAIT_TIME", cc(0., SI.SECOND), false, Intl.intl("Elevator Wait Time"));//$NON-NLS-1$
   public static final Prop<Boolean> PROP_NO_CHANGE = new Prop<>("OccProfile.NO_CHANGE", Boolean.FALSE, false, Intl.intl("No Change"));//$NON-NLS-1$ //$NON-NLS-2$
   /**
    * Everything getPropTypes reports: each declared Prop, one IsLocalProp wrapper per Prop, and
    * PROP_PROF_PARENT, in that insertion order.
    */
   public static final Set<Object> PROP_TYPES;
   /**
    * Static fields initialize in textual order. This list must be assigned before the static block
    * below copies it and calls getIsLocalTypes, which reads it. Only Prop constants declared above
    * this line are already assigned when the list is built.
    */
   public static final List<IPropertySet.Prop<?>> ALL_PROPS = getAllPropTypes();
   static {
	   PROP_TYPES = new LinkedHashSet<>(ALL_PROPS);
	   PROP_TYPES.addAll(getIsLocalTypes());
	   PROP_TYPES.add(PROP_PROF_PARENT);
   }
   /**
    * Runs while PROP_VISIBILITY_REDUCTION is being initialized, so it relies on PROP_MAXVEL being
    * declared earlier.
    */
   private static IFunction1d getDefaultFridolfVisibilityCurve() {
      return getFridolfVisibilityCurve(PROP_MAXVEL.defVal.getAvg());
   }
   /**
    * Builds a piecewise curve from visibility in metres to a fraction of max speed. The curve
    * reaches a fraction of 1 at visibility 3 and starts from a floor that corresponds to 0.2 m/s
    * or to the line's value at zero visibility.
    */
   private static IFunction1d getFridolfVisibilityCurve(final UnitDouble maxVel) {
      final BaseUnit xUnits = SI.METER;
      final Unit yUnits = Unit.ONE;
      final List<Double> xvals = new ArrayList<>();
      final double k = 3;//the visibility at which full speed is reached
      final double kRef = 1;//speed fraction at full visibility
      final double d0 = .2;//minimum speed, in m/s
      final double v0 = maxVel.get(SI.METER.divide(SI.SECOND));
      // Visibility at which a straight line, falling 0.34 m/s per metre from v0 at visibility 3,
      // reaches 0.2 m/s. For v0 = 1.19 this is (0.2 − 1.19)/0.34 + 3 ≈ 0.088.
      final double densityAtMinSpacing = (d0 - v0)/.34 + k;
      // Fraction of v0 that equals the 0.2 m/s floor; for v0 = 1.19 this is 0.2/1.19 ≈ 0.168.
      final double minSpacingSpeedFactorControlPoint = d0 / v0;
      // Positive only when v0 < 0.2 + 3·0.34 = 1.22 m/s. The curve is then flat at the floor
      // fraction up to that visibility and rises to 1 at 3, giving (0, 0.168), (0.088, 0.168), (3,
      // 1) for 1.19 m/s.
      if(densityAtMinSpacing > 0) {
         xvals.add(0.);
         xvals.add(minSpacingSpeedFactorControlPoint);
         xvals.add(densityAtMinSpacing);
         xvals.add(minSpacingSpeedFactorControlPoint);
      } else {
         // Faster speeds skip the flat segment and start at the line's fraction at visibility 0,
         // which is (v0 − 1.02)/v0 since 1.02 = 3·0.34. For v0 = 2 this gives (0, 0.49), (3, 1).
         final double kIntercept = (v0 - 1.02) / v0;
         xvals.add(0.);xvals.add(kIntercept);
      }
      // Values are pushed as x, y pairs, so the final point (3, 1) goes in as a pair like the
      // earlier ones.
      xvals.add(k);xvals.add(kRef);
      return PiecewiseFunction1d.newFunction(xUnits, yUnits, xvals);
   }
   /**
    * The predefined choice for this prop ignores the Component and always rebuilds the curve from
    * PROP_MAXVEL's default average, not from the edited profile's speed.
    */
   private static Function1dProp newVisibilityProp(final String key, final String name, final String desc, final String displayName, final IFunction1d def) {
      final Function<Component,IFunction1d> visibilityFromSpeed = c -> {
         return getFridolfVisibilityCurve(PROP_MAXVEL.defVal.getAvg());
      };
      @SuppressWarnings("unchecked")
      final Function1dProp.PredefFunction[] funcs = new Function1dProp.PredefFunction[] {
            new Function1dProp.PredefFunction(Intl.intl("Fridolf"), Intl.intl("Load Fridolf profile..."), visibilityFromSpeed)//$NON-NLS-1$ //$NON-NLS-2$
      };
      final UnitDouble[] minMax = new UnitDouble[] {
         SIUS.newud(0., 0), 
         null, 
         new UnitDouble(0., Unit.ONE),
         null
      };
      return new Function1dProp(key, def, name, desc, displayName, 
            new Function1dProp.Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(SIUS.newud(0., 0), true)), //$NON-NLS-1$
            new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.between(0., 1., Unit.ONE, true, true)),//$NON-NLS-1$
            minMax, funcs);
   }
   /**
    * The predefined choice always rebuilds the default speed-density curve with a floor of 0.15,
    * whatever default was passed in; the passed default may be null, as it is for the stair and
    * ramp variants.
    */
   private static Function1dProp newFundamentalProp(final String key, final String name, final String desc, final String displayName, final IFunction1d def) {
      final Function<Component,IFunction1d> sfpeFundamental = c -> {
         return getSFPEFundamentalCurve(0.15);
      };

      @SuppressWarnings("unchecked")
      final Function1dProp.PredefFunction[] funcs = new Function1dProp.PredefFunction[] {
            new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), sfpeFundamental)//$NON-NLS-1$ //$NON-NLS-2$
      };
      final UnitDouble[] minMax = new UnitDouble[] {
            SIUS.newud(0., 3), 
            new UnitDouble(0., Unit.ONE), 
            null, 
            null
      };
      return new Function1dProp(key, def, name, desc, displayName, 
            new Function1dProp.Var(Intl.intl("Density"), 3, UnitDoubleVR.above(SIUS.newud(0., 3), true)), 
            new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.between(0., 1., Unit.ONE, true, true)),//$NON-NLS-1$
            minMax, funcs);
   }
   /**
    * The predefined choice returns the passed default, so loading it resets the slope curve to the
    * constant it was created with.
    */
   private static Function1dProp newSlopeProp(final String key, final String name, final String desc, final String displayName, final IFunction1d def) {
      final Function<Component,IFunction1d> sfpe = c -> {
         return def;
      };

      @SuppressWarnings("unchecked")
      final Function1dProp.PredefFunction[] funcs = new Function1dProp.PredefFunction[] {
            new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), sfpe)//$NON-NLS-1$ //$NON-NLS-2$
      };
      final UnitDouble[] minMax = new UnitDouble[] {
            new UnitDouble(0., Unit.ONE), 
            null, 
            new UnitDouble(0., Unit.ONE),
            null
      };
      return new Function1dProp(key, def, name, desc, displayName, 
            new Function1dProp.Var(Intl.intl("Slope"), 11, UnitDoubleVR.above(0., Unit.ONE, true)), 
            new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.above(0., Unit.ONE, true)),//$NON-NLS-1$
            minMax, funcs);
   }
   private static final int CROSSOVER_SIZE = 5;//below this size a HashMap is turned back into a ListMap
   /**
    * One generator is shared by every newSeed call and passed to theUtil.randomSeed; it is created
    * without a seed.
    */
   private static final Random s_curveSeedGen = new Random();
   /**
    * Shorthand for dimensionless constant curves: cc(0.7) is a constant 0.7 in Unit.ONE.
    */
   private static final ConstantCurve cc(final double val) {return cc(val,Unit.ONE);}
   private static final ConstantCurve cc(final double val, final Unit u) {return new ConstantCurve(new UnitDouble(val, u));}
   public static long newSeed() {
      return theUtil.randomSeed(s_curveSeedGen);
   }
   /*
    * BEGIN HIERARCHY
    */
   private OccProfile d_parent;//parent object - the Map acts as an overlay of this and its parent
   /**
    * Locally defined property values, keyed by the key of each Prop. Props not found here are looked up in the parent,
    * and then fall back to the default value.
    */
   private Map<Object, Object> d_data;//local data
   /**
    * Creates a root profile: with no parent, any unset property falls back straight to the Prop
    * default.
    */
   public OccProfile() {this(null);}
   /**
    * Starts with an empty ListMap; later, remove turns a HashMap back into a ListMap once it
    * shrinks under CROSSOVER_SIZE.
    */
   public OccProfile(OccProfile parent) {
      d_parent = parent;
      d_data = new ListMap<>();//maps Props to Objects
   }
   @Override
   public OccProfile clone() {
      try {
         final OccProfile p = (OccProfile)super.clone();
         // Object.clone keeps the same parent and the same stored values, but the copy gets its
         // own map of the same kind, so later set and remove calls on either profile leave the
         // other's map alone.
         p.d_data = d_data instanceof HashMap ? new HashMap<>(d_data) : new ListMap<>(d_data);
         return p;
      } catch(Throwable t) {throw sneakyThrow(t);}
   }
   //rethrows the given throwable unchanged, without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws E {throw (E)t;}
   /**
    * Undo snapshots are clones, which is why restoreFrom can adopt the snapshot's map directly.
    */
   @Override
   public Object getRestoreObj() {return clone();}
   @Override
   public void restoreFrom(Object o) {
      if(!(o instanceof OccProfile)) return;//sanity check
      final OccProfile prof = (OccProfile)o;
      d_data = prof.d_data;//transfer ownership to us
      // Restores the parent as well, so an undo also reverts setProfParent changes.
      d_parent = prof.d_parent;
      changedEvt();
   }
   /**
    * Fires a change event only when the parent actually changes.
    */
   public void setProfParent(final OccProfile parent) {
      if(d_parent == parent) return;//sanity check
      d_parent = parent;
      changedEvt();
   }
   public OccProfile getProfParent() {return d_parent;}
   //removes locally stored values that are equal to the property defaults
   private void clearDefaults() {
      // Compares with Objects.equals, so a stored null is cleared only when the default is also
      // null; each removal goes through remove and fires its own change event.
      for(final IPropertySet.Prop<?> prop : getAllPropTypes()) if(d_data.containsKey(prop.key) && Objects.equals(d_data.get(prop.key), prop.defVal)) remove(prop);
   }
   /**
    * Returns the public static Props declared here, as found by IPropertySet. ALL_PROPS keeps the
    * result taken at class load, while clearDefaults and PropHasher.equals call this again.
    */
   private static List<IPropertySet.Prop<?>> getAllPropTypes(){return IPropertySet.getAllDeclaredPublicStaticProps(OccProfile.class);}
   /**
    * Wraps each Prop in an IsLocalProp so getProperty can report whether that Prop is stored
    * locally. It reads ALL_PROPS, so it must not run before that field is assigned.
    */
   public static List<IsLocalProp<?>> getIsLocalTypes(){
	   final List<IPropertySet.Prop<?>> props = ALL_PROPS;
	   final List<IsLocalProp<?>> ret = new ArrayList<>(props.size());
	   for(final IPropertySet.Prop<?> prop : props) ret.add(new IsLocalProp<>(prop));
	   return ret;
   }
   /**
    * Runs the format migrations in a fixed order after the default field read, and later steps
    * depend on earlier ones: the restriction step near the end reads PROP_CAN_USE_STAIRS through
    * getDominant, which works only after the Boolean-to-urn step has wrapped it.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Converts only a value stored in this profile; an inherited value is converted when its own
      // profile is read.
      if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028) && isDefinedLocally(PROP_CURR_DOOR_PREF)) {
         final ICurve curve = getProperty(PROP_CURR_DOOR_PREF);
         if(curve instanceof ConstantCurve) {
            // Reads the old dimensionless fraction; only constant curves are converted, and other
            // curve kinds are left as stored.
            final double x = ((ConstantCurve)curve).getMax().getValue(Unit.ONE);
            //convert from old to new. old was (1-x), where x is in the interval [0,1]. new = 100(1-x), where x is in the interval [0,100]
            final ConstantCurve cc = new ConstantCurve(new UnitDouble(100*(1-x), NonSI.PERCENT));
            // A root profile always stores the converted value. A child drops it when it equals
            // the default, so an old 0.65 becomes 35 %, is removed, and the child inherits
            // instead.
            if(d_parent == null) setProperty(PROP_CURR_DOOR_PREF, cc);
            else setIfNotDefault(PROP_CURR_DOOR_PREF, cc);
         }
      }
      // Only root profiles from files older than VER_0107 drop local values that equal the
      // defaults; children keep theirs, so they still mask the parent.
      if(d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0107)) clearDefaults();
      
      //boolean overrides changed to urns
      for(final Object prop : new Object[] {PROP_CAN_USE_STAIRS.key, PROP_ASSIST.key}) {
         final Object val = d_data.get(prop);
         if(val instanceof Boolean) {
            final InfiniteUrn<Boolean> urn = new InfiniteUrn<>((Boolean)val,1d);
            d_data.put(prop, urn);
         }
      }
      
      //merge comfort dist and spacing
      if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
         final ICurve old = remove(PROP_COMFORT_DIST);
         final Spacing nv = new Spacing(SpacingType.COMFORT_DIST, old);
         if(d_parent != null) setProperty(PROP_SPACING, nv);
         else    setIfNotDefault(PROP_SPACING, nv);
      }
      //convert urns of avatar names to urns of avatars
      if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0116)) {
    	  // Unchecked cast: a file of this age is expected to hold an urn of avatar names here, or
    	  // nothing.
    	  final IUrn<String> old = (IUrn<String>)d_data.get(PROP_OCCMODEL.key);
    	  final IUrn val = legacyConvertAvatars(old);
    	  // A null result means no model was stored locally, so the key is left unset and the
    	  // profile keeps inheriting.
    	  if(val != null) d_data.put(PROP_OCCMODEL.key, val);
      }
      
      //add the base avatars
      if(d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0109) && !isDefinedLocally(PROP_OCCMODEL)) {
         final List<IAvatar> bases = Arrays.asList(new IAvatar[] {
            bea("BMan0001"), //$NON-NLS-1$
            bea("BMan0002"), //$NON-NLS-1$
            bea("BMan0003"), //$NON-NLS-1$
            bea("BWom0001"), //$NON-NLS-1$
            bea("BWom0002"), //$NON-NLS-1$
            bea("CMan0001"), //$NON-NLS-1$
            bea("CMan0002"), //$NON-NLS-1$
            bea("CMan0003"), //$NON-NLS-1$
            bea("CMan0012"), //$NON-NLS-1$
            bea("CWom0001"), //$NON-NLS-1$
            bea("CWom0018"), //$NON-NLS-1$
            bea("CWom0019") //$NON-NLS-1$
         });
         setProperty(PROP_OCCMODEL, new Urn<>(bases));
      }
      if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124)) {
    	  // Clones the resolved restrictions, which may be an ancestor's instance or the shared
    	  // default, so the edits below leave those objects untouched.
    	  final CompRestrictions val = getProperty(PROP_RESTRICTED_COMPONENTS).clone();
    	  boolean changed = false;
    	  // The dominant value of the urn-wrapped PROP_CAN_USE_STAIRS decides how stairs are
    	  // restricted.
    	  if(isDefinedLocally(PROP_CAN_USE_STAIRS)) {
    		  changed = true;
    		  // Cannot use stairs: the stair type is marked accepted, so isAccepted admits only
    		  // stairs listed in comps, and the mode is set to NONE.
    		  if(!UrnUtil.getDominant(getProperty(PROP_CAN_USE_STAIRS))) {
    			  val.setTypeAccepted(EgressStair.class, true);
    			  val.setTypeMode(EgressStair.class, CompRestrictions.Mode.NONE);
    		  } else {
    			  // Can use stairs and the mode was NONE: listed stairs are cleared and the type
    			  // is marked rejected, so with an empty list isAccepted admits every stair; the
    			  // mode becomes ALL.
    			  if(val.getTypeMode(EgressStair.class) == CompRestrictions.Mode.NONE) {
    				  val.removeAll(EgressStair.class);
    				  val.setTypeAccepted(EgressStair.class, false);
    				  val.setTypeMode(EgressStair.class, CompRestrictions.Mode.ALL);
    			  }
    		  }
    	  }
    	  // Root profiles also get elevators set to FROM_BEHAVIOR and not rejected, which forces
    	  // the value to be stored.
    	  if(getProfParent() == null) {
    		  changed = true;
    		  val.setTypeInfo(Elevator.class, CompRestrictions.Mode.FROM_BEHAVIOR, false);
    	  }
    	  // Stores the value only when something was edited, so a child with nothing to migrate
    	  // keeps inheriting.
    	  if(changed) setProperty(PROP_RESTRICTED_COMPONENTS, val);
      }
   }
   /**
    * Converts an urn of avatar file names into an urn of avatars. A plain Urn is rebuilt from its
    * distinct names only. Any other urn keeps its per-name weights through UrnUtil.newUrn, and
    * null yields null.
    */
   public static IUrn<IAvatar> legacyConvertAvatars(final IUrn<String> old) {
	   if(old instanceof Urn) {
		   final List<String> olds = new ArrayList<>(); old.getUnique(olds);
		   final List<IAvatar> bases = new ArrayList<>(olds.size());
		   for(final String s : olds) bases.add(bea(s));
		   return new Urn<>(bases);
	   } else if(old != null) {
		   final Map<String,Double> orig = old.getWeights();
		   final Map<IAvatar,Double> conv = new HashMap<>(orig.size());
		   for(final Map.Entry<String, Double> e : orig.entrySet()) conv.put(bea(e.getKey()), e.getValue());
		   return UrnUtil.newUrn(conv);
	   }
	   return null;
   }
   /**
    * Returns the same set whatever the flags are.
    */
   @Override
   public Set<Object> getPropTypes(int flags) {return PROP_TYPES;}
   @Override
   public Object getProperty(Object key) {
	   if(key == PROP_PROF_PARENT) return getProfParent();
      if(key instanceof IPropertySet.Prop) return getProperty((IPropertySet.Prop<?>)key);
      if(key instanceof IsLocalProp) return isDefinedLocally(((IsLocalProp<?>)key).prop);
      return NOT_SUPPORTED;
   }
   /**
    * this will look up the prop in this object's hierarchy, or return the default value.
    */
   @SuppressWarnings("unchecked")
   public <T> T getProperty(IPropertySet.Prop<T> prop) {
      // PROP_SHAPE is never stored under its own key; each call assembles a new OccShape from the
      // three resolved parts, so an edited shape has to be written back through setProperty.
      if(prop == PROP_SHAPE) return (T)new OccShape(getProperty(PROP_VEHICLE_SHAPE), getProperty(PROP_DIAMETER), getProperty(PROP_HEIGHT));
      OccProfile p = this;
      // The first profile in the chain that contains the key wins, even when its stored value is
      // null; a child storing null for PROP_VEHICLE_SHAPE hides the parent's shape.
      while(p != null) {
         if(p.d_data.containsKey(prop.key)) return (T)p.d_data.get(prop.key);
         p = p.d_parent;
      }
      return prop.defVal;
   }
   /**
    * this will return true iff this profile itself stores a value for the given prop.
    * it will not check other profiles in the hierarchy, the default value does not suffice, and it does not care if a distributed value is empty (eg a Urn with no weights).
    * the shape is considered defined locally if any of the vehicle shape, shoulder width or height is.
    */
   public boolean isDefinedLocally(final IPropertySet.Prop<?> prop) {
      if(prop == PROP_SHAPE) return isDefinedLocally(PROP_VEHICLE_SHAPE) || isDefinedLocally(PROP_DIAMETER) || isDefinedLocally(PROP_HEIGHT);
      return d_data.containsKey(prop.key);
   }
   /**
    * this will remove the distribution function (or other property) from the behavior, triggering the use of a similar property in the hierarchy (or the default)
    * @param key the property to remove
    * @return the removed local value, or null if none was stored
    */
   public <T> T remove(IPropertySet.Prop<T> key) {
      // The compound shape is removed as its three parts, with updates paused around the removals.
      // The returned value is the shape resolved before removal, including inherited parts.
      if(key == PROP_SHAPE) {
         final Object val = getProperty(key);
         pauseUpdates();
         remove(PROP_VEHICLE_SHAPE);
         remove(PROP_DIAMETER);//redirect to individual parts of the compound prop
         remove(PROP_HEIGHT);
         resumeUpdates();
         return (T)val;
      }
      if(d_data.containsKey(key.key)) {
         final Object o = d_data.remove(key.key);
         // Shrinks a HashMap back to a ListMap once fewer than CROSSOVER_SIZE (5) entries remain,
         // for example when going from 5 entries to 4.
         if(d_data.size() < CROSSOVER_SIZE && d_data instanceof HashMap) d_data = new ListMap<>(d_data);
         // Fires only when something was removed; a missing key returns null without an event, the
         // same return value as removing a stored null.
         changedEvt();
         return (T)o;
      }
      return null;
   }
   /**
    * A HashMap is replaced with an empty ListMap rather than cleared, matching the small-map form
    * that remove shrinks to; nothing fires if the map is already empty.
    */
   public void removeAll() {
      if(!d_data.isEmpty()) {
         if(d_data instanceof HashMap) d_data = new ListMap<>();
         else d_data.clear();
         changedEvt();
      }
   }
   /**
    * @deprecated Use getDistVal
    */
   @Deprecated
   public UnitDouble getCurveVal(final Prop<ICurve> prop, final Random r, final long seed) {return getDistVal(prop,r,seed);}
   /**
    * @deprecated Use getDistVal
    */
   @Deprecated
   public <T> T getBagVal(final Prop<Urn<T>> prop, final Random r, final long seed) {return getDistVal(prop, r, seed);}
   /**
    * Resolves the distribution through the hierarchy and samples it with this Prop's seed.
    */
   public <T> T getDistVal(final Prop<? extends IDistributedVal<T>> prop, final Random r, final long seed) {return getDistVal(getProperty(prop),prop.seed,r,seed);}
   /**
    * Reseeds r with seed XOR propSeed before sampling, so a given agent seed always gives the same
    * draw for a property, while props with different seeds draw independently. Props built without
    * a seed use the agent seed unchanged. The caller's Random is reseeded as a side effect.
    */
   public static <T> T getDistVal(final IDistributedVal<T> prop, final long propSeed, final Random r, final long seed) {
	   assert prop != null;
	   r.setSeed(seed ^ propSeed);
	   return prop.getValue(r);
   }
   /**
    * Uses the same seeding scheme as getDistVal, for PROP_SPACING; what the sample means depends
    * on the Spacing's type, as SpacingType shows.
    */
   public UnitDouble getSpacingVal(final Random r, final long seed) {
	   final Spacing val = getProperty(PROP_SPACING);
	   assert val != null;
	   r.setSeed(seed ^ PROP_SPACING.seed);
	   return val.val.getValue(r);
   }
   @Override
   public <T> void setProperty(Object key, T value) {
	   if(key == PROP_PROF_PARENT) setProfParent((OccProfile)value);
      else if(key instanceof IPropertySet.Prop<?>) setProperty((IPropertySet.Prop<T>)key, value);
   }
   /**
    * this will remove the locally-defined prop if newVal equals the prop's default value, and set it otherwise.
    * @param prop
    * @param newVal
    */
   @Override
   public <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T newVal) {
      // Compares against the Prop default, not the parent's value, so setting the default on a
      // child removes its override and the child then inherits whatever the parent holds.
      if(Objects.equals(prop.defVal, newVal)) {
         remove(prop);
         return;
      }
      setProperty(prop, newVal);
   }
   /**
    * Stores the value locally even when it equals the default or the parent's value, then fires a
    * change event for the prop.
    */
   public <T> void setProperty(IPropertySet.Prop<T> prop, T val) {
      // PROP_SHAPE is split into its stored parts. A cylinder stores width, height and a null
      // vehicle shape, and that null also masks any parent vehicle shape. A polygon stores the
      // vehicle shape and drops the local width and height, so those inherit again.
      if(prop.key.equals(PROP_SHAPE.key)) {
         final OccShape shape=(OccShape)val;
         if(shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
            setProperty(PROP_DIAMETER,shape.shoulderWidth);
            setProperty(PROP_HEIGHT,shape.height);
            setProperty(PROP_VEHICLE_SHAPE,null);
         }else {
            setProperty(PROP_VEHICLE_SHAPE,shape.vehicleShape);
            remove(PROP_DIAMETER);
            remove(PROP_HEIGHT);
         }
      }else{
         d_data.put(prop.key, val);
      }
      // For a shape, each nested setProperty or remove fires its own event before this one for
      // PROP_SHAPE.
      changedEvt(prop);
   }
   @Override
   public String getName() {return getProperty(PROP_NAME);}
   @Override
   public void setName(String name) {setProperty(PROP_NAME, name);}
   @Override
   public String toString() {return "OccProfile[name="+getName()+"]";}
   /**
    * Counts locally stored entries only; a shape set as a cylinder counts as three.
    */
   public int getNumLocal() {return d_data.size();}
   /**
    * Maps an avatar name to its resource path, so BMan0001 becomes md5/BMan0001/BMan0001.bea; each
    * call creates a new ResourceAvatar.
    */
   private static IAvatar bea(final String file) {return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", file));}
   /**
    * Supplies the fourteen avatars in PROP_OCCMODEL's default urn; each call builds a new list of
    * new avatar objects.
    */
   public static Collection<IAvatar> getDefaultAvatars() {
      return Arrays.asList(
            bea("BMan0001"), //$NON-NLS-1$
            bea("BMan0002"), //$NON-NLS-1$
            bea("BMan0003"), //$NON-NLS-1$
            bea("BMan0012"), //$NON-NLS-1$
            bea("BWom0001"), //$NON-NLS-1$
            bea("BWom0002"), //$NON-NLS-1$
            bea("BWom0011"), //$NON-NLS-1$
            bea("CMan0001"), //$NON-NLS-1$
            bea("CMan0002"), //$NON-NLS-1$
            bea("CMan0003"), //$NON-NLS-1$
            bea("CMan0012"), //$NON-NLS-1$
            bea("CWom0001"), //$NON-NLS-1$
            bea("CWom0018"), //$NON-NLS-1$
            bea("CWom0019") //$NON-NLS-1$
            );
   }
   /**
    * Computes 2/(√rho·12^0.25) minus one body width (2·radius), floored at 0. With rho = 4 per m²
    * and radius 0.2279 m this gives 2/(2·1.861) − 0.4558 ≈ 0.081 m; at rho = 16 the result would
    * be negative, so it returns 0.
    */
   private static double getComfortDistanceFromDensity(final double rhoPeople, final double radiusPeople) {
      final double rhoToB = .25;
      final double b_ped = 2d;
      return Math.max(b_ped/(Math.sqrt(rhoPeople) * Math.pow(12, rhoToB)) - 2d*radiusPeople,0d);
   }
   @SuppressWarnings("unchecked")
   public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> p) {return p instanceof Prop ? Optional.of((Prop<T>)p) : Optional.empty();}
   //full speed up to a density of 0.55, then a linear drop to minFraction
   public static IFunction1d getSFPEFundamentalCurve(final double minFraction) {
      final double slope = -0.31158486587794304;
      // The second point solves 1 + slope·(d − 0.55) = minFraction. For 0.15 this gives d = 0.55 +
      // 0.85/0.3116 ≈ 3.28, so the curve runs from (0.55, 1) to about (3.28, 0.15).
      final double[] densities = {.55, (minFraction - (1 - slope * .55)) / slope};
      final double[] fractions = {1, minFraction};
      final PiecewiseFunction1d.Entry[] entries = {
            new PiecewiseFunction1d.Entry(SIUS.newud(densities[0], 3), new UnitDouble(fractions[0], Unit.ONE)),
            new PiecewiseFunction1d.Entry(SIUS.newud(densities[1], 3), new UnitDouble(fractions[1], Unit.ONE))
      };
      return new PiecewiseFunction1d(entries);
   }
   /**
    * Hashes and compares every property.
    */
   public PropHasher getHasher() {return getHasher(Predicates.alwaysTrue());}
   /**
    * PropHasher compares resolved values, so two profiles with different parents but the same
    * effective settings compare equal.
    */
   public PropHasher getHasher(final Predicate<IPropertySet.Prop> propFilter) {return new PropHasher(this, propFilter);}
   /**
    * Compound value behind PROP_SHAPE; type is fixed at construction, CYLINDER when vehicleShape
    * is null and POLYGON otherwise.
    */
   public static class OccShape implements Serializable, IRestorable, Cloneable{
	static final long serialVersionUID = 1L;
	  public VehicleShape vehicleShape;
      public ICurve shoulderWidth;//same as diameter
      public ICurve height;
      public final VehicleShape.ShapeType type;
      public OccShape(VehicleShape vehicleShape,ICurve shoulderWidth,ICurve height) {
         this.vehicleShape=vehicleShape;
         this.shoulderWidth=shoulderWidth;
         this.height=height;
         type=vehicleShape==null ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
      }
      @Override
      public int hashCode() {
    	  // Mixes in only the fields that matter for the type, width and height for a cylinder and
    	  // the vehicle shape for a polygon, matching equals.
    	  int ret = 0xf8a34 ^ type.hashCode();
    	  switch(type) {case CYLINDER: ret += Objects.hash(shoulderWidth, height); break; case POLYGON: ret += vehicleShape.hashCode();}
    	  return ret;
      }
      @Override
      public boolean equals(final Object o) {
    	  if(o == this) return true;
    	  if(!(o instanceof OccShape)) return false;
    	  final OccShape oo = (OccShape)o;
    	  if(type != oo.type) return false;
    	  switch(type) {
    	  // A cylinder's width and height are expected to be non-null, since equals calls them
    	  // directly.
    	  case CYLINDER: return shoulderWidth.equals(oo.shoulderWidth) && height.equals(oo.height);
    	  case POLYGON: return vehicleShape.equals(oo.vehicleShape);
    	  }
    	  return false;
      }
      @Override
      public void restoreFrom(Object o) {
         if(!(o instanceof OccShape)) return;
         final OccShape oldshape=(OccShape)o;
         vehicleShape = oldshape.vehicleShape;
         shoulderWidth = oldshape.shoulderWidth;
         height = oldshape.height;
      }
      @Override
      public Object getRestoreObj() {return clone();}
      @Override
      public OccShape clone() {
    	  // Copies the vehicle shape through its clone but shares the two curve objects.
    	  return new OccShape(vehicleShape != null ? vehicleShape.clone() : null, shoulderWidth, height);
      }
      //returns the maximum width
      public UnitDouble getWidth() {
         // For a cylinder, returns the largest shoulder width the curve can produce.
         if(type.equals(VehicleShape.ShapeType.CYLINDER)) return shoulderWidth.getMax();
         if(type.equals(VehicleShape.ShapeType.POLYGON)) {
            // For a polygon, returns the radius from VehicleBody.computeRadius over the pivot and
            // body points, in metres.
            final double r = VehicleBody.computeRadius(vehicleShape.getProperty(VehicleShape.PROP_PIVOT),vehicleShape.getBodyPoints());
            return new UnitDouble(r,SI.METER);
         }
         return null;
      }
   }
   
   /**
    * Profile function that ignores the profile and always yields the same curve; equality and hash
    * follow that curve.
    */
   public static class ConstProfileFunction implements IProfileFunction, Serializable {
	static final long serialVersionUID = 1L;
	public final IFunction1d function;
      public ConstProfileFunction(IFunction1d function) {this.function = function;}
      @Override
      public IFunction1d apply(OccProfile t) {return function;}
      @Override
      public boolean equals(final Object o) {return o == this || o instanceof ConstProfileFunction && ((ConstProfileFunction)o).function.equals(function);}
      @Override
      public int hashCode() {return 0x1908f3e ^ function.hashCode();}
   }
   /**
    * Maps a profile to the curve to use for it, which lets a prop's value defer to other props of
    * the same profile.
    */
   public interface IProfileFunction extends Function<OccProfile,IFunction1d> {}
   public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> implements INamedProp {
      public final Function1dProp fprop;
      /**
       * Shares fprop's key, so it reads and writes the same d_data entry; its default,
       * FromLevelFundamental.INSTANCE, makes unset stair and ramp speed-density fall back to the
       * profile's PROP_FUNDAMENTAL.
       */
      public ProfileFunctionProp(Function1dProp fprop) {super(fprop.key, FromLevelFundamental.INSTANCE); this.fprop = fprop;}
      @Override
      public String getDisplayName() {return fprop.getDisplayName();}
   }
   public static class ProfileVisFunctionProp extends IPropertySet.Prop<IProfileFunction> implements INamedProp {
      public final Function1dProp fprop;
      /**
       * Follows the ProfileFunctionProp pattern but with a null default, so an unset value
       * resolves to null.
       */
      public ProfileVisFunctionProp(Function1dProp fprop) {super(fprop.key, null); this.fprop = fprop;}
      @Override
      public String getDisplayName() {return fprop.getDisplayName();}
   }
   /**
    * Stateless singleton: apply reads PROP_FUNDAMENTAL from the profile it is given, resolved
    * through that profile's hierarchy.
    */
   public static class FromLevelFundamental implements IProfileFunction, Serializable {
	static final long serialVersionUID = 1L;
	private FromLevelFundamental() {}
      @Override
      public IFunction1d apply(OccProfile t) {return t.getProperty(PROP_FUNDAMENTAL);}
      public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
      /**
       * Identity equality holds up because readResolve maps every deserialized copy back to
       * INSTANCE; hashCode stays Object's, which is consistent with that.
       */
      @Override
      public boolean equals(final Object o) {return o == this;}
      public Object readResolve() throws ObjectStreamException {return INSTANCE;}
   }
   /**
    * Per-type access rules plus a list of exception components. A type's rejected flag sets how
    * comps is read: for a rejected type, comps lists the components refused; for an accepted type,
    * comps lists the only components allowed.
    */
   public static class CompRestrictions implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	public static class CompRestrictionsInfo implements Serializable, Cloneable {
		static final long serialVersionUID = 1L;
		public boolean rejected;
         public Mode mode;
         public CompRestrictionsInfo(boolean rejected, Mode mode) { super(); this.rejected = rejected; this.mode = mode; }
         /**
          * Defaults to rejected with mode ALL, so with an empty comps every component of the type
          * passes isAccepted.
          */
         public CompRestrictionsInfo() {this(true, Mode.ALL);}
         public CompRestrictionsInfo clone() {return new CompRestrictionsInfo(rejected, mode);}
         @Override
         public boolean equals(final Object o) {
            if(!(o instanceof CompRestrictionsInfo)) return false;
            return rejected == ((CompRestrictionsInfo)o).rejected && mode == ((CompRestrictionsInfo)o).mode;
         }
         @Override
         public int hashCode() {return mode.hashCode() + (rejected ? 1 : 0);}
      }
      public static enum Mode {
         ALL,
         NONE,
         FROM_LIST,
         FROM_BEHAVIOR,
         ;
      }
      /**
       * Holds components of all types together; getObjs and removeAll pick out one type with
       * isInstance.
       */
      public final Set<IMerlinObj> comps;
      public CompRestrictionsInfo roomInfo;
      public CompRestrictionsInfo doorInfo;
      public CompRestrictionsInfo stairInfo;
      public CompRestrictionsInfo rampInfo;
      public CompRestrictionsInfo elevatorInfo;
      /**
       * Every type starts rejected with an empty list, so every component is accepted.
       */
      public CompRestrictions() {this(new HashSet<>(), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL));}
      /**
       * The arguments take doorInfo before roomInfo, unlike the field order; clone passes them in
       * this order.
       */
      public CompRestrictions(final Set<IMerlinObj> comps, final CompRestrictionsInfo doorInfo, final CompRestrictionsInfo roomInfo, final CompRestrictionsInfo stairInfo, final CompRestrictionsInfo rampInfo, final CompRestrictionsInfo elevatorInfo) {
         this.comps = comps;
         this.doorInfo = doorInfo;
         this.roomInfo = roomInfo;
         this.stairInfo = stairInfo;
         this.rampInfo = rampInfo;
         this.elevatorInfo = elevatorInfo;
      }
      /**
       * Accepted when list membership agrees with the type flag: for an accepted type o must be in
       * comps, and for a rejected type o must be absent. The lookup uses o's exact class, so only
       * the five classes in getTypeInfo are supported.
       */
      public boolean isAccepted(IMerlinObj o) {
         final boolean typeOk = isTypeAccepted(o.getClass());
         return typeOk && comps.contains(o) || !typeOk && !comps.contains(o);
      }
      public void accept(IMerlinObj o) {add(o, true);}
      public void reject(IMerlinObj o) {add(o, false);}
      /**
       * Does nothing if o is already in the requested state. If the requested state matches the
       * type flag, o joins comps, which lists that state, and the type switches to FROM_LIST.
       * Otherwise o leaves comps, so accepting a listed door of a rejected type removes it from
       * the refused list.
       */
      private void add(final IMerlinObj o, final boolean accept) {
         final boolean isAccepted = isAccepted(o);
         if(accept == isAccepted) return;//nothing to accept
         if(accept == isTypeAccepted(o.getClass())) {
            comps.add(o);
            setTypeMode(o.getClass(), Mode.FROM_LIST);
         } else comps.remove(o);
      }
      /**
       * rejected stores the inverse of accepted.
       */
      public void setTypeAccepted(Class<?> _class, boolean accepted) {getTypeInfo(_class).rejected = !accepted;}
      public void setTypeMode(Class<?> _class, Mode mode) {getTypeInfo(_class).mode = mode;}
      public void setTypeInfo(Class<?> _class, Mode mode, boolean rejected) {final CompRestrictionsInfo info = getTypeInfo(_class); info.mode = mode; info.rejected = rejected;}
      public boolean isTypeAccepted(Class<?> _class) {return !getTypeInfo(_class).rejected;}
      public Mode getTypeMode(Class<?> _class) {return getTypeInfo(_class).mode;}
      /**
       * Matches exact classes: EgressCorridor maps to rampInfo, and any other class, subclasses
       * included, trips the assertion and returns null.
       */
      public CompRestrictionsInfo getTypeInfo(final Class<?> _class) {
         if(_class == EgressDoor.class) return doorInfo;
         if(_class == EgressRoom.class) return roomInfo;
         if(_class == EgressStair.class) return stairInfo;
         if(_class == EgressCorridor.class) return rampInfo;
         if(_class == Elevator.class) return elevatorInfo;
         assert false;
         return null;
      }
      /**
       * Copies the set and the five info objects, but the set still holds the same component
       * objects.
       */
      public CompRestrictions clone() {return new CompRestrictions(new HashSet<>(comps), doorInfo.clone(), roomInfo.clone(), stairInfo.clone(), rampInfo.clone(), elevatorInfo.clone());}
      @SuppressWarnings("unchecked")
      public <T extends IMerlinObj> Set<T> getObjs(final Class<T> clazz) {
    	  final Set<T> ret = new HashSet<>();
    	  for(final IMerlinObj obj : comps) if(clazz.isInstance(obj)) ret.add((T)obj);
    	  return ret;
      }
      public void addAll(final Set<? extends IMerlinObj> objs) {comps.addAll(objs);}
      public void removeAll(Class<?> clazz) {
    	  // Collects the matches first so comps is not modified while it is being iterated.
    	  final Set<IMerlinObj> rem = new HashSet<>();
    	  for(final IMerlinObj obj : comps) if(clazz.isInstance(obj)) rem.add(obj);
    	  comps.removeAll(rem);
      }
      @Override
      public boolean equals(final Object o) {
         if(!(o instanceof CompRestrictions)) return false;
         final CompRestrictions oo = (CompRestrictions)o;
         // Compares all five type infos and the component set; hashCode below uses the same parts.
         return oo.roomInfo.equals(roomInfo) && oo.doorInfo.equals(doorInfo) && oo.stairInfo.equals(stairInfo) && oo.rampInfo.equals(rampInfo) && oo.elevatorInfo.equals(elevatorInfo) && oo.comps.equals(comps);
      }
      public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> data) {
    	  return getRejected(clazz, data, Predicates.alwaysTrue());
      }
      public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> data, Predicate<IMerlinObj> predicate) {
    	  return get(clazz, data, predicate, false);
      }
      public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> data) {
    	  return getAccepted(clazz, data, Predicates.alwaysTrue());
      }
      public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> data, Predicate<IMerlinObj> pred) {
    	  return get(clazz, data, pred, true);
      }
      @SuppressWarnings("unchecked")
      private <T extends IMerlinObj> Set<T> get(final Class<T> clazz, final Composite<? extends IMerlinObj> data, final Predicate<IMerlinObj> pred, final boolean accepted) {
    	  final Set<T> stored = getObjs(clazz);
    	  if(isTypeAccepted(clazz) == accepted) return theUtil.filter(stored, pred);
    	  final Set<T> ret = new HashSet<>(data.flatten(clazz));
    	  ret.removeAll(stored);
        return theUtil.filter(ret, pred);
      }
      public Set<IMerlinObj> getAllRejected(MerlinData data) {//extract all of the known components of the appropriate type that are rejected by this
    	  final Set<IMerlinObj> ret = new HashSet<>();
    	  ret.addAll(getRejected(EgressRoom.class, data.floors));
    	  ret.addAll(getRejected(EgressDoor.class, data.floors));
    	  ret.addAll(getRejected(EgressStair.class, data.floors));
    	  // The corridor lookup drops EgressStair instances so stairs are counted only in the
    	  // stair pass.
    	  ret.addAll(getRejected(EgressCorridor.class, data.floors, c -> !(c instanceof EgressStair)));
    	  ret.addAll(getRejected(Elevator.class, data.elevators));
    	  return ret;
      }
      public Set<IMerlinObj> getAllAccepted(MerlinData data) {
    	  final Set<IMerlinObj> ret = new HashSet<>();
    	  ret.addAll(getAccepted(EgressRoom.class, data.floors));
    	  ret.addAll(getAccepted(EgressDoor.class, data.floors));
    	  ret.addAll(getAccepted(EgressStair.class, data.floors));
    	  ret.addAll(getAccepted(EgressCorridor.class, data.floors, c -> !(c instanceof EgressStair)));
    	  ret.addAll(getAccepted(Elevator.class, data.elevators));
    	  return ret;
      }
      /**
       * Checks for exact membership in getAllowedClasses; subclasses are not accepted.
       */
      public static boolean isAcceptableType(final Class<? extends ICompElement> clazz) {return Arrays.asList(getAllowedClasses()).contains(clazz);}
      public static Class<?>[] getAllowedClasses() {return new Class<?>[] {
    		 EgressDoor.class,
    		 EgressRoom.class,
    		 EgressStair.class,
    		 EgressCorridor.class,
    		 Elevator.class
      };}
      /**
       * Returns false as soon as any selected object's exact class is outside the five allowed
       * classes; an empty selection returns true.
       */
      public static boolean allAcceptableTypes(final MerlinSelectionModel objs) {
    	  final List<Class<?>> acceptables = Arrays.asList(getAllowedClasses());
    	  for(final IMerlinObj o : objs.flatten(IMerlinObj.class)) if(!acceptables.contains(o.getClass())) return false;
          return true;
      }
      @Override
      public int hashCode() {
    	  return comps.hashCode() + doorInfo.hashCode() + roomInfo.hashCode() + stairInfo.hashCode() + rampInfo.hashCode() + elevatorInfo.hashCode();
      }
   }
   /**
    * Pairs a spacing mode with its distribution; the units of the curve depend on the type, as
    * SpacingType shows.
    */
   public static class Spacing implements Serializable {
	static final long serialVersionUID = 1L;
	public final SpacingType type;
      public final ICurve val;
      public Spacing(SpacingType type, ICurve val) {
         this.type = type;
         this.val = val;
      }
      @Override
      public boolean equals(final Object o) {return o == this || o instanceof Spacing && ((Spacing)o).type == type && ((Spacing)o).val.equals(val);}
      @Override
      public int hashCode() {return 0xa234ff3e ^ Objects.hash(type, val);}
      @Override
      public String toString() {
         final String s = type.desc;
         return String.format("%s=%s", s, val.toString());
      }
   }
   /**
    * Each constant carries the function that turns an agent's sampled PROP_SPACING value into a
    * comfort distance in metres.
    */
   public static enum SpacingType {
      COMFORT_DIST(Intl.intl("Comfort Distance"), (agent,r) -> {
         // The sample is used directly as the distance.
         return agent.getProfile().getSpacingVal(r, agent.getProfileSeed());
      }),
      DENSITY(Intl.intl("From Queue Density"), (agent,r) -> {
         // The radius is half a sampled shoulder width, and the spacing sample is read as people
         // per square metre before being passed to getComfortDistanceFromDensity.
         final UnitDouble rad = ((UnitDouble)agent.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, r)).scale(.5d);
         return new UnitDouble(OccProfile.getComfortDistanceFromDensity(agent.getProfile().getSpacingVal(r, agent.getProfileSeed()).getValue(Unit.ONE.divide(SI.METER.pow(2))), rad.getValue(SI.METER)), SI.METER);
      }),
      AREA(Intl.intl("From Queue Area"), (agent,r) -> {
         final UnitDouble rad = ((UnitDouble)agent.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, r)).scale(.5d);
         // The sample is read as square metres per person and inverted: 0.25 m² gives 4 per m²,
         // which with the default 0.4558 m width yields about 0.081 m.
         return new UnitDouble(OccProfile.getComfortDistanceFromDensity(1d/agent.getProfile().getSpacingVal(r, agent.getProfileSeed()).getValue(SI.METER.pow(2)), rad.getValue(SI.METER)), SI.METER);
      }),
      ;
      public final String desc;
      public final BiFunction<EgressAgent,Random,UnitDouble> getComfortDist;
      private SpacingType(final String desc, final BiFunction<EgressAgent,Random,UnitDouble> getComfortDist) {
         this.desc = desc;
         this.getComfortDist = getComfortDist;
      }
   }
   /**
    * Pseudo-key wrapping a Prop; getProperty answers it with whether that Prop is stored locally.
    * Equality follows the wrapped Prop, so a freshly built wrapper matches the one in PROP_TYPES.
    */
   public static class IsLocalProp<T> {
      public final IPropertySet.Prop<T> prop;
	public IsLocalProp(IPropertySet.Prop<T> prop) {this.prop = prop;}
      @Override public boolean equals(final Object oo) {return oo instanceof IsLocalProp && ((IsLocalProp<?>)oo).prop.equals(prop);}
      @Override public int hashCode() {return 157782591 + prop.hashCode();}
      @Override public String toString() {return "[OccProfile.IsLocalProp:"+prop.key+"]";}
   }
   /**
    * Profile property key that carries a display name, a geometric flag and a seed, which
    * getDistVal XORs with the agent seed.
    */
   public static class Prop<T> extends IPropertySet.Prop<T> implements INamedProp {
	   public final java.lang.String displayName;
	   public final boolean geometric;//is this property involved in geometric checks
	   public final long seed;
      /**
       * Seedless form: the seed is 0, so the agent seed is used as is.
       */
      public Prop(final String key, final T def, final boolean geometric, final String displayName) {this(key, 0, def, geometric, displayName);}
      public Prop(final String key, final long seed, final T def, final boolean geometric, final String displayName) {
    	  super(key, def);
    	  this.seed = seed;
    	  this.geometric = geometric;
    	  this.displayName = displayName;
      }
      /**
       * True when the default is a distribution; a prop whose default is null counts as not
       * distributed.
       */
      public boolean isDistributed() {return defVal instanceof IDistributedVal;}
      //the act of this being a Prop means that the default value type is correct & you can just assume so
      @SuppressWarnings("unchecked")
      public <T2> IDistributedVal<T2> newDistConstant(final T2 val) {
    	  // Builds a single-valued distribution of the same kind as the default: a one-element Urn
    	  // for urn props, or a ConstantCurve for curve props, which needs val to be a UnitDouble.
    	  // Any other kind returns null.
    	  if(defVal instanceof IUrn) return (IDistributedVal<T2>)new Urn<>(Collections.singleton((T)val));
    	  if(defVal instanceof ICurve) {
    		  assert ((defVal instanceof ICurve && val instanceof UnitDouble));//still check to make sure...
    		  return (IDistributedVal<T2>)new ConstantCurve((UnitDouble)val);
    	  }
    	  return null;
      }
      @Override public String toString() {return "[OccProfile.Prop:"+key+"]";}
      @Override public String getDisplayName() {return displayName;}
   }
   /**
    * Gives a profile value-based equality and hash over the props that propFilter accepts, reading
    * each one through the full hierarchy.
    */
   public static class PropHasher {
	   public final OccProfile profile;
	   /**
	    * only props for which this returns true are considered in hashCode and equals.
	    */
	   public final Predicate<IPropertySet.Prop> propFilter;
	   public PropHasher(final OccProfile profile, final Predicate<IPropertySet.Prop> propFilter) {
		   this.profile = profile;
		   this.propFilter = propFilter;
	   }
	   @Override
	    public int hashCode() {
		   // Iterates ALL_PROPS in declaration order so that equal profiles build equal value
		   // lists; because the values come from getProperty, inherited and default values count
		   // too.
		   final List<IPropertySet.Prop<?>> props = ALL_PROPS;
		   final List<Object> vals = new ArrayList<>(props.size());
		   for(int i = 0; i < props.size(); ++i) {
			   final IPropertySet.Prop<?> prop = props.get(i);
			   if(propFilter.test(prop)) vals.add(profile.getProperty(prop));
		   }
		   return 0x437fa3 ^ vals.hashCode();
	    }
	   @Override
	   public boolean equals(final Object oo) {
		   if(oo == this) return true;
		   if(!(oo instanceof PropHasher)) return false;
		   final OccProfile other = ((PropHasher)oo).profile;
		   if(other == profile) return true;
		   final List<IPropertySet.Prop<?>> props = getAllPropTypes();
		   // Objects.deepEquals also compares arrays element by element; PROP_SHAPE is compared as
		   // a freshly built OccShape through its own equals.
		   for(final IPropertySet.Prop<?> prop : props) if(propFilter.test(prop) && !Objects.deepEquals(profile.getProperty(prop), other.getProperty(prop))) return false;
		   return true;
	   }
   }

   /**
    * Removes deleted components from every restriction set that lists them. Profiles are checked
    * through their resolved value, and agents only when their profile stores restrictions locally.
    * Objects that share one CompRestrictions instance are grouped and cleaned with a single clone,
    * and each gets that clone after an undo entry is recorded.
    */
   public static void removeCompsFromProfReferences(MerlinData data, IFilteredCollection<IMerlinObj> toRemove) {
	   // Identity keys keep restriction objects that are equal in content but distinct apart, and
	   // insertion order fixes the order of the updates.
	   final Map<CompRestrictions,List<AMerlinObj>> redo = new LinkedIdentityHashMap<>();
	   final Consumer<AMerlinObj> eval = o -> {
		   // An agent is checked through getProfile(). For a profile whose restrictions are
		   // inherited, the ancestor's instance is found, so that profile is grouped with the
		   // ancestor and later receives its own local copy.
		   final OccProfile profile = o instanceof OccProfile ? (OccProfile)o : ((EgressAgent)o).getProfile();
		   final CompRestrictions rest = profile.getProperty(PROP_RESTRICTED_COMPONENTS);
		   // Skips sets that list none of the removed components, including the shared empty
		   // default.
		   if(!rest.comps.stream().anyMatch(toRemove::contains)) return;
		   redo.compute(rest, (k,v) -> {
			   List<AMerlinObj> ret = v;
			   if(ret == null) ret = new ArrayList<>();
			   ret.add(o);
			   return ret;
		   });
	   };
	   for(final OccProfile p : data.profiles.flatten(OccProfile.class)) eval.accept(p);
	   for(final EgressAgent a : data.agents.flatten(EgressAgent.class)) if(a.getProfile().isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS)) eval.accept(a);
	   for(final CompRestrictions old : redo.keySet()) {
		   final List<AMerlinObj> objs = redo.get(old);
		   final CompRestrictions clone = old.clone();//these are of the same type, so i pulled the clone out of the loop
		   // Removes from the copy only, so the old instance stays intact for the undo snapshots.
		   clone.comps.removeAll(toRemove);
		   for(final AMerlinObj _obj : objs) {
			   assert _obj instanceof IRestorable;
			   //make sure to Undo appropriately.
			   Undo.insertUndoEntry_restore(data, (IRestorable)_obj);
			   // Profiles and agents are each set through their own setProperty, and every object
			   // in the group ends up sharing the one cleaned clone.
			   if(_obj instanceof OccProfile) ((OccProfile)_obj).setProperty(PROP_RESTRICTED_COMPONENTS, clone);
			   else if(_obj instanceof EgressAgent) ((EgressAgent)_obj).setProperty(PROP_RESTRICTED_COMPONENTS, clone);
			   else assert false;
		   }
	   }
   }
}
