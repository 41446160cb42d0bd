/* Stand-in for the simulator engine (inferno.sim): the summary, performance and PDF report files of a run. */
package inferno.sim;

import inferno.data2.ANode;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Summary {
	private final Param d_p;
	private final List<String> d_lines = new ArrayList<>();
	private final double d_wall, d_t;
	private final int d_occs;

	Summary(Param p, KB kb, double t, boolean cancelled, List<ANode> rooms, List<ANode> doors, int[] passed, double[] exitTimes, double wall) {
		d_p = p;
		d_wall = wall;
		d_t = t;
		d_occs = exitTimes.length;
		int out = 0;
		double min = Double.MAX_VALUE, max = 0, sum = 0;
		for (double e : exitTimes)
			if (!Double.isInfinite(e) && e <= t) {
				out++;
				min = Math.min(min, e);
				max = Math.max(max, e);
				sum += e;
			}
		d_lines.add("Simulation summary" + (cancelled ? " (stopped)" : ""));
		d_lines.add(String.format("Simulated time: %.2f s", t));
		d_lines.add(String.format("Occupants: %d, exited: %d, remaining: %d", exitTimes.length, out, exitTimes.length - out));
		if (out > 0)
			d_lines.add(String.format("Exit times: min %.2f s, average %.2f s, max %.2f s", min, sum / out, max));
		d_lines.add(String.format("Rooms: %d, doors: %d, triangles: %d", rooms.size(), doors.size(), kb.getMesh().getTris().size()));
		for (int i = 0; i < doors.size(); i++)
			d_lines.add(String.format("Door \"%s\": %d passages", doors.get(i).name, passed[i]));
	}

	void write() throws IOException {
		try (PrintWriter w = new PrintWriter(d_p.out_summary, "UTF-8")) {
			d_lines.forEach(w::println);
		}
		try (PrintWriter w = new PrintWriter(d_p.out_performance, "UTF-8")) {
			w.printf("Wall clock time: %.3f s%nSimulated time: %.3f s%nOccupants: %d%nTime step: %s s%n", d_wall, d_t, d_occs, d_p.dt_init);
		}
		writePdf();
	}

	/** a one page PDF holding the summary lines */
	private void writePdf() throws IOException {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL\n");
		for (String l : d_lines)
			text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		text.append("ET");
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offs = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offs[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offs)
			pdf.append(String.format("%010d 00000 n \n", o));
		pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		try (OutputStream os = new FileOutputStream(d_p.out_report)) {
			os.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
