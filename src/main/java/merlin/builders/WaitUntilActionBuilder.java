/*
 * Holds the source a Wait Until action waits on and builds a WaitUntil action from it; setting the
 * source reports a change, and the builder is valid only once a source has been set.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

/** Makes a Wait Until action: wait until a time given by a source. */
public class WaitUntilActionBuilder extends ABehaviorActionBuilder {
    private IWaitUntilSrc d_source;

    public WaitUntilActionBuilder(MerlinData data) {
        super(data);
    }

    public IWaitUntilSrc getSource() {
        return d_source;
    }

    public void setSource(IWaitUntilSrc src) {
        d_source = src;
        changed(null);
    }

    @Override
    protected IBehaviorAction create() {
        return new WaitUntil(d_source);
    }

    /**
     * Nothing is cleared here, so the chosen source stays set after a reset.
     */
    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return d_source != null;
    }
}
