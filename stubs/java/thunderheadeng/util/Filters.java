/* Stand-in for the maker's thunderheadeng.util.Filters: predicates accepting or rejecting given objects. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

public class Filters {
    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> acceptAll() {
        return (Predicate<T>) Predicates.ALWAYS_TRUE;
    }

    /** The shared accept-all predicate (the same instance for every class). */
    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> acceptAll(Class<T> c) {
        return (Predicate<T>) Predicates.ALWAYS_TRUE;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse() {
        return (Predicate<T>) Predicates.ALWAYS_FALSE;
    }

    /** Accepts the objects of the collection that are instances of the class (raw, as its callers need). */
    @SuppressWarnings("rawtypes")
    public static Predicate accept(Collection<?> objs, Class<?> c) {
        return o -> c.isInstance(o) && objs.contains(o);
    }

    /** Accepts exactly the given objects. */
    public static <T> Predicate<T> accept(Object... objs) {
        Collection<Object> c = Arrays.asList(objs);
        return c::contains;
    }

    /** Rejects the objects of the collection. */
    public static <T> Predicate<T> reject(Collection<?> objs) {
        return o -> !objs.contains(o);
    }

    /** Rejects exactly the given objects. */
    public static <T> Predicate<T> reject(Object... objs) {
        return reject(Arrays.asList(objs));
    }
}
