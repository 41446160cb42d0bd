package merlin.data;

import java.io.Serializable;

/** Base class of model objects: events and cloning. */
public abstract class AMerlinObj implements IMerlinObj, Cloneable, Serializable {
    static final long serialVersionUID = 1L;

    @Override
    public void changedEvt() { MerlinData.fireChanged(this); }

    /** Reports a change of the given properties (or event keys) of this object. */
    public void changedEvt(Object... keys) { MerlinData.fireChanged(this, keys); }

    /** Starts a batch of events: they are delivered when the batch ends. */
    public void pauseUpdates() { MerlinData.pauseEvents(); }

    public void resumeUpdates() { MerlinData.resumeEvents(); }

    @Override
    protected Object clone() throws CloneNotSupportedException { return super.clone(); }
}
