/*
 * Checks undo and redo for occupant-source edits. Building a source from a 2 x 2 box is one undo
 * step. Removing template references between Undo.begin and Undo.end is a second step. The test
 * undoes both in reverse order, redoes them, and then shows that a fresh edit after an undo drops
 * the redo steps.
 */
package merlin.builders;

import static org.junit.Assert.*;

import java.util.Collections;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.util.stat.Urn;

public class OccSourceBuilderTest {

	@Test
	public void editsAreUndoneAndRedone() {
		MerlinData md = new MerlinData(true);
		new OccSourceBuilder().build(md, null, new AABoxGeom(new AABox(new Point3d(0, 0, 0), new Point3d(2, 2, 0))));
		assertEquals(1, md.occSources.size());
		OccSourceObj src = md.occSources.getMembers().get(0);
		OccGroupTypeObj tmpl = new OccGroupTypeObj();
		// Adding the template and setting the distribution happen outside begin and end, so they
		// leave no step; that is why only two undos succeed.
		md.occGroupTypes.add(tmpl);
		src.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new Urn<>(tmpl));

		Undo.begin("Remove template");
		OccSourceObj.removeOccGroupTemplatesReferences(md, Collections.singleton(tmpl));
		Undo.end(md);
		assertTrue(src.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights().isEmpty());

		assertTrue(Undo.undo(md));
		assertEquals(Collections.singleton(tmpl), src.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights().keySet());
		assertTrue(Undo.undo(md));
		assertTrue(md.occSources.isEmpty());
		assertFalse(Undo.undo(md));
		assertTrue(Undo.redo(md));
		// Redo restores the same source instance, not a copy made by undo.
		assertSame(src, md.occSources.getMembers().get(0));
		assertTrue(Undo.redo(md));
		assertTrue(src.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights().isEmpty());
		assertFalse(Undo.redo(md));

		// a new edit after an undo drops the steps that could be redone
		assertTrue(Undo.undo(md));
		Undo.begin("Hide");
		// Records the source's state before it is hidden, so undoing restores its visibility.
		Undo.insertUndoEntry_restore(md, src);
		src.setVisible(false);
		Undo.end(md);
		assertFalse(Undo.redo(md));
		assertTrue(Undo.undo(md));
		assertTrue(src.isVisible());
	}
}
