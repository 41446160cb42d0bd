/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import thunderheadeng.util.IPropertySet;

/** A scene's draw options: a property store that tells its observers of each change. */
public class SceneRenderOptions extends Observable implements ISceneRenderOptions, Cloneable {
    private HashMap<IPropertySet.Prop<?>, Object> d_values = new HashMap<>();

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        d_values.put(prop, value);
        setChanged();
        notifyObservers(prop);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop) {
        return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.defVal;
    }

    public Map<IPropertySet.Prop<?>, Object> getValues() {
        return d_values;
    }

    public void setAutoClip(boolean b) { set(AUTO_CLIP, b); }
    public void setLightingEnabled(boolean b) { set(LIGHTING_ENABLED, b); }
    public void setDepthTestEnabled(boolean b) { set(DEPTH_TEST, b); }
    public void setDrawWireframe(boolean b) { set(DRAW_WIREFRAME, b); }
    public void setShowMaterials(boolean b) { set(SHOW_MATERIALS, b); }
    public void setDrawOutlines(boolean b) { set(DRAW_OUTLINES, b); }
    public void setSmoothLightingEnabled(boolean b) { set(SMOOTH_LIGHTING, b); }

    public boolean drawWireframe() { return get(DRAW_WIREFRAME); }
    public boolean showMaterials() { return get(SHOW_MATERIALS); }
    public boolean drawOutlines() { return get(DRAW_OUTLINES); }
    public boolean useSmoothLighting() { return get(SMOOTH_LIGHTING); }

    @Override
    @SuppressWarnings("unchecked")
    public SceneRenderOptions clone() {
        SceneRenderOptions copy = new SceneRenderOptions();
        copy.d_values = (HashMap<IPropertySet.Prop<?>, Object>) d_values.clone();
        return copy;
    }
}
