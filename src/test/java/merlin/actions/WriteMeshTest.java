/*
 * Tests the Save actions by building the fixture's two-room model, adding objects under the data's
 * write lock inside an undo step, and starting a file-chooser answer before running each action's
 * UI hook. Each written file is then read back and searched for expected fragments. The second
 * test disables an occupant that a team's assist order names and checks that the input is written
 * without that occupant.
 */
package merlin.actions;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import javax.vecmath.Point3d;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import org.junit.Test;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

public class WriteMeshTest extends SimFixture {
	/** Save Simulator Input, Save Views File and Save Imported Geometry File each write the model to the chosen file. */
	@Test
	public void saveInputViewsAndGeometry() throws Exception {
		MerlinData data = SimFixture.model();
		MerlinApp app = AppFixture.app();
		// The camera location (1, 2, 30) is what the views file check looks for as [1.0,2.0,30.0].
		CameraRecord rec = new CameraRecord();
		rec.loc.set(1, 2, 30);
		// A 2 by 1 quad at z=0, whose four corners the geometry file check expects in order in one
		// loop.
		DisplayGeom quad = new DisplayGeom(GeomNodeUtil.newNode(PolyUtil.newPoly(new Point3d[][] {{SimFixture.p(0, 0), SimFixture.p(2, 0), SimFixture.p(2, 1), SimFixture.p(0, 1)}})),
			new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0)));
		data.beginWrite();
		Undo.begin("views");
		AddObject.add(data, data.cameras, 0, new Camera("Top", rec));
		AddObject.add(data, data.sceneGeom, 0, new ImportedGeom("Slab", quad));
		Undo.end(data);
		data.endWrite();

		// Creating and then deleting the file gives a fresh path in the temporary folder with no
		// file at it.
		File txt = tmp.newFile("in.txt");
		txt.delete();
		// chooseLater polls on its own thread for a showing chooser, so it is started before the
		// action that shows it.
		SimFixture.chooseLater(txt);
		WriteMesh.UI_HOOK.getOp().run(app, data);
		String s = SimFixture.read(txt);
		// Rooms are numbered before doors, so Door01 is node 2 and Exit01 is node 3, the numbers
		// that the doors and exit_door lines use.
		for (String x : new String[] {"[nodes]\n0: \"Room01\" -1, -1\n1: \"Room02\" -1, -1\n2: \"Door01\" -1, -1\n3: \"Exit01\" -1, -1",
				"[doors]\n0: 2 1.0 0 1 - -\n1: 3 1.0 1 - - -", "exit_door 3 7 8", "[navmesh]\n0: 0 open", "\"name\":\"Occupant00\"", "\"loc\":\"4.0 2.5 0.0\""})
			assertTrue(x, s.contains(x));

		File views = new File(tmp.getRoot(), "v_views.json");
		SimFixture.chooseLater(views);
		WriteViews.UI_HOOK.getOp().run(app, data);
		s = SimFixture.read(views);
		assertTrue(s, s.contains("\"name\":\"Top\"") && s.contains("camera_view") && s.contains("[1.0,2.0,30.0]"));

		File geom = new File(tmp.getRoot(), "g.geom");
		SimFixture.chooseLater(geom);
		WriteVis.UI_HOOK.getOp().run(app, data);
		s = SimFixture.read(geom);
		assertTrue(s, s.contains("object \"Slab\"") && s.contains("loop 4 0.0 0.0 0.0 2.0 0.0 0.0 2.0 1.0 0.0 0.0 1.0 0.0"));
	}

	/** A team's assist order may name an occupant that is not simulated (here a disabled one): the input is written
	 * without it. */
	@Test
	public void assistOrderNamingADisabledOccupant() throws Exception {
		MerlinData data = SimFixture.model();
		// The first occupant in the flattened list, which is disabled below while the team's
		// assist order still names it.
		EgressAgent off = data.agents.flatten(EgressAgent.class).iterator().next();
		AssistedEvacTeam team = new AssistedEvacTeam("Team");
		data.beginWrite();
		Undo.begin("team");
		off.setEnabled(false);
		team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, java.util.Arrays.asList(off));
		AddObject.add(data, data.assistedEvacTeams, 0, team);
		AddObject.add(data, data.behaviors, data.behaviors.size(), new Behavior("Wait", new WaitForAssistance(java.util.Collections.singleton(team))));
		Undo.end(data);
		data.endWrite();
		File txt = new File(tmp.getRoot(), "team.txt");
		SimFixture.chooseLater(txt);
		WriteMesh.UI_HOOK.getOp().run(AppFixture.app(), data);
		String s = SimFixture.read(txt);
		assertTrue(s, s.contains("\"name\":\"Occupant01\"") && !s.contains("\"name\":\"Occupant00\""));
	}
}
