package merlin.gui.value;

import merlin.data.value.IVariant;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/** Edits a value that changes at given times (an IVariant) in a panel. */
public interface IVariantEditor<T> {
	/** A new editing panel; times are shown in the unit of timeUnit. */
	guiPanel getEditorPanel(IUnitSrc timeUnit);

	void load(guiPanel panel, IVariant<T> value);

	/** The value entered, or null if the panel holds no valid entry. */
	IVariant<T> save(guiPanel panel);

	String describe(IVariant<T> value);
}
