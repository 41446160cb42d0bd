/* Stand-in for the maker's thunderheadeng.io.LegacyDictionary: maps the class names of older files to the classes
   that read them now, by file version. */
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LegacyDictionary {
    private final int d_fileVersion;
    /** old class name -> (version before which the entry applies -> class) */
    private final Map<String, TreeMap<Integer, Class<?>>> d_map = new HashMap<>();

    public LegacyDictionary(int fileVersion) {
        d_fileVersion = fileVersion;
    }

    /** Files older than version read the class stored as oldName with c. */
    public void addLegClass(int version, String oldName, Class<?> c) {
        d_map.computeIfAbsent(oldName, k -> new TreeMap<>()).put(version, c);
    }

    /** The class for a name in a file of this dictionary's version (the entry of the lowest version above it), or null. */
    public Class<?> resolveClass(String oldName) {
        TreeMap<Integer, Class<?>> m = d_map.get(oldName);
        if (m == null) return null;
        Map.Entry<Integer, Class<?>> e = m.higherEntry(d_fileVersion);
        return e == null ? null : e.getValue();
    }
}
