/* Stand-in for the maker's thunderheadeng.animate library: a time animation session driven by a Swing timer. */
package thunderheadeng.animate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Timer;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;

/** An animation session stepping its animators about 30 times a second while started. */
public class AnimSession implements IAnimSession {
    private final Map<IPropertySet.Prop<?>, Object> d_values = new HashMap<>();
    private final List<IAnimator> d_animators = new CopyOnWriteArrayList<>();
    private final EventChannel d_events = new EventChannel();
    private final Timer d_timer;
    private long d_last;

    public AnimSession() {
        d_timer = new Timer(33, e -> step());
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> key, T value) {
        d_values.put(key, value);
        d_events.changed(this, key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> key) {
        return d_values.containsKey(key) ? (T) d_values.get(key) : key.defVal;
    }

    @Override
    public void addAnimator(IAnimator a) {
        d_animators.add(a);
    }

    @Override
    public void removeAnimator(IAnimator a) {
        d_animators.remove(a);
    }

    @Override
    public EventChannel getEvents() {
        return d_events;
    }

    @Override
    public void start() {
        d_last = System.nanoTime();
        d_timer.start();
    }

    @Override
    public void stop() {
        d_timer.stop();
        set(STATE, State.STOPPED);
    }

    public boolean isRunning() {
        return d_timer.isRunning();
    }

    private void step() {
        long now = System.nanoTime();
        double dt = (now - d_last) * 1e-9;
        d_last = now;
        for (IAnimator a : d_animators)
            a.animate(this, dt);
    }
}
