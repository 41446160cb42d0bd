/* Stand-in for the maker's thunderheadeng.gui.ModelBackup (autosave of the open model): the default autosave period. */
package thunderheadeng.gui;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

public class ModelBackup {
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);
}
