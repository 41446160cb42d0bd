/* Stand-in for the simulator engine (inferno.data2): anything with a running id. */
package inferno.data2;

public interface IIdentifiable {
	int getId();
}
