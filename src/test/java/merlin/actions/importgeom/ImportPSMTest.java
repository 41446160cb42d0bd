/*
 * Imports a small FDS input and checks the geometry, materials and undo steps it produces in the
 * shared application's model. Each test calls New.reset, writes the FDS text into the temporary
 * folder and passes the path to Import.importFile, which returns the new scene group. The helpers
 * then read that group. The obstructions sit under its first member and the grid boundaries under
 * its second. Volumes, triangle areas, orientation elements and written loops are recomputed from
 * the geometry and compared with figures worked out by hand from the XB coordinates.
 */
package merlin.actions.importgeom;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point3d;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.actions.Open;
import merlin.actions.Save;
import merlin.actions.Undo;
import merlin.actions.WriteVis;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.scene3d.geom.IMatAttrs;

/** File > Import of FDS input through Import.importFile, ImportPSM and PyroGeomConverter. */
public class ImportPSMTest {
	/**
	 * Gives each test an empty directory, removed afterwards, so the written .fds, .pth and .geom
	 * files never collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two unit-cube meshes share the x=1 face. Block is 0.2 x 0.2 x 0.3 = 0.012 m3. Wall is 0.2 x
	 * 1 x 1 = 0.2 m3 and meets the hole over x 1.4–1.6, y 0.4–0.6 and z 0–0.5, which is 0.02 m3.
	 * Door lies on M1's x=0 side with area 0.4 x 0.6 = 0.24, and Fire lies on its floor with area
	 * 0.2 x 0.2 = 0.04. The Wall record runs over two lines.
	 */
	static final String FDS = "&HEAD CHID='t' /\n"
			+ "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
			+ "&MESH ID='M2', IJK=10,10,10, XB=1,2,0,1,0,1 /\n"
			+ "&SURF ID='WALL', RGB=200,100,50 /\n"
			+ "&SURF ID='BURNER', COLOR='RED', HRRPUA=100. /\n"
			+ "&OBST ID='Block', XB=0.2,0.4,0.2,0.4,0.0,0.3, SURF_ID='WALL' /\n"
			+ "&OBST ID='Wall',\n      XB=1.4,1.6,0.0,1.0,0.0,1.0, SURF_ID='WALL' /\n"
			+ "&HOLE XB=1.3,1.7,0.4,0.6,0.0,0.5 /\n"
			+ "&VENT ID='Door', XB=0.0,0.0,0.2,0.6,0.0,0.6, SURF_ID='OPEN' /\n"
			+ "&VENT ID='Fire', XB=0.6,0.8,0.6,0.8,0.0,0.0, SURF_ID='BURNER' /\n"
			+ "&TAIL /\n";

