/* Stand-in for the maker's thunderheadeng.util.EventChannel: collects the events of a model (objects added, removed,
   changed with a key) and hands them as one Events batch to its observers, on the event thread, when no pause is
   open. */
package thunderheadeng.util;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public class EventChannel {
    /** Key of a general change. */
    public static final Object EVT_GENERAL = new Object() { public String toString() { return "EVT_GENERAL"; } };

    private final List<IEventObserver> d_observers = new CopyOnWriteArrayList<>();
    private Events d_pending = new Events();
    private Events d_last = new Events();
    private int d_pause;

    public void addObserver(IEventObserver o) { if (!d_observers.contains(o)) d_observers.add(o); }
    public void removeObserver(IEventObserver o) { d_observers.remove(o); }

    public void changed(Object obj, Object key) { record(Events.CHANGED, obj, key); }
    public void added(Object obj) { record(Events.ADDED, obj, null); }
    public void removed(Object obj) { record(Events.REMOVED, obj, null); }

    public synchronized void pauseUpdates() { d_pause++; }
    public void resumeUpdates() {
        synchronized (this) { if (d_pause > 0) d_pause--; }
        flush();
    }

    /** True if the batch being delivered (or the last one) holds a change with this key. */
    public boolean hasChangedObjs(Object key) {
        for (Events.Evt e : d_last.d_evts) if (e.kind == Events.CHANGED && e.channel == this && key.equals(e.key)) return true;
        return false;
    }

    /** Same as hasChangedObjs(key). */
    public boolean containsChange(Object key) { return hasChangedObjs(key); }

    private void record(int kind, Object obj, Object key) {
        synchronized (this) { d_pending.d_evts.add(new Events.Evt(this, kind, obj, key)); }
        flush();
    }

    /** Observers touch Swing: a batch ready on another thread is handed to them on the event thread, the caller
     * waiting. */
    private void flush() {
        if (!SwingUtilities.isEventDispatchThread()) {
            synchronized (this) { if (d_pause > 0 || d_pending.isEmpty()) return; }
            try {
                SwingUtilities.invokeAndWait(this::flush);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            }
            return;
        }
        Events evts;
        synchronized (this) {
            if (d_pause > 0 || d_pending.isEmpty()) return;
            evts = d_pending;
            d_pending = new Events();
            d_last = evts;
        }
        for (IEventObserver o : d_observers) o.update(evts);
    }
}
