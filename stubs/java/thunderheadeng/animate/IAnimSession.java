/* Stand-in for the maker's thunderheadeng.animate library: a time animation session driven by a Swing timer. */
package thunderheadeng.animate;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;

/** The state of a time animation: keyed values, animators, and events on each change. */
public interface IAnimSession {
    enum State { PLAYING, PAUSED, STOPPED }

    /** double[]{start, end} in simulation seconds (or null: unbounded). */
    IPropertySet.Prop<double[]> TIME_RANGE = new IPropertySet.Prop<>("Anim.TIME_RANGE", null);
    IPropertySet.Prop<Double> TIME = new IPropertySet.Prop<>("Anim.TIME", 0.0);
    IPropertySet.Prop<State> STATE = new IPropertySet.Prop<>("Anim.STATE", State.PAUSED);
    /** Simulation seconds per wall-clock second. */
    IPropertySet.Prop<Double> SPEED = new IPropertySet.Prop<>("Anim.SPEED", 1.0);

    <T> void set(IPropertySet.Prop<T> key, T value);

    <T> T get(IPropertySet.Prop<T> key);

    void addAnimator(IAnimator a);

    void removeAnimator(IAnimator a);

    EventChannel getEvents();

    void start();

    void stop();
}
