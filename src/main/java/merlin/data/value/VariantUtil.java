package merlin.data.value;

import java.util.ArrayList;
import java.util.List;

/** Helpers for IVariant values. */
public class VariantUtil {
    /** The value at the start. */
    public static <T> T getInitialValue(IVariant<T> v) {
        return v.getEntries().get(0).val;
    }

    /** The values and their times; the initial value is included if includeInitial. */
    public static <T> DiscreteVariant<T> getDiscreteValues(IVariant<T> v, boolean includeInitial) {
        List<DiscreteVariant.Entry<T>> ret = new ArrayList<>(v.getEntries());
        if (!includeInitial && !ret.isEmpty()) ret.remove(0);
        return new DiscreteVariant<>(ret);
    }
}
