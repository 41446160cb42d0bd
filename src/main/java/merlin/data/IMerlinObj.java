package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/** An object of the model. */
public interface IMerlinObj extends Serializable {
    /** The objects shown below this one in the model tree. */
    default Collection<? extends IMerlinObj> getChildren() { return Collections.emptyList(); }

    /** Reports a general change of this object to the model's listeners. */
    default void changedEvt() { MerlinData.fireChanged(this); }
}
