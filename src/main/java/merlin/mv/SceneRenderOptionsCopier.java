package merlin.mv;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Predicate;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.util.IPropertySet;

/**
 * Copies the draw options accepted by a filter from a source into a scene's options, now and
 * whenever the source changes (until the source's observers are removed).
 */
public class SceneRenderOptionsCopier implements Observer {
    private final SceneRenderOptions d_src;
    private final ModelScene d_scene;
    private final Predicate<IPropertySet.Prop<?>> d_filter;

    public SceneRenderOptionsCopier(SceneRenderOptions src, ModelScene scene, Predicate<IPropertySet.Prop<?>> filter) {
        d_src = src;
        d_scene = scene;
        d_filter = filter;
        for (Map.Entry<IPropertySet.Prop<?>, Object> e : src.getValues().entrySet())
            copy(e.getKey());
        src.addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof IPropertySet.Prop)
            copy((IPropertySet.Prop<?>) arg);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void copy(IPropertySet.Prop<?> prop) {
        if (d_filter.test(prop))
            d_scene.getDrawProps().set((IPropertySet.Prop) prop, d_src.get(prop));
    }
}
