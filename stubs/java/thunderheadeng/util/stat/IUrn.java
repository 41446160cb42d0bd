/* Stand-in for the maker's thunderheadeng.util.stat.IUrn: a weighted choice among values. */
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;

public interface IUrn<T> extends IDistributedVal<T> {
    /** Each distinct value with its weight. */
    Map<T, Double> getWeights();

    /** Adds each distinct value to the collection and returns it. */
    default <C extends Collection<? super T>> C getUnique(C c) {
        c.addAll(getWeights().keySet());
        return c;
    }

    /** A new collection of the given class holding each distinct value. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    default <C extends Collection<T>> C getUnique(Class<? extends Collection> type) {
        try {
            return getUnique((C) type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " cannot be created", e);
        }
    }
}
