package merlin.util;

/** A value shown in an editor: one value (possibly null) or the mark that the selection holds several. */
public final class Property<T> {
	private static final Property<?> NON_UNIFORM = new Property<Object>(null, false);

	private final T d_val;
	private final boolean d_uniform;

	private Property(T val, boolean uniform) {
		d_val = val;
		d_uniform = uniform;
	}

	public static <T> Property<T> of(T val) {
		return new Property<T>(val, true);
	}

	@SuppressWarnings("unchecked")
	public static <T> Property<T> nonUniform() {
		return (Property<T>) NON_UNIFORM;
	}

	public boolean isUniform() {
		return d_uniform;
	}

	/** The value; null if not uniform. */
	public T get() {
		return d_val;
	}
}
