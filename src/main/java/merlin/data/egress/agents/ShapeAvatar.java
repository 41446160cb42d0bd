package merlin.data.egress.agents;

import java.awt.Image;

import merlin.Intl;

/** An avatar drawn as the occupant's plain shape (cylinder or vehicle outline) instead of a 3D model. */
public class ShapeAvatar implements IAvatar {
	static final long serialVersionUID = 1L;
	private String d_name = Intl.intl("Shape");
	@Override
	public String getName() {return d_name;}
	@Override
	public void setName(String name) {d_name = name;}
	@Override
	public Image getPreviewImage() {return ResourceAvatar.EMPTY_PREVIEW_IMAGE;}
	@Override
	public boolean equals(Object o) {return o instanceof ShapeAvatar;}
	@Override
	public int hashCode() {return 0x5a3e;}
	@Override
	public String toString() {return d_name;}
}
