package merlin.data;

import java.util.Set;

import thunderheadeng.util.IPropertySet;

/** An element of a Composite, with generic property access. */
public interface ICompElement extends IMerlinObj, INamed {
    /** Returned by getProperty for a key the element does not have. */
    Object NOT_SUPPORTED = new Key("NOT_SUPPORTED");
    /** Stands for a property whose value differs among several elements. */
    Object NON_UNIFORM = new Key("NON_UNIFORM");

    /** The keys of the properties this element has. */
    Set<Object> getPropTypes(int scope);

    Object getProperty(Object key);

    <T> void setProperty(Object key, T value);

    /** Sets the value, or removes a local value equal to the default where the element keeps local values. */
    default <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) { setProperty(prop, value); }

    /** A plain key object, identified by its identity (a deserialized key resolves to the one of its name). */
    final class Key implements java.io.Serializable {
        static final long serialVersionUID = 1L;
        private static final java.util.Map<String, Key> s_keys = new java.util.concurrent.ConcurrentHashMap<>();
        private final String d_name;

        public Key(String name) {
            d_name = name;
            s_keys.putIfAbsent(name, this);
        }

        private Object readResolve() { return s_keys.getOrDefault(d_name, this); }

        @Override public String toString() { return d_name; }
    }
}
