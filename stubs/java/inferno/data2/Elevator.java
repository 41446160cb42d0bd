/* Stand-in for the simulator engine (inferno.data2): an elevator and its levels. */
package inferno.data2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Elevator {
	private final String d_name;
	private final ANode d_discharge, d_init;
	private final double d_open, d_close, d_sizeFactor, d_maxDensity, d_callDistance;
	private final boolean d_doubleDeck;
	private final List<ElevatorLevel> d_levels = new ArrayList<>();
	private List<Integer> d_topPriority = Collections.emptyList();
	private ANode d_upperDischarge;

	public Elevator(String name, ANode discharge, double open, double close, double sizeFactor, double maxDensity,
			ANode init, double callDistance, boolean doubleDeck) {
		d_name = name;
		d_discharge = discharge;
		d_open = open;
		d_close = close;
		d_sizeFactor = sizeFactor;
		d_maxDensity = maxDensity;
		d_init = init;
		d_callDistance = callDistance;
		d_doubleDeck = doubleDeck;
	}

	public void addLevel(ElevatorLevel l) { d_levels.add(l); }
	public void setTopPriorityFloors(List<Integer> ids) { d_topPriority = ids; }

	/** the upper deck discharges at the level above the discharge level */
	public void endInit() {
		for (int i = 0; i + 1 < d_levels.size(); i++)
			if (d_levels.get(i).pickupNode == d_discharge)
				d_upperDischarge = d_levels.get(i + 1).pickupNode;
	}

	public List<ElevatorLevel> getLevels() { return d_levels; }
	public List<Integer> getTopPriorityFloors() { return d_topPriority; }
	public String getName() { return d_name; }
	public double getCallDistance() { return d_callDistance; }
	public boolean isDoubleDeck() { return d_doubleDeck; }
	public ANode getInitNode() { return d_init; }
	public ANode getDischargeNode() { return d_discharge; }
	public ANode getUpperDischargeNode() { return d_upperDischarge; }
	public double getOpenTime() { return d_open; }
	public double getCloseDelay() { return d_close; }
	public double getSizeFactor() { return d_sizeFactor; }
	public double getMaxDensity() { return d_maxDensity; }
}
