/*
 * Tests occupant profiles. A child profile reads a property from its parent until it sets the
 * property itself, and removing the local value returns it to inheriting. Values drawn from a
 * distribution depend on the occupant seed and on the property, not on the Random passed in.
 */
package merlin.data.egress.agents;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import merlin.unitsystem.SIUS;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.UniformCurve;

public class OccProfileTest {

	@Test
	public void childInheritsUntilSetLocally() {
		OccProfile parent = new OccProfile(), child = new OccProfile(parent);
		ICurve fast = new ConstantCurve(SIUS.newud(2, 5)), slow = new ConstantCurve(SIUS.newud(0.5, 5));
		assertSame(OccProfile.PROP_MAXVEL.defVal, child.getProperty(OccProfile.PROP_MAXVEL));
		parent.setProperty(OccProfile.PROP_MAXVEL, fast);
		assertSame(fast, child.getProperty(OccProfile.PROP_MAXVEL));
		// IsLocalProp wraps a property to ask whether the child defines it; it is false while the
		// value only comes from the parent.
		assertEquals(false, child.getProperty(new OccProfile.IsLocalProp<>(OccProfile.PROP_MAXVEL)));
		child.setProperty(OccProfile.PROP_MAXVEL, slow);
		assertSame(slow, child.getProperty(OccProfile.PROP_MAXVEL));
		assertSame(fast, parent.getProperty(OccProfile.PROP_MAXVEL));
		assertTrue(child.isDefinedLocally(OccProfile.PROP_MAXVEL));
		// Resetting the parent leaves the child's local value in place.
		parent.setProperty(OccProfile.PROP_MAXVEL, OccProfile.PROP_MAXVEL.defVal);
		assertSame(slow, child.getProperty(OccProfile.PROP_MAXVEL));
		// remove returns the local value it dropped. The child then falls back through the parent,
		// which now holds the default.
		assertSame(slow, child.remove(OccProfile.PROP_MAXVEL));
		assertSame(OccProfile.PROP_MAXVEL.defVal, child.getProperty(OccProfile.PROP_MAXVEL));
		assertFalse(child.isDefinedLocally(OccProfile.PROP_MAXVEL));
	}

	@Test
	public void distributedValuesAreSeeded() {
		OccProfile p = new OccProfile(new OccProfile());
		p.getProfParent().setProperty(OccProfile.PROP_MAXVEL, new UniformCurve(SIUS.newud(0.5, 5), SIUS.newud(0.8, 5)));
		Random r = new Random();
		// Seed 42 gives the same value again even though the Random differs and r has been
		// advanced. The draw follows the seed, not the generator.
		double first = p.getDistVal(OccProfile.PROP_MAXVEL, r, 42).getValue(SIUS.unit(5));
		r.nextDouble();
		assertEquals(first, p.getDistVal(OccProfile.PROP_MAXVEL, new Random(), 42).getValue(SIUS.unit(5)), 0);
		double min = 1, max = 0;
		// Two hundred fresh seeds must stay within 0.5–0.8 and reach within 0.03 of each end,
		// which shows the values spread over the range.
		for (int i = 0; i < 200; i++) {
			double v = p.getDistVal(OccProfile.PROP_MAXVEL, r, OccProfile.newSeed()).getValue(SIUS.unit(5));
			assertTrue(v >= 0.5 && v <= 0.8);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		assertTrue(min < 0.53 && max > 0.77);
		// another property draws independently for the same occupant seed
		p.getProfParent().setProperty(OccProfile.PROP_ACCEL_TIME, new UniformCurve(SIUS.newud(0.5, 1), SIUS.newud(0.8, 1)));
		// Both ranges are 0.5–0.8 in their units, so equal values would mean the same draw;
		// differing values show the property is mixed into the seed.
		assertNotEquals(p.getDistVal(OccProfile.PROP_MAXVEL, r, 7).getValue(SIUS.unit(5)), p.getDistVal(OccProfile.PROP_ACCEL_TIME, r, 7).getValue(SIUS.unit(1)), 1e-9);
	}
}
