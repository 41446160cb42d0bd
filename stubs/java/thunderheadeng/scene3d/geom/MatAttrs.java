/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import thunderheadeng.util.IPropertySet;

/** Immutable material attributes: a map from attribute key to value. */
public class MatAttrs implements IMatAttrs, Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, Object> d_values = new HashMap<>();

    /** From alternating keys and values (null values are left out). */
    public MatAttrs(List<Object> keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.size(); i += 2)
            put(keysAndValues.get(i), keysAndValues.get(i + 1));
    }

    public MatAttrs(Color diffuse, Texture texture, double opacity) {
        put(DIFFUSE_COLOR, diffuse);
        put(DIFFUSE_TEXTURE, texture);
        int o = (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        put(OPACITY_COLOR, new Color(o, o, o));
    }

    private MatAttrs(Map<String, Object> values) {
        d_values.putAll(values);
    }

    private void put(Object key, Object val) {
        String k = ((IPropertySet.Prop<?>) key).key;
        if (val == null)
            d_values.remove(k);
        else
            d_values.put(k, val);
    }

    /** A copy with the given keys set to the given values (alternating; null removes). */
    public MatAttrs apply(Object... keysAndValues) {
        MatAttrs m = new MatAttrs(d_values);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> key) {
        Object v = d_values.get(key.key);
        return v != null ? (T) v : key.defVal;
    }

    @Override
    public Texture getTexture(MatChannel ch) {
        switch (ch) {
        case DIFFUSE: return get(DIFFUSE_TEXTURE);
        case OPACITY: return get(OPACITY_TEXTURE);
        case AMBIENT: return get(AMBIENT_TEXTURE);
        case EMISSIVE: return get(EMISSIVE_TEXTURE);
        case SPECULAR: return get(SPECULAR_TEXTURE);
        default: return get(REFLECTION_TEXTURE);
        }
    }

    @Override
    public Color getColor(MatChannel ch) {
        switch (ch) {
        case DIFFUSE: return get(DIFFUSE_COLOR);
        case OPACITY: return get(OPACITY_COLOR);
        case AMBIENT: return get(AMBIENT_COLOR);
        case EMISSIVE: return get(EMISSIVE_COLOR);
        case SPECULAR: return get(SPECULAR_COLOR);
        default: return get(REFLECTION_COLOR);
        }
    }

    @Override
    public Set<String> getUVSets() {
        Set<String> s = new LinkedHashSet<>();
        for (Object v : d_values.values())
            if (v instanceof Texture && ((Texture) v).uvSet != null)
                s.add(((Texture) v).uvSet);
        return s;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatAttrs && ((MatAttrs) o).d_values.equals(d_values);
    }

    @Override
    public int hashCode() {
        return d_values.hashCode();
    }
}
