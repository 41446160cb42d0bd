/*
 * Builds a small two-floor egress model by hand, writes it with MerlinIO and reads it back. The
 * test then checks that no warnings come back and that the copy matches the original field by
 * field. A second test checks that garbage, empty, non-model, truncated and missing files end in
 * an IOException, and that a serialized JDK class is refused with InvalidClassException. The deep
 * comparison same() walks both object graphs in step. It pairs each original object with its copy
 * in an identity map, so shared references and cycles are checked instead of being followed again,
 * and check() records each mismatch as a path string.
 */
package merlin.io;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.Wait;
import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;

public class MerlinIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A rectangle from x0 to x1 in x and from 0 to 4 in y, at height z, given as four corner
	 * points.
	 */
	static EgressRoom room(String name, double x0, double x1, double z) {
		return new EgressRoom(name, RoomUtil.newPolygonModel(new Point3d[] {new Point3d(x0, 0, z), new Point3d(x1, 0, z), new Point3d(x1, 4, z), new Point3d(x0, 4, z)}), 0);
	}

	/** A model with two floors, rooms joined by doors, profiles, behaviours, occupants, a source and a group template. */
	public static MerlinData model() {
		MerlinData md = new MerlinData(true);
		Floor f1 = md.floors.getActive();
		// Room02 is placed at z = 4 so that it lies on this second floor; Room00 and Room01 go on
		// the active floor.
		Floor f2 = new Floor("Floor 4m", SIUS.newud(4, 0));
		md.floors.add(f2);
		EgressRoom r1 = room("Room00", 0, 5, 0), r2 = room("Room01", 5, 10, 0), r3 = room("Room02", 0, 5, 4);
		f1.add(r1);
		f1.add(r2);
		f2.add(r3);
		// Door00 at x = 5 lies on the edge that Room00 and Room01 share. Door01 at x = 10 lies on
		// Room01's outer edge and has null as its second room.
		EgressDoor d1 = new EgressDoor("Door00", false, r1, r2, new DoorGeom(new Point3d(5, 1, 0), new Point3d(5, 2, 0)));
		EgressDoor exit = new EgressDoor("Door01", false, r2, null, new DoorGeom(new Point3d(10, 1, 0), new Point3d(10, 2, 0)));
		f1.add(d1);
		f1.add(exit);

		OccProfile def = md.profiles.getMembers().get(0);
		// Slow starts as a copy of the default profile, is renamed, and gets a uniform speed curve
		// between 0.5 and 0.8.
		OccProfile slow = new OccProfile(def);
		slow.setName("Slow");
		slow.setProperty(OccProfile.PROP_MAXVEL, new UniformCurve(SIUS.newud(0.5, 5), SIUS.newud(0.8, 5)));
		md.profiles.add(slow);

		Behavior exits = md.behaviors.getMembers().get(0);
		Behavior toSlow = new Behavior("To Slow", new ConstantCurve(SIUS.newud(3, 1)), new Wait(new ConstantCurve(SIUS.newud(5, 1))));
		toSlow.add(new ChangeProfile(new Urn<>(slow)));
		toSlow.add(new GotoExits(Collections.singleton(exit)));
		// Switch chooses between the first behaviour and To Slow, so behaviours, profiles and
		// doors refer to one another, and the read copy must keep these shared references.
		Behavior change = new Behavior("Switch", new ChangeBehavior(new Urn<>(exits, toSlow)));
		change.add(new GotoRooms(Collections.singleton(r1), null));
		md.behaviors.add(toSlow);
		md.behaviors.add(change);

		// Occupants point at profiles and behaviours of the model, so after reading, these fields
		// must point at the read copies, which same() checks through its identity map.
		md.agents.add(new EgressAgent("Occupant00", new Point3d(1, 1, 0), def, change));
		md.agents.add(new EgressAgent("Occupant01", new Point3d(6, 1, 0), slow, toSlow));

		OccSourceObj src = new OccSourceObj("Source00", r1);
		src.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(def, slow));
		src.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<>(toSlow));
		md.occSources.add(src);
		md.occSources.add(new OccSourceObj("Source01", exit));
		OccGroupTypeObj tmpl = new OccGroupTypeObj();
		tmpl.setName("Pairs");
		tmpl.setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(2, org.jscience.physics.units.Unit.ONE)));
		tmpl.setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, true);
		// The profile data map is keyed by the Slow profile, and its value is built from tmpl
		// itself, which gives the graph a cycle back to the template.
		tmpl.setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, Collections.singletonMap(slow, new OccGroupTypeObj.GroupCreationDataObj(tmpl)));
		md.occGroupTypes.add(tmpl);

		md.simParams.runTimeMax = new UnitDouble(30, org.jscience.physics.units.NonSI.MINUTE);
		md.simParams.useAdvancedProfileSpeeds = true;
		md.updateTopology();
		return md;
	}

	/** The object of the class with the name, anywhere in the model. */
	public static <T> T named(MerlinData md, Class<T> c, String name) {
		// An OccProfile's name is taken through its own getName; any other object is cast to
		// INamed. When nothing matches, the AssertionError carries the name that was looked for.
		for (T t : md.allObjs(c))
			if (name.equals(t instanceof OccProfile ? ((OccProfile) t).getName() : ((merlin.data.INamed) t).getName())) return t;
		throw new AssertionError(name);
	}

	@Test
	public void savedModelOpensEqual() throws Exception {
		MerlinData md = model();
		File f = tmp.newFile("m.pth");
		MerlinIO.writeModel(f.getPath(), md);
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			// A Java serialization stream starts with a 2-byte magic and a 2-byte version, then a
			// block-data tag and a 1-byte length. So the next int is the first int the writer put
			// out, which must be the current format number.
			in.skipBytes(4 + 2); // stream header, block data tag and length
			assertEquals(MerlinIO.Version.curr().num, in.readInt());
		}
		// The last argument is a callback that ignores what it is given.
		MerlinIO.OpenResult res = new MerlinIO().openModel(null, f.getPath(), p -> {});
		MerlinData back = res.data;
		assertTrue(res.warnings.getWarnings().toString(), res.warnings.isEmpty());
		assertFalse(back.modified);
		assertEquals(md.simParams, back.simParams);
		List<String> diffs = new ArrayList<>();
		// The identity map starts empty, and diffs gathers every mismatch so that the failure
		// message lists all of them.
		same(md, back, "model", new IdentityHashMap<>(), diffs);
		assertEquals(Collections.emptyList(), diffs);
	}

	@Test
	public void notAModelIsIOException() throws Exception {
		File garbage = tmp.newFile("garbage.pth");
		try (FileOutputStream o = new FileOutputStream(garbage)) {
			// garbage holds plain text, empty holds zero bytes, string holds a valid stream whose
			// only object is a String, cut is a real model cut to half its bytes, and missing.pth
			// does not exist. fail() throws an AssertionError, which the IOException catch does
			// not swallow.
			o.write("not a model".getBytes());
		}
		File empty = tmp.newFile("empty.pth");
		File string = tmp.newFile("string.pth");
		try (MerlinOOS o = new MerlinOOS(new FileOutputStream(string))) {
			o.writeObject("a string");
		}
		File cut = tmp.newFile("cut.pth");
		MerlinIO.writeModel(cut.getPath(), model());
		byte[] b = java.nio.file.Files.readAllBytes(cut.toPath());
		java.nio.file.Files.write(cut.toPath(), Arrays.copyOf(b, b.length / 2));
		for (File f : new File[] {garbage, empty, string, cut, new File(tmp.getRoot(), "missing.pth")}) {
			try {
				new MerlinIO().openModel(null, f.getPath(), p -> {});
				fail(f.getName() + " opened");
			} catch (java.io.IOException e) {
				// expected
			}
		}
		// a class that no model holds is refused before it is made
		File foreign = tmp.newFile("foreign.pth");
		try (MerlinOOS o = new MerlinOOS(new FileOutputStream(foreign))) {
			// URI is a serializable JDK class. InvalidClassException is a subclass of IOException,
			// so the narrower catch here proves that this exact refusal happened.
			o.writeObject(java.net.URI.create("file:/plan.pth"));
		}
		try {
			new MerlinIO().openModel(null, foreign.getPath(), p -> {});
			fail("foreign.pth opened");
		} catch (java.io.InvalidClassException e) {
			// expected
		}
	}

	// ---- deep comparison of two object graphs (fields, collections by content, model cross references kept)

	static boolean same(Object a, Object b, String path, IdentityHashMap<Object, Object> seen, List<String> diffs) throws IllegalAccessException {
		// Two nulls match; one null against an object is a difference.
		if (a == null || b == null) return check(a == b, path + ": " + a + " / " + b, diffs);
		// An object already paired must meet the very copy it was paired with, which checks shared
		// references and stops cycles.
		if (seen.containsKey(a)) return check(seen.get(a) == b, path + ": reference to another object", diffs);
		if (a.getClass() != b.getClass()) return check(false, path + ": " + a.getClass() + " / " + b.getClass(), diffs);
		Class<?> c = a.getClass();
		// JDK values such as String or Double, UnitDouble, units and enums are compared with
		// equals. JDK collections, maps and entries fall through and are compared by content, and
		// other classes, such as Point3d, are compared field by field.
		if (c.getName().startsWith("java.") && !(a instanceof Collection || a instanceof Map || a instanceof Map.Entry) || a instanceof UnitDouble
				|| a instanceof org.jscience.physics.units.Unit || c.isEnum())
			return check(a.equals(b), path + ": " + a + " / " + b, diffs);
		// The pair is recorded before any descent, so a cycle that leads back to a finds b in the
		// map.
		seen.put(a, b);
		if (c.isArray()) {
			int n = java.lang.reflect.Array.getLength(a);
			// Arrays compare length first, then element by element, and stop at the first element
			// that differs.
			if (!check(n == java.lang.reflect.Array.getLength(b), path + ": length", diffs)) return false;
			for (int i = 0; i < n; i++)
				if (!same(java.lang.reflect.Array.get(a, i), java.lang.reflect.Array.get(b, i), path + "[" + i + "]", seen, diffs)) return false;
			return true;
		}
		// Maps are compared as lists of entries in the order their entry sets iterate, so the same
		// content in a different order counts as a difference.
		if (a instanceof Map) return same(new ArrayList<>(((Map<?, ?>) a).entrySet()), new ArrayList<>(((Map<?, ?>) b).entrySet()), path, seen, diffs);
		if (a instanceof Map.Entry)
			return same(((Map.Entry<?, ?>) a).getKey(), ((Map.Entry<?, ?>) b).getKey(), path + ".key", seen, diffs)
					&& same(((Map.Entry<?, ?>) a).getValue(), ((Map.Entry<?, ?>) b).getValue(), path + ".value", seen, diffs);
		if (a instanceof Collection) return same(((Collection<?>) a).toArray(), ((Collection<?>) b).toArray(), path, seen, diffs);
		boolean ok = true;
		// Fields are read from the class and from every superclass. Static and transient fields
		// are skipped, since serialization does not carry them.
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
				f.setAccessible(true);
				// ok is combined with &=, so the walk goes on after a field that differs and every
				// differing field is reported.
				ok &= same(f.get(a), f.get(b), path + "." + f.getName(), seen, diffs);
			}
		return ok;
	}

	/**
	 * Returns ok unchanged and adds the message only when ok is false.
	 */
	static boolean check(boolean ok, String msg, List<String> diffs) {
		if (!ok) diffs.add(msg);
		return ok;
	}
}
