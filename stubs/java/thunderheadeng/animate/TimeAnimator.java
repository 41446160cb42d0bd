/* Stand-in for the maker's thunderheadeng.animate library: a time animation session driven by a Swing timer. */
package thunderheadeng.animate;

/** Advances the session time while playing; at the end of the range it wraps (repeat) or pauses. */
public class TimeAnimator implements IAnimator {
    private final IAnimSession d_session;
    private final boolean d_repeat;

    public TimeAnimator(IAnimSession session, boolean repeat) {
        d_session = session;
        d_repeat = repeat;
    }

    @Override
    public void animate(IAnimSession session, double dt) {
        if (session.get(IAnimSession.STATE) != IAnimSession.State.PLAYING)
            return;
        double t = session.get(IAnimSession.TIME) + dt * session.get(IAnimSession.SPEED);
        double[] range = session.get(IAnimSession.TIME_RANGE);
        if (range != null && t > range[1]) {
            if (d_repeat) {
                t = range[0];
            } else {
                t = range[1];
                session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
            }
        }
        session.set(IAnimSession.TIME, t);
    }
}
