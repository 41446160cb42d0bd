package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.vecmath.Point3d;
import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import org.junit.Test;
import thunderheadeng.geometry.nmt.Model;

public class InfernoGeomBuilderTest extends SimFixture {
	/** A pillar ([6.5,8.5]x[0.5,4.5]) cut out of room 2 stays out of the navigation mesh: the occupant at (4.5,2.5)
	 * walks through the door's end (5,2) round the pillar's corners to the exit's middle (10,2.5), not straight on. */
	@Test
	public void meshKeepsHoles() throws Exception {
		MerlinData data = SimFixture.model(SimFixture.p(4.5, 2.5));
		Model m = new Model();
		// The second ring is the pillar's hole inside the room's outer ring.
		m.addFace(new Point3d[][] {{SimFixture.p(5, 0), SimFixture.p(10, 0), SimFixture.p(10, 5), SimFixture.p(5, 5)},
			{SimFixture.p(6.5, 0.5), SimFixture.p(8.5, 0.5), SimFixture.p(8.5, 4.5), SimFixture.p(6.5, 4.5)}}, new int[] {0});
		// The geometry swap and the topology update happen inside one write.
		data.beginWrite();
		SimFixture.s_room2.setModel(m);
		data.updateTopology();
		data.endWrite();
		MerlinApp app = AppFixture.app();
		data.filename = new File(tmp.getRoot(), "m.pth").getPath();
		SimFixture.simulate(app, data);
		String summary = SimFixture.read(new File(tmp.getRoot(), "m_summary.txt"));
		// The largest exit time in the summary, in seconds.
		Matcher t = Pattern.compile("max ([0-9.]+) s").matcher(summary);
		assertTrue(summary, t.find());
		// sqrt(8) from (4.5,2.5) to the corner (6.5,0.5), then 2 along the pillar to (8.5,0.5),
		// then 2.5 to (10,2.5). That is about 7.33 m, or 6.16 s at 1.19 m/s. A straight walk would
		// be only 5.5 m.
		assertEquals((Math.sqrt(8) + 2 + 2.5) / 1.19, Double.parseDouble(t.group(1)), 0.05);
	}
}
