package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Filters on the objects shown: an object is filtered out (hidden) if a filter registered for its class rejects it. */
public class DisplayFilter {
    private static class Entry {
        final Class<?> type;
        final Predicate<?> filter;
        Entry(Class<?> type, Predicate<?> filter) { this.type = type; this.filter = filter; }
    }

    private final List<Entry> d_filters = new ArrayList<>();

    public void registerFilter(Class<?> type, Predicate<?> filter) {
        if (!isRegisteredFilter(type, filter)) d_filters.add(new Entry(type, filter));
        MerlinData.fireChanged(this, MerlinData.VISIBILITY);
    }

    public void removeFilter(Class<?> type, Predicate<?> filter) {
        d_filters.removeIf(e -> e.type == type && e.filter == filter);
        MerlinData.fireChanged(this, MerlinData.VISIBILITY);
    }

    public boolean isRegisteredFilter(Class<?> type, Predicate<?> filter) {
        for (Entry e : d_filters) if (e.type == type && e.filter == filter) return true;
        return false;
    }

    /** True if the object is hidden by a filter. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean filter(Object o) {
        for (Entry e : d_filters) if (e.type.isInstance(o) && !((Predicate)e.filter).test(o)) return true;
        return false;
    }
}
