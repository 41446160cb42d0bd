/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

/** Keys and access of a scene's draw options. */
public interface ISceneRenderOptions {
    IPropertySet.Prop<Boolean> SHADERS_ENABLED = new IPropertySet.Prop<>("SceneRenderOptions.SHADERS_ENABLED", false);
    IPropertySet.Prop<float[]> SOLID_POLYGON_OFFSET = new IPropertySet.Prop<>("SceneRenderOptions.SOLID_POLYGON_OFFSET", new float[] { 0, 0 });
    IPropertySet.Prop<Boolean> DRAW_OUTLINES = new IPropertySet.Prop<>("SceneRenderOptions.DRAW_OUTLINES", true);
    IPropertySet.Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new IPropertySet.Prop<>("SceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE", true);
    IPropertySet.Prop<Boolean> LIGHTING_ENABLED = new IPropertySet.Prop<>("SceneRenderOptions.LIGHTING_ENABLED", true);
    IPropertySet.Prop<Boolean> DRAW_WIREFRAME = new IPropertySet.Prop<>("SceneRenderOptions.DRAW_WIREFRAME", false);
    IPropertySet.Prop<Boolean> SHOW_MATERIALS = new IPropertySet.Prop<>("SceneRenderOptions.SHOW_MATERIALS", true);
    IPropertySet.Prop<Boolean> SMOOTH_LIGHTING = new IPropertySet.Prop<>("SceneRenderOptions.SMOOTH_LIGHTING", false);
    IPropertySet.Prop<Boolean> DEPTH_TEST = new IPropertySet.Prop<>("SceneRenderOptions.DEPTH_TEST", true);
    IPropertySet.Prop<Boolean> AUTO_CLIP = new IPropertySet.Prop<>("SceneRenderOptions.AUTO_CLIP", true);

    <T> void set(IPropertySet.Prop<T> prop, T value);

    <T> T get(IPropertySet.Prop<T> prop);
}
