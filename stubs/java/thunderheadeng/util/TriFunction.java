/* Stand-in for the maker's thunderheadeng.util.TriFunction: a function of three arguments. */
package thunderheadeng.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
