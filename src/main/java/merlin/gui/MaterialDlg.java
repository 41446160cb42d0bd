/*
 * Shows the materials of a MaterialDB in a list or icon view, lets the user pick one, and edits
 * its diffuse color or texture, texture size and opacity. A selection in IconsPanel arrives as an
 * ItemEvent, passes an unsaved-changes prompt, and reaches setChoice, which reloads EditorPnl. The
 * editor applies each change to a cloned material for its previews and writes the real material
 * only in commit, inside an undoable write operation. The dialog also observes application data
 * events so the list follows materials added or removed elsewhere. Remove, Remove Unused and
 * Import run as UIHook operations.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Holds the working material list and the current choice, and acts as its own button listener and
 * data-event observer.
 */
public class MaterialDlg extends guiDialog implements IEventObserver, DlgListener {
	/**
	 * Preference key under which IconsPanel stores the last used view, as LIST_OPTION or
	 * ICONS_OPTION.
	 */
	public final static String MATERIAL_DLG_VIEW = "MaterialDlg.View";
	
	public final static String LIST_OPTION = "list option";
	public final static String ICONS_OPTION = "icons option";
	
	/**
	 * Sorted working list handed to the views. It may hold one null entry that stands for "no
	 * material" when showNull is set. update(Events) keeps it in step with the data.
	 */
	private List<Material> d_materials;
	/**
	 * Material being edited, or null. Only setChoice assigns it.
	 */
	private Material d_choice;
	
	private final MaterialDB d_texDB;
	
	private final EditorPnl d_editor;
	private final IconsPanel d_iconsPanel;
	private final JButton d_removeBtn;
	private final JButton d_removeUnusedBtn;
	
	/**
	 * showNull adds the null "no material" entry, and choice is the entry selected first.
	 */
	public MaterialDlg(final JFrame parent, final MaterialDB texDB, final Material choice, final boolean showNull) {
		super(parent, Intl.intl("Materials"), OK | APPLY | CANCEL);
		
		super.setResizable(true);
		
		// Stays null until the final setChoice, after the list is built, so the initial selection
		// has an entry to select.
		d_choice = null;
		d_texDB = texDB;
		
		d_editor = new EditorPnl();
		
		d_removeBtn = new JButton(new RemoveAction());
		d_removeUnusedBtn = new JButton(new RemoveUnusedAction());
		
		final JButton importBtn = new JButton(new ImportAction());
		
		// The editor is passed as the change-tracking panel, so both views italicize the selected
		// entry while it has unsaved edits.
		d_iconsPanel = new IconsPanel(d_editor);
		d_iconsPanel.setPreferredSize(new Dimension(200,400));
		
		final guiPanel leftPnl = new guiPanel();
		final GridBagHelper leftHelper = new GridBagHelper(leftPnl);
		leftHelper.addRow(new Object[] {d_iconsPanel, new int[] {0, 1}, new double[] {1,1}});
		leftHelper.addFilledRow(d_removeBtn);
		leftHelper.addFilledRow(importBtn);
		leftHelper.addFilledRow(d_removeUnusedBtn);
		
		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPnl, d_editor);
		
		
		final Container pane = super.getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagUtil.add(pane , splitPane, 0,0,3,1, 0,0,0,0, GridBagConstraints.BOTH, 1, 1);
		
	
		// Routes the OK, Apply and Close buttons to the handlers below.
		addDlgListener(this);
		
