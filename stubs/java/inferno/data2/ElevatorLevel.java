/* Stand-in for the simulator engine (inferno.data2): an elevator's stop at one floor. */
package inferno.data2;

public class ElevatorLevel {
	public final int levelId;
	public final ANode pickupNode;
	public final double openTime, closeTime, pickupTime, dischargeTime, tFirstAvailable;
	public final boolean exactFloor;

	public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTime,
			double dischargeTime, double tFirstAvailable, boolean exactFloor) {
		this.levelId = levelId;
		this.pickupNode = pickupNode;
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.pickupTime = pickupTime;
		this.dischargeTime = dischargeTime;
		this.tFirstAvailable = tFirstAvailable;
		this.exactFloor = exactFloor;
	}

	public boolean isEnabled() { return !Double.isInfinite(tFirstAvailable); }
	public double getPickupTime() { return pickupTime; }
	public double getDischargeTime() { return dischargeTime; }
}
