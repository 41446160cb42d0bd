/* Stand-in for the simulator engine (inferno.sim): the queue data of a door. */
package inferno.sim;

import inferno.data2.ANode;

public class DoorQueue {
	private final ANode d_r1, d_r2;
	private final IDoorFlowrate d_flowrate;
	private final double d_effWidth;

	public DoorQueue(ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth) {
		d_r1 = r1;
		d_r2 = r2;
		d_flowrate = flowrate;
		d_effWidth = effWidth;
	}

	public ANode getR1() { return d_r1; }
	public ANode getR2() { return d_r2; }
	public IDoorFlowrate getFlowrate() { return d_flowrate; }
	public double getEffWidth() { return d_effWidth; }

	/** the most occupants per second the door passes (infinite when unlimited) */
	public double getMaxFlow(double defaultSpecific) {
		double spec = d_flowrate instanceof IDoorFlowrate.Fixed ? ((IDoorFlowrate.Fixed) d_flowrate).flowrate : d_flowrate == IDoorFlowrate.UNLIMITED ? Double.POSITIVE_INFINITY : defaultSpecific;
		return spec * d_effWidth;
	}
}
