/* Stand-in for the maker's thunderheadeng.util.Win32Native (Windows calls through JNI). Off Windows there is no
   foreground-window lock to lift, so the call does nothing. */
package thunderheadeng.util;

public class Win32Native {
    /** Lets the process with the given id bring its window to the front (Windows only; nothing to do here). */
    public static void allowSetForegroundWindow(int pid) {
    }
}
