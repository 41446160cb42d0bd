/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Color;

/** A texture of a surface: an image file (or its bytes) and how it is applied. */
public class PyroTexture {
	public enum Mode {
		BLEND, DECAL, MODULATE, REPLACE
	}

	public enum Wrap {
		CLAMP, CLAMP_TO_EDGE, REPEAT
	}

	public String filename;
	public byte[] data;
	public Mode mode = Mode.MODULATE;
	public Wrap wrap = Wrap.REPEAT;
	public Color borderColor;
	public String uvset;
}
