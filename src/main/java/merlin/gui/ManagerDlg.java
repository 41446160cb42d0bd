package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Generic editor dialog for collections of components
 *
 * @param <T> The collection contents
 * @param <MgrT> A container that implements IManager
 */
public class ManagerDlg<T extends ICompElement, MgrT extends ManagerDlg.IManager<T>> extends guiDialog
	implements ListSelectionListener, DlgListener, Observer, ActionListener, IEventObserver
{
	/**
	 * Interface for generic containers of a class
	 */
	public static interface IManager<T> {
		int size();
		String describe(T elem);
		public Collection<T> getSorted();
	}

	private final JFrame d_owner;
	private final guiPanel d_mgrEdPanel;
	private final guiPanel d_actPanel;
	private final guiPanel d_edPanel;

	private final ListCellRenderer<?> d_ren;

	/** Key to set for a KeyStroke in an action's Value. */
	public static final String KEY = "KEY";
	private MgrT d_mgr;
	private RecordList d_recs;
	private IEditor<T> d_editor;
	private IEditor<MgrT> d_mgrEditor;
	private MerlinData d_md;
	protected int d_edix;

	/** Class of components in the popup list */
	private Class<T> d_clazz;

	/** Actions whose enabled state is maintained by updateActions().
	 * <p>Subclasses set these.
	 */
	protected Action[] d_actions;
	protected ManagerDlg(final JFrame owner, final String title, Class<T> clazz)
	{
		super(owner, title, OK | APPLY | CANCEL);

		d_clazz = clazz;
		MerlinApp.getApp().getData().getEvents().addObserver(this);

		d_owner = owner;
		d_editor = null;
		d_mgrEditor = null;
		d_md = null;
		d_ren = new ManagedListCellRen();
		d_recs = new RecordList();
		d_recs.addListener(this);
		d_edix = -1;
		addDlgListener(this);

		// escape and window closing are handled by the same listener
		CloseListener cl = new CloseListener();

		// yank escape out of the cancel binding and put it in the window closing
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().unregisterKeyboardAction(key);
		getRootPane().registerKeyboardAction(cl, key, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		removeWindowListener(super.d_cancelListener);
		addWindowListener(cl);

		Container con = getDialogPane();
		con.setLayout(new BorderLayout());

		d_mgrEdPanel = new guiPanel(new GridBagLayout());

		guiPanel leftPanel = new guiPanel(new GridBagLayout());
		d_edPanel = new guiPanel(new GridBagLayout());
		d_actPanel = new guiPanel(new GridBagLayout());

		GridBagUtil.add(d_actPanel, Box.createGlue(),
				0, 100, 1, 1, 0, 0,
				0, 0, 0, 1.0, 1.0);

		GridBagUtil.add(leftPanel, d_recs,
				0, 0, 1, 1, 0, 0,
				12, 0, 1, 1.0, 1.0);

		GridBagUtil.add(leftPanel, d_actPanel,
				0, 1, 1, 1, 0, 0,
				0, 0, 1, 1.0, 0.0);

		InvisibleSplitPane jsp =
			new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftPanel, d_edPanel);
		jsp.setDividerSize(12);

		con.add(d_mgrEdPanel, BorderLayout.NORTH);
		con.add(jsp, BorderLayout.CENTER);

		setResizable(true);
	}

	public MerlinData getMerlinData()
	{
		return d_md;
	}

	public void actionPerformed(ActionEvent ae)
	{
		d_status = CLOSE;
		fireButtonPressed(CLOSE);
	}

	public RecordList getList()
	{
		return d_recs;
	}

	/** Call this from actions before making any changes.
	 * <p>It will ask the user to save/cancel if the editor is dirty.
	 * <p>You must do this before you do anything otherwise the valueChanged can be triggered by the list model
	 * when the selection changes, WIPING THE UNSAVED CHANGES!
	 *
	 * @return true to continue making changes, false if canceled.
	 */
	protected final boolean preSave()
	{
		if (d_editor.isModified())
		{
			int iresp = showConfirm();
			if (iresp == JOptionPane.NO_OPTION)
				d_editor.init(getList().getItem(d_edix)); // undo changes
			else if (iresp == JOptionPane.OK_OPTION)
			{
				if (!handleYes())
					return false;
			}
			else // they hit cancel
				return false;
		}

		return true;
	}


	public void valueChanged(ListSelectionEvent lse)
	{
		if (lse.getValueIsAdjusting())
			return;

		try
		{

			int six = d_recs.getSelectedIx();
			if (d_edix == six)
				return;

			if ((-1 < d_edix) && (d_edix < d_mgr.size()) && d_editor.isModified())
				switch (showConfirm())
				{
					case JOptionPane.YES_OPTION:
					{
						// Validate the editor. Cancel the selection change if invalid.
						if (!handleYes())
						{
							handleCancel();
							return;
						}
						handleNo(six);
						d_edix = six;
						break;
					}

					case JOptionPane.NO_OPTION:
						handleNo(six);
						d_edix = six;
						break;

					default:
						handleCancel();
						return;
				}
			else if (six > -1)
			{
				d_edix = six;
				handleNo(six); // go to the new item
			}
			else
			{
				// nothing is selected, e.g. after the list was cleared
				d_edix = six;
				d_editor.init(null);
			}
		}
		finally
		{
			updateActions();
		}
	}


	/**
	 * Override this to change editor validation behavior.
	 * <p>E.g., boolean = super.validateEditor()
	 * <p>if (boolean) subvalid = ...
	 * <p>return boolean & subvalid.
	 *
	 * @param editor the editor to validate
	 * @param checkRequired whether to check for required fields
	 * @param showErrors whether to show errors (tooltip balloons)
	 *
	 * @return true if the information is valid
	 */
	protected boolean validateEditor(IEditor<T> editor, boolean checkRequired, boolean showErrors)
	{
		return editor.getEditorPanel().validateData(checkRequired, showErrors);
	}

	/**
	 * Saves the current record.
	 *
	 * @return true, unless the editor contained invalid information
	 */
	protected boolean handleYes()
	{
		T rec = getList().getItem(d_edix);

		if (!validateEditor(d_editor, true, true))
		{
			d_recs.select(d_edix);
			return false;
		}

		commit(rec);

		return true;
	}

	protected void handleNo(int ix)
	{
		d_edix = ix;
		T rec = null;
		if (d_edix > -1)
			rec = getList().getItem(d_edix);
		d_editor.init(rec);
	}

	protected void handleCancel()
	{
		d_recs.select(d_edix);
	}

	public int showConfirm()
	{
		T rec = getList().getItem(d_edix);
		return JOptionPane.showConfirmDialog(
				this, Intl.intl("Save changes to: ") + d_mgr.describe(rec) + Intl.intl("?"));
	}

	public void okPressed()
	{
		applyPressed();
	}

	public void resetPressed()
	{
	}

	public void helpPressed()
	{
	}

	public void cancelPressed()
	{
	}

	public void closePressed()
	{
		if (d_editor.isModified())
			switch (showConfirm())
			{
				case JOptionPane.YES_OPTION:
					if (handleYes())
					{
						handleNo(d_edix);
						setVisible(false);
					}
					else
						handleCancel();
					break;

				case JOptionPane.NO_OPTION:
					handleNo(d_edix);
					setVisible(false);
					break;

				default:
					handleCancel();
					break;
			}
		else
			setVisible(false);
	}

	private void commit(T rec)
	{
		d_md.pauseUpdates();
		d_editor.commit(rec);
		d_md.resumeUpdates();
	}

	public void applyPressed()
	{
		d_md.pauseUpdates();

		if (d_editor.isModified())
		{
			int six = getList().getSelectedIx();
			T rec = getList().getItem(six);
			d_editor.commit(rec);
			getList().repaint(); // lists may keep painting stale contents
		}

		if ((d_mgrEditor != null) && d_mgrEditor.isModified())
			d_mgrEditor.commit(d_mgr);

		d_md.resumeUpdates();
	}

	public boolean validateData(boolean irdEnabled, boolean showErrors)
	{
		return validateEditor(d_editor, irdEnabled, showErrors)
			&& ((d_mgrEditor == null)
			|| d_mgrEditor.getEditorPanel().validateData(irdEnabled, showErrors));
	}

	protected void init(MerlinData md, MgrT mgr, IEditor<T> editor, Action[] actions)
	{
		init(md, mgr, editor, null, actions);
	}

	/**
	 * Initialize the dialog.
	 *
	 * @param md Data
	 * @param mgr List to edit
	 * @param editor Item editor
	 * @param mgrEditor list editor
	 * @param actions Actions shown as buttons beside the list
	 */
	protected void
		init(MerlinData md, MgrT mgr, IEditor<T> editor, IEditor<MgrT> mgrEditor,
			Action[] actions)
	{
		d_md = md;
		if (d_editor != null)
			d_editor.removeObserver(this);

		d_mgr = mgr;
		d_editor = editor;
		d_mgrEditor = mgrEditor;

		d_recs.setModel(mgr, d_ren);
		if (d_mgrEditor != null)
			d_mgrEditor.init(d_mgr);

		// Select the first record in the list
		d_edix = -1;
		if (d_mgr.size() > 0)
			d_recs.select(0); // will init the editor

		// Bind each action's keystrokes (KEY, KEY1, ...) on the list and add a button for it.
		d_actPanel.removeAll();
		for (int i = 0; i < actions.length; i++)
		{
			for (int k = 0;; k++)
			{
				String satext = ManagerDlg.KEY;
				if (k != 0)
					satext += k;
				KeyStroke ks = (KeyStroke) actions[i].getValue(satext);
				if (ks == null)
					break;

				d_recs.d_list.getActionMap().put("released", actions[i]);
				d_recs.d_list.getInputMap().put(ks, "released");
			}

			JButton tx = new JButton(actions[i]);
			GridBagUtil.add(d_actPanel, tx,
					0, i, 1, 1, 0, 0,
					(i == actions.length - 1) ? 0 : 6, 0, 2, 1.0, 0.0);
		}

		d_mgrEdPanel.removeAll();
		if (d_mgrEditor != null)
			GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(),
					0, 0, 1, 1, 0, 0,
					12, 0, 1, 1.0, 1.0, 18);

		d_edPanel.removeAll();
		GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(),
				0, 0, 1, 1, 0, 0,
				0, 0, 1, 1.0, 1.0, 18);
		d_editor.addObserver(this);

		pack();
} //init()

	public void update(Observable x, Object msg)
	{
		d_recs.repaint();
	}

	protected class LibraryAction extends guiAction
	{
		private static final long serialVersionUID = -5364133990644521647L;
		
		public LibraryAction()
		{
			super(Intl.intl("Add From Library") + "...");
		}

		public void actionPerformed(ActionEvent arg0)
		{
			if (!preSave())
				return;

			new LibraryDlg(d_owner, getMerlinData(),
				() -> getList().updateModelView(d_mgr)).doModal();
			
			getList().updateModelView(d_mgr);
		}
	}

	/**
	 * Gets the elements shown in the list.
	 */
	protected Collection<? extends T> getModelColl(MgrT mgr)
	{
		return mgr.getSorted();
	}

	private class ManagedListCellRen extends DefaultListCellRenderer
	{
		private Font d_italic = new Font("SansSerif", Font.ITALIC, 11);
		private Font d_plain = new Font("SansSerif", Font.PLAIN, 11);

		public Component getListCellRendererComponent(
			JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			Component comp = super
				.getListCellRendererComponent(list, d_mgr.describe((T) value), index, isSelected,
					cellHasFocus);
			if ((index == d_edix) && d_editor.isModified())
				comp.setFont(d_italic);
			else
				comp.setFont(d_plain);

			return comp;
		}
	}

	public class RecordList extends guiPanel implements ListSelectionListener
	{
		private final JList<Object> d_list;
		private final JScrollPane d_jsp;
		private final List<ListSelectionListener> d_listeners;
		private boolean d_suppressNotify;

		public RecordList()
		{
			d_list = new JList<Object>();
			d_list.addListSelectionListener(this);
			d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			d_jsp = new JScrollPane(d_list);
			d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			d_jsp.setPreferredSize(new Dimension(120, 180));

			setLayout(new BorderLayout());
			add(d_jsp, BorderLayout.CENTER);

			d_suppressNotify = false;
			d_listeners = new ArrayList<ListSelectionListener>();
		}

		/**
		 * @return the currently selected index
		 */
		public int getSelectedIx()
		{
			return d_list.getSelectedIndex();
		}

		/**
		 * @return the item at a given index
		 */
		@SuppressWarnings("unchecked")
		public T getItem(int ix)
		{
			return (T) d_list.getModel().getElementAt(ix);
		}

		/**
		 * Selects the item at a given index.
		 * @param ix
		 */
		public void select(int ix)
		{
			d_list.setSelectedIndex(ix);
			valueChanged();
		}

		/**
		 * Selects a given item.
		 * @param elem
		 */
		public void select(T elem)
		{
			d_list.setSelectedValue(elem, true);
			valueChanged();
		}

		/**
		 * Sets all items in the list.
		 * <p>Also sets and replaces the cell renderer.
		 * @param mgr
		 * @param ren
		 */
		public void setModel(MgrT mgr, ListCellRenderer<?> ren)
		{
			d_list.setCellRenderer((ListCellRenderer<? super Object>) ren);
			
			d_list.setModel(new DefaultListModel());
			updateModelView(mgr);
		}

		/**
		 * Refills the list with the current items in the given model.
		 * <p>Preserves the vertical scroll position and the selection.
		 */
		public void updateModelView(MgrT model)
		{
			DefaultListModel curModel = (DefaultListModel) d_list.getModel();
			Object curSel = d_list.getSelectedValue();
			int vertScr = d_jsp.getVerticalScrollBar().getValue();

			// suppress the selection events raised while refilling the model
			d_suppressNotify = true;

			curModel.clear();
			for (T elem : getModelColl(model))
				curModel.addElement(elem);

			d_suppressNotify = false;

			int max = d_jsp.getVerticalScrollBar().getMaximum();
			vertScr = Math.min(vertScr, max);
			d_jsp.getVerticalScrollBar().setValue(vertScr);

			if (curModel.contains(curSel))
				d_list.setSelectedValue(curSel, false);
			else
				d_list.setSelectedIndex(0);
		}

		/**
		 * Adds a listener.
		 * @param listen
		 */
		public void addListener(ListSelectionListener listen)
		{
			d_listeners.add(listen);
		}

		/**
		 * Removes a listener.
		 * @param lis
		 */
		public void removeListener(Object lis)
		{
			d_listeners.remove(lis);
		}

		private void valueChanged()
		{
			int six = d_list.getSelectedIndex();
			valueChanged(new ListSelectionEvent(this, six, six, false));
		}

		public void valueChanged(ListSelectionEvent lse)
		{
			if (d_suppressNotify)
				return;

			for (ListSelectionListener l : d_listeners)
				l.valueChanged(lse);
		}

		/**
		 * @return the number of items.
		 */
		public int getNumItems()
		{
			return d_list.getModel().getSize();
		}
	}
	
	public Action newAction(ActionListener listener) {
		return new NewAction(listener);
	}
	
	public class NewAction extends AbstractAction {
		private final ActionListener d_listener;
		
		public NewAction(ActionListener listener) {
			super(Intl.intl("New...")); //$NON-NLS-1$
			
			d_listener = listener;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (!preSave())
				return;
			
			d_listener.actionPerformed(arg0);
		}
	}
	
	protected class RenameAction extends AbstractAction {
		private Object d_propName;
		private String d_newMsg;
		private Function<MerlinData, Composite<? super T>> d_getRoot;
		
		public RenameAction(Object propName, String newName, 
				Function<MerlinData, Composite<? super T>> getCont) {
			super(Intl.intl("Rename...")); //$NON-NLS-1$
			
			d_propName = propName;
			d_newMsg = newName;
			d_getRoot = getCont;
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent ev)
		{
			if  (!preSave())
				return;
			
			int ix = getList().getSelectedIx();
			T comp = getList().getItem(ix);
			MerlinData md = getMerlinData();
			
			String oldName = (String)comp.getProperty(d_propName);
			String newName = NewObject.promptForName(
				MerlinApp.getApp().getActiveFrame(), md, oldName, 
					d_getRoot.apply(md), d_clazz, d_newMsg, d_propName);
			
			if (newName == null || newName.equals(oldName))
				return;
			
			merlin.actions.RenameAction.rename(md, Arrays.asList(comp), newName);
			
			d_editor.init(comp);
			getList().updateModelView(d_mgr);
		}
	}
	
	protected class DeleteAction extends guiAction
	{
		public DeleteAction()
		{
			super(Intl.intl("Delete...")); //$NON-NLS-1$;
			putValue(KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
			putValue(KEY + 1,
					KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
		} //ctor
	
		public void actionPerformed(ActionEvent ae)
		{
			final int ix = getList().getSelectedIx();
			final T comp = getList().getItem(ix);
	
			AMerlinOp deleteOp = new AMerlinOp() {
	
				public void run(MerlinApp app, MerlinData data) {
					Delete.uiDelete(MerlinApp.getApp(), getMerlinData(), Arrays.asList(comp));
	
					data.ui(() -> {
						d_md.beginRead();
						try
						{
							if (d_md.hierarchy.getParent(comp) == null)
							{
								d_editor.getEditorPanel().setModified(false);
								getList().updateModelView(d_mgr);
		
								// move the selection to the previous item
								int newIx = ix - 1;
								if ((newIx < 0) && (d_mgr.size() > 0))
									newIx = 0;
								
								// selecting raises a selection event that inits the editor
								getList().select(newIx);
		
								// if the index didn't change no editor init happened, so do it here
								if ((newIx == ix) && (getList().getNumItems() > 0))
									d_editor.init(getList().getItem(newIx));
							}
						}
						finally
						{
							d_md.endRead();
						}
							
					});
				}
			};
	
			UIHook.run(ManagerDlg.this,
					"ManagerDlg.DeleteAction.actionPerformed", deleteOp, 0); //$NON-NLS-1$
		} //actionPerformed()
	
	} //class DeleteAction

	private class CloseListener extends WindowAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			close();
		}

		public void windowClosing(WindowEvent we)
		{
			close();
		}

		private void close()
		{
			d_status = CLOSE;
			fireButtonPressed(CLOSE);
		}
	}

	/**
	 * Selects newly added records without marking the editor modified.
	 */
	@SuppressWarnings("unchecked")
	public void update(Events events)
	{
		// If they explicitly add a record, we want to select it
		// but also don't want to prompt them to cancel
				Set added = events.getEvents(d_clazz).getAddedObjs();
				if (!added.isEmpty())
				{
					getList().updateModelView(d_mgr);
					getList().select((T) added.iterator().next());
					d_editor.getEditorPanel().setModified(false);
				}
	}

	public void updateActions()
	{
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 
			&& getList().getNumItems() > 1);
	}
} //class ManagerDlg
