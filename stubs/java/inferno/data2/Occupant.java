/* Stand-in for the simulator engine (inferno.data2): one simulated occupant and its drawn profile values. */
package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.util.IPropertySet;

public class Occupant implements IIdentifiable {
	public static class SlopeSpeed {
		public IFunction1d upSpeed, upFundamental, downSpeed, downFundamental;
	}

	public static class ElevatorWaitTime {
		public double maxWaitTime;
	}

	public int id;
	public String name;
	public OccProfileSim parentProfile;
	public BehaviorSim behavior;
	public Object bodyShape;
	public String avatar;
	public Point3d loc;
	public Vector3d orient = new Vector3d(1, 0, 0);
	public long rseed, orientSeed;
	public float maxVel = 1.19f, height = 1.8288f, reacTime = 0.33f, minSqueezeFactor = 0.7f, persistTime = 1,
			collisionResponseTime = 1.5f, comfortDist = 0.08f, slowFactor = 0.1f, boundaryLayer = 0.15f;
	public double radius = 0.2279, accelFactor = 1 / 1.1, localQueueTimeFactor = 1, localTravelTimeFactor = 1, tailTimeFactor = 1,
			currDoorFactor = 0.35, distTravelledFactor = 35;
	public int priority;
	public Color3b visColor = new Color3b();
	public boolean reqAssistedBy, requiresAssistance, obeyOnewayDoors = true, walkOnMovingTerrain, outputTimeHistory;
	public IFunction1d fundamental;
	public final SlopeSpeed stairSpeed = new SlopeSpeed(), rampSpeed = new SlopeSpeed();
	public CompRestrictions compRestrictions;
	public final ElevatorWaitTime elevatorWaitTime = new ElevatorWaitTime();

	@Override
	public int getId() {
		return id;
	}

	/** the seed a distributed profile property was drawn with */
	public long getSeed(IPropertySet.Prop<?> prop) {
		return prop == OccProfileSim.PROP_INIT_ORIENT ? orientSeed : rseed;
	}
}
