/* Stand-in for the simulator engine (inferno.data2): how long a door stays closed. */
package inferno.data2;

public interface ITimeEstimate {
	ITimeEstimate FOREVER = () -> Double.POSITIVE_INFINITY;

	double getDuration();
}
