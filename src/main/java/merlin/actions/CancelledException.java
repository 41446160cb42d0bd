package merlin.actions;

/** The user cancelled an operation. */
public class CancelledException extends Exception {
	public static final CancelledException INSTANCE = new CancelledException();

	public CancelledException() {
		super("Cancelled");
	}
}
