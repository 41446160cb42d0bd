/*
 * A JTree that mirrors the model. Each rebuild walks from the MerlinData root through every
 * object's TVEntryPoint, stores names, icons, fonts, errors and flags in Node rows, then restores
 * expansion and selection. Selection flows both ways: tree selection is written to the model, and
 * model selection events are mapped back to tree paths, with d_syncing stopping the echo. update
 * may be called off the Swing thread; pending flags make sure only one rebuild and one selection
 * sync are queued at a time. Renames commit through the model's valueForPathChanged.
 */
package merlin.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * The navigation tree: the model as EntryPointFactory presents it (names, icons, fonts, errors),
 * kept in step with the model's selection; renaming in place and the context menu.
 */
public class TreeView extends JTree implements IEventObserver {
	private final MerlinData d_data;
	private final DefaultTreeModel d_model;
	private final JToggleButton d_autoExpandButton;
	private final JButton d_collapseAllButton;
	private final JButton d_expandAllButton;
	/**
	 * True while code sets the tree selection itself, so the listener does not write that
	 * selection back to the model.
	 */
	private boolean d_syncing = false;
	/**
	 * Guarded by synchronized(this). They are set by update and cleared as each queued task
	 * starts.
	 */
	private boolean d_rebuildPending = false;
	private boolean d_selPending = false;

	/** A tree row: the model object and what EntryPointFactory says about it. */
	private static class Node extends DefaultMutableTreeNode {
		/**
		 * Filled in once by build. The renderer, tooltips and editability read these values, not
		 * the model.
		 */
		String name;
		javax.swing.Icon icon;
		Font font;
		Collection<? extends SimError> errors = Collections.emptyList();
		boolean visible = true, enabled = true, canRename, autoExpand;

		Node(Object obj) {
			super(obj);
		}

		@Override
		public String toString() {
			// The tree's default editor and text come from toString, so a row shows its name.
			return name;
		}
	}

	public TreeView(MerlinData data) {
		d_data = data;
		d_model = new DefaultTreeModel(new Node(data)) {
			@Override
			public void valueForPathChanged(TreePath path, Object newValue) {
				// Not calling super keeps the edited string from replacing the user object; the
				// new name goes to the entry point's setName instead. The row keeps its old text
				// until the next rebuild.
				rename(((Node) path.getLastPathComponent()).getUserObject(), String.valueOf(newValue));
			}
		};
		setModel(d_model);
		setName("TreeView");
		// The hidden root holds the MerlinData itself; its children show as top-level rows.
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		setExpandsSelectedPaths(false); // the auto-expand button decides
		setCellRenderer(new Renderer());
		ToolTipManager.sharedInstance().registerComponent(this);

		d_autoExpandButton = new JToggleButton("A", true);
		d_autoExpandButton.setToolTipText(Intl.intl("Automatically expand the tree to show selected objects"));
		d_collapseAllButton = new JButton("-");
		d_collapseAllButton.setToolTipText(Intl.intl("Collapse All"));
		d_collapseAllButton.addActionListener(e -> {
			// Collapsing a row changes only the rows below it, so walking upward keeps the
			// remaining indices valid.
			for (int i = getRowCount() - 1; i >= 0; --i) {
				collapseRow(i);
			}
		});
		d_expandAllButton = new JButton("+");
		d_expandAllButton.setToolTipText(Intl.intl("Expand All"));
		d_expandAllButton.addActionListener(e -> {
			// Expanding a row inserts its children right after it, and getRowCount is re-read on
			// every pass. The loop therefore reaches the new rows too and expands the whole tree.
			for (int i = 0; i < getRowCount(); ++i) {
				expandRow(i);
			}
		});

		addTreeSelectionListener(e -> {
			if (!d_syncing) {
				pushSelection();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});

		// rebuild first: it loads EntryPointFactory, whose warnings observer must see each change before the tree
		rebuild();
		data.getEvents().addObserver(this);
	}

	public AbstractButton getAutoExpandButton() {
		return d_autoExpandButton;
	}

	public AbstractButton getCollapseAllButton() {
		return d_collapseAllButton;
	}

	public AbstractButton getExpandAllButton() {
		return d_expandAllButton;
	}

	/** Rebuilds the tree after model changes; after a change of the selection only, shows the new selection. */
	@Override
	public void update(Events e) {
		// A null event falls through to a full rebuild.
		IEventRecord rec = e == null ? null : e.getEvents(Object.class);
		// Counts as selection-only when every recorded event is a change limited to
		// SELECTION_CHANGED.
		boolean selOnly = rec != null && rec.areChangesOnly() && rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED);
		synchronized (this) {
			// A queued rebuild restores the selection anyway, so any event is dropped while one is
			// pending. A queued sync absorbs further selection-only events. A structural event
			// while only a sync is pending still queues a rebuild.
			if (d_rebuildPending || (selOnly && d_selPending)) {
				return;
			}
			if (selOnly) {
				d_selPending = true;
			} else {
				d_rebuildPending = true;
			}
		}
		SwingUtilities.invokeLater(selOnly ? this::syncSelection : this::rebuild);
	}

