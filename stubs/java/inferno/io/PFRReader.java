/* Stand-in for the simulator engine (inferno.io): reads the results file PFRFile describes. */
package inferno.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.vecmath.Point3d;

public class PFRReader {
	public static PFRFile read(File f) throws IOException {
		try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			String[] head = r.readLine().split(" ");
			if (!head[0].equals("PFR"))
				throw new IOException("Not a results file: " + f);
			PFRFile pfr = new PFRFile(PFRFile.Version.valueOf(head[1]), Integer.parseInt(r.readLine().split(" ")[1]));
			for (String l; (l = r.readLine()) != null;) {
				String[] w = l.split(" ");
				PFRFile.Frame fr = new PFRFile.Frame(Double.parseDouble(w[1]));
				for (int i = Integer.parseInt(w[2]); i > 0; i--) {
					String[] q = r.readLine().split(" ");
					fr.positions.add(new Point3d(Double.parseDouble(q[1]), Double.parseDouble(q[2]), Double.parseDouble(q[3])));
				}
				pfr.frames.add(fr);
			}
			return pfr;
		}
	}

	public static PFRFile.Version getVersion(PFRFile f) {
		return f.version;
	}
}
