package merlin.legacy.v0013.data.image;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** A background image of files before 0013: name and placement. */
public abstract class BGImage implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String d_name;
	protected Matrix4d d_xform;
}
