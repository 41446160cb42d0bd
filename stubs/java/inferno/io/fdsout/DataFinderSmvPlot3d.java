/* Stand-in for the simulator engine (inferno.io.fdsout): finds the PLOT3D data listed in a Smokeview (.smv) file. */
package inferno.io.fdsout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataFinderSmvPlot3d extends DataFinder {
	private final File d_smv;
	private boolean d_mesh;
	private final List<Float> d_times = new ArrayList<>();
	private final Map<String, Quantity> d_qs = new LinkedHashMap<>();

	public DataFinderSmvPlot3d(File smv) {
		d_smv = smv;
	}

	/** PL3D blocks: "PL3D time mesh", the file name, then five quantities of three lines (name, short name, unit) */
	@Override
	public void update() throws IOException {
		List<String> lines = Files.readAllLines(d_smv.toPath(), StandardCharsets.ISO_8859_1);
		d_times.clear();
		d_qs.clear();
		d_mesh = false;
		for (int i = 0; i < lines.size(); i++) {
			String[] w = lines.get(i).trim().split("\\s+");
			if (w[0].equals("GRID"))
				d_mesh = true;
			if (w[0].equals("PL3D") && w.length > 1) {
				Float t = Float.valueOf(w[1]);
				if (!d_times.contains(t))
					d_times.add(t);
				for (int q = 0; q < 5 && i + 4 + 3 * q < lines.size(); q++) {
					String name = lines.get(i + 2 + 3 * q).trim();
					d_qs.putIfAbsent(name, new Quantity(name, lines.get(i + 3 + 3 * q).trim(), lines.get(i + 4 + 3 * q).trim()));
				}
			}
		}
	}

	public boolean hasMeshData() { return d_mesh; }
	public Float[] getTimes() { return d_times.toArray(new Float[0]); }

	@Override
	public Quantity[] getQuantities() { return d_qs.values().toArray(new Quantity[0]); }
}
