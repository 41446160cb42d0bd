/* Stand-in for the maker's thunderheadeng.util.CancelledException: the user cancelled an operation. */
package thunderheadeng.util;

public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super("Cancelled");
    }
}
