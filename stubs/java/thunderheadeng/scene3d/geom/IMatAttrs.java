/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Set;
import thunderheadeng.util.IPropertySet;

/** The attributes of a material: colours, textures and factors per channel. */
public interface IMatAttrs {
    IPropertySet.Prop<Texture> BUMP = new IPropertySet.Prop<>("Mat.BUMP", null);
    IPropertySet.Prop<Double> BUMP_SCALE = new IPropertySet.Prop<>("Mat.BUMP_SCALE", 1.0);
    IPropertySet.Prop<Color> AMBIENT_COLOR = new IPropertySet.Prop<>("Mat.AMBIENT_COLOR", Color.BLACK);
    IPropertySet.Prop<Texture> AMBIENT_TEXTURE = new IPropertySet.Prop<>("Mat.AMBIENT_TEXTURE", null);
    IPropertySet.Prop<Double> AMBIENT_FADE = new IPropertySet.Prop<>("Mat.AMBIENT_FADE", 1.0);
    IPropertySet.Prop<Color> DIFFUSE_COLOR = new IPropertySet.Prop<>("Mat.DIFFUSE_COLOR", Color.WHITE);
    IPropertySet.Prop<Texture> DIFFUSE_TEXTURE = new IPropertySet.Prop<>("Mat.DIFFUSE_TEXTURE", null);
    IPropertySet.Prop<Double> DIFFUSE_FADE = new IPropertySet.Prop<>("Mat.DIFFUSE_FADE", 1.0);
    IPropertySet.Prop<Color> EMISSIVE_COLOR = new IPropertySet.Prop<>("Mat.EMISSIVE_COLOR", Color.BLACK);
    IPropertySet.Prop<Texture> EMISSIVE_TEXTURE = new IPropertySet.Prop<>("Mat.EMISSIVE_TEXTURE", null);
    IPropertySet.Prop<Double> EMISSIVE_FADE = new IPropertySet.Prop<>("Mat.EMISSIVE_FADE", 1.0);
    IPropertySet.Prop<Texture> NORMAL = new IPropertySet.Prop<>("Mat.NORMAL", null);
    IPropertySet.Prop<Color> OPACITY_COLOR = new IPropertySet.Prop<>("Mat.OPACITY_COLOR", Color.WHITE);
    IPropertySet.Prop<Texture> OPACITY_TEXTURE = new IPropertySet.Prop<>("Mat.OPACITY_TEXTURE", null);
    IPropertySet.Prop<Double> OPACITY_FADE = new IPropertySet.Prop<>("Mat.OPACITY_FADE", 1.0);
    IPropertySet.Prop<Color> REFLECTION_COLOR = new IPropertySet.Prop<>("Mat.REFLECTION_COLOR", Color.BLACK);
    IPropertySet.Prop<Texture> REFLECTION_TEXTURE = new IPropertySet.Prop<>("Mat.REFLECTION_TEXTURE", null);
    IPropertySet.Prop<Double> REFLECTION_FADE = new IPropertySet.Prop<>("Mat.REFLECTION_FADE", 1.0);
    IPropertySet.Prop<Color> SPECULAR_COLOR = new IPropertySet.Prop<>("Mat.SPECULAR_COLOR", Color.BLACK);
    IPropertySet.Prop<Texture> SPECULAR_TEXTURE = new IPropertySet.Prop<>("Mat.SPECULAR_TEXTURE", null);
    IPropertySet.Prop<Double> SPECULAR_FADE = new IPropertySet.Prop<>("Mat.SPECULAR_FADE", 1.0);
    IPropertySet.Prop<Double> SHININESS = new IPropertySet.Prop<>("Mat.SHININESS", 0.0);
    IPropertySet.Prop<Integer> OPTIONS = new IPropertySet.Prop<>("Mat.OPTIONS", 0);

    <T> T get(IPropertySet.Prop<T> key);

    /** The texture of a channel, or null. */
    Texture getTexture(MatChannel ch);

    /** The colour of a channel. */
    Color getColor(MatChannel ch);

    /** The UV sets the textures use. */
    Set<String> getUVSets();
}
