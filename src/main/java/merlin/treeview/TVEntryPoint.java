/*
 * Holds the twelve functions the tree view uses for one model class and exposes them as methods
 * that take a plain Object. Each method casts the object to T and passes it, with the MerlinData,
 * to the stored function. The cast is unchecked, so an object of the wrong class fails only inside
 * a function that uses it as T.
 */
package merlin.treeview;

import java.awt.Font;
import java.util.Collection;

import javax.swing.Icon;

import merlin.EntryPoint;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

/** The tree view's functions for one model class, resolved by EntryPointFactory; the object passed must be of that class. */
public class TVEntryPoint<T> {
	private final EntryPoint.Getter<T, Collection<? extends SimError>> d_getErrors;
	private final EntryPoint.Getter<T, String> d_getName;
	private final EntryPoint.Setter<T, String> d_setName;
	private final EntryPoint.Getter<T, Boolean> d_canRename;
	private final EntryPoint.Getter<T, Icon> d_getIcon;
	private final EntryPoint.Getter<T, Font> d_getBaseFont;
	private final EntryPoint.Getter<T, Boolean> d_isVisible;
	private final EntryPoint.Getter<T, Boolean> d_isEnabled;
	private final EntryPoint.Getter<T, Boolean> d_forcedAutoexpand;
	private final EntryPoint.Getter<T, Boolean> d_isLeaf;
	private final EntryPoint.Getter<T, Collection<? extends Object>> d_getChildren;
	private final EntryPoint.Getter<T, Object> d_getParent;

	public TVEntryPoint(EntryPoint.Getter<T, Collection<? extends SimError>> getErrors,
			EntryPoint.Getter<T, String> getName, EntryPoint.Setter<T, String> setName,
			EntryPoint.Getter<T, Boolean> canRename, EntryPoint.Getter<T, Icon> getIcon,
			EntryPoint.Getter<T, Font> getBaseFont, EntryPoint.Getter<T, Boolean> isVisible,
			EntryPoint.Getter<T, Boolean> isEnabled, EntryPoint.Getter<T, Boolean> forcedAutoexpand,
			EntryPoint.Getter<T, Boolean> isLeaf, EntryPoint.Getter<T, Collection<? extends Object>> getChildren,
			EntryPoint.Getter<T, Object> getParent) {
		// Stored without null checks. A null function fails only when its method is called.
		d_getErrors = getErrors;
		d_getName = getName;
		d_setName = setName;
		d_canRename = canRename;
		d_getIcon = getIcon;
		d_getBaseFont = getBaseFont;
		d_isVisible = isVisible;
		d_isEnabled = isEnabled;
		d_forcedAutoexpand = forcedAutoexpand;
		d_isLeaf = isLeaf;
		d_getChildren = getChildren;
		d_getParent = getParent;
	}

	@SuppressWarnings("unchecked")
	private T t(Object o) {
		// Because of erasure this cast checks nothing at run time.
		return (T) o;
	}

	@SuppressWarnings("unchecked")
	public Collection<SimError> getErrors(MerlinData d, Object o) {
		// The unchecked cast changes only the static type; the collection returned is the one the
		// getter produced.
		return (Collection<SimError>) d_getErrors.get(d, t(o));
	}

	public String getName(MerlinData d, Object o) {
		return d_getName.get(d, t(o));
	}

	public void setName(MerlinData d, Object o, String name) {
		d_setName.set(d, t(o), name);
	}

	public boolean canRename(MerlinData d, Object o) {
		// The Boolean result is unboxed, so a getter that returns null throws
		// NullPointerException. The same holds for isVisible, isEnabled, getForcedAutoexpand and
		// isLeaf.
		return d_canRename.get(d, t(o));
	}

	public Icon getIcon(MerlinData d, Object o) {
		return d_getIcon.get(d, t(o));
	}

	public Font getBaseFont(MerlinData d, Object o) {
		return d_getBaseFont.get(d, t(o));
	}

	/** The font the tree draws the object with. */
	public Font getFont(MerlinData d, Object o) {
		// Returns the base font unchanged. TreeView takes each row's font from this method, not
		// from getBaseFont.
		return getBaseFont(d, o);
	}

	public boolean isVisible(MerlinData d, Object o) {
		return d_isVisible.get(d, t(o));
	}

	public boolean isEnabled(MerlinData d, Object o) {
		return d_isEnabled.get(d, t(o));
	}

	public boolean getForcedAutoexpand(MerlinData d, Object o) {
		return d_forcedAutoexpand.get(d, t(o));
	}

	public boolean isLeaf(MerlinData d, Object o) {
		return d_isLeaf.get(d, t(o));
	}

	public Collection<? extends Object> getChildren(MerlinData d, Object o) {
		// TreeView asks for children only when isLeaf is false.
		return d_getChildren.get(d, t(o));
	}

	public Object getParent(MerlinData d, Object o) {
		return d_getParent.get(d, t(o));
	}
}
