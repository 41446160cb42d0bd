/*
 * Produces names of a base plus a zero-padded counter, skipping names already held by named
 * objects of the given class in the model. The current name is computed lazily and cached until
 * nextName or reset clears it.
 */
package merlin.data;

import java.util.HashSet;
import java.util.Set;

/** A name generator of the model: base name plus a number, skipping the names its kind of object already uses. */
public class NameGen implements INameGenerator {
    private final MerlinData d_data;
    private final Class<?> d_kind;
    private final String d_base;
    private final int d_width;
    private int d_num;
    private String d_curr;

    public NameGen(MerlinData data, String base, int minNumWidth, Class<?> kind) {
        d_data = data;
        d_base = base;
        d_width = minNumWidth;
        d_kind = kind;
    }

    public String getBaseName() { return d_base; }

    public int getMinNumWidth() { return d_width; }

    private String format(int n) {
        String s = Integer.toString(n);
        while (s.length() < d_width) s = "0" + s;
        return d_base + s;
    }

    @Override
    public String getCurrentName() {
        if (d_curr == null) {
            Set<String> used = new HashSet<>();
            for (Object o : d_data.allObjs(d_kind)) if (o instanceof INamed) used.add(((INamed)o).getName());
            while (used.contains(format(d_num))) d_num++;
            d_curr = format(d_num);
        }
        return d_curr;
    }

    @Override
    public void nextName() {
        getCurrentName();
        d_num++;
        d_curr = null;
    }

    @Override
    public void reset() {
        d_num = 0;
        d_curr = null;
    }
}
