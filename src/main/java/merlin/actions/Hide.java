package merlin.actions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Edit > Hide: hides the selected objects. */
public class Hide extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("&Hide Objects,H,Hide selected objects"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(ICompElement.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		setVisible(data, selected(data, ICompElement.class), false, Intl.intl("Hide Objects"));
	}

	/** Sets the visibility of objs, with undo, as the undo step undoName (see Visibility.setVisibility). */
	public static void setVisible(MerlinData data, Collection<? extends ICompElement> objs, boolean visible,
			String undoName) {
		Undo.begin(undoName);
		Visibility.setVisibility(data, visible ? objs : Collections.<ICompElement>emptyList(),
				visible ? Collections.<ICompElement>emptyList() : objs, true);
		Undo.end(data);
	}

	/** Every element of the model, groups included. */
	public static List<ICompElement> all(MerlinData data) {
		return new java.util.ArrayList<>(merlin.util.MerlinUtil.flatten(data.getChildren(), ICompElement.class));
	}
}
