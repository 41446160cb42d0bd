/* Stand-in for the maker's thunderheadeng.util.IEventRecord: the events of one batch that concern one class of objects. */
package thunderheadeng.util;

import java.util.Set;

public interface IEventRecord<T> {
    Set<T> getAddedObjs();
    Set<T> getRemovedObjs();
    Set<T> getChangedObjs();
    boolean containsChange(Object key);
    default boolean hasAddedObjs() { return !getAddedObjs().isEmpty(); }
    default boolean hasRemovedObjs() { return !getRemovedObjs().isEmpty(); }
    default boolean hasChangedObjs() { return !getChangedObjs().isEmpty(); }
    default boolean isModified() { return hasAddedObjs() || hasRemovedObjs() || hasChangedObjs(); }
    /** True if the record holds changes only (no objects added or removed). */
    default boolean areChangesOnly() { return !hasAddedObjs() && !hasRemovedObjs(); }
    boolean areChangesExclusiveTo(Object key);
}
