/* Stand-in for the simulator engine (inferno.data2): a speed modifier of a room. */
package inferno.data2;

public class SpeedModifier {
	public enum Type { CONSTANT, FACTOR }

	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);
	public final Type type;
	public final double value;

	public SpeedModifier(Type type, double value) {
		this.type = type;
		this.value = value;
	}

	public double apply(double speed) {
		return type == Type.FACTOR ? speed * value : value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SpeedModifier && ((SpeedModifier) o).type == type && ((SpeedModifier) o).value == value;
	}

	@Override
	public int hashCode() {
		return type.hashCode() ^ Double.hashCode(value);
	}
}
