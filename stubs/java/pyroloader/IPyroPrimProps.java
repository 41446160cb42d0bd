/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Color;

/** How primitives are drawn: color, sizes and surface. */
public interface IPyroPrimProps {
	enum Type {
		VERTEX, EDGE, FACE, GENERIC
	}

	Type getType();

	Color getColor();

	double getPointSize();

	double getEdgeWidth();

	int getEdgeStipple();

	/** The surface of faces, or null. */
	IPyroSurface getMaterial();
}
