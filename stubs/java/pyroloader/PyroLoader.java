/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Loads models: FDS input files (FDS 4 .data, FDS 6 .fds). PyroSim .psm files are refused. */
public class PyroLoader {
	private final String d_jar;

	private PyroLoader(String jar) {
		d_jar = jar;
	}

	/** The loader; the jar named is not needed by this replacement. */
	public static PyroLoader get(String jarPath) {
		return new PyroLoader(jarPath);
	}

	public void validate() throws Exception {
	}

	public Object loadPyroSim(Component owner, String file, PyroLoadOptions opts) throws IOException {
		throw new IOException("Cannot read " + file + ": the PyroSim file format is not public; import the FDS input file (.fds) instead.");
	}

	/** Reads the &MESH, &OBST, &HOLE, &VENT and &SURF records of an FDS input file. */
	public Object loadFDS(Component owner, String file, PyroLoadOptions opts) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.ISO_8859_1);
		return FDSReader.read(text, opts == null || opts.cutHoles);
	}
}
