/* Stand-in for the maker's thunderheadeng.gui.wizard.AWizardCard: one page of a wizard, editing a value of
 * type T (load it into the page, store the page into it). */
package thunderheadeng.gui.wizard;

import java.awt.LayoutManager;

import thunderheadeng.gui.guiPanel;

public abstract class AWizardCard<T> extends guiPanel {
	private final String d_title;

	protected AWizardCard(String title, LayoutManager layout) {
		super(layout);
		d_title = title;
	}

	public String getTitle() {
		return d_title;
	}

	public abstract void load(T value);

	public abstract void store(T value);
}
