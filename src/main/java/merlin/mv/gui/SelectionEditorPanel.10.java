package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	/**
	 * Panel that holds a list of property connections and forwards
	 * update, commit, bind and release to each of them.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {
		private java.util.List<IPropConnection> d_conns =
			new LinkedList<IPropConnection>();
		private Collection<ICompElement> d_objs = Collections.emptyList();

		public void update(Events event) {
			Iterator<IPropConnection> it = d_conns.iterator();
			while(it.hasNext()) {
				((IPropConnection)it.next()).update(event);
			}
		}

		public void commit() {
			Iterator<IPropConnection> it = d_conns.iterator();
			while(it.hasNext()) {
				((IPropConnection)it.next()).commit();
			}
		}

		//------------------------------------------------------------
		// add conn / property method
		//------------------------------------------------------------
		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}

		//------------------------------------------------------------
		// bind and release
		//------------------------------------------------------------
		public void bind(Collection<ICompElement> objs) {
			d_objs = objs;
			Iterator<IPropConnection> it = d_conns.iterator();
			while(it.hasNext()) {
				((IPropConnection)it.next()).bind(objs);
			}
		}

		public void release() {
			Iterator<IPropConnection> it = d_conns.iterator();
			while(it.hasNext()) {
				((IPropConnection)it.next()).release();
			}
			d_objs = Collections.emptyList();
		}

		//------------------------------------------------------------
		// Getter
		//------------------------------------------------------------
		public Collection<ICompElement> getObjects() {
			return d_objs;
		}
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(
			CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
			guiUnitDoubleField udf
		) {
			super(prop, (guiValueField)udf, UnitDouble.class);
		}
	}

	private static class DToUDProp<ObjT>
		implements CompElementActions.IObjectProp<ObjT,UnitDouble>
	{
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT,Double> d_dProp;

		public DToUDProp(
			Unit storageUnit,
			CompElementActions.IObjectProp<ObjT,Double> dProp
		) {
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}

		public Object get(MerlinData data, Collection<? extends ObjT> objs) {
			Object rval = d_dProp.get(data,objs);
			return (rval instanceof Double) ?
				new UnitDouble(((Double)rval).doubleValue(), d_storageUnit) : rval;
		}

		public void set(
			MerlinData data, Collection<? extends ObjT> objs, UnitDouble value
		) {
			d_dProp.set(data,objs,value.getValue(d_storageUnit));
		}
	}

	/**
	 * Allows an editor to be hooked up to a property.
	 */
	public interface IPropConnection extends IEventObserver {
		public void bind(Collection<ICompElement> objs);
		public void release();
		public void commit();
	}
	private static class CorridorExtraPnl2 extends EditorPanel {
		public CorridorExtraPnl2() {
			HTMLBtn moreBtn = new HTMLBtn(Intl.intl("Additional Info"));
			addConnection(new ViewMoreProp(moreBtn));
			OnewayComboBox onewayCombo = new OnewayComboBox();
			addConnection(new ComboPropConn<>(
				new OnewayProp(),onewayCombo));

			GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 1;
			h.addRow(new Object[] {
				Intl.intl("One-way:"), onewayCombo, Integer.valueOf(0)
			});
			h.addRow(new Object[] {
				moreBtn, Integer.valueOf(0)
			});
		}

		private static class ViewMoreProp
			implements IPropConnection, ActionListener
		{
			private final Component d_parent;
			private Collection<ICompElement> d_objs;

			public ViewMoreProp(HTMLBtn moreBtn) {
				d_parent = moreBtn;
				moreBtn.addActionListener(this);
			}

			public void actionPerformed(ActionEvent evt) {
				BoundsSect boundsEdit = new BoundsSect();
				RoomInfoSect roomEdit = new RoomInfoSect();

				guiDialog dlg = new guiDialog(
					SwingUtilities.getWindowAncestor(d_parent), //owner
					Intl.intl("Stair and Ramp Information"),
					16
				);
				guiPanel pnl = dlg.getDialogPane();
				GridBagHelper h = new GridBagHelper(pnl);
				h.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				h.indent();
				boundsEdit.addToLayout(h);
				h.unindent();
				h.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				h.indent();
				roomEdit.addToLayout(h);
				h.finalizeRows();

				//setup and show dialog
				boundsEdit.bind(d_objs);
				roomEdit.bind(d_objs);
				dlg.setResizable(true);
				dlg.doModal();
			}
			public void bind(Collection<ICompElement> objs) { d_objs = objs; }
			public void release() { d_objs = null; }
			public void commit() { }
			public void update(Events evts) { }
		}
	}

	private static class CorridorExtraPnl1 extends EditorPanel {
		public CorridorExtraPnl1() {
			GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 1;
			SelectionEditorPanel.addTagCheckBox(this,h,
				IEgressOccupiable.TAGS,"safe");
			SelectionEditorPanel.addSpeedModifier(this,h);
			SelectionEditorPanel.addCapacityEditor(this,h);
		}
	}

	private static class CorridorDoorAction
		implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;
		private Collection<ICompElement> d_objs;

		public CorridorDoorAction(
			Component parent, String title, Object doorProp
		) {
			d_parent = parent;
			d_dlgTitle = title;
			d_doorProp = doorProp;
		}
		public void update(Events evts) { }
		public void bind(Collection<ICompElement> objs) { d_objs = objs; }
		public void release() { d_objs = null; }
		public void commit() { }

		public void actionPerformed(ActionEvent evt) {
			if(d_objs == null)
				return;

			final CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);

			guiDialog dlg =
				new guiDialog(
					SwingUtilities.getWindowAncestor(d_parent),
					d_dlgTitle,
					9
				);
			guiPanel pnlArea = dlg.getDialogPane();
			pnlArea.setLayout(new BorderLayout());
			pnlArea.add(pnl);
			if(dlg.doModal() == 1) {
				// Runnables technically need to capture their local vars...
				final ActionEvent evtF = evt;
				final AMerlinOp op = new AMerlinOp() {
					public void run(MerlinApp app, MerlinData data) {
						Undo.begin(Intl.intl("Edit Door"));
						data.beginWrite();
						try {
							pnl.save(data,d_objs);
						} finally {
							data.endWrite();
							Undo.end(data);
						}
					}
				};
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						UIHook.run(UIHook.getComponent(evtF),
							"SelectionEditorPane.CorridorDoorAction.actionPerformed"
						, op, 16);
					}
				});
			}
		}
	}


	/**
	 * Wraps the width property so that the undo state can be properly
	 * saved.
	 */
	private static class CorridorDoorWidthProp
		extends CompElementActions.DefProp<ICompElement,UnitDouble>
	{
		public CorridorDoorWidthProp() {
			super(EgressCorridor.WIDTH);
		}

		protected void saveState(
			MerlinData data, Object op, Collection<? extends ICompElement> objs,
			UnitDouble value
		) {
			Undo.insertUndoEntry_restore(data,theUtil.filter(
				CompElementActions.flattenToLocallyDefined(op,objs),IRestorable.class
			));
		}
	}

	private static class CorridorSect extends EditorPanel {
		public CorridorSect() {
			MerlinUDF widthFld = new MerlinUDF(6);
			addConnection(new UDPropConnection(new CorridorDoorWidthProp(),widthFld));

			CorridorDoorAction topDoor2 =
				new CorridorDoorAction(
					this,Intl.intl("Top Door Properties"),EgressCorridor.TOP_DOOR
				);
			HTMLBtn editTopBtn = new HTMLBtn(Intl.intl("Edit"));
			editTopBtn.addActionListener(topDoor2);
			addConnection(topDoor2);

			CorridorDoorAction bottomDoor2 =
				new CorridorDoorAction(
					this,Intl.intl("Bottom Door Properties"),EgressCorridor.BOTTOM_DOOR
				);
			HTMLBtn editBottomBtn = new HTMLBtn(Intl.intl("Edit"));
			editBottomBtn.addActionListener(bottomDoor2);
			addConnection(bottomDoor2);

			GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 1;
			h.addRow(new Object[] {
				Intl.intl("Width:"),
				widthFld
			});
			h.addRow(new Object[] {
				Intl.intl("Top Door:"),
				editTopBtn,Integer.valueOf(0)
			});
			h.addRow(new Object[] {
				Intl.intl("Bottom Door:"),
				editBottomBtn,Integer.valueOf(0)
			});
		}
	}

	private static class OccCountSect extends EditorPanel {
		private guiIntField occCountFld = new guiIntField(0);
		public OccCountSect(MerlinData data) {
			occCountFld.setEditable(false);
			GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 3;
			h.addRow(new Object[] {
				Intl.intl("Occupant Count: ")
			});
			h.addRow(new Object[] {
				occCountFld,Double.valueOf(1)
			});
		}

		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			int count = numEgressAgents(objs);
			occCountFld.setValue(count);
		}

		public int numEgressAgents(Collection<ICompElement> objs) {
			int count = 0;
			for(ICompElement elem: objs) {
				if(elem instanceof EgressAgent) {
					++count;
				} else {
					count+=numEgressAgents(((EgressAgentComp)elem).getMembers());
				}
			}
			return count;
		}
	}

	private static class FloorSect extends EditorPanel {
		public FloorSect() {
			MerlinUDF heightFld = new MerlinUDF(0);
			MerlinUDF minZFilterFld = new MerlinUDF(0);
			minZFilterFld.aliasValue(Floor.CURR_FLOOR,
				new String[] {
					Intl.intl("CURR_FLOOR"),
					""
				}
			);
			MerlinUDF maxZFilterFld = new MerlinUDF(0);
			maxZFilterFld.aliasValue(Floor.NEXT_FLOOR,
				new String[] {
					Intl.intl("NEXT_FLOOR"),
					""
				}
			);
			addConnection(new UDPropConnection(
				new CompElementActions.DefProp<>(Floor.WORKING_Z),
				heightFld
			));
			addConnection(new UDPropConnection(
				new CompElementActions.DefProp<>(Floor.ZMIN_FILTER),
				minZFilterFld
			));
			addConnection(new UDPropConnection(
				new CompElementActions.DefProp<>(Floor.ZMAX_FILTER),
				maxZFilterFld
			));

			GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 3;
			h.addRow(new Object[] {
				Intl.intl("Working Z:"),heightFld,Double.valueOf(1),Integer.valueOf(0)
			});
			h.addRow(new Object[] {
				Intl.intl("Z Min Filter:"),minZFilterFld,Double.valueOf(1),Integer.valueOf(0)
			});
			h.addRow(new Object[] {
				Intl.intl("Z Max Filter:"),maxZFilterFld,Double.valueOf(1),Integer.valueOf(0)
			});
		}
	}


	/**
	 * Wraps the width property so that the undo state can be properly
	 * saved.
	 */
	private static class DoorWidthProp
		extends CompElementActions.DefProp<ICompElement,Double>
	{
		public DoorWidthProp(Object width) {
			super(width);
		}

		protected void saveState(
			MerlinData data, Object op,
			Collection<? extends ICompElement> objs, Double value
		) {
			Undo.insertUndoEntry_restore(data,theUtil.filter(
				CompElementActions.flattenToLocallyDefined(op,objs),IRestorable.class
			));
		}
	}

	private static class DoorSect extends EditorPanel {
		public DoorSect() {
			MerlinUDF widthFld = new MerlinUDF(6);
			addConnection(new UDPropConnection(
				new DToUDProp<ICompElement>(
					SI.METER,new DoorWidthProp(EgressDoor.WIDTH)
				),
				widthFld
			));

			guiPanel doorPnl = new guiPanel();
			GridBagHelper h = new GridBagHelper(doorPnl);
			h.d_rowSpace = 2;
			h.addRow(new Object[] {
				Intl.intl("Width:"),
				widthFld,
				Integer.valueOf(0),
				Double.valueOf(1)
			});
			addFlowrate(this,h);
			addConnectorState(this,h);
			setLayout(new BorderLayout());
			add(doorPnl,BorderLayout.CENTER);
		}
	}

	private static class MaterialConn
		extends APropConnection<MaterialBtn>
		implements IObserver
	{
		public MaterialConn(MaterialBtn btn) {
			super(new MaterialProp(),btn);
			btn.addObserver(this,true);
		}
		public void update(IObservable o, Object arg) {
			onControlChanged();
		}
		public void setProp(
			Object prop, Collection<? extends ICompElement> objs, MaterialBtn ctrl
		) {
			Material matl = ctrl.getMaterial();
			setPropRecursive(
				Intl.intl("Set Material"),
				(CompElementActions.IObjectProp)prop,objs,matl
			);
		}
		public void initFromProp(
			Object prop, Collection<? extends ICompElement> objs, MaterialBtn ctrl
		) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if((val instanceof Material) || val == null) {
				ctrl.setMaterial((Material)val);
			} else { //not all objects have same material
				ctrl.setMultiple();
			}
			ctrl.setModified(false);
		}
	}

	private static class ColorDefProp
		extends CompElementActions.DefProp<ICompElement,Boolean>
	{
		public ColorDefProp() {
			super(MerlinData.COLOR);
		}

		protected Object get(MerlinData data, Object prop, ICompElement obj) {
			Object rval = obj.getProperty(prop);
			return (rval == null) ? Boolean.FALSE :
				((rval instanceof Color) ? Boolean.TRUE : rval);
		}

		protected void set(
			MerlinData data, Object prop, ICompElement obj, Boolean value
		) {
			obj.setProperty(prop,getNewColor(data,prop,obj,value));
		}

		private Color getNewColor(
			MerlinData data, Object prop, ICompElement obj, Boolean value
		) {
			if(value.booleanValue() == false) {
				return null;
			}
			return Color.WHITE;
		}
	}

	private static class ColorConn
		extends APropConnection<ColorButton>
		implements Observer
	{
		public ColorConn(ColorButton btn) {
			this(btn,MerlinData.COLOR);
		}
		public ColorConn(ColorButton btn, Object prop) {
			super(new CompElementActions.DefProp(prop),btn);
			btn.addObserver(this);
		}

		public void update(Observable o, Object arg) { onControlChanged(); }

		public void initFromProp(
			Object prop, Collection<? extends ICompElement> objs, ColorButton ctrl
		) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if(val == null) {
				ctrl.setColor(Color.WHITE);
			} else if(val instanceof Color) {
				ctrl.setColor((Color)val);
			} else { //not all objects have same color
				ctrl.setColor(null);
			}
			ctrl.setModified(false);
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton ctrl) {
			Color color = ctrl.getColor();
			if(color != null) {
				setPropRecursive(
					Intl.intl("Set Color"),
					(CompElementActions.IObjectProp)prop,objs,color
				);
			}
		}
	}

	private static class ColorComp
		extends JPanel
		implements Modifiable
	{
		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;

		public ColorComp(guiMultiStateCheckBox checkBox, ColorButton btn) {
			this.checkBox = checkBox;
			this.btn = btn;
		}

		public boolean isModified() {
			return (checkBox != null && checkBox.isModified()) ||
				btn.isModified();
		}

		public void setModified(boolean b) {
			if(checkBox != null)
				checkBox.setModified(b);
			btn.setModified(b);
		}
	}

	private static class OpacityConn extends UDPropConnection {
		public OpacityConn(guiUnitDoubleField opFld) {
			super(new OpacityUDProp(),opFld);
			opFld.setEmptyAllowed(true);
			opFld.setValueRange(
				UnitDoubleVR.between(0.0,100.0,NonSI.PERCENT,true,true));
			opFld.setColumns(5);
		}

		private static class OpacityUDProp
			implements CompElementActions.IObjectProp<ICompElement,UnitDouble>
		{
			private final CompElementActions.IObjectProp<ICompElement,IOpacity> d_opacity =
				new CompElementActions.DefProp<>(MerlinData.OPACITY);

			public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
				Object val = d_opacity.get(data,objs);
				if(!(val instanceof IOpacity)) { return val; }
				Double d = (double)((IOpacity)val).getValue();
				return new UnitDouble(d * 100,NonSI.PERCENT);
			}

			public void set(
				MerlinData data, Collection<? extends ICompElement> objs, UnitDouble udVal
			) {
				Opacity opacity =
					new Opacity((float)(udVal.getValue(NonSI.PERCENT) * 0.01));
				d_opacity.set(data,objs,opacity);
			}
		}
	}
}
