package merlin.data.egress.agents;

import java.awt.Image;
import java.io.Serializable;

/** The 3D model an occupant is drawn with. */
public interface IAvatar extends Serializable {
	String getName();
	void setName(String name);
	Image getPreviewImage();
}
