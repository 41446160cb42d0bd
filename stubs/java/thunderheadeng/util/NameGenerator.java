/* Stand-in for the maker's thunderheadeng.util.NameGenerator: makes unique names "base" + number from the names
   registered so far. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

public class NameGenerator implements Serializable {
    private static final long serialVersionUID = 1L;

    private String d_baseName;
    private final int d_minNumWidth;
    /** If true, the base name alone may be used before numbering starts. */
    private final boolean d_plainFirst;
    private final HashSet<String> d_names = new HashSet<>();

    public NameGenerator(String baseName) {
        this(baseName, 0, false);
    }

    public NameGenerator(String baseName, int minNumWidth, boolean plainFirst) {
        d_baseName = baseName;
        d_minNumWidth = minNumWidth;
        d_plainFirst = plainFirst;
    }

    public String getBaseName() {
        return d_baseName;
    }

    public void setBaseName(String baseName) {
        d_baseName = baseName;
    }

    public int getMinNumWidth() {
        return d_minNumWidth;
    }

    public void registerName(String name) {
        d_names.add(name);
    }

    public void registerNames(Collection<String> names) {
        d_names.addAll(names);
    }

    /** The first unregistered name "base" + n (n = 1, 2, ..., padded with zeros to the minimum width). */
    public String generateName() {
        if (d_plainFirst && !d_names.contains(d_baseName)) return d_baseName;
        for (int n = 1;; n++) {
            String num = Integer.toString(n);
            while (num.length() < d_minNumWidth)
                num = "0" + num;
            String name = d_baseName + num;
            if (!d_names.contains(name)) return name;
        }
    }

    /** The name itself if it is not registered yet, else the name with the first free number in place of its own. */
    public String generateValidName(String name) {
        if (!d_names.contains(name)) return name;
        int e = name.length();
        while (e > 0 && Character.isDigit(name.charAt(e - 1)))
            e--;
        String stem = name.substring(0, e);
        int width = Math.max(d_minNumWidth, name.length() - e);
        for (int n = 1;; n++) {
            String num = Integer.toString(n);
            while (num.length() < width)
                num = "0" + num;
            if (!d_names.contains(stem + num)) return stem + num;
        }
    }
}
