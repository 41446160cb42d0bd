/* Stand-in for the maker's thunderheadeng.animate library: a time animation session driven by a Swing timer. */
package thunderheadeng.animate;

/** Does one animation step for a session; dt is the wall-clock time since the last step, in seconds. */
public interface IAnimator {
    void animate(IAnimSession session, double dt);
}
