package merlin.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jscience.physics.units.Unit;

import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

/** Keeps the registered widgets showing their values in the current unit system. */
public class UnitUpdator {
	private static final Map<UnitUpdatableComponent, Boolean> s_comps = Collections.synchronizedMap(new WeakHashMap<>());

	public static void addComp(UnitUpdatableComponent c) {
		s_comps.put(c, Boolean.TRUE);
	}

	/** Gives each widget the unit of the new system of the same type as its unit in the old one. */
	public static void unitsChanged(UnitSystem from, UnitSystem to) {
		for (UnitUpdatableComponent c : new ArrayList<>(s_comps.keySet())) {
			Unit<?> u = c.getDisplayUnit();
			for (int i = 0; i < UnitSystem.NUM_TYPES; i++)
				if (from.getUnit(i).equals(u)) {
					c.update(to.getUnit(i));
					break;
				}
		}
	}
}
