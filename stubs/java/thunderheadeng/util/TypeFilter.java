/* Stand-in for the maker's thunderheadeng.util.TypeFilter: accepts instances of the given classes. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

public class TypeFilter<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<?>[] d_classes;

    public TypeFilter(Class<?>... classes) {
        d_classes = classes;
    }

    @Override
    public boolean test(T t) {
        for (Class<?> c : d_classes)
            if (c.isInstance(t)) return true;
        return false;
    }
}
