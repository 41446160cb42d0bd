/* Stand-in for the maker's thunderheadeng.util.IFilteredCollection: the elements of a collection that passed a filter. */
package thunderheadeng.util;

import java.util.Collection;

public interface IFilteredCollection<T> extends Collection<T> {
    /** True if every element of the source passed the filter (and the source was not empty). */
    boolean isExclusive();
}
