/* Stand-in for the maker's thunderheadeng.gui.guiValueField: the base of the typed text fields. */
package thunderheadeng.gui;

public abstract class guiValueField<T> extends ValueField<T> {
}
