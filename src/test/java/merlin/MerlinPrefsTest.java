/*
 * Checks that preferences written to the program-wide and per-user files are read back, with user
 * values taking precedence over program-wide ones and keys set in neither giving defaults. Also
 * checks that unit-bearing values convert between units. Tests point appdata.dir and install.dir
 * at temporary folders and install an alternate preference store. The After method removes the
 * store and restores both properties, so later tests see the JVM's original settings.
 */
package merlin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;

public class MerlinPrefsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test object is built, before any test changes them; null means the
	 * property was unset and is cleared again.
	 */
	private final String d_appData = System.getProperty("appdata.dir"), d_install = System.getProperty("install.dir");

	@After
	public void uninstall() {
		MerlinPrefs.installAlternate(null);
		restore("appdata.dir", d_appData);
		restore("install.dir", d_install);
	}

	static void restore(String key, String val) {
		if (val == null) System.clearProperty(key);
		else System.setProperty(key, val);
	}

	@Test
	public void prefsAreSavedAndReadBack() throws Exception {
		System.setProperty("appdata.dir", tmp.newFolder("user").getPath());
		System.setProperty("install.dir", tmp.newFolder("install").getPath());
		// With both folders empty there is no file to load, so an IOException is required.
		try {
			MerlinApp.loadAppPreferences();
			fail("loaded preferences from no file");
		} catch (java.io.IOException e) {
			// expected
		}
		// the program-wide defaults, then the user's preferences set through MerlinPrefs
		TeciProps program = new TeciProps();
		program.set(MerlinPrefs.DISPLAY_FACE_ERROR, 0.5);
		program.set(MerlinPrefs.SCENE_SHADERS, false);
		// The program-wide file sets face error 0.5 and turns shaders off. The user file later
		// overrides face error with 0.2 but leaves shaders alone, and the reads below tell the two
		// apart.
		program.save(new FileOutputStream(Application.getPrefsProgramDataFilename("Pathfinder")));
		MerlinPrefs.installAlternate(new TeciProps());
		MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, "/home/u/lib.pthlib");
		MerlinPrefs.set(MerlinPrefs.CHECK_VERSION_STARTUP, false);
		// 3 inches, stored in feet, is 0.25 ft, read back as 0.0762 m (3 × 0.0254).
		MerlinPrefs.set(MerlinPrefs.DISPLAY_EDGE_ERROR, new UnitDouble(3, NonSI.INCH), NonSI.FOOT);
		MerlinPrefs.set(MerlinPrefs.DISPLAY_FACE_ERROR, 0.2);
		MerlinPrefs.save();
		File f = new File(Application.getPrefsFilename("Pathfinder"));
		f.getParentFile().mkdirs();
		MerlinPrefs.instance().save(new FileOutputStream(f));

		// Reinstalls the store loaded from the two files, so the reads below come from disk, not
		// from the values set above.
		MerlinPrefs.installAlternate(MerlinApp.loadAppPreferences());
		assertEquals("/home/u/lib.pthlib", MerlinPrefs.getString(MerlinPrefs.LIB_DLG_LAST_LIB));
		assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
		assertEquals(0.0762, MerlinPrefs.getUnitDouble(MerlinPrefs.DISPLAY_EDGE_ERROR, NonSI.FOOT).getValue(SI.METER), 1e-12);
		assertEquals(MerlinPrefs.Version.VER_0002, MerlinPrefs.getVersion());
		assertEquals(0.2, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR), 0);
		assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.SCENE_SHADERS));
		// keys in neither file give the defaults
		assertTrue(MerlinPrefs.getBoolean(MerlinPrefs.MESH_OPTIMIZATION));
		assertNull(MerlinPrefs.getString(MerlinPrefs.OPEN_DIR_PREF));
		assertEquals("SI", MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP));
		// an unknown preferences version counts as the first
		MerlinPrefs.set(MerlinPrefs.VERSION, 7);
		assertEquals(MerlinPrefs.Version.VER_0000, MerlinPrefs.getVersion());
	}

	@Test
	public void unitsConvert() {
		SimParams sp = new SimParams();
		// SimParams defaults: 0.0254 m is one inch, which is 1/12 ft.
		assertEquals(0.0254, sp.maxTrimError.getValue(SI.METER), 1e-12);
		assertEquals(1 / 12.0, sp.maxTrimError.getValue(NonSI.FOOT), 1e-12);
		assertEquals(0.15, sp.doorBoundaryLayer.getValue(SI.METER), 1e-12);
		// 60 minutes, that is 3600 s.
		assertEquals(60, sp.runTimeMax.getValue(NonSI.MINUTE), 1e-9);
		assertEquals(0.195, sp.hypoxiaLimit.getValue(Unit.ONE), 1e-12);
		// Type 7 is the angle type, degrees even in SI: 90 degrees is π/2 rad.
		assertEquals(Math.PI / 2, SIUS.newud(90, 7).getValue(SI.RADIAN), 1e-12);
		// the person rate unit: 1 pers/s is 60 pers/min, and the unit formed anew is the flow rate type's
		Unit<?> perMin = Unit.ONE.alternate("pers").divide(NonSI.MINUTE);
		assertEquals(60, new UnitDouble(1, OccSourceObj.FLOWRATE_UNIT).getValue(perMin), 1e-9);
		assertEquals(8, UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND)));
		// Units of different dimensions must refuse to convert with a runtime exception.
		try {
			new UnitDouble(1, SI.METER).getValue(SI.SECOND);
			fail("metres converted to seconds");
		} catch (RuntimeException e) {
			// expected
		}
	}
}
