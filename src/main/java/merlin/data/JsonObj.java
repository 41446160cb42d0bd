/*
 * Keeps a name and raw JSON text as two editable properties. Each setter fires a change event with
 * its key, and restoreFrom copies both fields through those setters, so the events fire then too.
 */
package merlin.data;

import java.util.Set;

import thunderheadeng.util.Sets;

/** A named piece of JSON handed to the simulator as it is. */
public class JsonObj extends NamedMerlinObj implements ICompElement, IRestorable {
    static final long serialVersionUID = 1L;

    /** Key of the JSON text property. */
    public static final Object JSON = new ICompElement.Key("JSON");
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, JSON);

    private String d_json;

    public JsonObj(String name, String json) {
        super(name);
        d_json = json;
    }

    public String getJson() { return d_json; }

    public void setJson(String json) {
        d_json = json;
        changedEvt(JSON);
    }

    @Override
    public Set<Object> getPropTypes(int scope) { return PROP_TYPES; }

    @Override
    public Object getProperty(Object key) {
        // Keys are compared by identity, so only the shared NAME and JSON key objects match; any
        // other key yields NOT_SUPPORTED.
        if (key == NAME) return getName();
        if (key == JSON) return d_json;
        return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String)value);
        else if (key == JSON) setJson((String)value);
    }

    @Override
    public Object getRestoreObj() { return new JsonObj(getName(), d_json); }

    @Override
    public void restoreFrom(Object obj) {
        JsonObj src = (JsonObj)obj;
        setName(src.getName());
        setJson(src.d_json);
    }
}
