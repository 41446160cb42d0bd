/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.util.Collection;

/** An object of the loaded model: type 1 group, 2 vent, 3 obstruction, 4 hole, 5 grid (FDS mesh). */
public interface IPyroGeomSrc {
	int getType();

	String getName();

	Collection<IPyroGeomSrc> getChildren();

	IPyroGeomNode getGeomRoot();

	/** One entry for every primitive, or a single entry for all. */
	IPyroPrimProps[] getPrimProps();

	IPyroSurface[] getSurfaces();
}
