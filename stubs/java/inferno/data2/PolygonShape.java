/* Stand-in for the simulator engine (inferno.data2): an occupant body given by a vehicle shape. */
package inferno.data2;

import inferno.sim.VehicleBody;

public class PolygonShape {
	public final VehicleBody vehicleBody;

	public PolygonShape(VehicleBody vehicleBody) {
		this.vehicleBody = vehicleBody;
	}

	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}
}
