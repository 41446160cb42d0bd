package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboBox;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.IValEditor;
import merlin.gui.value.IVariantEditor;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.theUtil;

/**
 * A panel intended to display and edit the properties of the
 * currently-selected object(s).
 * 
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements
		IEventObserver {
	// Data
	private MerlinData d_md;

	// Classes
	/**
	 * Displays the properties of the object(s) using a set of property
	 * connections.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {
		// Data
		/**
		 * The list of property connections.
		 */
		private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
		/**
		 * Objects to which we are connected.
		 */
		private Collection<ICompElement> d_objs = Collections.emptyList();

		// Methods
		/**
		 * Adds a connection to this property panel.
		 * 
		 * @param conn
		 */
		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}

		@Override
		public void commit() {
			for (IPropConnection conn : d_conns)
				conn.commit();
		}

		/**
		 * Gets the objects we're associated with.
		 */
		public Collection<ICompElement> getObjects() {
			return d_objs;
		}

		/**
		 * Passes the events on to all connections.
		 */
		@Override
		public void update(Events evts) {
			for (IPropConnection conn : d_conns)
				conn.update(evts);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		@Override
		public void release() {
			for (IPropConnection conn : d_conns)
				conn.release();
			d_objs = Collections.emptyList();
		}
	}

	/**
	 * A connection between element properties and an editing control.
	 */
	public interface IPropConnection extends IEventObserver {

		/**
		 * Commits any open edits to the element(s) properties.
		 */
		public void commit();

		/**
		 * The property connection should bind to the given object.
		 * 
		 * @param objs
		 * 
		 */
		public void bind(Collection<ICompElement> objs);

		/**
		 * The property connection should release the object.
		 */
		public void release();
	}

	/**
	 * Used for a property that has a Double value.
	 */
	public static class DoublePropConn extends
			NumberPropConn<Double> {

		/**
		 * Create one.
		 * 
		 * @param prop
		 * @param fld
		 */
		public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop,
				guiDoubleField fld) {
			super(prop, (guiValueField) fld, Double.class);
		}
	}

	/**
	 * The panel to display if we are creating a new component group.
	 */
	private static class NewCompGroupPnl extends SelectionEditorPanel.EditorPanel {
		private final MerlinData d_md;

		private final NodeComboBox<?> d_nodeCB; // Egress node
		// combo box
		private final guiLabel d_nodeLbl;

		public NewCompGroupPnl(MerlinData md) {
			d_md = md;

			EgressNodeComboModel mdl = new EgressNodeComboModel(md);
			d_nodeCB = new NodeComboBox<>(mdl);
			Dimension s = d_nodeCB.getPreferredSize();
			if (s.width < 300) {
				s.width = 120;
				d_nodeCB.setPreferredSize(s);
			}
			adjustHeight(d_nodeCB);
			d_nodeLbl = new guiLabel(Intl.intl("Group:"));

			guiLabel title = new guiLabel(
					Intl.intl("New Egress Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this, false);
			gb.d_rowSpace = 1;
			gb.addRow(title, GridBagHelper.REMAINING); 
			gb.addIdentRow(d_nodeLbl, d_nodeCB);
			gb.finalizeRows();
		}

		private void updateEnabledStatus() {
			boolean state = !d_md.floorSortOptions
					.get(FloorSort.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(state);
			d_nodeCB.setEnabled(state);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			updateEnabledStatus();
		}

		@Override
		public void update(Events evts) {
			if (evts.isAffected(FloorSort.class)) {
				updateEnabledStatus();
			}
		}
	}

	private static class VariantProp<ValType> extends
			APropConnection<HTMLBtn> {
		// Data
		private final String d_propDesc;

		private final IVariantEditor<ValType> d_varEditor;

		private IVariant<ValType> d_currVal;

		private boolean d_modified;

		// Factory Methods
		public VariantProp(final String desc,
				final CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop,
				HTMLBtn ctl, IVariantEditor<ValType> varEd) {
			super(prop, ctl);
			d_varEditor = varEd;
			d_propDesc = desc;
			d_modified = false;

			ctl.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					edit(prop);
				}
			});
		}

		// Support Methods
		private void edit(Object prop) {
			guiPanel editor = d_varEditor.getEditorPanel(UnitSystem.getType(1, true));
			d_varEditor.load(editor, d_currVal);

			JFrame frame = Application.getApp() != null ? Application.getApp()
					.getActiveFrame() : null;

			String title = String.format(Intl.intl("Edit %s"),
					d_propDesc);

			guiDialog dlg = new guiDialog(frame, title, 9);
			guiPanel pane = dlg.getDialogPane();
			pane.setLayout(new BorderLayout());
			pane.add(editor, BorderLayout.CENTER);

			if (dlg.doModal() == 1 && dlg.isModified()) {
				IVariant<ValType> nid = d_varEditor.save(editor);
				if (nid != null && !theUtil.equal(d_currVal, nid)) {
					// Different
					d_modified = true;
					d_currVal = nid;
					onControlChanged();
					initFromProp();
				}
			}
		}

		@Override
		protected boolean isModified(HTMLBtn ctl) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn ctl, boolean flag) {
			d_modified = flag;
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
				HTMLBtn ctl) {
			String descr = String.format(Intl.intl("Edit %s"), d_propDesc);

			setPropRecursive(descr, (CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>) prop,
					objs, d_currVal);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				HTMLBtn ctl) {
			CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prp = (CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>) prop;
			Object o = prp
					.get(MerlinApp.getApp().getData(), objs);

			d_currVal = o instanceof IVariant ? (IVariant<ValType>) o : (IVariant<ValType>) null;

			if (d_currVal != null)
				ctl.setText(d_varEditor.describe(d_currVal));
			else
				ctl.setText("&lt;" + Intl.intl("varies") + "&gt;");

			setModified(ctl, false);
		}
	}

	/**
	 * Connects the blockage texture to the EditorPanel.
	 */
	private static class BlockageMaterialConn extends APropConnection<MaterialBtn>
			implements IObserver {
		/**
		 * Creates one.
		 * 
		 * @param prop
		 * @param ctl
		 */
		public BlockageMaterialConn(CompElementActions.IObjectProp<ICompElement, Material> prop,
				MaterialBtn ctl) {
			super(prop, ctl);
			ctl.addObserver(this, false);
		}

		@Override
		public void update(IObservable observed, Object param) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				MaterialBtn ctl) {
			@SuppressWarnings("unchecked")
			CompElementActions.IObjectProp<ICompElement, Material> prp = (CompElementActions.IObjectProp<ICompElement, Material>) prop;
			Object mat = prp
					.get(MerlinApp.getApp().getData(), objs);
			if (mat == null || mat instanceof Material)
				ctl.setMaterial((Material) mat);
			else
				ctl.setMaterial(null);
			ctl.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
				MaterialBtn ctl) {
			Material mat = ctl.getMaterial();
			if (mat != null) {
				@SuppressWarnings("unchecked")
				CompElementActions.IObjectProp<ICompElement, Material> prp = (CompElementActions.IObjectProp<ICompElement, Material>) prop;
				setPropRecursive(Intl.intl("Set Texture"), prp,
						objs, mat);
			}
		}
	}

	/**
	 * The section with the props for blockages that are also visualization
	 * elements.
	 */
	private static class BlockageVisSect extends SelectionEditorPanel.EditorPanel {
		// Factory Methods
		public BlockageVisSect() {
			MaterialBtn mb = new MaterialBtn(true);
			mb.setPreferredSize(new Dimension(64, 64));
			addConnection(new BlockageMaterialConn(new CompElementActions.DefProp<>(
					EgressBlockage.TEXTURE), mb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Material:"), mb);
		}
	}

	/**
	 * The section of the editor panel for blockage properties.
	 */
	private static class BlockageSect extends SelectionEditorPanel.EditorPanel {
		// Factory Methods
		public BlockageSect() {
			guiDoubleField fldSpeedFac = new guiDoubleField(0.0);
			fldSpeedFac.setValueRange(DoubleVR.between(0.0, 1.0, true, true));
			addConnection(new SelectionEditorPanel.DoublePropConn(new CompElementActions.DefProp<>(
					EgressBlockage.SPEED_FACTOR), fldSpeedFac));

			HTMLBtn stateBtn = new HTMLBtn("");
			DiscreteVarEditor<Boolean> stateEditor = new DiscreteVarEditor<Boolean>(
					Boolean.valueOf(true), Intl.intl("Blocking"),
					Boolean.valueOf(false), Intl.intl("Non-blocking"));
			addConnection(new VariantProp<Boolean>(Intl.intl("Blockage State"), new CompElementActions.DefProp<>(
					EgressBlockage.STATE), stateBtn, stateEditor));

			guiPanel pnl = new guiPanel(new GridBagLayout());
			GridBagHelper gb = new GridBagHelper(pnl);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Speed Factor:"), fldSpeedFac, 1.0,
					GridBagConstraints.NONE);
			gb.addRow(Intl.intl("State:"), stateBtn, 1.0,
					GridBagConstraints.NONE);

			setLayout(new BorderLayout());
			add(pnl, BorderLayout.CENTER);
		}
	}

	/**
	 * The section of the editor panel for the connector state.
	 */
	private static class ActivationSect extends SelectionEditorPanel.EditorPanel {
		// Factory Methods
		public ActivationSect() {
			addConnectorState(this, new GridBagHelper(this));
		}
	}

	/**
	 * Connects an IValEditor to control the value of a prop.
	 */
	public static class ValEditorConn<T, CompT extends JComponent> extends APropConnection<JComponent>
			implements Observer {
		// Data
		private final IValEditor<T> d_editor;

		// Construction
		/**
		 * Creates one.
		 * 
		 * @param prop
		 * @param editor
		 */
		public ValEditorConn(CompElementActions.IObjectProp<ICompElement, IFunction1d> prop, IValEditor<T> editor) {
			super(prop, editor.getComponent());
			d_editor = editor;

			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		// Methods
		@Override
		public void update(Observable observed, Object param) {
			onControlChanged();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object sProp, Collection<? extends ICompElement> objs,
				JComponent ctl) {
			CompElementActions.IObjectProp<ICompElement, ?> prop = (CompElementActions.IObjectProp<ICompElement, ?>) sProp;
			Object val = prop
					.get(MerlinApp.getApp().getData(), objs);

			Class<? extends T> cls = d_editor.getType();
			d_editor.setValue(cls.isInstance(val) ? cls.cast(val) : null);
			if (ctl instanceof Modifiable)
				((Modifiable) ctl).setModified(false);
		}

		@SuppressWarnings("unchecked")
		public void setProp(Object sProp, Collection<? extends ICompElement> objs, Object val) {
			if (val != null) {
				CompElementActions.IObjectProp prop = (CompElementActions.IObjectProp) sProp;
				SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Property"),
						prop, objs, val);
			}
		}

		@Override
		public void setProp(Object sProp, Collection<? extends ICompElement> objs, JComponent ctl) {
			setProp(sProp, objs, d_editor.getValue());
		}
	}

	/**
	 * A component to edit an occupancy count.
	 */
	public static class CapacityEditor extends HTMLBtn implements
			Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent {

		// Data
		private IOccCount d_count;

		private boolean d_modified = false;

		private guiPanel d_pnl;

		private ValEditorConn d_conn;

		// Factory Methods
		public CapacityEditor() {
			super("");
			UnitUpdator.addComp(this);
			addActionListener(e -> {
                guiDialog dlg = new guiDialog(
                        SwingUtilities.getWindowAncestor(this),
                        Intl.intl("Capacity"), 9);
                MerlinApp app = MerlinApp.getApp();
                MerlinData md = app.getData();
                OccupancyPanel op = new OccupancyPanel(app, md);
                op.set(d_count, md);
                d_pnl = op.getCountPanel();
                dlg.getDialogPane().add(d_pnl);

                if (dlg.doModal() == 1) {
                    IOccCount nq = op.getCount();
                    if (!Objects.equals(nq, d_count)) {
                        setValue(nq);
                        setModified(true);
                        if (d_conn != null)
                            d_conn.onControlChanged();
                    }
                }
            });
			update();
		}

		// Methods
		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<IOccCount> getType() {
			return IOccCount.class;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean mod) {
			d_modified = mod;
		}

		@Override
		public void setValue(IOccCount cap) {
			if (Objects.equals(cap, d_count))
				return;

			d_count = cap;
			update();
			setModified(false);
		}

		@Override
		public IOccCount getValue() {
			return d_count;
		}

		public void update() {
			setText(d_count != null ? format(d_count) : Intl
					.intl("&lt;mixed&gt;"));
		}

		// Support Methods
		public static String format(IOccCount cap) {
			if (cap instanceof ConstOccCount)
				return String.format(Intl.intl("%d pers"),
						((ConstOccCount) cap).count);
		    else if (cap instanceof IOccArea)
		        return OccAreaListCellRenderer.getOccAreaString((IOccArea) cap, MerlinApp.getApp().getUnitSystem());
			return cap.toString();
		}

		public void addConnection(ValEditorConn conn) {
			d_conn = conn;
		}

		@Override
		public void update(Unit unit) {
			update();
		}

		@Override
		public Unit getDisplayUnit() {
			return SI.METER;
		}
	}

	/**
	 * Displays information about rooms.
	 */
	private static class RoomInfoSect extends SelectionEditorPanel.EditorPanel {
		// Data and Constants
		/**
		 * Field to show area.
		 */
		private guiUnitDoubleField d_fldArea;

		/**
		 * Field to show number of occupants.
		 */
		private guiIntField d_fldOccs;

		/**
		 * Field to show density.
		 */
		private guiUnitDoubleField d_fldDens;

		/**
		 * Holds a reference to the most recent thread that was kicked off. If
		 * this becomes null or is changed to another thread because another
		 * calculation was kicked off, then we know the calculation is no
		 * longer needed.
		 */
		private volatile Thread d_lastUpdaterThread = null;

		/**
		 * The labels on the fields.
		 */
		private guiLabel d_labArea, d_labOccs, d_labDens;

		// Factory Methods
		public RoomInfoSect() {
			// Create labels.
			d_labArea = new guiLabel(Intl.intl("Area:"));

			// Create fields.
			d_fldArea = new MerlinUDF(4);
			d_fldArea.setEditable(false);

			d_labOccs = new guiLabel(Intl.intl("Pers:"));
			d_fldOccs = new guiIntField(0);
			d_fldOccs.setEditable(false);

			d_labDens = new guiLabel(Intl.intl("Density:"));
			d_fldDens = new MerlinUDF(3);
			d_fldDens.setEditable(false);

			// Fix fields to have the same preffered size.
			Dimension s = d_fldArea.getPreferredSize();
			s.width = (int) (s.width * 1.15);
			d_fldArea.setPreferredSize(s);
			d_fldOccs.setPreferredSize(s);
			d_fldDens.setPreferredSize(s);

			// Create the panel and add components.
			guiPanel pnl = new guiPanel(new GridBagLayout());
			GridBagUtil.add(pnl, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0,
					0.0, GridBagConstraints.WEST);

			// Add the panel to the layout.
			setLayout(new BorderLayout());
			add(pnl, BorderLayout.CENTER);

			addConnection(new Updater());
		}

		// Methods
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.d_colSpace, 3);
			gb.addRow(d_labArea, d_fldArea, 1.0, GridBagConstraints.NONE);
			gb.addRow(d_labOccs, d_fldOccs, 1.0, GridBagConstraints.NONE);
			gb.addRow(d_labDens, d_fldDens, 1.0, GridBagConstraints.NONE);

			gb.popSpacing();
		}

		/**
		 * Sums the given unit-valued property over the given elements.
		 * 
		 * @param prop
		 * @param objs
		 * @param resultUnit
		 * @return <code>null</code> if this calculation can be aborted because
		 *         a new one has come in.
		 */
		private UnitDouble accumulateUD(Object prop,
				Collection<ICompElement> objs, Unit resultUnit) {
			UnitDouble v = null;
			for (ICompElement obj : MerlinUtil.flattenComposites(objs)) {
				if (d_lastUpdaterThread != Thread.currentThread())
					return null;
				Object vv = obj.getProperty(prop);
				if (vv == null || vv == ICompElement.NOT_SUPPORTED)
					continue;

				UnitDouble nv = (UnitDouble) vv;
				if (nv == null)
					continue;
				if (v == null)
					v = nv;
				else
					v = v.add(nv);
			}
			if (v == null)
				v = new UnitDouble(0.0, resultUnit);

			return v;
		}

		private int accumulateInt(Object prop, Collection<ICompElement> objs) {
			int v = 0;
			for (ICompElement obj : MerlinUtil.flattenComposites(objs)) {
				if (d_lastUpdaterThread != Thread.currentThread())
					return 0;
				Object vv = obj.getProperty(prop);
				if (vv == null || vv == ICompElement.NOT_SUPPORTED)
					continue;

				Integer i = (Integer) vv;
				if (i != null)
					v += i.intValue();
			}
			return v;
		}

		// Classes
		/**
		 * Handles the calculating of room stuff.
		 */
		private class Updater implements IPropConnection {
			// Data
			private Collection<ICompElement> d_objs;

			// Methods
			@Override
			public void update(Events evt) {
				// Recalculate on a new background thread; older ones stop.
				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}

			@Override
			public void commit() {
				// Nothing to do
			}

			@Override
			public void bind(Collection<ICompElement> objs) {
				d_objs = objs;
				update(null);
			}

			@Override
			public void release() {
				d_objs = Collections.emptyList();
				d_lastUpdaterThread = null;
			}
		}

		/**
		 * Performs the actual updating of properties on a background thread
		 * and then sets the fields on the EventQueue.
		 */
		private class PropUpdater implements Runnable {
			// Data
			private final Collection<ICompElement> d_elements;

			// Factory Methods
			/**
			 * Stores the collection of objects whose prop values are shown in
			 * the fields.
			 * 
			 * @param elements
			 */
			public PropUpdater(Collection<ICompElement> elements) {
				d_elements = elements;
			}

			// Methods
			@Override
			public void run() {
				UnitSystem sys = MerlinApp.getApp().getUnitSystem();

				// Get the values to put in the fields.
				final UnitDouble area = accumulateUD(IEgressOccupiable.AREA,
						d_elements, sys.getUnit(4));
				final int occs = accumulateInt(IEgressOccupiable.OCC_COUNT,
						d_elements);
				if (d_lastUpdaterThread != Thread.currentThread()) {
					// Another calculation has been started - get out of this
					// processing.
					return;
				}
				UnitDouble dens = new UnitDouble(
						occs / area.getValue(sys.getUnit(4)),
						sys.getUnit(3));

				// Now on the GUI thread do the update.
				final UnitDouble dens_ = dens;
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens_);
					}
				});
			}
		}
	}

	private static class RoomPropSect extends SelectionEditorPanel.EditorPanel {

		public RoomPropSect() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");

			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
	}

}
