package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.PriorityChooser;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Panel for editing the common properties of selected objects.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	/**
	 * Gui editor for property objects.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {

		private List<IPropConnection> d_conns = new LinkedList<>();
		private Collection<ICompElement> d_objs = Collections.emptyList();

		public void update(Events events) {
			for (IPropConnection c : d_conns) {
				c.update(events);
			}
		};

		/**
		 * Forces data from control(s) into objects.
		 */
		public void commit() {
			for (IPropConnection c : d_conns) {
				c.commit();
			}
		}

		/**
		 * Adds specified property connection to  d_conns
		 */
		protected void addConnection(IPropConnection conn) { d_conns.add(conn); }

		public void bind(Collection<ICompElement> objs) {
			this.d_objs = objs;
			for (IPropConnection c : d_conns) {
				c.bind(objs);
			}
		}

		public void release() {
			for (IPropConnection c : d_conns) {
				c.release();
			}
			d_objs = Collections.emptyList();
		}

		/**
		 * 
		 * @return objects this panel has been bound to
		 */
		public Collection<ICompElement> getObjects() {
			return d_objs;
		}

	}

	
	/**
	 * Base class for providing combo box editing to properties.
	 */
	public static class ComboPropConn<T> extends APropConnection<guiComboBox<T>> {

		private final String d_actionName;
		
		/**
		 * Constructs ComboPropConn instance with specified property and control.
		 * @param prop ICompElement property that combo box will set
		 * @param cb Gui control to edit property
		 */
		public ComboPropConn(IObjectProp<ICompElement,T> prop, guiComboBox<T> cb) {
			this(Intl.intl("Set Property"), prop, cb);
		}
		
		/**
		 * Constructs ComboPropConn instance with specified property and control.
		 * @param actionName name of Undo action to group these actions.
		 * @param prop ICompElement property that combo box will set
		 * @param cb Gui control to edit property
		 */
		public ComboPropConn(String actionName, IObjectProp<ICompElement,T> prop, guiComboBox<T> cb) {
			super(prop, cb);
			d_actionName = actionName;
			cb.addItemListener(this);
			if (cb instanceof MerlinComboBox) {
				setUpdateLock(((MerlinComboBox<T>)cb).getUpdateLock());
			}
			
		}

		public void itemStateChanged(ItemEvent ev) {
			if (ev.getStateChange() == ItemEvent.SELECTED) {
				if (this.isLocked()) { return; }
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onControlChanged();
					}
				});
			}
		}

		@SuppressWarnings("unchecked")
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> cb) {
			IListenerStripper stripper = guiUtil.stripListeners(cb);

			Object val = ((IObjectProp) prop)
					.get(MerlinApp.getApp().getData(), objs);
			if (val != ICompElement.NON_UNIFORM && val != ICompElement.NOT_SUPPORTED) {
				cb.setSelectedItem((T) val);
			} else {
				cb.setSelectedItem(null);
			}
			cb.setModified(false);

			stripper.restore();
		}

		@SuppressWarnings("unchecked")
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> cb) {
			if (cb.isEditable() || cb.getSelectedIndex() >= 0) {
				setPropRecursive(d_actionName, (IObjectProp) prop, objs, cb.getSelectedItem());
				initFromProp(prop, objs, cb);
			}
		}
	}

	/**
	 * Simple binary value editor built off check box which invokes method to set
	 * Merlin data leader ICompElement.
	 */
	public static class FollowGroupLeaderPropConn extends BoolPropConnection {

		private IObjectProp<ICompElement, EgressAgent> leaderProp;
		private MerlinData md;

		/**
		 * Constructs BoolPropConnection  property and a controlling multi-state
		 * check box.
		 * @param leaderProp
		 * @param prop ICompElement property that this class will edit
		 * @param control Gui control to do editing (will be altered)
		 * @param md
		 */
		public FollowGroupLeaderPropConn(IObjectProp<ICompElement, Boolean> prop, IObjectProp<ICompElement, EgressAgent> leaderProp, guiMultiStateCheckBox control, MerlinData md) {
			super(prop, control);
			this.leaderProp = leaderProp;
			this.md = md;
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> iCompElements, guiMultiStateCheckBox control) {
			if (control.getState() != guiMultiStateCheckBox.DONT_CARE) {
				boolean v = control.isSelected()? Boolean.TRUE : Boolean.FALSE;
				if (!v) {
					Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
					setPropRecursive(Intl.intl("Set Movement Group Leader"), this.leaderProp, iCompElements, null);
					super.setProp(prop, iCompElements, control);
					Undo.end(this.md); // close undo action
				} else {
					super.setProp(prop, iCompElements, control);
				}
			}
		}
	}

	/**
	 * Combo box editor for choosing the movement group leader among the group's members.
	 */
	public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T> {
		/**
		 * Constructs connection with specified property and combo box.
		 * @param prop ICompElement property that this class will edit
		 * @param control Gui control to do editing (will be altered)
		 */
		public GroupLeaderPropConn(IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
			super(Intl.intl("Set Movement Group Leader"), prop, control);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> iCompElements, guiComboBox<T> control) {
			control.setItems(new ICompElement[0]);
			if (iCompElements.size() == 1) {
				Object obj = iCompElements.iterator().next();
				if (obj instanceof OccGroupObj) {
					for (Object item : ((OccGroupObj) obj).flatten(Proxy.class)) {
						Proxy proxy = (Proxy) item;
						control.add(proxy.getObj());
					}
					super.initFromProp(prop, iCompElements, control);
				}
			}
		}
	}

	/**
	 * Gui widget that can be used to edit properties of objects.
	 */
	private static class OccGroupPnl extends EditorPanel {

		private EditorPanel panel1;
		private EditorPanel panel2;

		public OccGroupPnl(MerlinData md) {
			String leaderLabel = Intl.intl("Follow Leader:");
			guiMultiStateCheckBox followLeader = new guiMultiStateCheckBox(leaderLabel);
			followLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
			MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<EgressAgent>(md, EgressAgent.class);
			LinkStatus.link2(followLeader, new Component[]{leaderCb});
			MerlinUDF dist = new MerlinUDF(0, DoubleVR.above(0.0, true));
			MerlinUDF slowdowm = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
			guiLabel distLabel = new guiLabel(Intl.intl("Maximum Distance:"));
			distLabel.setToolTipText(Intl.intl("Maximum distance from any group member to the closest other group member."));
			guiLabel slowdowmLabel = new guiLabel(Intl.intl("Slowdown Time:"));
			slowdowmLabel.setToolTipText(Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."));
			ColorButton colorButton = newColorButton();
			int h = (int) colorButton.getPreferredSize().getHeight();
			colorButton.setPreferredSize(new Dimension(70, h));

			panel1 = new EditorPanel();
			panel2 = new EditorPanel();

			GridBagHelper gbh = new GridBagHelper(panel1);
			gbh.d_rowSpace = 2;
			gbh.addRow(new Object[]{distLabel, dist, 1.0, GridBagHelper.REMAINING});
			gbh.addRow(new Object[]{slowdowmLabel, slowdowm, 1.0, GridBagHelper.REMAINING});
			gbh.addRow(new Object[]{followLeader, leaderCb, 1.0, GridBagHelper.REMAINING});

			GridBagHelper ggh = new GridBagHelper(panel2);
			ggh.d_rowSpace = 2;
			ggh.addRow(new Object[]{Intl.intl("Movement Group Color:"), colorButton});
			ggh.finalizeRows();

			IObjectProp<ICompElement, EgressAgent> leaderProp = new DefProp<ICompElement, EgressAgent>(OccGroupObj.PROP_GROUP_LEADER);
			panel1.addConnection(new FollowGroupLeaderPropConn(new DefProp<ICompElement, Boolean>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER),
					leaderProp, followLeader, md));
			panel1.addConnection(new GroupLeaderPropConn<EgressAgent>(
					leaderProp, leaderCb));
			panel1.addConnection(new UDPropConnection(new DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_MAX_DISTANCE), dist));
			panel1.addConnection(new UDPropConnection(new DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdowm));
			panel2.addConnection(new ColorConn(colorButton, OccGroupObj.PROP_COLOR));
		}


		public List<EditorPanel> getPanels() {
			return Arrays.asList(panel1, panel2);
		}
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		/**
		 * Constructs UDPropConnection instance with specified property and control.
		 * @param prop property this will edit
		 * @param field control to edit property
		 */
		public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField field) {
			super(prop, field, UnitDouble.class);
		}
	}


	private MerlinData d_md;
	private static class FloorSortPnl extends EditorPanel {

		private final MerlinData d_md;
		private final guiMultiStateCheckBox d_autoCreateFloorsCB;
		private final guiUnitDoubleField d_autoFloorDistFld;
		private final guiMultiStateCheckBox d_autoSortCompsCB;

		public FloorSortPnl(MerlinData md) {
			d_md = md;

			d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
			guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl("Automatically create new floors when adding/modifying egress\n" +
					"components if they are outside the <b>Floor height</b> of the previous floor."));
			guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
			distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
			d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
			d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
			guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
					"into appropriate floors."));

			Dimension size = d_autoFloorDistFld.getPreferredSize();
			d_autoFloorDistFld.setPreferredSize(new Dimension(size.width, d_autoCreateFloorsCB.getPreferredSize().height - 2));

			LinkStatus.link2(d_autoCreateFloorsCB, new Component[]{distLbl, d_autoFloorDistFld});
			LinkStatus.link2(d_autoSortCompsCB, new Component[]{d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld});

			addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
			addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST,
					d_autoFloorDistFld));
			addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

			guiLabel lbl = new guiLabel(Intl.intl("Floor Creation/Sorting"));
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.d_rowSpace = 1;
			gbh.addRow(new Object[]{lbl, 2});
			gbh.indent();
			gbh.addRow(new Object[]{d_autoSortCompsCB, GridBagHelper.REMAINING});
			gbh.addRow(new Object[]{d_autoCreateFloorsCB, GridBagHelper.REMAINING});
			gbh.indent();
			gbh.addRow(new Object[]{distLbl, d_autoFloorDistFld});
			gbh.finalizeRows();
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(FloorSort.class)) {
				super.update(events);
			}
		}

		private static class FloorProp<T> implements IObjectProp<ICompElement, T> {

			private final FloorSort.Prop<T> d_floorProp;

			public FloorProp(FloorSort.Prop<T> floorProp) {
				d_floorProp = floorProp;
			}

			@Override
			public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
				return md.floorSortOptions.get(d_floorProp);
			}

			@Override
			public void set(MerlinData md, Collection<? extends ICompElement> objs, T value) {
				Undo.begin(Intl.intl("Set Property"));
				Undo.insertUndoEntry_restore(md, md.floorSortOptions);
				md.floorSortOptions.set(d_floorProp, value);
				Undo.end(md);
			}
		}

		private class UDConn extends UDPropConnection {
			/**
			 * Construct UD connection.
			 * @param prop
			 * @param field
			 */
			public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField field) {
				super(new FloorProp<UnitDouble>(prop), field);
			}

			@Override
			protected boolean isDataEmpty() {
				return false;
			}
		}

		private class BoolConn extends BoolPropConnection {
			/**
			 * Construct bool connection.
			 * @param prop
			 * @param cb
			 */
			public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb) {
				super(new FloorProp<Boolean>(prop), cb);
			}

			@Override
			protected boolean isDataEmpty() {
				return false;
			}
		}
	}

	/**
	 * Handles updating elevator priority.
	 */
	private static class ElevatorPriorityConn extends APropConnection<PriorityChooser<Floor>>{
		/**
		 * Construct connection for elevator priority.
		 * @param elesProp
		 * @param pc
		 */
		public ElevatorPriorityConn(Object elesProp, PriorityChooser<Floor> pc) {
			super(elesProp, pc);
			getControl().getComm().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					onControlChanged();
				}
			});
		}

		@Override
		@SuppressWarnings("unchecked")
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> control) {
			Object servObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());

			final Set<Floor> servFloors = servObj instanceof Set<?>? (Set<Floor>)servObj : Collections.EMPTY_SET;

			control.setFilter(new Predicate<Floor>() {
				@Override
				public boolean test(Floor f) {
					return servFloors.contains(f);
				}
			});

			Object priObj = Composite.getProperty(prop, objs);
			List<Floor> fl = priObj instanceof List<?>? (List<Floor>)priObj : null;
			control.setPriority(fl);
			control.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> control) {
			List<Floor> fl = control.getPriority();
			if (fl == null) {
				return;
			}

			//trim down list to remove redundant floors (assume non redundant floors are at beginning of list)
			//also remove decreasing floor elevations since they are redundant to decreasing floor priority.
			int i = 0;
			for (int j = 0; j < fl.size() - 1; j++) {
				Floor cur = fl.get(j);
				Floor next = fl.get(j + 1);

				if (cur.getWorkingZ().compareTo(next.getWorkingZ()) < 0) {
					i = j + 1;
				}
			}

			//trim down 
			fl = i == 0? Collections.<Floor>emptyList() :
				i < fl.size() - 1? fl.subList(0, i) :
				fl;

			setProp(prop, objs, fl);
			initFromProp(prop, objs, control);
		}

		@SuppressWarnings("unchecked")
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object v) {
			List<Floor> fl = (List<Floor>) v;
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin(Intl.intl("Edit Floor Priority"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, fl, objs);
			Undo.end(md);
		}
	}

	/**
	 * Custom renderer for door oneway travel direction.
	 */
	private static class OnewayComboBox extends guiComboBox<EgressDoorDir> {

		public OnewayComboBox() {
			super(new EgressDoorDir[]{EgressDoorDir.ALL, EgressDoorDir.EAST,
					EgressDoorDir.WEST, EgressDoorDir.NORTH,
					EgressDoorDir.SOUTH});
			setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component rend = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					String txt = "";
					if (value != null) {
						switch ((EgressDoorDir) value) {
							default :
								txt = Intl.intl("<disabled>");
								break;
							case EAST:
								txt = Intl.intl("+X");
								break;
							case WEST:
								txt = Intl.intl("-X");
								break;
							case NORTH:
								txt = Intl.intl("+Y");
								break;
							case SOUTH:
								txt = Intl.intl("-Y");
								break;
						}
					}
					setText(txt);
					return rend;
				}
			});
		}
	}

	/**
	 * Disabled one-way setting will disable speed modifier on corridors.
	 */
	private static class OnewayProp extends DefProp<ICompElement, EgressDoorDir> {
		public OnewayProp() {
			super(IEgressConnector.TRAVEL_DIR);
		}

		@Override
		public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir value) {
			super.set(md, objs, value);
			if (value == EgressDoorDir.ALL) {
				Collection<EgressCorridor> corrs = MerlinUtil.flatten(objs, EgressCorridor.class);
				List<EgressCorridor> changeCorrs = new ArrayList<EgressCorridor>();
				for (EgressCorridor c : corrs) {
					if (c.getSpeedModifier().type == SpeedModifier.Type.CONSTANT) {
						changeCorrs.add(c);
					}
				}

				if (!changeCorrs.isEmpty()) {
					SpeedModifier def = SpeedModifier.DEFAULT;
					Undo.insertUndoEntry_propRestore(md, changeCorrs, IEgressOccupiable.SPEED_MODIFIER);
					Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, def, changeCorrs);
				}
			}
		}
	}
}
