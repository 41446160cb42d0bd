/* Stand-in for the maker's thunderheadeng.util.IPropertySet: a set of typed properties, each named by a Prop key
   that carries its default value. */
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public interface IPropertySet {

    /** A typed property key. Identity equality; the String key names it in maps and files. */
    public static class Prop<T> {
        public final String key;
        public final T defVal;

        public Prop(String key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    <T> void set(Prop<T> prop, T val);

    <T> void remove(Prop<T> prop);

    <T> T get(Prop<T> prop);

    <T> boolean isDefined(Prop<T> prop);

    /** Sets the value, or removes it when it equals the Prop's default. */
    default <T> void setIfNotDefault(Prop<T> prop, T val) {
        if (java.util.Objects.equals(val, prop.defVal)) remove(prop);
        else set(prop, val);
    }

    /** The values of the public static fields of the class (and its superclasses) that are Props. */
    static List<IPropertySet.Prop<?>> getAllDeclaredPublicStaticProps(Class<?> c) {
        List<IPropertySet.Prop<?>> ret = new ArrayList<>();
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Prop.class.isAssignableFrom(f.getType())) continue;
            try {
                Object v = f.get(null);
                if (v != null) ret.add((Prop<?>) v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return ret;
    }
}