		final CloseListener closeListener = new CloseListener();
		final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);

		// The Escape binding from the base dialog is replaced, and its cancel window listener is
		// removed below. Escape and the window's close box then both go through CloseListener and
		// closePressed, which can ask about unsaved edits.
		getRootPane().unregisterKeyboardAction(ks);
		getRootPane().registerKeyboardAction(closeListener,ks,JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		removeWindowListener(super.d_cancelListener);
		addWindowListener(closeListener);
		
		// Data events for materials arrive in update(Events).
		MerlinApp.getApp().getData().getEvents().addObserver(this);
		
		// Only SELECTED events matter. Re-selecting the current material is ignored, which also
		// absorbs events caused by restoring the selection. With unsaved edits, Yes commits and No
		// discards, and either way the new choice is then loaded. Cancel or closing the prompt
		// puts the view's selection back on the old material and keeps the edits.
		d_iconsPanel.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				
				final Material newChoice = (Material) e.getItem();
				if (newChoice == d_choice) return;
				
				if (d_choice != null && d_editor.isModified()) {
					switch(showConfirm()) {
					case JOptionPane.YES_OPTION:
						// If validation fails, the old material is reselected and reloaded, so the
						// editor shows its stored values again and the switch is abandoned.
						if (!handleYes()) {
							setChoice(d_choice);
							return;
						}
						break;
					case JOptionPane.NO_OPTION:
						break;
					default:
						// Only the view's selection is restored here. The editor is not
						// reinitialized, so the pending edits survive.
						d_iconsPanel.setSelectedItem(d_choice);
						return;
					}
					// After No, this setChoice reloads the editor from the new material, which
					// discards the edits.
					setChoice(newChoice);
				} else {
					setChoice(newChoice);
				}
			}
		});
		
		// The list must exist before setChoice so that the view can find the chosen entry.
		updateMaterialsList(showNull);
		setChoice(choice);
	}
	
	// returns false if the user cancelled or the changes could not be saved
	protected final boolean preSave() {
		if (d_editor.isModified()) {
			switch(showConfirm()) {
			case JOptionPane.YES_OPTION:
				if (!handleYes()) return false;
				break;
			case JOptionPane.NO_OPTION:
				d_editor.init(d_choice);
				break;
			default:
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns a YES, NO or CANCEL option. Closing the prompt yields CLOSED_OPTION, which the
	 * callers handle in their default branches.
	 */
	public int showConfirm() {
		Material unchanged = d_choice;
		return JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Save changes to: %s?"), unchanged.getName()));
	}
	// returns false if the edited data is invalid, true once the changes are committed
	protected boolean handleYes() {
		boolean okDialog = true;
		boolean saveInPlace = true;
		// On invalid data the current material is reloaded into the editor, so the unsaved edits
		// are replaced by its stored values.
		if (!d_editor.validateData(okDialog,saveInPlace)) {
			setChoice(d_choice);
			return false;
		}
		// A full commit (not preview-only) goes through the undoable write operation in
		// EditorPnl.commit.
		d_editor.commit(d_choice, false);
		return true;
	}
	
	@Override
    public void okPressed() {
		applyPressed();
	}
	
	@Override
    public void applyPressed() {
		if (d_editor.isModified()) {
			d_editor.commit(d_choice, false);
			d_iconsPanel.repaint();
		}
	}
	
	/**
	 * Cancel, Help and Reset need no work here. Closing goes through closePressed via
	 * CloseListener.
	 */
	@Override
    public void cancelPressed() {}
	
	@Override
    public void helpPressed() {}
	
	@Override
    public void resetPressed() {}
	
	@Override
    public void closePressed() {
		if (d_editor.isModified()) {
			switch(showConfirm()) {
			case JOptionPane.YES_OPTION:
				if (handleYes()) {
					setChoice(d_choice);
					setVisible(false);
				} else {
					setChoice(d_choice);
				}
				break;
			
			case JOptionPane.NO_OPTION:
				setChoice(d_choice);
				setVisible(false);
				break;
			default:
				d_iconsPanel.setSelectedItem(d_choice);
				break;
			}
		} else {
			setVisible(false);
		}
	}
	
	/**
	 * The material chosen when the dialog is dismissed. It can be null when the "no material"
	 * entry is chosen.
	 */
	public Material getSelectedEntry() {
		return d_choice;
	}
	
	/**
	 * Single place that keeps d_choice, the Remove button, the view's selection and the editor in
	 * step. The views change their selection with listeners stripped, so this does not re-enter
	 * the item listener. Calling it always reloads the editor and so drops unsaved edits.
	 */
	private void setChoice(final Material material) {
		d_choice = material;
		
		// The null "no material" entry cannot be removed.
		d_removeBtn.setEnabled(d_choice != null);
		
		d_iconsPanel.setSelectedItem(material);
		
		d_editor.init(material);
	}
	
	protected void showException(final Exception ex, final String prefix) {
		guiUtil.showError(this, Intl.intl("Error"), prefix, ex);
	}
	
	protected void updateMaterialsList(final boolean includeNow) {
		// Rebuilt from scratch from every Material in the database.
		d_materials = new ArrayList<Material>(d_texDB.flatten(Material.class));
		if (includeNow) d_materials.add(null);
		sortMaterials();
		d_iconsPanel.update(d_materials);
	}
	
	private void sortMaterials() {
		// Orders null first, then by name ignoring case. For example null, "brick", "Concrete",
		// "wood".
		Collections.sort(d_materials, new Comparator<Material>() {
			@Override
            public int compare(final Material o1, final Material o2) {
				if (o1 == o2) return 0;
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}
	
	/**
	 * Applies material events incrementally. Added materials are appended, and if nothing is
	 * selected the first one iterated becomes the choice. Removed materials are dropped, and
	 * removing the current one moves the choice to null. The list is re-sorted only after
	 * additions, because removals keep the order.
	 */
	public void update(final Events events) {
		final IEventRecord eRecords = events.getEvents(Material.class);
		boolean added = false;
		boolean changed = false;
		
		Material toSelect = d_choice;
		// The event record's sets are untyped, so they are cast through a raw Set.
		for(Material addedObj: (Set<Material>) (Set) eRecords.getAddedObjs()) {
			if (toSelect == null) toSelect = addedObj;
			d_materials.add(addedObj);
			changed = true;
			added = true;
		}
		for(Material removedObj: (Set<Material>) (Set) eRecords.getRemovedObjs()) {
			if (removedObj.equals(d_choice)) toSelect = null;
			// Removes the first equal entry only.
			d_materials.remove(removedObj);
			changed = true;
		}
		
		if (added) sortMaterials();
		if (changed) {
			d_iconsPanel.update(d_materials);
			repaint();
		}
		
		// make sure that proper choice is selected! (unsaved edits stay unless their material itself changed)
		if (toSelect == d_choice && d_editor.isModified() && !eRecords.getChangedObjs().contains(d_choice)) d_iconsPanel.setSelectedItem(d_choice);
		else setChoice(toSelect);
	}
	
	/**
	 * Deletes the current material. The list is not edited here. It changes only when
	 * update(Events) reports the removal.
	 */
	private class RemoveAction extends guiAction {
		public RemoveAction() {
			super(Intl.intl("Remove") + "...");
		}
		
		public void actionPerformed(final ActionEvent e) {
			if (d_choice == null) return;
			
			final AMerlinOp op = new AMerlinOp() {
				public void run(final MerlinApp app, final MerlinData data) {
					// d_choice is read when the operation runs, not when the button was pressed.
					final Material material = d_choice;
					Delete.uiDelete(app, data, Arrays.asList(new Material[] {material}));
				}
			};
			UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
		}
	}
	
	/**
	 * Deletes every material that is not in use and is local to the project, leaving materials
	 * stored in the global database alone.
	 */
	private class RemoveUnusedAction extends guiAction {
		public RemoveUnusedAction() {
			super(Intl.intl("Remove Unused") + "...");
			putValue(SHORT_DESCRIPTION, Intl.intl("Removes unused materials unless stored in the global database."));
		}
		
		public void actionPerformed(final ActionEvent e) {
			final AMerlinOp op = new AMerlinOp() {
				public void run(final MerlinApp app, final MerlinData data) {
					List<Material> materials = new ArrayList<Material>();
					
					// The read lock is held only while collecting, and the finally releases it
					// before any message box or deletion.
					data.beginRead();
					try {
						// The predicate drops materials in use and keeps only those isLocal
						// accepts.
						Predicate<Material> pred = Filters.reject(data.getMaterialsInUse());
						pred = pred.and((m) -> data.materials.isLocal(m));
						materials = new ArrayList<Material>(data.materials.flatten(Material.class, pred));
					} finally {
						data.endRead();
					}
					
					// When nothing qualifies, a warning is shown and nothing is deleted.
					if (materials.isEmpty()) {
						JOptionPane.showMessageDialog(app.getActiveFrame(), 
								Intl.intl("All unused materials are stored in the global database and will not be deleted."), 
								Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					Delete.uiDelete(app, data, materials);
				}
			};
			UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
		}
	}
	
	/**
	 * Resolves unsaved edits first and aborts if the user cancels or the save fails. It then turns
	 * each chosen image file into a new material with a white diffuse color and the image as a
	 * repeated texture on the "uvset" UV set, named by the first element of
	 * FilenameManager.splitFilename.
	 */
	private class ImportAction extends guiAction {
		public ImportAction() {
			super(Intl.intl("Import") + "...");
		}
		
		public void actionPerformed(final ActionEvent e) {
			if (!preSave()) return;
			
			final guiFileChooser chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), d_texDB.getFileFilters());
			chooser.setMultiSelectionEnabled(true);

	        if (chooser.showOpenDialog(MaterialDlg.this) != JFileChooser.APPROVE_OPTION) {
	            return;
	        }
	        // The file array and the result lists are final so that the operation below can
	        // capture them.
	        final File[] texfiles = chooser.getSelectedFiles();
	        final ArrayList<Material> newMaterials = new ArrayList<Material>(texfiles.length);
	        final List<Exception> exceptions = new ArrayList<Exception>();
	        
	        final AMerlinOp op = new AMerlinOp() {
	        	public void run(final MerlinApp app, final MerlinData data) {
	        		// Write lock plus an undo entry before any material is added. The catch is
	        		// outside the loop, so the first failing file stops the import, while
	        		// materials already added stay.
	        		data.beginWrite(); Undo.insertEntry_breakChain(data);
	        		try {
	        			for (File file : texfiles) {
	        	            IImage image = ImageManager.getImage(file.getAbsolutePath(), 3, 0);

	        	            String name = FilenameManager.splitFilename(file.getName())[0];
	        	            Texture texture = Texture.repeated(image, "uvset");
	        	            MatAttrs attrs = new MatAttrs(Color.WHITE, texture, 1.);
	        	            Material m = new Material(name, attrs);
	        	            d_texDB.add(m);
	        	            d_texDB.importToDB(m);
	        	            newMaterials.add(m);
	        	        }
	        		} catch (final Exception ex) {
	        			exceptions.add(ex);
	        		}
	        		data.endWrite();
	        	}
	        };
	        // The exception list is read right after UIHook.run returns.
	        UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, UIHook.NOW);
	        
	        if (!exceptions.isEmpty()) {
	        	// At most one exception can be recorded, because the catch ends the loop.
	        	showException(exceptions.get(0), Intl.intl("Error importing material."));
	        }
		}
	}
	
	/**
	 * Preview that fills its area with the material's texture for one channel, tiled from the
	 * top-left corner. Without a texture it fills with the channel color, and without a material
	 * it shows a "No Material" label.
	 */
	private static class TiledPanel extends guiPanel {
		private final MatChannel d_channel;
		private Material d_choice;
		
		public TiledPanel(final MatChannel channel) {
			d_channel = channel;
		}
		
		public void setMaterial(final Material material) {
			d_choice = material;
			repaint();
		}
		
		public void paintComponent(final Graphics g) {
			super.paintComponent(g);
			final Graphics2D g2 = (Graphics2D)g;
			
			final Rectangle r = getBounds();
			if (d_choice == null) {
				final FontMetrics fm = g2.getFontMetrics();
				final String str = Intl.intl("No Material");
				final Rectangle2D r2d = fm.getStringBounds(str, g2);
				
				// Centers the text's bounding box. drawString takes y as the baseline, so the text
				// sits higher than true center. For example, a 400x300 panel and 80x14 text give
				// (160, 143).
				final int x = r.width/2 - (int) (r2d.getWidth()/2);
				final int y = r.height/2 - (int) (r2d.getHeight()/2);
				
				g2.setColor(Color.BLACK);
				g2.drawString(str, x, y);
			} else if (d_choice.getAttributes().getTexture(d_channel) != null) {
				final BufferedImage image = guiUtil.getBufferedImage(d_choice.getAttributes().getTexture(d_channel).image);
				// If the image cannot be converted, only the background from super.paintComponent
				// remains.
				if (image == null) return;
				
				final int wid = image.getWidth();
				final int ht = image.getHeight();
				// Ceiling division, so partly visible tiles are drawn too. For example, width 400
				// and a 128-pixel image give (400+127)/128 = 4 columns, with the last one clipped.
				final int nx = (r.width+wid-1)/wid;
				final int ny = (r.height+ht-1)/ht;
				for (int x=0; x<nx; x++) {
					for (int y=0; y<ny; y++) {
						g2.drawImage(image, null, x*wid, y*ht);
					}
				}
			} else {
				g2.setColor(d_choice.getAttributes().getColor(d_channel));
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
	
	
	/**
	 * Preview that draws the channel texture once, shrunk to fit and centered. Without a texture
	 * it draws a centered 128x128 color swatch, and without a material it shows "No Material".
	 */
	private static class ImagePanel extends guiPanel {
		private Material d_choice;
		private final MatChannel d_channel;
		
		public ImagePanel(final MatChannel channel) {
			d_channel = channel;
		}
		
		public void setMaterial(final Material material) {
			d_choice = material;
			repaint();
		}
		
		public void paintComponent(final Graphics g) {
			super.paintComponent(g);
			final Graphics2D g2 = (Graphics2D)g;
			
			final Rectangle r = getBounds();
			if (d_choice == null) {
				final FontMetrics fm = g2.getFontMetrics();
				final String str = Intl.intl("No Material");
				final Rectangle2D r2d = fm.getStringBounds(str, g2);
				
				final int x = r.width/2 - (int) (r2d.getWidth()/2);
				final int y = r.height/2 - (int) (r2d.getHeight()/2);
				
				g2.setColor(Color.BLACK);
				g2.drawString(str, x, y);
			} else if (d_choice.getAttributes().getTexture(d_channel) != null) {
				final BufferedImage image = guiUtil.getBufferedImage(d_choice.getAttributes().getTexture(d_channel).image);
				if (image == null) return;
				
				final int wid = image.getWidth();
				final int ht = image.getHeight();

				// Only ever shrinks, never enlarges, and keeps the aspect ratio. For example, an
				// 800x400 image in a 400x300 panel gives min(0.5, 0.75) = 0.5, drawn at 400x200 at
				// (0, 50). A 100x100 image stays at scale 1 at (150, 100).
				final double scale = Math.min(Math.min(1, (double)getWidth()/wid), Math.min(1, (double)getHeight()/ht));
				
				final double tlx = scale*wid, tly = scale*ht;
				final double x = Math.max(0, (getWidth()-tlx)/2);
				final double y = Math.max(0, (getHeight()-tly)/2);
				
				final AffineTransform at = new AffineTransform();
				at.translate(x, y);
				at.scale(scale, scale);
				g2.drawImage(image, at, this);
			} else {
				final Color color = d_choice.getAttributes().getColor(d_channel);
				
				// The swatch has a fixed size, independent of the panel size.
				final double w = 128, h = 128;
				final double cx = getWidth()*.5;
				final double cy = getHeight()*.5;
				g2.setColor(color);
				g2.fillRect((int)Math.round(cx-.5*w), (int)Math.round(cy-.5*h), (int)w, (int)h);
			}
		}
	}
	
	/**
	 * Form for one material: name, color or texture choice, texture size, opacity and two
	 * previews. It observes its own change notifier, and each valid change is applied to the clone
	 * d_previewObj, so the previews update without touching the stored material. init loads a
	 * material, and commit writes the fields back to a real one.
	 */
	private static class EditorPnl extends guiPanel implements Observer {
		private final guiLabel d_title;
		
		private final guiRadioButton d_colorRB;
		private final guiRadioButton d_imgRB;
		private final ColorButton d_colorBtn;
		private final ImageBtn d_imgBtn;
		private final guiUnitDoubleField d_opacityFld;
		
		private final guiUnitDoubleField d_wid;
		private final guiUnitDoubleField d_ht;
		
		private final ImagePanel d_preview;
		private final TiledPanel d_tiled;
		
		/**
		 * Clone of the material being edited, used only by the previews. It is null when there is
		 * no material.
		 */
		private Material d_previewObj;
		
		public EditorPnl() {
			d_preview = new ImagePanel(MatChannel.DIFFUSE);
			d_preview.setPreferredSize(new Dimension(400,300));
			
			d_tiled = new TiledPanel(MatChannel.DIFFUSE);
			d_tiled.setPreferredSize(new Dimension(400,300));
			
			d_title = new guiLabel();
			d_title.setFont(new Font("Sans Serif",Font.BOLD,11));
			
			d_colorRB = new guiRadioButton(Intl.intl("Color:"));
			d_imgRB = new guiRadioButton(Intl.intl("Texture Image:"));
			
			// Choosing the texture option with no image set opens the image chooser. If no image
			// is picked, the color option is restored.
			d_imgRB.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (!chooseImage()) d_colorRB.setSelected(true);
				}
			});
			
			// The group is kept only for its effect of making the two radios exclusive.
			new guiButtonGroup(new AbstractButton[] {d_colorRB, d_imgRB});
			
			d_colorBtn = new ColorButton(1);
			// Color and image changes mark the editor modified, which drives the prompts and the
			// italic marks in the views.
			d_colorBtn.addObserver(new Observer() {
				public void update(final Observable o, final Object arg) {
					setModified(true);
				}
			});
			
			d_imgBtn = new ImageBtn();
			d_imgBtn.addActionListener(ImageBtnListener.INSTANCE);
			d_imgBtn.addObserver(new IObserver() {
				public void update(final IObservable o, final Object arg) {
					setModified(true);
				}
			}, false);
			
			final guiLabel lblWid = new guiLabel(Intl.intl("Texture Width:"));
			d_wid = new MerlinUDF(0);
			
			final guiLabel lblHt = new guiLabel(Intl.intl("Texture Height:"));
			d_ht = new MerlinUDF(0);
			
			// GridBagLayout falls back to minimum sizes when space runs short, so this keeps the
			// size fields from collapsing.
			d_wid.setMinimumSize(d_wid.getPreferredSize());
			d_ht.setMinimumSize(d_ht.getPreferredSize());

			d_opacityFld = new MerlinUDF(10,DoubleVR.between(0., 100., true, true));
			
			LinkStatus.link(d_colorRB, new Component[] {d_colorBtn});
			LinkStatus.link(d_imgRB, new Component[] {d_imgBtn,d_wid,d_ht,lblWid,lblHt});
			
			final JTabbedPane tabs = new JTabbedPane();
			tabs.setTabPlacement(JTabbedPane.BOTTOM);
			tabs.add(Intl.intl("Image"),d_preview);
			tabs.add(Intl.intl("Tiled"),d_tiled);
			
			final GridBagHelper helper = new GridBagHelper(this, true);
			
			helper.addRow(new Object[] {Intl.intl("Name:"), d_title, 0});
			helper.addRow(new Object[] {d_colorRB, d_colorBtn, 0});
			helper.addRow(new Object[] {d_imgRB, d_imgBtn, 0});
			helper.indent();
			helper.addRow(new Object[] {lblWid, d_wid, 0});
			helper.addRow(new Object[] {lblHt, d_ht, 0});
			helper.unindent();
			helper.addRow(new Object[] {Intl.intl("Opacity:"), d_opacityFld, 0});
			helper.addFilledRow(new TitleSeparator(Intl.intl("Preview")));
			helper.addIdentRow(new Object[] {tabs, new double[]{1,1}, new int[] {0,0}});
			
			helper.finalizeRows();
			
			// Registered last, because update reads the controls created above.
			d_comm.addObserver(this);
		}
		
		private boolean chooseImage() {
			// An existing image is kept. Only an empty image button triggers the chooser.
			if (d_imgBtn.getImage() != null) return true;
			
			return ImageBtnListener.INSTANCE.chooseNewImage(d_imgBtn);
		}
		
		/**
		 * Preview path: invalid input leaves the previews as they were, and valid input is applied
		 * to the clone only.
		 */
		public void update(final Observable o, final Object arg) {
			if (d_previewObj == null) return;
			
			if (validateData(false,false)) {
				commit(d_previewObj, true);
				d_preview.repaint();
				d_tiled.repaint();
			}
		}
		
		public void init(final Material material) {
			// Cloned so the previews can show edits while the stored material stays unchanged
			// until commit.
			d_previewObj = material != null ? material.clone() : null;
			
			// Editing is enabled only for MatAttrs attributes, because apply casts to MatAttrs.
			setEnabled(material != null && material.getAttributes() instanceof MatAttrs);
			
			if (material == null) {
				d_title.setText(Intl.intl("no material"));
				d_wid.setValue(new UnitDouble(0,SI.METER));
				d_ht.setValue(new UnitDouble(0,SI.METER));
				d_colorRB.setSelected(true);
				d_colorBtn.setColor(Color.WHITE);
				// 100 percent equals the fraction 1.0 used for real materials below.
				d_opacityFld.setValue(new UnitDouble(100, NonSI.PERCENT));
				d_imgBtn.setImage(null);
			} else {
				final String name = material.getName();
				d_title.setText(name);
				d_wid.setValue(material.getWidth());
				d_ht.setValue(material.getHeight());
				final IMatAttrs attrs = (IMatAttrs) material.getAttributes();
				
				final Texture t = attrs.getTexture(MatChannel.DIFFUSE);
				d_colorBtn.setColor(attrs.getColor(MatChannel.DIFFUSE));
				
				if (t == null) {
					d_colorRB.setSelected(true);
					d_imgBtn.setImage(null);
				} else {
					d_imgRB.setSelected(true);
					d_imgBtn.setImage(t.image);
				}
				
				// Opacity is the product of the diffuse alpha, counted only without a texture, and
				// the red value of the opacity color. For example, diffuse alpha 255 and opacity
				// red 128 give about 0.502, and a texture with opacity red 255 gives 1.0.
				double opacity = 1.;
				if (t == null) opacity *= attrs.getColor(MatChannel.DIFFUSE).getAlpha()/255.;
				opacity *= attrs.getColor(MatChannel.OPACITY).getRed()/255.;
				d_opacityFld.setValue(new UnitDouble(opacity, Unit.ONE));
			}
			
			d_preview.setMaterial(d_previewObj);
			d_tiled.setMaterial(d_previewObj);
			
			// Reset last, because the setters above may have flagged the editor modified through
			// their observers.
			setModified(false);
		}
		
		/**
		 * previewOnly writes straight into the given material, which is used for the clone.
		 * Otherwise the write runs under the write lock with an undo entry, notifies referencing
		 * objects and saves the material's file. Only an IOException is caught, and its message is
		 * deferred to the event queue instead of opening inside the operation.
		 */
		public void commit(final Material material, final boolean previewOnly) {
			if (previewOnly) {
				apply(material);
				return;
			}
			
			final AMerlinOp op = new AMerlinOp() {
				public void run(final MerlinApp app, final MerlinData data) {
					data.beginWrite(); Undo.insertEntry_breakChain(data);
					try {
						apply(material);
						
						updateReferencing(data,material);
						data.materials.updateFile(material);
					} catch (final IOException e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								guiUtil.showError(EditorPnl.this, Intl.intl("Error"), Intl.intl("Error saving material to file."), e);
							}
						});
					}
					data.endWrite();
				}
			};
			UIHook.run(this, Intl.intl("Edit Material"), op, UIHook.NOW);
		}
		
		/**
		 * Finds every object that references m by identity. The identity set drops duplicates and
		 * keeps the order found. changedEvt is then fired on each object.
		 */
		private void updateReferencing(final MerlinData data, final Material m) {
			final Set<IMerlinObj> objs = new LinkedIdentityHashSet<IMerlinObj>();
			Dependencies.getObjReferences(data, (o) -> ((IMerlinObj)o == m), (a,b) -> objs.add((IMerlinObj)a));
			for(IMerlinObj obj: objs) obj.changedEvt();
		}
		
		/**
		 * Copies the form into the material. A texture is built only when the texture option is
		 * chosen and an image exists, reusing the old UV set name or else "uvset", so newt stays
		 * null for the color option. The diffuse color is forced opaque because opacity is carried
		 * in a gray opacity color. For example, opacity 0.5 gives (int)127.5 = 127, so the gray is
		 * (127,127,127), and init later reads it back as 127/255, about 0.498.
		 */
		private void apply(final Material material) {
			final MatAttrs attrs = (MatAttrs) material.getAttributes();
			material.setSize((UnitDouble)d_wid.getValue(), (UnitDouble)d_ht.getValue());
			final Texture oldt = attrs.getTexture(MatChannel.DIFFUSE);
			
			Texture newt = null;
			if (d_imgRB.isSelected() && d_imgBtn.getImage() != null) {
				final String uvset = oldt != null ? oldt.uvSet : "uvset";
				newt = Texture.repeated(d_imgBtn.getImage(),uvset);
			}
			
			final Color c = d_colorBtn.getColor();
			final Color diffuseColor = new Color(c.getRed(),c.getGreen(),c.getBlue(),255);
			
			final int a = (int) (255*((UnitDouble)d_opacityFld.getValue()).getValue(Unit.ONE));
			final Color opacityColor = new Color(a,a,a,255);
			
			material.setAttributes(attrs.apply(IMatAttrs.OPACITY_COLOR, opacityColor, IMatAttrs.DIFFUSE_COLOR, diffuseColor, IMatAttrs.DIFFUSE_TEXTURE, newt));
		}
	}
	
	/**
	 * Shared interface of the list and icon views. update replaces the entries, updateSel selects
	 * an entry without notifying listeners, and getPanel returns the component placed in
	 * IconsPanel's card layout.
	 */
	private static interface IconView extends ItemSelectable {
		public void update(List<Material> materials);
		public void updateSel(Material material);
		public JComponent getPanel();
	}
	
	/**
	 * Icon view: one toggle button per material in a left-aligned flow, all in one ButtonGroup.
	 * Button selections are reissued as ItemEvents whose item is the Material (possibly null),
	 * with this panel as the source.
	 */
	private static class FlowPanel extends guiPanel implements IconView, ItemListener {
		private final guiPanel d_changeTrackPnl;
		
		private final List<ItemListener> d_listeners;
		
		public FlowPanel(final guiPanel changeTrackPnl) {
			super(new FlowLayout(FlowLayout.LEFT));
			d_changeTrackPnl = changeTrackPnl;
			// Italicizes the selected button while the editor has unsaved changes.
			d_changeTrackPnl.getComm().addObserver(new Observer() {
				public void update(final Observable o, final Object arg) {
					updateModified();
				}
			});
			setBackground(UIManager.getDefaults().getColor("List.background"));
			
			d_listeners = new ArrayList<ItemListener>();
		}
		
		private void updateModified() {
			for(MaterialButton mb: getButtons()) {
				mb.setModified(mb.isSelected() && d_changeTrackPnl.isModified());
			}
		}
		
		/**
		 * Always returns one element, which is null both when nothing is selected and when the "no
		 * material" button is selected.
		 */
		public Object[] getSelectedObjects() {
			final Pair<MaterialButton,Integer> b = getSelectedButton();
			return b.v1 != null ? new Object[] {b.v1.d_ti} : new Object[] {null};
		}
		
		public void addItemListener(final ItemListener listener) {
			d_listeners.add(listener);
		}
		
		public void removeItemListener(final ItemListener listener) {
			d_listeners.remove(listener);
		}
		
		public JComponent getPanel() {
			// The scroll pane recomputes the flow panel's preferred size on every resize, so
			// FlowLayout wraps the buttons to the visible width. For example, width 200, gap 5 and
			// 40-pixel buttons give (200-5)/45 = 4 per row, so 10 buttons make 3 rows and a height
			// of 3*40 + 4*5 = 140. When that exceeds the height, the count is redone with the
			// vertical scroll bar's width taken off.
			final JScrollPane pnl = new JScrollPane(this) {
				@Override
                public void setBounds(final int x, final int y, final int wid, final int ht) {
					super.setBounds(x,y,wid,ht);
					
					final int nbtn = getButtons().size();
					
					final int hgap = ((FlowLayout) FlowPanel.this.getLayout()).getHgap();
					final int vgap = ((FlowLayout) FlowPanel.this.getLayout()).getVgap();
					
					int bwid=0,bht=0;
					if (FlowPanel.this.getComponentCount() != 0) {
						// The first button's preferred size is used as the size of every cell.
						Dimension bpSz = FlowPanel.this.getComponent(0).getPreferredSize();
						bwid = (int)bpSz.getWidth();
						bht = (int)bpSz.getHeight();
					}
					
					int npr = (wid-hgap)/(bwid+hgap);
					// At least one button per row, which also avoids dividing by zero when the
					// area is narrower than a button.
					npr = npr < 1 ? 1 : npr;
					int nbtnh = nbtn/npr;
					if (nbtnh*npr != nbtn) nbtnh++;
					int h = nbtnh*bht+(nbtnh+1)*vgap;

					// leave room for the vertical scroll bar when the buttons don't fit
					if (h > ht) {
						npr = (wid-getVerticalScrollBar().getPreferredSize().width-hgap)/(bwid+hgap);
						npr = npr < 1 ? 1 : npr;
						nbtnh = nbtn/npr;
						if (nbtnh*npr != nbtn) nbtnh++;
						h = nbtnh*bht+(nbtnh+1)*vgap;
					}
					
					FlowPanel.this.setPreferredSize(new Dimension(npr*bwid+(npr+1)*hgap,h));
				}
			};
			pnl.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			return pnl;
		}
		
		/**
		 * Rebuilds all buttons with a fresh ButtonGroup, so at most one stays selected.
		 */
		public void update(final List<Material> materials) {
			removeAll();
			
			final ButtonGroup bg = new ButtonGroup();
			for(Material i: materials) {
				final MaterialButton mb = new MaterialButton(i);
				mb.addItemListener(this);
				add(mb);
				bg.add(mb);
			}
		}
		
		/**
		 * Selects the matching button with its listeners stripped so no event fires, then scrolls
		 * it into view. When nothing matches, the previous selection stays.
		 */
		public void updateSel(final Material m) {
			for(MaterialButton mb: getButtons()) {
				if (theUtil.equal(mb.d_ti,m)) {
					final IListenerStripper stripper = guiUtil.stripListeners(mb);
					mb.setSelected(true);
					stripper.restore();
					scrollRectToVisible(mb.getBounds());
					break;
				}
			}
		}
		
		/**
		 * Only selections are forwarded. Deselections caused by the ButtonGroup are dropped.
		 */
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				final MaterialButton mb = (MaterialButton) e.getItem();
				final Material item = mb!=null ? mb.d_ti : null;
				final ItemEvent ev = new ItemEvent(this,e.getID(), item, e.getStateChange());
				for(ItemListener il: d_listeners) il.itemStateChanged(ev);
			}
		}
		
		private static class MaterialButton extends JToggleButton {
			private final Material d_ti;
			
			public MaterialButton(final Material material) {
				d_ti = material;
				guiUtil.initButton(this, d_ti, 32, 32);
			}
			
			public void setModified(final boolean m) {
				if (m) {
					setFont(getFont().deriveFont(Font.ITALIC));
				} else {
					setFont(getFont().deriveFont(Font.PLAIN));
				}
			}
		}
		
		/**
		 * Returns the selected button and its index, or (null, -1) when none is selected.
		 */
		private Pair<MaterialButton,Integer> getSelectedButton() {
			int i = 0;
			for(MaterialButton mb: getButtons()) {
				if (mb.isSelected()) {
					return new Pair<MaterialButton, Integer>(mb,i);
				}
				i++;
			}
			return new Pair<MaterialButton, Integer>(null,-1);
		}
		
		private List<MaterialButton> getButtons() {
			final List<MaterialButton> result = new ArrayList<MaterialButton>();
			for(int i = 0; i<getComponentCount(); i++) {
				final Component current = getComponent(i);
				if ((current instanceof MaterialButton)) result.add((MaterialButton) current);
			}
			
			return result;
		}
	}
	
	/**
	 * List view: a single-selection JList of materials. Each ItemListener is wrapped in a
	 * SelListener so removeItemListener can find it again.
	 */
	private static class ListPanel extends guiPanel implements IconView {
		private final guiPanel d_changeTrackPnl;

		private final JList<Object> d_selList;
		
		public ListPanel(final guiPanel chgTP) {
			super(new GridBagLayout());
			d_changeTrackPnl = chgTP;
			// Repaints so the renderer's italic mark follows the editor's modified state.
			d_changeTrackPnl.getComm().addObserver(new Observer() {
				public void update(final Observable o, final Object arg) {
					repaint();
				}
			});
			
			d_selList = new JList<Object>();
		}
		
		public Object[] getSelectedObjects() {
			return new Object[] {d_selList.getSelectedValue()};
		}
		
		public JComponent getPanel() {
			return new JScrollPane(this);
		}
		
		public void addItemListener(final ItemListener listener) {
			d_selList.addListSelectionListener(new SelListener(listener));
		}
		
		public void removeItemListener(final ItemListener listener) {
			for(ListSelectionListener l: d_selList.getListSelectionListeners()) {
				if (!(l instanceof SelListener)) continue;
				final SelListener sl = (SelListener) l;
				if (sl.ilistener == listener) {
					d_selList.removeListSelectionListener(l);
					break;
				}
			}
		}
		
		public void update(final List<Material> materials) {
			// Listeners are stripped while the data is replaced, because installing new list data
			// clears the selection, which would otherwise be reported as a choice.
			final IListenerStripper stripper = guiUtil.stripListeners(d_selList);
			
			remove(d_selList);
			
			d_selList.setListData(new Vector<Material>(materials));
			d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_selList.setCellRenderer(new MaterialListCellRenderer());
			
			GridBagUtil.add(this, d_selList, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
			
			stripper.restore();
		}
		
		public void updateSel(final Material m) {
			final IListenerStripper stripper = guiUtil.stripListeners(d_selList);
			// setSelectedValue(null) clears the selection in JList. The null "no material" entry,
			// which sorting puts first, is therefore selected by index instead.
			if (m == null && d_selList.getModel().getSize() > 0 && d_selList.getModel().getElementAt(0) == null) {
				d_selList.setSelectedIndex(0);
			} else {
				d_selList.setSelectedValue(m, true);
			}
			stripper.restore();
		}
		
		/**
		 * Shows the null entry as bold "<No Material>" and italicizes the selected row while the
		 * editor has unsaved edits. It also supplies normal and disabled 32x32 icons.
		 */
		private class MaterialListCellRenderer extends DefaultListCellRenderer {
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				final Material material = (Material) value;
				
				Font font = getFont();
				
				final String text;
				if (material == null) {
					font = font.deriveFont(Font.BOLD);
					text = Intl.intl("<No Material>");
				} else {
					text = material.getName();
				}
				
				if (d_changeTrackPnl.isModified() && isSelected) {
					font = font.deriveFont(Font.ITALIC);
				}
				
	            final Icon[] icon = guiUtil.getIcons((Material) value, 32, 32, 0, new thunderheadeng.gui.guiUtil.ImageFilter[] {thunderheadeng.gui.guiUtil.ImageFilter.NORMAL, thunderheadeng.gui.guiUtil.ImageFilter.DISABLED});
	            setIcon(icon[0]);
	            setDisabledIcon(icon[1]);
	            
	            setFont(font);
	            setText(text);
	            return this;
	        }
		}
		
		private class SelListener implements ListSelectionListener {
			public final ItemListener ilistener;
			
			public SelListener(final ItemListener l) {
				ilistener = l;
			}
			
			/**
			 * Every selection change, including adjusting ones, is reported as SELECTED with the
			 * current value. The dialog's listener ignores repeats of the current choice.
			 */
			public void valueChanged(final ListSelectionEvent e) {
				final Material m = (Material) d_selList.getSelectedValue();
				final ItemEvent ev = new ItemEvent(ListPanel.this, ItemEvent.ITEM_STATE_CHANGED, m, ItemEvent.SELECTED);
				ilistener.itemStateChanged(ev);
			}
		}
	}
	
	/**
	 * Hosts both views in a CardLayout with one radio button each. Item listeners go to both
	 * views, so events reach the dialog from either one. Only the current view receives list
	 * updates. Switching views fills the new view, carries the selection over and saves the choice
	 * as a preference.
	 */
	private static class IconsPanel extends guiPanel implements ItemSelectable {
		private final CardLayout d_cards;
		private final guiPanel d_cardPanel;
		
		private final List<View> d_views;
		private View d_currView;
		/**
		 * Empty until the first update call.
		 */
		private List<Material> d_materials = Collections.EMPTY_LIST;
		
		public IconsPanel(final guiPanel changeTrackPnl) {
			d_views = Arrays.asList(new View[] {
					new View(Intl.intl("List"),new ListPanel(changeTrackPnl),MaterialDlg.LIST_OPTION), 
					new View(Intl.intl("Icons"),new FlowPanel(changeTrackPnl),MaterialDlg.ICONS_OPTION)});
			
			d_cards = new CardLayout(0,0);
			d_cardPanel = new guiPanel(d_cards);
			
			setLayout(new GridBagLayout());
			
			final ButtonGroup bg = new ButtonGroup();
			int x = 0;
			for(final View v: d_views) {
				bg.add(v.btn);
				v.btn.addItemListener(new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							selectedPanel(v);
						}
					}
				});
				
				final JComponent pnl = v.iv.getPanel();
				d_cardPanel.add(pnl, v.pref);
				d_cards.addLayoutComponent(pnl,v.pref);
				
				// View buttons sit side by side in row 0, and the card panel spans both columns
				// below them.
				GridBagUtil.add(this, v.btn, x++,0, 1,1,
						6,6,0,0, GridBagConstraints.NONE, 0,0);
			}
			GridBagUtil.add(this, d_cardPanel, 0,1, 2,1, 
					12, 6, 6, 6, GridBagConstraints.BOTH, 1, 1);
			
			// The first view is the default. Selecting the saved view's button fires selectedPanel
			// for it. For example, a saved ICONS_OPTION switches to the icon view there, and the
			// call below runs selectedPanel on it again. With no saved match, no button is
			// selected and the list view is shown.
			d_currView = d_views.get(0);
			final String pref = Application.getApp().getPreference(MaterialDlg.MATERIAL_DLG_VIEW);
			for(View v: d_views) {
				if (v.pref.equals(pref)) {
					v.btn.setSelected(true);
					break;
				}
			}
			
			selectedPanel(d_currView);
		}
		
		public void addItemListener(final ItemListener listener) {
			for(View v: d_views) {
				v.iv.addItemListener(listener);
			}
		}
		
		public void removeItemListener(final ItemListener listener) {
			for(View v: d_views) {
				v.iv.removeItemListener(listener);
			}
		}
		
		public Object[] getSelectedObjects() {
			return d_currView.iv.getSelectedObjects();
		}
		
		/**
		 * The old view's selection is read before the switch. The new view is refilled because
		 * hidden views miss updates, and the selection is then restored in it.
		 */
		private void selectedPanel(final View v) {
			Object[] selObj = d_currView != null ? d_currView.iv.getSelectedObjects() : new Object[] {null};
			d_currView = v;
			update(d_materials);
			setSelectedItem((Material) selObj[0]);
			
			d_cards.show(d_cardPanel, d_currView.pref);
			Application.getApp().setPreference(MaterialDlg.MATERIAL_DLG_VIEW, d_currView.pref);
		}
		
		/**
		 * Only the current view is refreshed. The other one is brought up to date when it is
		 * selected.
		 */
		public void update(final List<Material> materials) {
			d_materials = materials;
			d_currView.iv.update(d_materials);
		}
		
		public void setSelectedItem(final Material m) {
			d_currView.iv.updateSel(m);
		}
		
		private class View {
			public final guiRadioButton btn;
			public final IconView iv;
			public final String pref;
			
			public View(final String title, final IconView view, final String keyPref) {
				btn = new guiRadioButton(title);
				iv = view;
				pref = keyPref;
			}
		}
	}
	
	/**
	 * Escape and the window's close box both set the CLOSE status and report it through
	 * fireButtonPressed instead of hiding the window directly.
	 */
	private class CloseListener extends WindowAdapter implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			close();
		}
		
		public void windowClosing(final WindowEvent e) {
			close();
		}
		
		private void close() {
			d_status = CLOSE;
			fireButtonPressed(d_status);
		}
	}
}
