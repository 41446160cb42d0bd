package merlin.mv.gui;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;

import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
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
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.SetChooser;
import merlin.util.MerlinProps;
import org.jscience.physics.units.NonSI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Predicates;

import static merlin.Intl.intl;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
    public static class EditorPanel extends guiPanel implements IPropConnection {
        private List<IPropConnection> d_conns;
        private Collection<ICompElement> d_objs;

        public EditorPanel() {
            super();
            d_conns = new LinkedList<>();
            d_objs = Collections.emptyList();
        }

        @Override
        public void update(Events events) {
            for (IPropConnection iPropConnection : d_conns) {
                iPropConnection.update(events);
            }
        }

        @Override
        public void commit() {
            for (IPropConnection iPropConnection : d_conns) {
                iPropConnection.commit();
            }
        }

        protected void addConnection(IPropConnection conn) {
            d_conns.add(conn);
        }

        @Override
        public void bind(Collection<ICompElement> obj) {
            d_objs = obj;
            for (IPropConnection iPropConnection : d_conns) {
                iPropConnection.bind(obj);
            }
        }

        @Override
        public void release() {
            for (IPropConnection iPropConnection : d_conns) {
                iPropConnection.release();
            }
            d_objs = Collections.emptyList();
        }

        public Collection<ICompElement> getObjects() {
            return d_objs;
        }
    }

    private static class ProfileFilterPnl extends EditorPanel {
        public ProfileFilterPnl(MerlinData d_md) {
            super();

            SetChooser<OccProfile> sc = new SetChooser<>(d_md, intl("Accepted Profiles"), intl("none"), false, false, d_md.profiles, OccProfile.class,
                    Predicates.<OccProfile>alwaysTrue());
            addConnection(new ProfileFilterConn(new DefProp<>(OccProfile.PROP_RESTRICTED_COMPONENTS), sc, d_md));
            new GridBagHelper(this).add(
                intl("Accepted Profiles:"), sc
            );
        }
    }

    private static class BlockageVisSect extends EditorPanel {

        public BlockageVisSect() {
            super();

            MaterialBtn matBtn = new MaterialBtn(true);
            matBtn.setPreferredSize(new Dimension(64, 64));

            addConnection(new BlockageMaterialConn(new DefProp<>(EgressBlockage.TEXTURE), matBtn));

            new GridBagHelper(this)
                .addRow(
                    intl("Material:"), matBtn
                );
        }
    }

    private static class RoomPropSect extends EditorPanel {
        public RoomPropSect() {
            super();
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            addTagCheckBox(this, gbh, IEgressOccupiable.TAGS, "safe");
            addSpeedModifier(this, gbh);
            addCapacityEditor(this, gbh);
        }
    }

    private static class StairSect extends EditorPanel {
        public StairSect() {
            super();
            MerlinUDF tf1 = new MerlinUDF(6);
            addConnection(new UDPropConnection(new DefProp<>(EgressStair.TREAD_RISE), tf1));

            MerlinUDF tf2 = new MerlinUDF(6);
            addConnection(new UDPropConnection(new DefProp<>(EgressStair.TREAD_RUN), tf2));

            guiUnitDoubleField tf3 = new MerlinUDF(0);
            tf3.setEditable(false);//not user editable
            addConnection(new UDPropConnection(new DefProp<>(EgressCorridor.LENGTH), tf3));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(intl("Riser:"), tf1);
            gbh.addRow(intl("Tread:"), tf2);
            gbh.addRow(intl("Length:"), tf3);
        }
    }

    private static class ChangeProfileSect extends EditorPanel {
        public ChangeProfileSect(MerlinData d_md) {
            super();

            DistributionEditor<OccProfile> dst =
                    new DistributionEditor<>(d_md, intl("Profiles"), d_md.profiles, OccProfile.class, null);
            dst.setExtraObjs(d -> Collections.singleton(d.profiles.NO_CHANGE));
            addConnection(new DistributionConn<>(new DefProp<>(ChangeProfile.PROP_PROFILE_DIST), dst, intl("Set Profile Distribution")));

            new GridBagHelper(this).addRow(
                    intl("Target Profiles:"), dst
            );
        }
    }

    private static class ChangeBehaviorSect extends EditorPanel {
        public ChangeBehaviorSect(MerlinData d_md) {
            super();

            DistributionEditor<Behavior> dst =
                    new DistributionEditor<>(d_md, intl("Behaviors"), d_md.behaviors, Behavior.class, null);
            dst.setExtraObjs(d -> Collections.singleton(d.behaviors.NO_CHANGE));
            addConnection(new DistributionConn<>(new DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), dst, intl("Set Behavior Distribution")));

            new GridBagHelper(this).addRow(
                    intl("Target Behaviors:"), dst
            );
        }
    }
    public static final Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new Prop<>("BEHAVIOR_TOOL", false);
    private MerlinData d_md;
    private List<EditorPanel> d_activePanels;
    private OccEditorPanel d_occSect;
    private EditorPanel d_floorSect;
    private EditorPanel d_occCountSect;
    private EditorPanel d_roomInfoSect;
    private EditorPanel d_roomPropSect;
    private EditorPanel d_doorSect;
    private EditorPanel d_corrSect;
    private EditorPanel d_stairSect;
    private EditorPanel d_rampSect;
    private EditorPanel d_extraCorrInfoSect1;
    private EditorPanel d_extraCorrInfoSect2;
    private EditorPanel d_behaviorSect;
    private EditorPanel d_behaviorPropSect;
    private EditorPanel d_behaviorActSect;
    private EditorPanel d_gotoWaypointSect;
    private EditorPanel d_gotoElevatorsSect;
    private EditorPanel d_gotoRoomsSect;
    private EditorPanel d_gotoExitsSect;
    private EditorPanel d_waitForAssistSect;
    private EditorPanel d_assistSect;
    private EditorPanel d_joinOccGroupSect;
    private EditorPanel d_elevatorPropSect;
    private EditorPanel d_elevatorLevelSect;
    private EditorPanel d_elevatorExtraSect;
    private EditorPanel d_waitSect;
    private EditorPanel d_waitUntilSect;
    private BoundsSect d_boundsSect;
    private EditorPanel d_blockageSect;
    private EditorPanel d_blockageVisSect;
    private EditorPanel d_cameraControlSect;
    private EditorPanel d_cameraOrientSect;
    private EditorPanel d_cameraLimitsSect;
    private EditorPanel d_cameraTourPropsSect1;
    private EditorPanel d_cameraTourPropsSect2;
    private EditorPanel d_cameraTourKeyFrameSect;
    private EditorPanel d_cameraTourAddKeyFrameSect;
    private OccGroupPnl d_occGroupSect;
    private ChangeBehaviorSect d_changeBehaviorSect;
    private ChangeProfileSect d_changeProfileSect;
    private final NewCompGroupPnl d_newCompGroupPnl;
    private final FloorSortPnl d_floorSortPnl;
    private OccSourcePanel d_occSourcePanel;
    private EditorPanel d_profileFilterSect;
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

    public SelectionEditorPanel(MerlinData md, guiAction... actions) {
        super();
        d_md = md;

        d_activePanels = Collections.emptyList();
        d_md.getEvents().addObserver(this);

        //create all panels hooked to this editor
        d_newCompGroupPnl = new NewCompGroupPnl(md);
        d_floorSortPnl = new FloorSortPnl(md);
        d_floorSect = new FloorSect();
        d_occCountSect = new OccCountSect(md);
        d_roomInfoSect = new RoomInfoSect();
        d_roomPropSect = new RoomPropSect();
        d_occSect = new OccEditorPanel(md);
        d_doorSect = new DoorSect();
        d_corrSect = new CorridorSect();
        d_extraCorrInfoSect1 = new CorridorExtraPnl1();
        d_extraCorrInfoSect2 = new CorridorExtraPnl2();

        d_stairSect = new StairSect();
        d_rampSect = new RampSect();

        d_boundsSect = new BoundsSect();
        d_blockageSect = new BlockageSect();
        d_blockageVisSect = new BlockageVisSect();
        d_cameraControlSect = new CameraControlSect();
        d_cameraOrientSect = new CameraOrientSect();
        d_cameraLimitsSect = new CameraLimitsSect();
        d_cameraTourPropsSect1 = new CameraTourPropsSect1();
        d_cameraTourPropsSect2 = new CameraTourPropsSect2();
        d_cameraTourKeyFrameSect = new CameraTourKeyFrameSect();
        d_cameraTourAddKeyFrameSect = new CameraTourAddKeyFrameSect();

        d_behaviorSect = new BehaviorSect();
        d_behaviorPropSect = new BehaviorPropSect();
        d_behaviorActSect = new BehaviorActionSect(actions);
        d_waitSect = new WaitSect();
        d_waitUntilSect = new WaitUntilSect();
        d_gotoWaypointSect = new GotoWaypointSect();
        d_gotoElevatorsSect = new GotoElevatorsSect();
        d_gotoExitsSect = new GotoExitsSect();
        d_gotoRoomsSect = new GotoRoomsSect();
        d_waitForAssistSect = new WaitForAssistanceSect();
        d_assistSect = new AssistSect();
        d_joinOccGroupSect = new JoinOccGroupSect();

        d_elevatorPropSect = new ElevatorDataPnl();
        d_elevatorLevelSect = new ElevatorLevelPnl();
        d_elevatorExtraSect = new ElevatorExtraPnl();
        d_profileFilterSect = new ProfileFilterPnl(md);
        d_occSourcePanel = new OccSourcePanel(md);
        d_occGroupSect = new OccGroupPnl(md);
        d_changeBehaviorSect = new ChangeBehaviorSect(md);
        d_changeProfileSect = new ChangeProfileSect(md);

        updatePanels();
        updateLayout();
    }

    @Override
    public void commit() {
        for (EditorPanel iPropConnection : d_activePanels) {
            iPropConnection.commit();
        }
    }

    private static boolean containsType(Set<?> objs, Class<?> clz) {
        for (Object obj : objs) {
            if (clz.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    private List<EditorPanel> getActivePanels(final Set<ICompElement> objs) {
        List<EditorPanel> act = new ArrayList<>();
        MerlinSelectionModel sel = d_md.selection;

        if (objs.isEmpty()) {
            act.add(d_floorSortPnl);
            act.add(d_newCompGroupPnl);
            return act;
        }

        {
            if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
                act.add(d_behaviorSect);
                if (sel.isExclusive(Behavior.class)) {
                    act.add(d_behaviorPropSect);
                } else if (sel.isExclusive(GotoWaypoint.class)) {
                    act.add(d_gotoWaypointSect);
                } else if (sel.isExclusive(GotoExits.class)) {
                    act.add(d_gotoExitsSect);
                } else if (sel.isExclusive(GotoElevators.class)) {
                    act.add(d_gotoElevatorsSect);
                } else if (sel.isExclusive(GotoRooms.class)) {
                    act.add(d_gotoRoomsSect);
                } else if (sel.isExclusive(Wait.class)) {
                    act.add(d_waitSect);
                } else if (sel.isExclusive(WaitUntil.class)) {
                    act.add(d_waitUntilSect);
                } else if (sel.isExclusive(WaitForAssistance.class)) {
                    act.add(d_waitForAssistSect);
                } else if (sel.isExclusive(AssistOccupants.class)) {
                    act.add(d_assistSect);
                } else if (sel.isExclusive(JoinOccGroup.class)) {
                    act.add(d_joinOccGroupSect);
                } else if (sel.isExclusive(ChangeBehavior.class)) {
                    act.add(d_changeBehaviorSect);
                } else if (sel.isExclusive(ChangeProfile.class)) {
                    act.add(d_changeProfileSect);
                }
                if (sel.get(IBehaviorAction.class, IBehaviorAction::isTerminal).isEmpty()) {
                    act.add(d_behaviorActSect);
                }
                return act;
            }
        }

        //property selection widgets here
        Set<Prop<?>> p = Composite.getPropTypes(2, objs);
        Set<Prop<?>> hp = Composite.getPropTypes(0, objs);

        {
            //name & prop check
            //two groups, first with single editors, second with possibly many editors
            GridBagHelper gbh = new GridBagHelper(new EditorPanel());
            gbh.d_rowSpace = 1;
            if (p.contains(NamedMerlinObj.NAME)) {
                gbh = prepareNewPropRow(gbh, act, 1);
                //text field
                guiTextField jtf = new guiTextField();
                Dimension d = jtf.getPreferredSize();
                jtf.setPreferredSize(new Dimension((int) (1.5 * d.width), d.height));
                jtf.setToolTipText(intl("Name"));
                ((EditorPanel) gbh.getPanel()).addConnection(new NamePropConnection(jtf));
                gbh.addRow(jtf);
            }
            if (p.contains(MerlinData.VISIBILITY)) {
                gbh = prepareNewPropRow(gbh, act, 1);
                guiMultiStateCheckBox jrb = new guiMultiStateCheckBox(intl("Visible"));
                ((EditorPanel) gbh.getPanel()).addConnection(new VisPropConnection(jrb));
                gbh.addRow(jrb, 0);
            }
            if (p.contains(ImportedGeom.PROP_OPT_INCLUDE)) {
                gbh = prepareNewPropRow(gbh, act, 1);
                guiMultiStateCheckBox jrb = new guiMultiStateCheckBox(intl("Include in room extraction"));
                ((EditorPanel) gbh.getPanel()).addConnection(new BoolPropConnection(new DefProp<>(ImportedGeom.PROP_OPT_INCLUDE), jrb));
                gbh.addRow(jrb, 0);
            }

            int count = 0;
            if (p.contains(MerlinData.COLOR)) {
                count++;
            }
            if (p.contains(MerlinData.OPACITY)) {
                count++;
            }
            gbh = prepareNewPropRow(gbh, act, count);

            {
                if (p.contains(ImportedGeom.PROP_MATERIAL)) {
                    MaterialBtn matBtn = new MaterialBtn(true);
                    ((EditorPanel) gbh.getPanel()).addConnection(new MaterialConn(matBtn));
                    gbh.addRow(intl("Material:"), matBtn, 1.0, 0);
                }
            }

            {
                if (p.contains(MerlinData.COLOR)) {
                    ColorButton cb = newColorButton();
                    ((EditorPanel) gbh.getPanel()).addConnection(new ColorConn(cb));
                    JComponent out;
                    if (!sel.isDeepEmpty(ImportedGeom.class)) {
                        out = new guiLabel(intl("Color:"));
                    } else {
                        guiMultiStateCheckBox jrb = new guiMultiStateCheckBox(intl("Color:"));
                        LinkStatus.link(jrb, cb);
                        ((EditorPanel) gbh.getPanel()).addConnection(new BoolPropConnection(new ColorDefProp(), jrb));
                        out = jrb;
                    }
                    gbh.addRow(out, cb, 1.0, 0);
                }
            }
            {
                if (p.contains(MerlinData.OPACITY)) {
                    MerlinUDF tf = new MerlinUDF(NonSI.PERCENT);
                    ((EditorPanel) gbh.getPanel()).addConnection(new OpacityConn(tf));
                    gbh.addRow(intl("Opacity:"), tf, 1.0);
                }
            }
            finalizePropPnl(gbh, act);
        }

        {
            {
                //bounds
                for (ICompElement o : objs) {
                    if (o instanceof IMerlinGeomSrc) {
                        act.add(d_boundsSect);
                        break;
                    }
                }
            }

            {
                //floor editing
                if (p.contains(Floor.WORKING_Z)
                        && p.contains(Floor.ZMIN_FILTER)
                        && p.contains(Floor.ZMAX_FILTER)) {
                    act.add(d_floorSect);
                }
            }

            {
                //occ count
                if (sel.isExclusive(EgressAgentComp.class)) {
                    act.add(d_occCountSect);
                }
            }
            //occ sect
            {
                if (p.contains(EgressAgent.PROFILE) && p.contains(EgressAgent.BEHAVIOR)) {
                    act.addAll(d_occSect.getPanels());
                }
            }
            {
                if (sel.isExclusive(OccSourceObj.class)) {
                    act.addAll(d_occSourcePanel.getPanels());
                }
            }

            {
                if (p.contains(EgressDoor.WIDTH)) {
                    act.add(d_doorSect);
                }
            }
            boolean g = false;
            {
                if (p.contains(EgressStair.TREAD_RISE) && p.contains(EgressStair.TREAD_RUN)) {
                    act.add(d_stairSect);
                    g = true;
                }
            }
            {
                if (p.contains(EgressCorridor.SLOPE) && !p.contains(EgressStair.TREAD_RISE)) {
                    act.add(d_rampSect);
                    g = true;
                }
            }
            {
                if (p.contains(EgressCorridor.BOTTOM_DOOR)
                        && p.contains(EgressCorridor.TOP_DOOR)
                        && p.contains(EgressCorridor.LENGTH)
                        && p.contains(EgressCorridor.WIDTH)) {
                    act.remove(d_boundsSect);
                    act.add(d_corrSect);
                    act.add(d_extraCorrInfoSect1);
                    act.add(d_extraCorrInfoSect2);
                    g = false;
                }
            }
            {
                if (sel.isExclusive(EgressBlockage.class)) {
                    act.add(d_blockageSect);
                    act.add(d_blockageVisSect);
                }
            }

            {
                if (g
                        || hp.contains(IEgressOccupiable.AREA) && hp.contains(IEgressOccupiable.OCC_COUNT)) {
                    act.add(d_roomInfoSect);
                }
            }

            {
                if (p.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
                    act.add(d_roomPropSect);
                }
            }

            {
                //elevator sect
                if (hp.contains(Elevator.PROP_OPEN_DELAY)) {
                    act.add(d_elevatorPropSect);
                }
            }

            {
                //elevatorfloor & queue mgr
                if (hp.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
                    act.add(d_elevatorLevelSect);
                    act.add(d_elevatorExtraSect);
                }
            }

            //fp camera ctl
            if (MerlinApp.isFP()) {
                if (p.contains(Camera.PROP_SECURITY)) {
                    act.add(d_cameraControlSect);
                    act.add(d_cameraOrientSect);
                    act.add(d_cameraLimitsSect);
                }
            }

            if (hp.contains(CameraTour.LOOP)) {
                act.add(d_cameraTourPropsSect1);
                act.add(d_cameraTourPropsSect2);
            }

            if (hp.contains(CameraTourKeyFrame.TWAIT)) {
                act.add(d_cameraTourKeyFrameSect);
            }

            if (sel.isExclusive(CameraTour.class, CameraTourKeyFrame.class)) {
                act.add(d_cameraTourAddKeyFrameSect);
            }

            {
                if (p.contains(OccGroupObj.PROP_NAME) && !sel.contains(OccGroupTypeObj.class)) {
                    act.addAll(d_occGroupSect.getPanels());
                }
            }

            {
                //occupancy profile filter
                if (OccProfile.CompRestrictions.allAcceptableTypes(sel)) {
                    act.add(d_profileFilterSect);
                }

            }
        }
        return act;
    }
}
