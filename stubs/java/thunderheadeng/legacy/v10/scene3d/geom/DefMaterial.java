/* Stand-in for the maker's renderer data types: the material of files before version 32 (thunderheadeng.legacy.v10.scene3d.geom). */
package thunderheadeng.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.IPropertySet;

/** An old material: a diffuse colour, an optional texture and an opacity. Read from old files and turned into MatAttrs. */
public class DefMaterial implements IMaterial, IMatAttrs, Serializable {
    private static final long serialVersionUID = 1L;
    private Color d_color = Color.WHITE;
    private Texture d_texture;
    private double d_opacity = 1;

    /** The current form of these attributes. */
    public MatAttrs toMatAttrs() {
        return new MatAttrs(d_color, d_texture, d_opacity);
    }

    @Override
    public IMatAttrs getAttributes() {
        return this;
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> key) {
        return toMatAttrs().get(key);
    }

    @Override
    public Texture getTexture(MatChannel ch) {
        return ch == MatChannel.DIFFUSE ? d_texture : null;
    }

    @Override
    public Color getColor(MatChannel ch) {
        return toMatAttrs().getColor(ch);
    }

    @Override
    public Set<String> getUVSets() {
        return d_texture == null || d_texture.uvSet == null ? Collections.<String>emptySet() : Collections.singleton(d_texture.uvSet);
    }
}
