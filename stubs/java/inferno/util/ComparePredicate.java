/* Stand-in for the simulator engine (inferno.util): a comparison with a fixed right-hand value. */
package inferno.util;

import java.util.function.Predicate;

public class ComparePredicate<T extends Comparable<T>> implements Predicate<T> {
	public enum Type { EQUAL, GEQUAL, GREATER, LEQUAL, LESS }

	public final Type type;
	public final T rval;

	public ComparePredicate(Type type, T rval) {
		this.type = type;
		this.rval = rval;
	}

	@Override
	public boolean test(T l) {
		int c = l.compareTo(rval);
		switch (type) {
			case EQUAL: return c == 0;
			case GEQUAL: return c >= 0;
			case GREATER: return c > 0;
			case LEQUAL: return c <= 0;
			default: return c < 0;
		}
	}
}