	private void syncSelection() {
		synchronized (this) {
			// Cleared before reading, so a selection change that arrives during this sync queues
			// another sync.
			d_selPending = false;
		}
		// An identity set matches model objects by reference, not by equals.
		Set<Object> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		d_data.beginRead();
		try {
			selected.addAll(d_data.selection.getSelected(Object.class));
		} finally {
			d_data.endRead();
		}
		List<TreePath> selPaths = new ArrayList<>();
		find((Node) d_model.getRoot(), selected, selPaths);
		d_syncing = true;
		try {
			setSelectionPaths(selPaths.toArray(new TreePath[0]));
			if (d_autoExpandButton.isSelected() && !selPaths.isEmpty()) {
				scrollPathToVisible(selPaths.get(0));
			}
		} finally {
			d_syncing = false;
		}
	}

	private static void find(Node n, Set<Object> objs, List<TreePath> out) {
		// The root is skipped because it is the data itself. An object shown in several places
		// gets every one of its paths.
		if (n.getParent() != null && objs.contains(n.getUserObject())) {
			out.add(new TreePath(n.getPath()));
		}
		for (int i = 0; i < n.getChildCount(); ++i) {
			find((Node) n.getChildAt(i), objs, out);
		}
	}

	@Override
	public boolean isPathEditable(TreePath path) {
		return ((Node) path.getLastPathComponent()).canRename;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return null;
		}
		Node n = (Node) path.getLastPathComponent();
		if (n.errors.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<html>");
		for (SimError err : n.errors) {
			// Each error becomes one line in the form "level: msg".
			sb.append(err.level).append(": ").append(err.msg).append("<br>");
		}
		return sb.toString();
	}

	/** Reads the whole model into a fresh tree, keeping what was expanded and the model's selection. */
	public void rebuild() {
		synchronized (this) {
			d_rebuildPending = false;
		}
		// Keyed by the user object's identity, because every Node is replaced by the rebuild.
		Map<Object, Boolean> expanded = new IdentityHashMap<>();
		// Can return null when the root is not expanded, which leaves the map empty.
		Enumeration<TreePath> en = getExpandedDescendants(new TreePath(d_model.getRoot()));
		while (en != null && en.hasMoreElements()) {
			expanded.put(((Node) en.nextElement().getLastPathComponent()).getUserObject(), true);
		}
		Node root;
		Set<Object> selected;
		d_data.beginRead();
		try {
			root = build(d_data, Collections.newSetFromMap(new IdentityHashMap<>()));
			selected = Collections.newSetFromMap(new IdentityHashMap<>());
			selected.addAll(d_data.selection.getSelected(Object.class));
		} finally {
			d_data.endRead();
		}
		// Replacing the root and setting paths can fire selection events; with the flag set, none
		// of them are pushed back to the model.
		d_syncing = true;
		try {
			d_model.setRoot(root);
			List<TreePath> selPaths = new ArrayList<>();
			restore(root, expanded, selected, selPaths);
			setSelectionPaths(selPaths.toArray(new TreePath[0]));
			if (d_autoExpandButton.isSelected() && !selPaths.isEmpty()) {
				scrollPathToVisible(selPaths.get(0));
			}
		} finally {
			d_syncing = false;
		}
	}

