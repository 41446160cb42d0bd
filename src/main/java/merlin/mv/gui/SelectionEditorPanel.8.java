package merlin.mv.gui;
import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.StopCameraTourPreview;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.camera.CameraTour;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.ElevatorChooser;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.stat.CompactCurvePnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** An editor pane for use with the selection. */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver{
	
	/** Marks actions that add a terminal behavior action */
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop("BEHAVIOR_TOOL", false);
	
	/** A group of property connections*/
	public static class EditorPanel extends guiPanel implements IPropConnection{
		private List<IPropConnection> d_conns = new LinkedList<>();
		
		/** Get the objects to which this panel points */
		private Collection<ICompElement> d_objs = Collections.EMPTY_LIST;

		@Override
		public void update(Events events){
			for(IPropConnection c : d_conns){
				c.update(events);
			}
		}

		@Override
		public void commit(){
			for(IPropConnection c : d_conns){
				c.commit();
			}
		}

		/** Add an event connection */
		protected void addConnection(IPropConnection c){
			d_conns.add(c);
		}

		@Override
		public void bind(Collection<ICompElement> objs){
			d_objs= objs;
			for(IPropConnection c : d_conns){
				c.bind(objs);
			}
		}
		
		@Override
		public void release(){
			for(IPropConnection c : d_conns){
				c.release();
			}
			d_objs = Collections.EMPTY_LIST;
		}
		
		public Collection<ICompElement> getObjects(){
			return d_objs;
		}
	}
	
	public static class UDPropConnection extends NumberPropConn<UnitDouble>{
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField field){
			super(prop, (guiValueField) field, UnitDouble.class);
		}
	}

	/** Panel that shows properties of Camera Tours */
	private static class CameraTourPropsSect2 extends EditorPanel{
		private final JButton d_previewBtn;
		
		public CameraTourPropsSect2(){
			guiMultiStateCheckBox loopTours = new guiMultiStateCheckBox(Intl.intl("Loop"));
			loopTours.setToolTipText(Intl.intl("Whether the camera moves back to the initial position after reaching the last position."));
			IPropConnection prop = new BoolPropConnection(new CompElementActions.DefProp<>(CameraTour.LOOP), loopTours);
			addConnection(prop);
			
			guiMultiStateCheckBox repeatTour = new guiMultiStateCheckBox(Intl.intl("Repeat"));
			repeatTour.setToolTipText(Intl.intl("Whether the camera repeats the tour after reaching the last position."));
			prop = new BoolPropConnection(new CompElementActions.DefProp<>(CameraTour.REPEAT), repeatTour);
			addConnection(prop);
			
			d_previewBtn = new JButton("Preview");
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.d_rowSpace =1;
			lay.addRow(loopTours, 0);
			lay.addRow(repeatTour, 0);
			lay.addRow(d_previewBtn, 0);
		}		
		
		@Override
		public void update(Events events){
			super.update(events);
			updatePreviewButton(MerlinApp.getApp());			
		}
		
		@Override
		public void bind(Collection<ICompElement> objs){
			super.bind(objs);
			updatePreviewButton(MerlinApp.getApp());
		}
		
		private void updatePreviewButton(MerlinApp app){
			
			UIHook hook;
			if(!StartCameraTourPreview.isStarted(app)){
				hook = new UIHook(new StartPreviewOp(), Intl.intl("Preview,-,Previews the tour in the perspective view excluding the begin time"));
			}else{
				hook = new UIHook(new EndPreviewOp(), Intl.intl("Stop Preview,-,Stop previewing the tour"));
			}
			
			IFilteredCollection<CameraTour> tours = theUtil.filter(getObjects(), CameraTour.class);
			hook.setEnabled(tours.isExclusive() && tours.size() == 1);
		
			d_previewBtn.setAction(hook);
		}
		
		private class EndPreviewOp extends AMerlinOp{

			@Override
			public void run(MerlinApp app, MerlinData data){
				StopCameraTourPreview.stopTour(app,data);
			}	
		}
		
		private class StartPreviewOp extends AMerlinOp{
			@Override
			public void run(MerlinApp app, MerlinData data){
				IFilteredCollection<CameraTour> tours = theUtil.filter(getObjects(), CameraTour.class);				
				assert !tours.isEmpty();
				if(tours.isEmpty()){					
					return;
				}
				StartCameraTourPreview.startTour(app,data,tours.iterator().next());
			}
		} 
	}
	
	/** First section of properties for camera tours (time related) */
	private static class CameraTourPropsSect1 extends EditorPanel{
		public CameraTourPropsSect1(){
			MerlinUDF field1 = new MerlinUDF(1);
			IPropConnection prop = new UDPropConnection(new CompElementActions.DefProp<>(CameraTour.TSTART), field1);
			addConnection(prop);
			
			guiLabel curveTypeLabel = new guiLabel(Intl.intl("Begin Time:"));
			curveTypeLabel.setToolTipText(Intl.intl("The time at which the camera starts to move from the first to the second position"));
			

			guiComboBox<CatmullRomSpline.Type> curveType = new guiComboBox<>(CameraTour.CRSTYPE.values);
			curveType.setRenderer(new DefaultListCellRenderer(){
				
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus){
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					CatmullRomSpline.Type type = (CatmullRomSpline.Type) value;
					if(type == null){
						setText("");
					}else{
						setText(CameraTour.CRSTYPE.nameMapper.apply(type));
					}					
					return this;
				}				
			});
			
			prop = new ComboPropConn<>(new CompElementActions.DefProp(CameraTour.CRSTYPE), curveType);
			addConnection(prop);
			
			guiLabel crsTypeLabel = new guiLabel(Intl.intl("Path Generation:"));
			crsTypeLabel.setToolTipText(Intl.intl("Controls the path generation when camera positions are close together"));
		
			MerlinUDF totalTLen = new MerlinUDF(1);
			prop = new UDPropConnection(new CompElementActions.DefProp<>(CameraTour.TOTAL_TLENGTH), totalTLen);
			addConnection(prop);
			totalTLen.setEditable(false);
			
			guiLabel totalTLenLabel = new guiLabel(Intl.intl("Total Time:"));
			totalTLenLabel.setToolTipText(Intl.intl("The total time the tour will take, including the begin time but excluding repeats"));
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.d_rowSpace = 1;	
			lay.addRow(curveTypeLabel, field1, 1d, 0);
			lay.addRow(crsTypeLabel, curveType,1d,0);
			lay.addRow(totalTLenLabel, totalTLen, 1d,0);		
			
		}
		
		
	}

	/** A panel for showing the change profile section */
	private static class ChangeProfileSect extends EditorPanel{
		
		public ChangeProfileSect(MerlinData data){
			
			DistributionEditor<OccProfile> profSet = new DistributionEditor(data, Intl.intl("Profiles"), data.profiles, OccProfile.class, null);
			
			// add the no_change option.
			profSet.setExtraObjs((Function<MerlinData, Collection>) p -> Collections.singleton(p.profiles.NO_CHANGE));
				
			
			IPropConnection prop = new DistributionConn<OccProfile>(new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST), profSet, Intl.intl("Set Profile Distribution"));
			addConnection(prop);
			
			GridBagHelper layout = new GridBagHelper(this);
			String label =Intl.intl("Target Profiles:");
			layout.addRow(label, profSet);
		}
	}
	
	/** A panel for showing the change behavior section */
	private static class ChangeBehaviorSect extends EditorPanel{
		
		public ChangeBehaviorSect(MerlinData data){
			
			DistributionEditor<Behavior> behavSet = new DistributionEditor(data, Intl.intl("Behaviors"), data.behaviors, Behavior.class, null);
				
			// add the no_change option.
			behavSet.setExtraObjs((Function<MerlinData, Collection>) p -> Collections.singleton(p.behaviors.NO_CHANGE));
				
			
			IPropConnection prop = new DistributionConn<Behavior>(new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), behavSet, Intl.intl("Set Behavior Distribution"));
			addConnection(prop);
			
			GridBagHelper layout = new GridBagHelper(this);
			String label =Intl.intl("Target Behaviors:");
			layout.addRow(label, behavSet);
		}
	}	
	
	private static class JoinOccGroupSect extends EditorPanel{
		public JoinOccGroupSect(){
			MerlinComboBox<OccGroupObj> comboBox = new MerlinComboBox<>(MerlinApp.getApp().getData(), OccGroupObj.class);
			IPropConnection prop = new ComboPropConn<OccGroupObj>(new CompElementActions.DefProp(JoinOccGroup.PROP_GROUP), comboBox);
			addConnection(prop);
			
			GridBagHelper lay = new GridBagHelper(this);
			guiLabel label = new guiLabel(Intl.intl("Group:"));
			label.setToolTipText(Intl.intl("The group that the occupant will join."));
			lay.addRow(label, comboBox, 1d, 0);	
		}
		
	}
	
	private static class AssistSect extends EditorPanel{
		public AssistSect(){
			MerlinComboBox<AssistedEvacTeam> comboBox = new MerlinComboBox<>(MerlinApp.getApp().getData(), AssistedEvacTeam.class);
			IPropConnection prop = new ComboPropConn<AssistedEvacTeam>(new CompElementActions.DefProp(AssistOccupants.TEAM), comboBox);
			addConnection(prop);
			
			GridBagHelper lay = new GridBagHelper(this);
			guiLabel label = new guiLabel(Intl.intl("Team:"));
			label.setToolTipText(Intl.intl("The team on which the occupant will assist."));
			lay.addRow(label, comboBox, 1d, 0);	
		}
	}
	
	private static class WaitForAssistanceSect extends EditorPanel{

		public WaitForAssistanceSect(){
			AETeamsChooser generator = new AETeamsChooser(MerlinApp.getApp().getData());

			IPropConnection prop = new SetPropConnection<>(WaitForAssistance.TEAMS, generator);
			addConnection(prop);

			GridBagHelper lay = new GridBagHelper(this);
			guiLabel label = new guiLabel(Intl.intl("Assisting Teams:"));
			label.setToolTipText(Intl.intl("The teams that will assist the occupant."));
			lay.addRow(label, generator, 1d, 0);

		}
	}
	
	private static class WaitUntilSect extends EditorPanel{
		
		public WaitUntilSect(){
			WaitUntilSrcPnl waitPnl = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
			addConnection(new WaitConn<>(WaitUntil.TIME_SOURCE, waitPnl));
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Wait Until Time:"), waitPnl);
		}		
	}
	
	private static class WaitSect extends EditorPanel{
		
		public WaitSect(){
			CompactCurvePnl waitPnl = new CompactCurvePnl(Intl.intl("Wait Time:"),1);
			addConnection(new CurveConn<>(Wait.TIME, waitPnl));
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Wait Time:"), waitPnl, 1d, 0);
		}		
	}

	private static class GotoExitsSect extends EditorPanel{
		
		public GotoExitsSect(){
			MerlinData data = MerlinApp.getApp().getData();
			
			ExitChooser generator = new ExitChooser(data);
					
			IPropConnection prop = new SetPropConnection<>(GotoExits.PROP_EXITS, generator);
			addConnection(prop);
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Exits:"), generator);
		}
	}
	
	private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable>{

		public GotoRoomsPropConn(RoomChooser chooser){
			super(GotoRooms.PROP_ROOMS, chooser);
		}
		
		@Override
		public void initFromProp(Object key, Collection<? extends ICompElement> objs, SetChooser<IEgressOccupiable> set){
			super.initFromProp(key, objs, set);
			
			//Generate a new filter to match all the selected GotoRooms objects
			Predicate filter = Predicates.alwaysTrue();
			for(Iterator it = MerlinUtil.flatten(objs, GotoRooms.class).iterator(); it.hasNext();){
				GotoRooms g = (GotoRooms) it.next();
				filter= Predicates.and(filter, g.getFilter());
			}		
			
			set.setFilter(filter);
			
			boolean anyAllowed = GotoRooms.getAnyAllowed(filter);
			
			set.setAnyAllowed(anyAllowed);
		}
	}
		
	private static class GotoRoomsSect extends EditorPanel{
		
		public GotoRoomsSect(){
			MerlinData data = MerlinApp.getApp().getData();
			
			RoomChooser generator = new RoomChooser(data);
					
			IPropConnection prop = new GotoRoomsPropConn(generator);
			addConnection(prop);
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Rooms:"), generator);
		}
	}

	private static class GotoElevatorsSect extends EditorPanel{
		
		public GotoElevatorsSect(){
			MerlinData data = MerlinApp.getApp().getData();
			
			ElevatorChooser generator = new ElevatorChooser(data);
					
			IPropConnection prop = new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, generator);
			addConnection(prop);
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Elevators:"), generator);
		}
		
	}
	
	private static class GotoWaypointSect extends EditorPanel{
		public GotoWaypointSect(){
			MerlinUDF field1 = new MerlinUDF(0);
			IPropConnection prop = new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), field1);
			addConnection(prop);		
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.addRow(Intl.intl("Arrival Radius:"), field1);
		}
	}
	
	/** Property connection for Sets */
	private static class SetPropConnection<T extends IMerlinObj> extends APropConnection<SetChooser<T>>{
		
		public SetPropConnection(Object key, SetChooser<T> c){
			super(key, c);
			
			c.getComm().addObserver(new Observer(){
				@Override
				public void update(Observable o, Object arg){
					onControlChanged();
				}
			});			
		}

		@Override
		public void initFromProp(Object key, Collection<? extends ICompElement> objs, SetChooser<T> c){
			Object s = Composite.getProperty(key, objs);
			Set<T> set;
			if(!(s instanceof Set)){
				set = null;
			}else{
				set = (Set<T>) s;
			}
			c.setObjs(set);
			c.setModified(false);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void setProp(Object key, Collection<? extends ICompElement> objs, SetChooser<T> c){
			Set<T> s = c.getObjs();
			
			//if null, they didn't enter anything.
			if(s == null){return;}
			
			MerlinData data = MerlinApp.getApp().getData();
			assert data != null;
			
			Undo.begin(Intl.intl("Edit Property"));			
			Undo.insertUndoEntry_propRestore(data, objs, key);
			setProp(key, objs, s);			
			Undo.end(data);
		}
		
		public void setProp(Object key, Collection<? extends ICompElement> objs, Object val){
			Composite.setProperty(key, val, objs);
		}
	}
	
	/** A section for editing behavior properties */
	private static class BehaviorPropSect extends ABehaviorSect{
		
		public BehaviorPropSect(){
			CompactCurvePnl initial = new CompactCurvePnl(Intl.intl("Initial Delay"),1);
			addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, initial));
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.d_rowSpace = 1;
			lay.addRow(Intl.intl("Initial Delay:"), initial, 1d);			
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs){
			super.updateBinding(objs);
			
			this.setEnabled(d_actions.isEmpty());			
		}
	}
	
	
	private class BehaviorActionSect extends ABehaviorSect{		
		private final guiAction[] d_availActions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		private final Map<guiAction, String> d_shortDescs;
		
		
		public BehaviorActionSect(guiAction ... availableActions){
			super();		
			d_availActions = availableActions;
			d_button = new DropDownButton(availableActions);
			
			//Remember the original tooltips so they can be restored
			d_shortDescs = new HashMap<>(availableActions.length);			
			for(guiAction a : availableActions){
				d_shortDescs.put(a, (String) a.getValue(Action.SHORT_DESCRIPTION));
			}
			
			
			GridBagHelper lay = new GridBagHelper(this);
			lay.d_rowSpace = 1;
			d_addLbl = new guiLabel(Intl.intl("Add Action:"));
			lay.addRow(d_addLbl,d_button);
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs){
			super.updateBinding(objs);
			
			//Lock if there isn't exactly one behavior or more than one action
			setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);
			
			//now the actions
			if(isEnabled()){				
				//Find the first terminal action
				IBehaviorAction terminalAction = null;
				if(!(d_actions.isEmpty() && d_behaviors.isEmpty())){
					terminalAction = d_behaviors.stream()
										   .flatMap(b -> b.flatten(IBehaviorAction.class).stream())
										   .filter(IBehaviorAction::isTerminal)
										   .findAny()
										   .orElse(null);	
				}
				
				if(terminalAction == null){
					//Nothing is terminal. Enable all of the options
					Stream.of(d_availActions).forEach(a -> {
						a.setEnabled(true);
						a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
					});					
				}else{
					//enable the proper options
					for(guiAction a : d_availActions){
						Boolean terminal = (Boolean) a.get(PROP_BEHAVIOR_ACTION_TERMINAL);
						a.setEnabled(!terminal);
						if(terminal){
							//terminal. disable this action
							a.putValue(Action.SHORT_DESCRIPTION, String.format(Intl.intl("Cannot add. Delete \"%s\" first."), terminalAction.getName()));
						}else{
							a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
						}
					}
					
					//Change button default if it isn't enabled
					if(!d_button.getSelectedAction().isEnabled()){
						Stream.of(d_availActions).filter(AbstractAction::isEnabled).findFirst().ifPresent(a -> d_button.setAction(a));
					}
				}
			}
			
			if(d_actions.isEmpty()){
				d_addLbl.setToolTipText(Intl.intl("Add a new action."));
			}else{
				d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
			}
		}		
	}
}
