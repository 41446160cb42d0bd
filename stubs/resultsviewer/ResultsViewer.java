/* Stand-in for the 3D results viewer (PathfinderResults64.exe / Behemoth.exe) that merlin.actions.Behemoth starts.
   A single-file Java program (run as "java ResultsViewer.java ..."): it shows the results file it is given (-r file)
   seen from above, frame by frame; with -commport/-commid it connects back to the program, sends its id, and then
   answers GET_PID (1) with its process id, and takes REFRESH (0, reload and come to the front) and LOAD_RESULTS
   (2 followed by a UTF path). The results file is the simulator stand-in's text format: "PFR <version>",
   "occupants <n>", then per frame "frame <t> <n>" and n lines "<index> <x> <y> <z>". */

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

public class ResultsViewer {
	static File s_file;
	static String s_version = "";
	static final List<Double> s_times = new ArrayList<>();
	static final List<double[][]> s_frames = new ArrayList<>();
	static JFrame s_frame;
	static JLabel s_info;
	static JSlider s_slider;
	static JPanel s_plot;

	public static void main(String[] args) throws Exception {
		int port = -1, id = 0, x = 0, y = 0, w = 800, h = 600;
		for (int i = 0; i + 1 < args.length; i++) {
			switch (args[i]) {
				case "-r": s_file = new File(args[++i]); break;
				case "-commport": port = Integer.parseInt(args[++i]); break;
				case "-commid": id = Integer.parseInt(args[++i]); break;
				case "-x": x = Integer.parseInt(args[++i]); break;
				case "-y": y = Integer.parseInt(args[++i]); break;
				case "-w": w = (int) Math.min(Integer.parseInt(args[++i]), 1600); break;
				case "-h": h = (int) Math.min(Integer.parseInt(args[++i]), 1200); break;
				default:
			}
		}
		load();
		if (!GraphicsEnvironment.isHeadless()) {
			final int fx = x, fy = y, fw = w, fh = h;
			SwingUtilities.invokeAndWait(() -> show(fx, fy, fw, fh));
		}
		if (port != -1) {
			Socket s = new Socket(InetAddress.getByName(null), port);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.writeInt(id);
			out.flush();
			try {
				while (true) {
					int cmd = in.readInt();
					if (cmd == 1) {
						out.writeInt((int) ProcessHandle.current().pid());
						out.flush();
					} else if (cmd == 2) {
						s_file = new File(in.readUTF());
						load();
					} else if (cmd == 0)
						load();
					System.out.println("command " + cmd + (s_file == null ? "" : " " + s_file));
				}
			} catch (IOException closed) {
				// the program went away; keep showing
			}
		}
	}

	static synchronized void load() {
		s_times.clear();
		s_frames.clear();
		s_version = "";
		if (s_file != null && s_file.exists()) {
			try {
				List<String> lines = Files.readAllLines(s_file.toPath(), StandardCharsets.UTF_8);
				s_version = lines.get(0);
				for (int i = 2; i < lines.size(); i++) {
					String[] f = lines.get(i).split(" ");
					int n = Integer.parseInt(f[2]);
					double[][] pts = new double[n][];
					for (int k = 0; k < n; k++) {
						String[] q = lines.get(++i).split(" ");
						pts[k] = new double[] { Double.parseDouble(q[1]), Double.parseDouble(q[2]) };
					}
					s_times.add(Double.parseDouble(f[1]));
					s_frames.add(pts);
				}
			} catch (IOException | RuntimeException e) {
				s_version = "unreadable results file: " + e;
			}
		}
		System.out.println("loaded " + s_file + ": " + s_version + ", " + s_frames.size() + " frames");
		if (s_frame != null)
			SwingUtilities.invokeLater(() -> {
				s_frame.setTitle("Results - " + (s_file == null ? "(no file)" : s_file.getName()));
				s_slider.setMaximum(Math.max(0, s_frames.size() - 1));
				s_slider.setValue(0);
				s_frame.toFront();
				update();
			});
	}

	static void show(int x, int y, int w, int h) {
		s_frame = new JFrame();
		s_info = new JLabel();
		s_slider = new JSlider(0, 0, 0);
		s_slider.addChangeListener(e -> update());
		s_plot = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintFrame(g, getWidth(), getHeight());
			}
		};
		s_plot.setBackground(Color.WHITE);
		s_frame.add(s_info, BorderLayout.NORTH);
		s_frame.add(s_plot, BorderLayout.CENTER);
		s_frame.add(s_slider, BorderLayout.SOUTH);
		s_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		s_frame.setBounds(x, y, w, h);
		s_frame.setVisible(true);
		load();
	}

	static synchronized void update() {
		int i = s_slider.getValue();
		s_info.setText(s_frames.isEmpty() ? " " + s_version + " (no frames)"
				: String.format(" %s   time %.1f s   occupants %d   frame %d of %d", s_version, s_times.get(i), s_frames.get(i).length, i + 1, s_frames.size()));
		s_plot.repaint();
	}

	/** the occupants of the chosen frame, seen from above, scaled to all frames' extent */
	static synchronized void paintFrame(Graphics g, int w, int h) {
		if (s_frames.isEmpty())
			return;
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (double[][] f : s_frames)
			for (double[] p : f) {
				x0 = Math.min(x0, p[0]); y0 = Math.min(y0, p[1]);
				x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]);
			}
		double s = Math.min((w - 40) / Math.max(x1 - x0, 1e-3), (h - 40) / Math.max(y1 - y0, 1e-3));
		g.setColor(Color.BLUE);
		for (double[] p : s_frames.get(Math.min(s_slider.getValue(), s_frames.size() - 1)))
			g.fillOval((int) (20 + (p[0] - x0) * s) - 4, (int) (h - 20 - (p[1] - y0) * s) - 4, 8, 8);
	}
}