	private void restore(Node n, Map<Object, Boolean> expanded, Set<Object> selected, List<TreePath> selPaths) {
		TreePath path = new TreePath(n.getPath());
		if (n.getParent() != null && selected.contains(n.getUserObject())) {
			selPaths.add(path);
			if (d_autoExpandButton.isSelected()) {
				// makeVisible opens the ancestors so the selected row can be seen.
				makeVisible(path);
			}
		}
		// The root is always expanded so the top-level rows show. Any other node opens if it was
		// expanded before, or if auto-expand is on and its entry point forces expansion.
		if (n.getParent() == null || expanded.containsKey(n.getUserObject())
				|| (d_autoExpandButton.isSelected() && n.autoExpand)) {
			expandPath(path);
		}
		for (int i = 0; i < n.getChildCount(); ++i) {
			restore((Node) n.getChildAt(i), expanded, selected, selPaths);
		}
	}

	@SuppressWarnings("unchecked")
	private Node build(Object o, Set<Object> seen) {
		TVEntryPoint<?> tv = EntryPointFactory.get(o).tvEntryPoint;
		Node n = new Node(o);
		n.name = tv.getName(d_data, o);
		n.icon = tv.getIcon(d_data, o);
		n.font = tv.getFont(d_data, o);
		n.errors = tv.getErrors(d_data, o);
		n.visible = tv.isVisible(d_data, o);
		n.enabled = tv.isEnabled(d_data, o);
		n.canRename = tv.canRename(d_data, o);
		n.autoExpand = tv.getForcedAutoexpand(d_data, o);
		// seen stops cycles and repeats. An object met a second time still gets a row, but without
		// children.
		if (seen.add(o) && !tv.isLeaf(d_data, o)) {
			for (Object c : tv.getChildren(d_data, o)) {
				n.add(build(c, seen));
			}
		}
		return n;
	}

	private void pushSelection() {
		List<Object> objs = new ArrayList<>();
		// Null when nothing is selected. The empty list then clears the model's selection.
		TreePath[] paths = getSelectionPaths();
		if (paths != null) {
			for (TreePath p : paths) {
				objs.add(((Node) p.getLastPathComponent()).getUserObject());
			}
		}
		d_data.beginWrite();
		try {
			d_data.selection.set(objs);
		} finally {
			d_data.endWrite();
		}
	}

	@SuppressWarnings("unchecked")
	private void rename(Object o, String name) {
		TVEntryPoint<?> tv = EntryPointFactory.get(o).tvEntryPoint;
		tv.setName(d_data, o, name);
	}

	/**
	 * Called from both press and release because platforms differ on which one is the popup
	 * trigger.
	 */
	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		TreePath path = getPathForLocation(e.getX(), e.getY());
		// Right-clicking an unselected row selects it first, which pushes it to the model, so the
		// menu acts on that row. Right-clicking inside a multiple selection keeps the whole
		// selection.
		if (path != null && !isPathSelected(path)) {
			setSelectionPath(path);
		}
		JPopupMenu menu = MerlinApp.getContextMenu();
		// An empty menu is not shown.
		if (menu.getComponentCount() > 0) {
			menu.show(this, e.getX(), e.getY());
		}
	}

	private static class Renderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			Node n = (Node) value;
			// A null icon leaves the row without an icon rather than with the default one.
			setIcon(n.icon);
			if (n.font != null) {
				setFont(n.font);
			}
			Color c = null;
			for (SimError err : n.errors) {
				// Any CRITICAL error makes the row red, and red is never replaced by a later
				// error. Otherwise any error gives darker orange.
				c = err.level == SimError.Level.CRITICAL ? Color.RED : (c == null ? Color.ORANGE.darker() : c);
			}
			// Grey marks rows that are hidden or disabled, and only when they have no errors.
			if (c == null && (!n.visible || !n.enabled)) {
				c = Color.GRAY;
			}
			// Selected rows keep the renderer's selection colours so their text stays readable.
			if (c != null && !sel) {
				setForeground(c);
			}
			return this;
		}
	}
}
