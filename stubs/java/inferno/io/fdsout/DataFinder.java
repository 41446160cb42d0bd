/* Stand-in for the simulator engine (inferno.io.fdsout): what FDS output data a file holds. */
package inferno.io.fdsout;

public abstract class DataFinder {
	public static class Quantity {
		public final String fdsName, shortName, unit;

		public Quantity(String fdsName, String shortName, String unit) {
			this.fdsName = fdsName;
			this.shortName = shortName;
			this.unit = unit;
		}
	}

	public abstract void update() throws java.io.IOException;

	public abstract Quantity[] getQuantities();
}
