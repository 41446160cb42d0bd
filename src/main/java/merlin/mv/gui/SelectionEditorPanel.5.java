package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ITimingModel;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * A Panel that edits the properties of the current selection through
 * EditorPanels.  Multiple concrete EditorPanels extend from EditorPanel.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    /**
     * A composite panel of prop connections. Forwards updates, commits and
     * bindings to its connections in the order they were added.
     */
    public static class EditorPanel extends guiPanel implements IPropConnection {

        private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
        private Collection<ICompElement> d_objs = Collections.emptyList();

        @Override
        public void update(Events events) {
            for (IPropConnection conn : d_conns) {
                conn.update(events);
            }
        }

        @Override
        public void commit() {
            for (IPropConnection conn : d_conns) {
                conn.commit();
            }
        }

        protected void addConnection(IPropConnection pc) {
            d_conns.add(pc);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = objs;
            for (IPropConnection conn : d_conns) {
                conn.bind(objs);
            }
        }

        @Override
        public void release() {
            for (IPropConnection conn : d_conns) {
                conn.release();
            }
            d_objs = Collections.emptyList();
        }

        public Collection<ICompElement> getObjects() {
            return d_objs;
        }
    }

    // A NumberPropConn for unit double fields.
    static public class UDPropConnection extends NumberPropConn<UnitDouble> {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
                guiUnitDoubleField field) {
            super(prop, (guiValueField) field, UnitDouble.class);
        }
    }

    private static class ElevatorFloorConn extends ComboPropConn<Floor> {
        private final boolean isDischargeConn;
        private Component[] sameWidthComps;

        public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> box,
                boolean isDischargeConn, Component... sameWidth)
        {
            super(prop, box);
            this.isDischargeConn = isDischargeConn;
            sameWidthComps = sameWidth;
        }

        // Restricts the combo box to the floors that all bound elevators can
        // serve.
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                guiComboBox<Floor> comp) {
            Set<Floor> availFloors = null;
            for (Elevator elevator : getElevators(objs)) {
                Collection<Floor> floors = elevator.getServableFloors();
                if (null == availFloors) {
                    availFloors = new IdentityHashSet<>(floors);
                } else {
                    availFloors.retainAll(floors);
                }
            }

            final Set<Floor> _availFloors = availFloors;
            IListenerStripper remover = guiUtil.stripListeners(comp);
            ((MerlinComboBox) comp).setFilter(new Predicate<Floor>() {
                @Override
                public boolean test(Floor floor) {
                    return _availFloors.contains(floor);
                }
            });
            remover.restore();

            // give the companion components the combo box's width
            int width = comp.getPreferredSize().width;
            for (Component c : sameWidthComps) {
                final Dimension size = c.getPreferredSize();
                c.setPreferredSize(new Dimension(width, size.height));
            }

            super.initFromProp(prop, objs, comp);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
        {
            if (0 > comp.getSelectedIndex()) {
                return; // Don't do anything for invalid selections.
            } else if (!isDischargeConn) {
                super.setProp(prop, objs, comp);
                return;
            }

            MerlinData data = MerlinApp.getApp().getData();

            ITimingModel timingModel = null;

            // Show a re-calculate timing dialog.

            try {
                int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                        Intl.intl("Would you like to re-calculate the floor pickup/discharge times?"),
                        Intl.intl("Re-calculate Floor Timing?"), JOptionPane.YES_NO_CANCEL_OPTION);

                if (option == JOptionPane.YES_OPTION) {
                    guiDialog dlg = new guiDialog(MerlinApp.getApp().getActiveFrame(),
                            Intl.intl("Elevator Timing"), 9);
                    NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
                    dlg.getDialogPane().add(timingPnl);
                    timingPnl.load(CreateElevator.getLastTimingModel());
                    if (dlg.doModal() != 1) {
                        throw new CancellationException();
                    }
                    timingModel = timingPnl.save();
                } else if (option != JOptionPane.NO_OPTION) {
                    // Cancelled: leave the property unchanged.
                    throw new CancellationException();
                }
            } catch (CancellationException e) {
                // Some action canceled the ops.
                // Restore original state.
                initFromProp(prop, objs, comp);
                return;
            }

            // Run the base property set action as undoable
            Undo.begin(Intl.intl("Set Discharge Floor"));

            CompElementActions.IObjectProp oProp = (CompElementActions.IObjectProp) prop;
            oProp.set(data, objs, comp.getSelectedItem());

            // Optionally re-calculate discharge timing needs to run as undoable
            if (null != timingModel) {
                for (Elevator elevator : filter(objs, Elevator.class)) {
                    CreateElevator.distributeFloorTimes(data, elevator, timingModel);
                }
            }

            initFromProp(prop, objs, comp);

            Undo.end(data);
        }
    }

    /**
     * A connector for setting and getting a list of selected occupant profiles.
     * * #setProp - The selected profiles are forced to accept all objects in
     * the list. The unselected profiles are forced to reject all objects in
     * the list.
     * * #initFromProp - if the profiles do not accept the same way for all
     * selected components (i.e. some profile does not have some component
     * selected and another profile does), then the chooser is set to
     * <code>null</code>.
     */
    private static class ProfileFilterConn extends APropConnection<SetChooser<OccProfile>> {
        private MerlinData md;

        public ProfileFilterConn(Object prop, SetChooser<OccProfile> chooser,
                MerlinData data) {
            super(prop, chooser);
            md = data;

            // commit on every change of the chooser
            chooser.addObserver((o, arg) -> commit());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs,
                SetChooser<OccProfile> comp) {
            Set<OccProfile> profiles = comp.getObjs();
            @SuppressWarnings("all")
            Set<OccProfile> rejects = comp.getUnselectedObjs();

            Undo.begin(Intl.intl("Edit Restricted Profiles"));
            Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class),
                    OccProfile.PROP_RESTRICTED_COMPONENTS);

            for (OccProfile profile : profiles) {
                // accept every object of a restrictable type
                OccProfile.CompRestrictions cr = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS).clone();
                for (ICompElement obj : objs) {
                    if (OccProfile.CompRestrictions.isAcceptableType(obj.getClass())) {
                        cr.accept(obj);
                    }
                }
                profile.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, cr);
            }

            for (OccProfile profile : rejects) {
                // reject every object of a restrictable type
                OccProfile.CompRestrictions cr = ((OccProfile.CompRestrictions) profile
                        .getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();
                for (ICompElement obj : objs) {
                    if (OccProfile.CompRestrictions.isAcceptableType(obj.getClass())) {
                        cr.reject(obj);
                    }
                }
                profile.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, cr);
            }
            Undo.end(md);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                SetChooser<OccProfile> comp) {
            // True only while checking the first object.
            // Select all profiles that contain *all* objects
            Set<OccProfile> selected = new LinkedHashSet<>();
            boolean first = true;
            for (ICompElement obj : objs) {
                for (OccProfile profile : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class)) {
                    OccProfile.CompRestrictions cr = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
                    if (first && cr.isAccepted(obj)) {
                        selected.add(profile);
                    }
                    // If anything fails to have the right state
                    if (!first && ((cr.isAccepted(obj) && !selected.contains(profile))
                            || (!cr.isAccepted(obj) && selected.contains(profile)))) {
                        // profile failed to fall into place just clear the
                        // chooser.
                        comp.setObjs(null);
                        return;
                    }
                }

                first = false;
            }

            // if we got here selected should have the selected list of items.
            comp.setObjs(selected);
        }

    }

    private static class ProfileFilterPnl extends EditorPanel {
        public ProfileFilterPnl(MerlinData data) {
            super();

            SetChooser<OccProfile> chooser = new SetChooser<OccProfile>(data, Intl.intl("Accepted Profiles"),
                    Intl.intl("none"), false, false,
                    data.profiles, OccProfile.class, Predicates.<OccProfile> alwaysTrue());

            addConnection(new ProfileFilterConn(new CompElementActions.DefProp<>(
                    OccProfile.PROP_RESTRICTED_COMPONENTS), chooser, data));

            // Just a single label/attachment
            GridBagHelper h = new GridBagHelper(this);

            h.add(new Object[] { Intl.intl("Accepted Profiles:"), chooser });
        }
    }

    // Initial floor, call distance and double-deck settings of elevators.
    private static class ElevatorExtraPnl extends ElevatorPnl {

        public ElevatorExtraPnl() {
            super();

            BasicFloorComboBox cb = new BasicFloorComboBox(MerlinApp.getApp().getData());
            MerlinUDF f = new MerlinUDF(0, DoubleVR.above(0.0, true));
            f.setToolTipText(
                    Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));
            addConnection(
                    new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR), cb, false, f));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE), f));

            guiMultiStateCheckBox dbl_deck = new guiMultiStateCheckBox(Intl.intl("Double-Deck"), false);
            dbl_deck.setToolTipText(String.format("<html>" + Intl.intl(
                    "If checked, the elevator will use two decks to transport occupants.<br>"
                    + "Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.")
                    + "</html>"));
            addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_DOUBLE_DECK), dbl_deck));

            GridBagHelper h = new GridBagHelper(this);
            h.d_rowSpace = 1;

            h.addRow(new Object[] { Intl.intl("Initial Floor:"), cb });
            h.addRow(new Object[] { Intl.intl("Call Distance:"), f });
            h.addRow(new Object[]{ dbl_deck });
        }
    }

    private static class ElevatorLevelPnl extends ElevatorPnl {

        private Set<Elevator> d_objs;

        public ElevatorLevelPnl() {
            super();

            // A single discharge floor.
            BasicFloorComboBox cb = new BasicFloorComboBox(MerlinApp.getApp().getData());

            addConnection(new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_DISCHARGE_FLOOR), cb,
                    true));

            HTMLBtn editBtn = new HTMLBtn(Intl.intl("Edit"));
            editBtn.addActionListener(new LevelActionListener());

            // An ordered list of pickup floors, sorted top-down
            MerlinData data = MerlinApp.getApp().getData();
            PriorityChooser<Floor> floors = new PriorityChooser<>(data, Intl.intl("Floor Priority"),
                    Intl.intl("top-down"), data.floors,
                    Floor.class, null);
            floors.setSorter(new Comparator<Floor>() {
                @Override
                public int compare(Floor f1, Floor f2) {
                    return f2.getWorkingZ().compareTo(f1.getWorkingZ());
                }
            });
            addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, floors));

            GridBagHelper h = new GridBagHelper(this);
            h.d_rowSpace = 1;

            h.addRow(new Object[] { Intl.intl("Discharge Floor:"), cb });
            h.addRow(new Object[] { Intl.intl("Floor Priority:"), floors });
            h.addRow(new Object[] { Intl.intl("Level Data:"), editBtn });
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = getElevators(objs);
            super.bind(objs);
        }

        @Override
        public void release() {
            d_objs = Collections.emptySet();
            super.release();
        }

        private class LevelActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                MerlinData data = MerlinApp.getApp().getData();
                Map<Floor, Elevator.LevelData> data_map = new IdentityHashMap<>();
                Elevator elevator = null;

                int step = 0;
                for (Elevator elevator1 : d_objs) {
                    if (0 == step) {
                        elevator = elevator1;
                        step++;
                    } else if (1 == step) {
                        elevator = null;
                    } // with more than one elevator, none is passed to the
                      // dialog

                    // floors whose level data differ between elevators map
                    // to null
                    for (Map.Entry<Floor, Elevator.LevelData> entry : elevator1.getLevelData().entrySet()) {
                        Floor floor = entry.getKey();
                        Elevator.LevelData level_datum = entry.getValue();

                        if (!data_map.containsKey(floor)) {
                            data_map.put(floor, level_datum);
                        } else {
                            Elevator.LevelData mapVal = data_map.get(floor);
                            if (null != mapVal && !mapVal.equals(level_datum)) {
                                data_map.put(floor, null);
                            }
                        }
                    }
                }

                ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), data_map, elevator);
                if (1 == dlg.doModal()) {
                    data.pauseUpdates();
                    Undo.begin(Intl.intl("Edit Elevator Levels"));
                    Undo.insertUndoEntry_propRestore(data, d_objs, Elevator.PROP_LEVEL_DATA);
                    data_map = dlg.getLevelData();

                    for (Elevator elevator1 : d_objs) {
                        elevator1.setLevelData(data_map);
                    }

                    Undo.end(data);
                    data.resumeUpdates();
                }
            }
        }
    }

    private static class ElevatorDataPnl extends ElevatorPnl {

        public ElevatorDataPnl() {
            super();

            MerlinUDF loadField = new MerlinUDF(9);
            loadField.setToolTipText(Intl.intl("The approximate number of people in a full load."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD), loadField));

            MerlinUDF openField = new MerlinUDF(1);
            openField.setToolTipText(Intl.intl("The minimum time an elevator door stays open on a pickup floor."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY), openField));

            MerlinUDF closeField = new MerlinUDF(1);
            closeField.setToolTipText(Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY), closeField));

            GridBagHelper h = new GridBagHelper(this);
            h.d_rowSpace = 1;

            h.addRow(new Object[] { Intl.intl("Nominal Load:"), loadField });
            h.addRow(new Object[] { Intl.intl("Open Delay:"), openField });
            h.addRow(new Object[] { Intl.intl("Close Delay:"), closeField });
        }

    }

    // Binds only the elevators of the selection.
    private static class ElevatorPnl extends EditorPanel {

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void bind(Collection<ICompElement> objs) {
            super.bind((Collection) getElevators(objs));
        }
    }

    // Working group combo model of the active floor, with an entry to add a
    // new group.
    private static class EgressNodeComboModel extends NodeComboModel<GeomComposite> {
        private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
        private final MerlinData d_data;
        private final ListDataListener d_listener;

        public EgressNodeComboModel(MerlinData d_data) {
            super(d_data, GeomComposite.class, new EgressNodeComboModel.RootFinder());
            this.d_data = d_data;
            d_listener = new ListDataListener() {
                @Override
                public void contentsChanged(ListDataEvent e) {
                    AMerlinOp op = new AMerlinOp() {
                        @Override
                        public void run(MerlinApp app, MerlinData data) {
                            data.beginWrite();
                            try {
                                Undo.begin(Intl.intl("Change Working Group"));
                                NodeComboModel<?> source = (NodeComboModel<?>) e.getSource();
                                SetWorkingGroup.setWorkingGroup(data, data.activeFloor(),
                                        (GeomComposite) source.getSelectedNode());
                                Undo.end(data);
                            } finally {
                                data.endWrite();
                            }
                        }
                    };
                    UIHook.run(UIHook.getComponent(e),
                            "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, 20);
                }

                @Override
                public void intervalAdded(ListDataEvent e) {}

                @Override
                public void intervalRemoved(ListDataEvent e) {}
            };
            d_data.getEvents().addObserver(this);
        }

        @Override
        protected Collection<?> getObjects() {
            Collection<?> objects = super.getObjects();
            List<Object> list = new ArrayList<>(objects.size() + 2);
            list.add(NEW_GROUP_ITEM);
            list.add(new JSeparator(JSeparator.HORIZONTAL));
            list.addAll(objects);
            return list;
        }

        @Override
        public void setSelectedItem(Object item) {
            if (item == NEW_GROUP_ITEM) {
                UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", new AMerlinOp() {
                    @Override
                    public void run(MerlinApp app, MerlinData data) {
                        Floor active = data.floors.getActive();
                        NewGroup.addNewGroup(MerlinApp.getApp(), data, Arrays.asList(active), active);
                    }
                }, 20);
            } else {
                super.setSelectedItem(item);
            }
        }

        // Follows the working group of the active floor without reporting the
        // change back as a user selection.
        @Override
        @SuppressWarnings("unchecked")
        public void update(Events events) {
            removeListDataListener(d_listener);
            super.update(events);
            boolean changed = false;
            for (EventChannel channel : (Set<EventChannel>) (Set<?>) events
                    .getAffectedChannels(FloorComposite.class)) {
                if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
                    changed = true;
                    break;
                }
            }
            for (EventChannel channel : (Set<EventChannel>) (Set<?>) events.getAffectedChannels(Floor.class)) {
                if (channel.hasChangedObjs(Floor.WORKING_GROUP_CHANGED)) {
                    changed = true;
                    break;
                }
            }
            if (changed) {
                setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
            }
            addListDataListener(d_listener);
        }

        // The active floor is the only root.
        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {
            @Override
            public Collection<? extends GeomComposite<?>> getRoots(MerlinData data) {
                return Arrays.asList(data.activeFloor());
            }

            @Override
            public boolean includeRoot() {
                return true;
            }

            @Override
            public Predicate<? super GeomComposite> getFilter(MerlinData data) {
                return Predicates.alwaysTrue();
            }
        }
    }
}
