/* Stand-in for the maker's thunderheadeng.TeciIO: the legacy mapping of the maker's own library classes in files
   written with an older library format (the TECI version a file records). The library classes kept their names and
   forms in this build, so no class is remapped and objects are kept as read. */
package thunderheadeng;

import java.io.ObjectStreamClass;

import thunderheadeng.io.LegacyDictionary;

public class TeciIO {
    private final int d_version;
    private final LegacyDictionary d_dic;

    public TeciIO(int version) {
        d_version = version;
        d_dic = new LegacyDictionary(version);
    }

    public int getVersion() {
        return d_version;
    }

    /** The class that reads desc in files of this library version, or null if the name is not a legacy one. */
    public Class<?> resolveClass(ObjectStreamClass desc) {
        return d_dic.resolveClass(desc.getName());
    }

    /** The current form of an object read from such a file. */
    public Object resolveObject(Object obj) {
        return obj;
    }
}
