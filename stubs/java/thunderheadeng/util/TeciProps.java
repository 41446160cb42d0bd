/* Stand-in for the maker's thunderheadeng.util.TeciProps: a properties file read and written as typed values
   (TypedProp), with a chain of defaults (a key missing here is looked up in the defaults, then the TypedProp's default). */
package thunderheadeng.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TeciProps extends Properties {
    private static final long serialVersionUID = 1L;

    public TeciProps() {
    }

    public TeciProps(TeciProps defaults) {
        super(defaults);
    }

    /** Reads the properties from the stream and closes it. */
    @Override
    public synchronized void load(InputStream in) throws IOException {
        try (InputStream s = in) {
            super.load(s);
        }
    }

    /** Writes these properties (not the defaults) to the stream and closes it. */
    public void save(OutputStream out) throws IOException {
        try (OutputStream s = out) {
            store(s, null);
        }
    }

    /** The value of the key, parsed as the key's type; the TypedProp's default when missing or unreadable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T get(TypedProp<T> prop) {
        String s = getProperty(prop.key);
        if (s == null) return prop.defVal;
        Class<T> t = prop.type;
        try {
            if (t == String.class) return (T) s;
            if (t == Boolean.class) return (T) Boolean.valueOf(s.trim());
            if (t == Integer.class) return (T) Integer.valueOf(s.trim());
            if (t == Long.class) return (T) Long.valueOf(s.trim());
            if (t == Double.class) return (T) Double.valueOf(s.trim());
            if (t == Float.class) return (T) Float.valueOf(s.trim());
            if (t.isEnum()) return (T) Enum.valueOf((Class) t, s.trim());
        } catch (IllegalArgumentException e) {
            return prop.defVal;
        }
        throw new IllegalArgumentException("Unsupported preference type " + t.getName() + " for " + prop.key);
    }

    /** Stores the value under the key; null removes the key. */
    public <T> void set(TypedProp<T> prop, T val) {
        if (val == null) remove(prop.key);
        else setProperty(prop.key, val instanceof Enum ? ((Enum<?>) val).name() : val.toString());
    }

    public String getString(TypedProp<String> prop) {
        return get(prop);
    }

    public boolean getBoolean(TypedProp<Boolean> prop) {
        return get(prop);
    }

    public int getInt(TypedProp<Integer> prop) {
        return get(prop);
    }

    public long getLong(TypedProp<Long> prop) {
        return get(prop);
    }

    public double getDouble(TypedProp<Double> prop) {
        return get(prop);
    }

    public float getFloat(TypedProp<Float> prop) {
        return get(prop);
    }
}
