/* Stand-in for the simulator engine (inferno.sim): an occupant group or group template. */
package inferno.sim;

import java.awt.Color;

public interface IOccGroup {
	double getMaxDistance();
	double getSlowdownTime();
	boolean requiresLeader();
	Color getColor();
	int getID();
}
