/* Stand-in for the maker's thunderheadeng.util.theUtil: small helpers (tolerant comparisons, filtering and mapping
   collections, arrays, colour components, reflection). */
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class theUtil {

    public static boolean eq(double a, double b, double eps) {
        return Math.abs(a - b) <= eps;
    }

    public static boolean eq0(double a, double eps) {
        return Math.abs(a) <= eps;
    }

    /** a > 0, beyond the tolerance. */
    public static boolean gt0(double a, double eps) {
        return a > eps;
    }

    /** a < b, beyond the tolerance. */
    public static boolean lt(double a, double b, double eps) {
        return a < b - eps;
    }

    /** Null-safe equality (arrays compared by content). */
    public static boolean equal(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    /** True if all elements of the array are equal. */
    public static boolean isUniform(Object[] a) {
        for (int i = 1; i < a.length; i++)
            if (!equal(a[0], a[i])) return false;
        return true;
    }

    public static long randomSeed(Random r) {
        return r.nextLong();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<?> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /** Colour component from a byte (0..255) to a float (0..1). */
    public static float toCCf(byte b) {
        return (b & 0xff) / 255f;
    }

    /** Colour component from a float (0..1) to a byte (0..255). */
    public static byte toCCb(float f) {
        return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
    }

    /** The elements of c that are instances of type, in order. */
    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type) {
        return filter(c, type, null);
    }

    /** The elements of c that are instances of type and pass the predicate (null: all), in order. */
    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type, Predicate<? super T> pred) {
        FilteredList<T> l = new FilteredList<>();
        for (Object o : c)
            if (type.isInstance(o) && (pred == null || pred.test(type.cast(o)))) l.add(type.cast(o));
        l.d_exclusive = !c.isEmpty() && l.size() == c.size();
        return l;
    }

    private static class FilteredList<T> extends ArrayList<T> implements IFilteredCollection<T> {
        private static final long serialVersionUID = 1L;
        boolean d_exclusive;

        public boolean isExclusive() {
            return d_exclusive;
        }
    }

    /** The elements of the set that pass the predicate, in order. */
    public static <T> Set<T> filter(Set<? extends T> s, Predicate<? super T> pred) {
        Set<T> ret = new LinkedHashSet<>();
        for (T t : s)
            if (pred.test(t)) ret.add(t);
        return ret;
    }

    /** The elements of the collection that pass the predicate, in order. */
    public static <T> Collection<T> filter(Collection<? extends T> c, Predicate<? super T> pred) {
        List<T> ret = new ArrayList<>();
        for (T t : c)
            if (pred.test(t)) ret.add(t);
        return ret;
    }

    public static <T, R> Collection<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
        List<R> ret = new ArrayList<>(c.size());
        for (T t : c)
            ret.add(f.apply(t));
        return ret;
    }

    /** Calls the consumer with each run of consecutive elements having equal keys: (run, start, end exclusive). */
    public static <T> void groupSequentialMatches(List<T> l, Function<? super T, ?> key, TriConsumer<List<T>, Integer, Integer> c) {
        int start = 0;
        for (int i = 1; i <= l.size(); i++) {
            if (i == l.size() || !equal(key.apply(l.get(start)), key.apply(l.get(i)))) {
                c.accept(l.subList(start, i), start, i);
                start = i;
            }
        }
    }

    /** Sets a (possibly final) field declared by the class on the object. */
    public static void assignFinalField(Object obj, Class<?> c, String name, Object val) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, val);
    }
}