	/**
	 * Uses TemporaryFolder.newFile, which throws IOException if the name already exists, so each
	 * name is written at most once per test.
	 */
	private File write(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Matches a member whose toString or getName equals the name and returns the first found; a
	 * null result makes the caller's cast and call fail the test.
	 */
	private static ICompElement child(Composite<?> c, String name) {
		for (ICompElement e : c.getDeepMembers(ICompElement.class))
			if (name.equals(e.toString()) || (e instanceof merlin.data.NamedMerlinObj && name.equals(((merlin.data.NamedMerlinObj) e).getName())))
				return e;
		return null;
	}

	/**
	 * Searches nested material groups too and matches the exact name; returns null when no
	 * material has it.
	 */
	private static Material material(MerlinData data, String name) {
		for (Material m : data.materials.getDeepMembers(Material.class))
			if (m.getName().equals(name))
				return m;
		return null;
	}

	/** Summed volume of the boxes of an imported obstruction, and how many boxes. */
	private static double[] boxes(ImportedGeom g) {
		// Breaks the imported geometry down into its axis-aligned boxes.
		List<AABoxGeom> bs = GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), AABoxGeom.class);
		double v = 0;
		for (AABoxGeom b : bs)
			v += (b.max.x - b.min.x) * (b.max.y - b.min.y) * (b.max.z - b.min.z);
		// The box count is returned as a double so both figures fit in one array; a count above
		// one shows the hole split the wall.
		return new double[] { v, bs.size() };
	}

	/** Summed area of the triangles of the faces in a grid's group, and how many faces. */
	private static double[] area(Composite<?> grid) {
		double a = 0;
		int n = 0;
		// Counts one face for each ImportedGeom under the grid, whatever number of meshes it
		// holds.
		for (ImportedGeom g : grid.getDeepMembers(ImportedGeom.class)) {
			++n;
			for (Mesh m : GeomUtil.<Mesh>explode(g.getGeom().flatten().getLocalGeom(), Mesh.class))
				for (int i = 0; i + 2 < m.indices.length; i += 3)
					a += area(m.verts[m.indices[i]], m.verts[m.indices[i + 1]], m.verts[m.indices[i + 2]]);
		}
		return new double[] { a, n };
	}

	/**
	 * Gets the area as half the length of the cross product of two edges. For (0,0,0), (1,0,0),
	 * (0,1,0) the cross product is (0,0,1), so the area is 0.5.
	 */
	private static double area(Point3d a, Point3d b, Point3d c) {
		javax.vecmath.Vector3d u = new javax.vecmath.Vector3d(), v = new javax.vecmath.Vector3d(), w = new javax.vecmath.Vector3d();
		u.sub(b, a);
		v.sub(c, a);
		w.cross(u, v);
		return w.length() / 2;
	}

	/** The orientation elements of the imported geometry, as the program looks them up. */
	private static List<Object> orients(MerlinData data) {
		// Holds one entry per imported geometry in scene order, null where the element is absent,
		// so two lists compare entry by entry.
		List<Object> l = new ArrayList<>();
		for (ImportedGeom g : data.sceneGeom.getDeepMembers(ImportedGeom.class))
			l.add(g.getGeom().getLocalElements().get(Elements.ORIENT));
		return l;
	}

	/** The loops of each object of an imported-geometry file, by object name. */
	private static Map<String, List<Point3d[]>> loops(File f) throws IOException {
		// Keeps the objects in file order. Any loop line must follow an object line, since it is
		// added to the current object's list.
		Map<String, List<Point3d[]>> objs = new LinkedHashMap<>();
		List<Point3d[]> cur = null;
		for (String line : Files.readAllLines(f.toPath())) {
			String[] w = line.split(" ");
			if (w[0].equals("object"))
				objs.put(line.split("\"")[1], cur = new ArrayList<>());
			else if (w[0].equals("loop")) {
				// Word 1 gives the point count; point i takes words 2+3i to 4+3i, so point 1 is
				// words 5, 6 and 7.
				Point3d[] l = new Point3d[Integer.parseInt(w[1])];
				for (int i = 0; i < l.length; i++)
					l[i] = new Point3d(Double.parseDouble(w[2 + 3 * i]), Double.parseDouble(w[3 + 3 * i]), Double.parseDouble(w[4 + 3 * i]));
				cur.add(l);
			}
		}
		return objs;
	}

	@Test
	public void importFds() throws Exception {
		MerlinApp app = AppFixture.app();
		MerlinData data = app.getData();
		New.reset(data);
		// Takes the baseline counts after the reset, so the later checks stay relative to whatever
		// a new model already holds.
		int geoms = data.sceneGeom.size(), mats = data.materials.getDeepMembers(Material.class).size();
		File f = write("t.fds", FDS);

		GeomComposite<ICompElement> group = Import.importFile(app, data, f.getPath());

		assertEquals(geoms + 1, data.sceneGeom.size());
		// The import appends its group as the last scene member.
		assertSame(group, data.sceneGeom.getMembers().get(data.sceneGeom.size() - 1));
		assertEquals("t.fds", group.getName());
		// obstructions and the closed vent, not the open one
		Composite<?> obsts = (Composite<?>) group.getMembers().get(0);
		List<String> names = new ArrayList<>();
		for (ImportedGeom g : obsts.getDeepMembers(ImportedGeom.class))
			names.add(g.getName());
		// Only the three named elements remain, in the order of the input.
		assertEquals(java.util.Arrays.asList("Block", "Wall", "Fire"), names);
		// the wall has the hole cut: 0.2 m3 less 0.2 x 0.2 x 0.5
		double[] wall = boxes((ImportedGeom) child(obsts, "Wall"));
		// 0.2 less the 0.02 m3 removed by the hole gives 0.18.
		assertEquals(0.18, wall[0], 1e-9);
		assertTrue(wall[1] > 1);
		assertEquals(0.012, boxes((ImportedGeom) child(obsts, "Block"))[0], 1e-9);
		// grid boundaries: five outer faces a grid (the shared face is inside); the vents cut out of M1's wall (a notch at the floor) and floor (a hole)
		Composite<?> grids = (Composite<?>) group.getMembers().get(1);
		double[] m1 = area((Composite<?>) child(grids, "M1")), m2 = area((Composite<?>) child(grids, "M2"));
		// M1 has five unit faces, which is 5 m2, less the door's 0.24 and the fire's 0.04, giving
		// 4.72.
		assertEquals(5 - 0.24 - 0.04, m1[0], 1e-9);
		assertEquals(5, m1[1], 0);
		assertEquals(5, m2[0], 1e-9);
		assertEquals(5, m2[1], 0);
		// one material per surface, with its colour, used by the geometry
		assertEquals(mats + 3, data.materials.getDeepMembers(Material.class).size());
		Material wallMat = material(data, "WALL");
		// An RGB triple becomes the colour directly, while a COLOR name such as RED maps to the
		// matching java.awt.Color constant.
		assertEquals(new Color(200, 100, 50), wallMat.getAttributes().get(IMatAttrs.DIFFUSE_COLOR));
		assertEquals(Color.RED, material(data, "BURNER").getAttributes().get(IMatAttrs.DIFFUSE_COLOR));
		assertNotNull(material(data, "OPEN"));
		assertSame(wallMat, ((ImportedGeom) child(obsts, "Wall")).getMaterials()[0]);

		// a second import maps the surfaces onto the model's materials
		GeomComposite<ICompElement> again = Import.importFile(app, data, f.getPath());
		assertEquals(mats + 3, data.materials.getDeepMembers(Material.class).size());
		assertSame(wallMat, ((ImportedGeom) child(again, "Wall")).getMaterials()[0]);

		// each import is one undo step
		assertTrue(Undo.undo(data));
		assertEquals(geoms + 1, data.sceneGeom.size());
		assertEquals(mats + 3, data.materials.getDeepMembers(Material.class).size());
		assertTrue(Undo.undo(data));
		assertEquals(geoms, data.sceneGeom.size());
		assertEquals(mats, data.materials.getDeepMembers(Material.class).size());
	}

	/** File > Save then File > Open of a model holding imported geometry brings it back, elements found by their keys. */
	@Test
	public void savedAndOpened() throws Exception {
		MerlinApp app = AppFixture.app();
		MerlinData data = app.getData();
		New.reset(data);
		Import.importFile(app, data, write("t.fds", FDS).getPath());
		// Orientations are recorded before saving so they can be compared after reopening.
		List<Object> orients = orients(data);
		assertTrue(orients.contains(Elements.CW));
		data.filename = new File(tmp.getRoot(), "t.pth").getPath();
		assertTrue(Save.saveToFile(null, data, false));

		// The model is reset before opening, so everything checked below comes from the saved
		// file.
		New.reset(data);
		assertTrue(Open.open(null, data, new File(tmp.getRoot(), "t.pth").getPath()));
		Composite<?> group = (Composite<?>) data.sceneGeom.getMembers().get(data.sceneGeom.size() - 1);
		Composite<?> obsts = (Composite<?>) group.getMembers().get(0), grids = (Composite<?>) group.getMembers().get(1);
		assertEquals(0.18, boxes((ImportedGeom) child(obsts, "Wall"))[0], 1e-9);
		assertEquals(5 - 0.24 - 0.04, area((Composite<?>) child(grids, "M1"))[0], 1e-9);
		assertSame(material(data, "WALL"), ((ImportedGeom) child(obsts, "Wall")).getMaterials()[0]);
		// List.equals compares the entries in order, so each orientation must come back equal and
		// in the same place.
		assertEquals(orients, orients(data));
	}

	/** File > Save Imported Geometry file: boxes with their six sides, grid faces with their triangles, where imported. */
	@Test
	public void writtenGeometryFile() throws Exception {
		MerlinApp app = AppFixture.app();
		MerlinData data = app.getData();
		New.reset(data);
		GeomComposite<ICompElement> group = Import.importFile(app, data, write("t.fds", FDS).getPath());
		File f = new File(tmp.getRoot(), "t.geom");
		assertTrue(WriteVis.writeVis(data, f, true));
		Map<String, List<Point3d[]>> objs = loops(f);

		// Block's points should span exactly its XB extents.
		AABox block = new AABox();
		for (Point3d[] l : objs.get("Block"))
			for (Point3d p : l)
				block.add(p);
		// Six loops, one for each side of the box.
		assertEquals(6, objs.get("Block").size());
		assertEquals(new Point3d(0.2, 0.2, 0), block.getMin());
		assertEquals(new Point3d(0.4, 0.4, 0.3), block.getMax());
		// Each box of the split wall contributes six loops, so the loop count is six times the box
		// count.
		assertEquals(6 * boxes((ImportedGeom) child(group, "Wall"))[1], objs.get("Wall").size(), 0);
		double a = 0;
		// M2's five faces are written as objects named "M2 face 1" to "M2 face 5" with triangular
		// loops; their areas add to the five unit faces.
		for (int k = 1; k <= 5; k++)
			for (Point3d[] t : objs.get("M2 face " + k))
				a += area(t[0], t[1], t[2]);
		assertEquals(5, a, 1e-9);
	}

	@Test
	public void refusedAndUnknownFiles() throws Exception {
		MerlinApp app = AppFixture.app();
		MerlinData data = app.getData();
		New.reset(data);
		int geoms = data.sceneGeom.size();
		// The .psm file is refused with an IOException whose message names its format as not
		// public.
		File psm = write("m.psm", "PSM");
		try {
			Import.importFile(app, data, psm.getPath());
			fail("psm imported");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("PyroSim file format is not public"));
		}
		try {
			Import.importFile(app, data, new File(tmp.getRoot(), "missing.fds").getPath());
			fail("missing file imported");
		} catch (IOException e) {
			// reported by Import.run
		}
		// A .stl name holding FDS text gives null and adds nothing.
		assertNull(Import.importFile(app, data, write("m.stl", FDS).getPath()));
		// ImportPSM.read on a .txt name returns the shared EMPTY result.
		assertSame(IImporter.Result.EMPTY, new ImportPSM().read(app, write("m.txt", FDS).getPath(), new thunderheadeng.util.PropertySet()));
		// Refused and failed imports add no geometry and leave no undo step.
		assertEquals(geoms, data.sceneGeom.size());
		assertFalse(Undo.canUndo(data));
	}
}
