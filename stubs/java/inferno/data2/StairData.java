/* Stand-in for the simulator engine (inferno.data2): stair step data of a node. */
package inferno.data2;

public class StairData {
	public final double rise;
	public final double tread;

	public StairData(double rise, double tread) {
		this.rise = rise;
		this.tread = tread;
	}
}
