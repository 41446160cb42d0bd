/* Stand-in for the maker's thunderheadeng.util.TaskProgress: the message and percentage of a running task, shared
   between the task and a progress monitor. cancel() ends it (from either side); the task's check() then throws. */
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

public class TaskProgress {
    private volatile String d_message = "";
    private volatile int d_progress = -1;
    private volatile boolean d_running = true;

    public void setMessage(String message) {
        d_message = message;
    }

    public String getMessage() {
        return d_message;
    }

    /** Percent done (0..100); -1 when unknown. */
    public void setProgress(int progress) {
        d_progress = progress;
    }

    public int getProgress() {
        return d_progress;
    }

    public boolean isRunning() {
        return d_running;
    }

    public void cancel() {
        d_running = false;
    }

    /** Throws CancellationException if the task was cancelled. */
    public void check() {
        if (!d_running) throw new CancellationException();
    }
}
