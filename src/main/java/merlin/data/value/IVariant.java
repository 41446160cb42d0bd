package merlin.data.value;

import java.io.Serializable;
import java.util.List;

/** A value that changes at given times. */
public interface IVariant<T> extends Serializable {
    /** The values with the times they start at, in time order; the first is the initial value. */
    List<DiscreteVariant.Entry<T>> getEntries();
}
