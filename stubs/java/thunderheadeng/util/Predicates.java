/* Stand-in for the maker's thunderheadeng.util.Predicates: shared predicates and their combinations. */
package thunderheadeng.util;

import java.util.function.Predicate;

public class Predicates {
    static final Predicate<Object> ALWAYS_TRUE = o -> true;
    static final Predicate<Object> ALWAYS_FALSE = o -> false;

    /** The predicate that accepts everything (one shared instance; raw, as its callers chain it freely). */
    @SuppressWarnings("rawtypes")
    public static Predicate alwaysTrue() {
        return ALWAYS_TRUE;
    }

    /** True if p is the shared always-true predicate. */
    public static boolean alwaysTrue(Predicate<?> p) {
        return p == ALWAYS_TRUE;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
        if (alwaysTrue(a)) return (Predicate<T>) b;
        if (alwaysTrue(b)) return (Predicate<T>) a;
        return t -> a.test(t) && b.test(t);
    }

    public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
        return t -> a.test(t) || b.test(t);
    }
}
