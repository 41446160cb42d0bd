package merlin.gui.value;

import java.util.function.Supplier;

import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;

/** Makes the editors of function properties. */
public class Function1dEditorFactory {
	/**
	 * An editor of the property's function (constant or table); def gives the value offered when there is
	 * none. The other arguments (allow null, label, extra, unit type of the value) are kept for callers.
	 */
	public static IValEditor<IFunction1d> nullable(Function1dProp prop, boolean allowNull, String label, Object extra,
			Supplier<? extends IFunction1d> def, int unitType) {
		return new MultiValEditor<IFunction1d>(prop, def);
	}
}
