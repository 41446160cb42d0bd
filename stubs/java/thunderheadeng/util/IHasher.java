/* Stand-in for the maker's thunderheadeng.util.IHasher: an outside definition of equality and hash code. */
package thunderheadeng.util;

public interface IHasher<T> {
    boolean equal(T t, Object o);

    int hash(Object o);
}
