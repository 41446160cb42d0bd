/* Stand-in for PyroSim's loader jar (pyroloader): reads FDS input files; PyroSim's own .psm format is not public. */
package pyroloader;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses FDS namelist records into a data store of grids, obstructions and vents (boxes and polygons). */
class FDSReader {
	private static final double[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/** Faces of a box geometry. */
	static final int BOX_PRIMS = 6;

	private final Map<String, Surface> d_surfs = new LinkedHashMap<>();
	private final List<IPyroGeomSrc> d_objs = new ArrayList<>();

	static IPyroDataStore read(String text, boolean cutHoles) {
		FDSReader r = new FDSReader();
		List<Map<String, List<String>>> obsts = new ArrayList<>(), holes = new ArrayList<>(), vents = new ArrayList<>();
		int meshNo = 0;
		Matcher m = Pattern.compile("(?m)^[ \\t]*&(\\w+)((?:'[^']*'|\"[^\"]*\"|[^/'\"])*)/").matcher(text);
		while (m.find()) {
			String name = m.group(1).toUpperCase();
			Map<String, List<String>> p = params(m.group(2));
			switch (name) {
			case "SURF":
				Surface s = r.surface(str(p, "ID", "SURF"));
				Color c = color(p);
				if (c != null) {
					s.attrs.put(IPyroSurface.DIFFUSE_COLOR, c);
				}
				break;
			case "MESH":
				double[] xb = nums(p, "XB");
				if (xb != null) {
					r.d_objs.add(new Src(5, str(p, "ID", "Mesh" + (++meshNo)),
							new Geom(box(xb)), new IPyroSurface[0], null));
				}
				break;
			case "OBST":
				obsts.add(p);
				break;
			case "HOLE":
				holes.add(p);
				break;
			case "VENT":
				vents.add(p);
				break;
			default:
				break;
			}
		}
		int n = 0;
		for (Map<String, List<String>> p : obsts) {
			double[] xb = nums(p, "XB");
			++n;
			if (xb == null) {
				continue;
			}
			List<double[]> boxes = new ArrayList<>(Collections.singletonList(box(xb)));
			for (Map<String, List<String>> h : cutHoles ? holes : Collections.<Map<String, List<String>>>emptyList()) {
				double[] hb = nums(h, "XB");
				if (hb != null) {
					boxes = subtract(boxes, box(hb));
				}
			}
			if (boxes.isEmpty()) {
				continue;
			}
			Geom g;
			if (boxes.size() == 1) {
				g = new Geom(boxes.get(0));
			} else {
				List<IPyroGeom> parts = new ArrayList<>();
				for (double[] b : boxes) {
					parts.add(new Geom(b));
				}
				g = new Geom(parts);
			}
			Surface s = r.surfaceOf(p);
			r.d_objs.add(new Src(3, str(p, "ID", "Obstruction" + n), g, new IPyroSurface[] { s }, color(p)));
		}
		n = 0;
		for (Map<String, List<String>> p : vents) {
			double[] xb = nums(p, "XB");
			++n;
			if (xb == null) {
				continue;
			}
			double[] b = box(xb);
			PyroPoint3d[] loop = flatLoop(b);
			if (loop == null) {
				continue;
			}
			Surface s = r.surfaceOf(p);
			Geom g = new Geom(new PyroPoint3d[][] { loop });
			r.d_objs.add(new Src(2, str(p, "ID", "Vent" + n), g, new IPyroSurface[] { s }, color(p)));
		}
		return new IPyroDataStore() {
			@Override
			public Collection<IPyroSurface> getSurfaces() {
				return new ArrayList<>(r.d_surfs.values());
			}

			@Override
			public Collection<IPyroGeomSrc> getGeomObjs() {
				return r.d_objs;
			}
		};
	}

	private Surface surface(String id) {
		return d_surfs.computeIfAbsent(id, Surface::new);
	}

	/** The first surface named by SURF_ID, SURF_IDS or SURF_ID6 (FDS's default INERT if none). */
	private Surface surfaceOf(Map<String, List<String>> p) {
		for (String k : new String[] { "SURF_ID", "SURF_IDS", "SURF_ID6" }) {
			if (p.containsKey(k) && !p.get(k).isEmpty()) {
				return surface(p.get(k).get(0));
			}
		}
		return surface("INERT");
	}

	/** key = value list pairs of a record; strings unquoted, keys upper case without subscripts. */
	static Map<String, List<String>> params(String body) {
		Map<String, List<String>> p = new LinkedHashMap<>();
		Matcher m = Pattern.compile("([A-Za-z_][A-Za-z_0-9]*)(\\([^)]*\\))?\\s*=").matcher(body);
		List<int[]> keys = new ArrayList<>();
		List<String> names = new ArrayList<>();
		while (m.find()) {
			if (!inQuotes(body, m.start())) {
				keys.add(new int[] { m.start(), m.end() });
				names.add(m.group(1).toUpperCase());
			}
		}
		for (int i = 0; i < keys.size(); ++i) {
			String val = body.substring(keys.get(i)[1], i + 1 < keys.size() ? keys.get(i + 1)[0] : body.length());
			List<String> vals = new ArrayList<>();
			Matcher v = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,\\s]+)").matcher(val);
			while (v.find()) {
				vals.add(v.group(1) != null ? v.group(1) : v.group(2) != null ? v.group(2) : v.group(3));
			}
			p.put(names.get(i), vals);
		}
		return p;
	}

	private static boolean inQuotes(String s, int pos) {
		char q = 0;
		for (int i = 0; i < pos; ++i) {
			char c = s.charAt(i);
			if (q == 0 && (c == '\'' || c == '"')) {
				q = c;
			} else if (c == q) {
				q = 0;
			}
		}
		return q != 0;
	}

	private static String str(Map<String, List<String>> p, String key, String def) {
		List<String> v = p.get(key);
		return v == null || v.isEmpty() ? def : v.get(0);
	}

	private static double[] nums(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		if (v == null || v.size() < 6) {
			return null;
		}
		double[] d = new double[6];
		for (int i = 0; i < 6; ++i) {
			d[i] = Double.parseDouble(v.get(i).replace('d', 'e').replace('D', 'e'));
		}
		return d;
	}

	/** RGB=r,g,b or COLOR='NAME' of a record, or null. */
	static Color color(Map<String, List<String>> p) {
		List<String> rgb = p.get("RGB");
		if (rgb != null && rgb.size() >= 3) {
			return new Color(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2)));
		}
		String name = str(p, "COLOR", null);
		if (name != null) {
			try {
				return (Color) Color.class.getField(name.toUpperCase().replace(' ', '_')).get(null);
			} catch (ReflectiveOperationException e) {
				return Color.GRAY;
			}
		}
		return null;
	}

	/** XB (x0,x1,y0,y1,z0,z1) as {minX,minY,minZ,maxX,maxY,maxZ}. */
	static double[] box(double[] xb) {
		return new double[] { Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5]),
				Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5]) };
	}

	/** The boxes covering what of boxes lies outside hole. */
	static List<double[]> subtract(List<double[]> boxes, double[] hole) {
		List<double[]> out = new ArrayList<>();
		for (double[] b : boxes) {
			boolean overlap = true;
			for (int a = 0; a < 3; ++a) {
				overlap &= hole[a] < b[a + 3] && hole[a + 3] > b[a];
			}
			if (!overlap) {
				out.add(b);
				continue;
			}
			double[] rest = b.clone();
			for (int a = 0; a < 3; ++a) {
				if (rest[a] < hole[a]) {
					double[] piece = rest.clone();
					piece[a + 3] = hole[a];
					out.add(piece);
					rest[a] = hole[a];
				}
				if (rest[a + 3] > hole[a + 3]) {
					double[] piece = rest.clone();
					piece[a] = hole[a + 3];
					out.add(piece);
					rest[a + 3] = hole[a + 3];
				}
			}
		}
		return out;
	}

	/** The four corners of a box that is flat in one axis, counter-clockwise seen from +axis; null if not flat. */
	static PyroPoint3d[] flatLoop(double[] b) {
		for (int a = 0; a < 3; ++a) {
			if (b[a] == b[a + 3]) {
				int u = (a + 1) % 3, v = (a + 2) % 3;
				double[][] uv = { { b[u], b[v] }, { b[u + 3], b[v] }, { b[u + 3], b[v + 3] }, { b[u], b[v + 3] } };
				PyroPoint3d[] loop = new PyroPoint3d[4];
				for (int i = 0; i < 4; ++i) {
					double[] p = new double[3];
					p[a] = b[a];
					p[u] = uv[i][0];
					p[v] = uv[i][1];
					loop[i] = new PyroPoint3d(p[0], p[1], p[2]);
				}
				return loop;
			}
		}
		return null;
	}

	static class Surface implements IPyroSurface {
		final String name;
		final Map<Prop<?>, Object> attrs = new LinkedHashMap<>();

		Surface(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public double[] getDimensions() {
			return null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getAttribute(Prop<T> prop) {
			return (T) attrs.get(prop);
		}
	}

	static class Props implements IPyroPrimProps {
		final Color color;
		final IPyroSurface surf;

		Props(Color color, IPyroSurface surf) {
			this.color = color;
			this.surf = surf;
		}

		@Override
		public Type getType() {
			return Type.FACE;
		}

		@Override
		public Color getColor() {
			return color;
		}

		@Override
		public double getPointSize() {
			return 1;
		}

		@Override
		public double getEdgeWidth() {
			return 1;
		}

		@Override
		public int getEdgeStipple() {
			return 0xFFFF;
		}

		@Override
		public IPyroSurface getMaterial() {
			return surf;
		}
	}

	/** A box (type 4), a polygon (type 5) or a container of boxes (type 1). */
	static class Geom implements IPyroGeom {
		final int type;
		final PyroPoint3d[] corners;
		final PyroPoint3d[][] loops;
		final List<IPyroGeom> children;

		Geom(double[] b) {
			type = 4;
			corners = new PyroPoint3d[] { new PyroPoint3d(b[0], b[1], b[2]), new PyroPoint3d(b[3], b[4], b[5]) };
			loops = new PyroPoint3d[0][];
			children = Collections.emptyList();
		}

		Geom(PyroPoint3d[][] loops) {
			type = 5;
			this.loops = loops;
			List<PyroPoint3d> all = new ArrayList<>();
			for (PyroPoint3d[] l : loops) {
				all.addAll(Arrays.asList(l));
			}
			corners = bounds(all);
			children = Collections.emptyList();
		}

		Geom(List<IPyroGeom> parts) {
			type = 1;
			children = parts;
			loops = new PyroPoint3d[0][];
			List<PyroPoint3d> all = new ArrayList<>();
			for (IPyroGeom g : parts) {
				all.addAll(Arrays.asList(g.getBoundingBox()));
			}
			corners = bounds(all);
		}

		private static PyroPoint3d[] bounds(List<PyroPoint3d> pts) {
			double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
					-Double.MAX_VALUE };
			for (PyroPoint3d p : pts) {
				b[0] = Math.min(b[0], p.x);
				b[1] = Math.min(b[1], p.y);
				b[2] = Math.min(b[2], p.z);
				b[3] = Math.max(b[3], p.x);
				b[4] = Math.max(b[4], p.y);
				b[5] = Math.max(b[5], p.z);
			}
			return new PyroPoint3d[] { new PyroPoint3d(b[0], b[1], b[2]), new PyroPoint3d(b[3], b[4], b[5]) };
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public int getSubType() {
			return 0;
		}

		@Override
		public int getNumPrims() {
			if (type == 1) {
				int n = 0;
				for (IPyroGeom g : children) {
					n += g.getNumPrims();
				}
				return n;
			}
			return type == 4 ? BOX_PRIMS : 1;
		}

		@Override
		public PyroPoint3d[] getCorners() {
			return corners;
		}

		@Override
		public PyroPoint3d[] getBoundingBox() {
			return corners;
		}

		@Override
		public PyroPoint3d[][] getLoops() {
			return loops;
		}

		@Override
		public PyroPoint3d[] getVerts() {
			return new PyroPoint3d[0];
		}

		@Override
		public int[] getIndices() {
			return new int[0];
		}

		@Override
		public Collection<IPyroGeom> getChildren() {
			return children;
		}
	}

	static class Node implements IPyroGeomNode {
		final IPyroGeom geom;

		Node(IPyroGeom geom) {
			this.geom = geom;
		}

		@Override
		public IPyroGeomNode[] getChildren() {
			return new IPyroGeomNode[0];
		}

		@Override
		public IPyroGeom getGeom() {
			return geom;
		}

		@Override
		public double[] getTransform() {
			return IDENTITY.clone();
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T[][] getElements(double[] xformST, Elem<T> elem, List<IPyroPrimProps> props) {
			return (T[][]) Array.newInstance(Array.newInstance(elem.type, 0).getClass(), geom.getNumPrims());
		}

		@Override
		public Map<String, PyroPoint2d[][]> getUVElements(double[] xformST, List<IPyroPrimProps> props) {
			return Collections.emptyMap();
		}
	}

	static class Src implements IPyroGeomSrc {
		final int type;
		final String name;
		final Node root;
		final IPyroSurface[] surfs;
		final IPyroPrimProps[] props;

		Src(int type, String name, IPyroGeom geom, IPyroSurface[] surfs, Color color) {
			this.type = type;
			this.name = name;
			this.root = new Node(geom);
			this.surfs = surfs;
			IPyroSurface s = surfs.length > 0 ? surfs[0] : null;
			Color c = color != null ? color
					: s != null && s.getAttribute(IPyroSurface.DIFFUSE_COLOR) != null
							? s.getAttribute(IPyroSurface.DIFFUSE_COLOR) : Color.LIGHT_GRAY;
			this.props = type == 5 ? new IPyroPrimProps[0] : new IPyroPrimProps[] { new Props(c, s) };
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Collection<IPyroGeomSrc> getChildren() {
			return Collections.emptyList();
		}

		@Override
		public IPyroGeomNode getGeomRoot() {
			return root;
		}

		@Override
		public IPyroPrimProps[] getPrimProps() {
			return props;
		}

		@Override
		public IPyroSurface[] getSurfaces() {
			return surfs;
		}
	}
}
