/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Component;

/** How a file is loaded. */
public class PyroLoadOptions {
	String appName, installDir;
	Component owner;
	boolean cutHoles;
	int[] geomTypes;

	public void setApplicationData(String appName, String installDir, Component owner) {
		this.appName = appName;
		this.installDir = installDir;
		this.owner = owner;
	}

	/** Whether holes are cut out of the obstructions they overlap. */
	public void setCutHoles(boolean cut) {
		cutHoles = cut;
	}

	public void setSupportedGeomTypes(int[] types) {
		geomTypes = types;
	}
}
