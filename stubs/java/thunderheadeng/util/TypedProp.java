/* Stand-in for the maker's thunderheadeng.util.TypedProp: a preference key with its value type and default. */
package thunderheadeng.util;

public class TypedProp<T> {
    public final String key;
    public final T defVal;
    public final Class<T> type;

    @SuppressWarnings("unchecked")
    public TypedProp(String key, T defVal) {
        this.key = key;
        this.defVal = defVal;
        this.type = defVal == null ? (Class<T>) String.class : (Class<T>) defVal.getClass();
    }

    /** A key without a default (the default is null). */
    public TypedProp(String key, Class<T> type) {
        this.key = key;
        this.defVal = null;
        this.type = type;
    }

    @Override
    public String toString() {
        return key;
    }
}
