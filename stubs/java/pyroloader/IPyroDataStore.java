/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.util.Collection;

/** A loaded model: its surfaces and its objects. */
public interface IPyroDataStore {
	Collection<IPyroSurface> getSurfaces();

	Collection<IPyroGeomSrc> getGeomObjs();
}
