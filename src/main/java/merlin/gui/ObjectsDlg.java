package merlin.gui;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.EditObjects.CompositeManager;
import merlin.actions.NewObject;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * A ManagerDlg over the objects of one composite of the model (profiles, vehicle shapes, teams, templates),
 * with New, Rename and Delete (and, if asked, Add From Library) beside the list.
 */
public abstract class ObjectsDlg<T extends ICompElement> extends ManagerDlg<T, CompositeManager<T>> {
	private final Class<T> d_type;
	private final String d_typeName;
	private final Object d_nameProp;
	private final Function<MerlinData, Composite<? super T>> d_root;
	private final Supplier<T> d_factory;
	private final boolean d_library;

	protected ObjectsDlg(JFrame owner, String title, Class<T> clazz, String typeName, Object nameProp,
			Function<MerlinData, Composite<? super T>> root, Supplier<T> factory, boolean library) {
		super(owner, title, clazz);
		d_type = clazz;
		d_typeName = typeName;
		d_nameProp = nameProp;
		d_root = root;
		d_factory = factory;
		d_library = library;
	}

	/** The editor of one object. */
	protected abstract RecordEditor<T> newEditor(MerlinData md);

	/** Shows the objects of the manager, selecting init if given. */
	public void init(MerlinData md, CompositeManager<T> mgr, T init) {
		Action newAct = newAction(e -> newObject(md));
		Action rename = new RenameAction(d_nameProp, Intl.intl("Rename ") + d_typeName, d_root);
		Action delete = new DeleteAction();
		// Add From Library is offered only when the subclass asks for it.
		d_actions = d_library ? new Action[] { newAct, rename, delete, new LibraryAction() }
				: new Action[] { newAct, rename, delete };
		init(md, mgr, newEditor(md), d_actions);
		// The item is selected after init has filled the list.
		if (init != null)
			getList().select(init);
		// The actions are refreshed after the selection is set.
		updateActions();
	}

	private void newObject(MerlinData md) {
		Composite<? super T> root = d_root.apply(md);
		// The name is asked before the write lock is taken, with a default made unique in the
		// root; cancelling adds nothing.
		String name = NewObject.promptForName(this, md, NewObject.uniqueName(root, d_typeName, null), root, d_type,
				Intl.intl("New ") + d_typeName, d_nameProp);
		if (name == null)
			return;
		T obj = d_factory.get();
		// The object is named before it enters the model.
		obj.setName(name);
		md.beginWrite();
		try {
			Undo.begin(Intl.intl("New ") + d_typeName);
			// The object is appended after the root's last member as one undo step.
			AddObject.add(md, root, root.size(), obj);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}
}
