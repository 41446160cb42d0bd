package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** A widget showing a quantity in a unit that follows the current unit system (see merlin.gui.UnitUpdator). */
public interface UnitUpdatableComponent {
	/** Shows the value in the unit. */
	void update(Unit<?> unit);

	Unit<?> getDisplayUnit();
}
