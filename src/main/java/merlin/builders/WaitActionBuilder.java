/*
 * Builds a Wait action from a time distribution in seconds, which defaults to a constant 10
 * seconds; setTime replaces it and notifies listeners.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/** Makes a Wait action: wait for a time (a distribution, seconds). */
public class WaitActionBuilder extends ABehaviorActionBuilder {
    private ICurve d_time = new ConstantCurve(new UnitDouble(10.0, SI.SECOND));

    public WaitActionBuilder(MerlinData data) {
        super(data);
    }

    public ICurve getTime() {
        return d_time;
    }

    public void setTime(ICurve time) {
        d_time = time;
        changed(null);
    }

    @Override
    protected IBehaviorAction create() {
        return new Wait(d_time);
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // setTime(null) makes the builder invalid; any non-null curve is accepted.
        return d_time != null;
    }
}
