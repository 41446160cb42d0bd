/* Stand-in for the maker's thunderheadeng.util.theTimer: a stopwatch in seconds. */
package thunderheadeng.util;

public class theTimer {
    private long d_start = System.nanoTime();

    /** Seconds since creation or the last reset. */
    public double curr() {
        return (System.nanoTime() - d_start) * 1e-9;
    }

    public void reset() {
        d_start = System.nanoTime();
    }
}
