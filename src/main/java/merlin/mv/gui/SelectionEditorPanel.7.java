package merlin.mv.gui;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.CaptureCamera;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinProps;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/*
 * Provides an editor for the selection.
 *
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{

    public static class EditorPanel extends guiPanel implements IPropConnection
    {

        private List<IPropConnection> d_conns
                = new LinkedList<IPropConnection>();
        private Collection<ICompElement> d_objs
                = Collections.emptyList();

        @Override
        public void update(Events events)
        {
            for (IPropConnection d_conn : d_conns)
            {
                d_conn.update(events);
            }
        }

        @Override
        public void commit()
        {
            for (IPropConnection d_conn : d_conns)
            {
                d_conn.commit();
            }
        }

        protected void addConnection(IPropConnection conn)
        {
            d_conns.add(conn);
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = objs;
            for (IPropConnection d_conn : d_conns)
            {
                d_conn.bind(objs);
            }
        }

        @Override
        public void release()
        {
            for (IPropConnection d_conn : d_conns)
            {
                d_conn.release();
            }
            d_objs = Collections.emptyList();
        }

        public Collection<ICompElement> getObjects()
        {
            return d_objs;
        }
    }

    public static class DoublePropConn extends NumberPropConn<Double>
    {

        public DoublePropConn(
                CompElementActions.IObjectProp<ICompElement, Double> prop,
                guiDoubleField fld)
        {
            super(prop, fld, Double.class);
        }
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {

        public UDPropConnection(
                CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
                guiUnitDoubleField fld)
        {
            super(prop, fld, UnitDouble.class);
        }
    }

    public static interface IPropConnection extends IEventObserver
    {

        public void bind(Collection<ICompElement> objs);

        public void release();

        public void commit();
    }

    /*
     * A panel to display the bounding box of the selected items.
     *
     */
    private static class BoundsSect extends EditorPanel
    {

        private class Updater implements IPropConnection
        {

            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                update(null); // fake event
            }

            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }

            @Override
            public void commit()
            {
            }

            @Override
            public void update(Events events)
            {
                // The bounds are computed from a separate thread; only the
                // most recently started thread updates the fields.
                d_lastUpdaterThread
                        = new Thread(new PropUpdater(d_objs));

                d_lastUpdaterThread.start();
            }
        }
        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        private volatile Thread d_lastUpdaterThread = null;

        public BoundsSect()
        {
            setPreferredSize(new Dimension(150, 70));

            //Bounding Box Text
            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            //Resize the text boxes
            Dimension tmpDimension = d_xBoundsFld.getPreferredSize();
            tmpDimension.width *= 1.3;

            d_xBoundsFld.setPreferredSize(tmpDimension);
            d_yBoundsFld.setPreferredSize(tmpDimension);
            d_zBoundsFld.setPreferredSize(tmpDimension);

            //Place the text field on the form
            GridBagHelper layout = new GridBagHelper(this);
            layout.d_rowSpace = 3;
            layout.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            layout.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            layout.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper layout)
        {
            layout.pushSpacing(layout.d_colSpace, 3);
            layout.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            layout.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            layout.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            layout.popSpacing();
        }

        private void updateMinMax(Set<ICompElement> selection)
        {
            AABox bounds = new AABox();

            if (selection != null)
            {
                for (ICompElement obj : selection)
                {
                    if (obj instanceof IMerlinGeomSrc)
                    {
                        bounds.add(((IMerlinGeomSrc) obj).getBounds());
                    }
                }
            }

            // Collect the minimums and maximums of the bounding box
            BaseUnit mu = SI.METER;
            Point3d min = bounds.getMin();
            Point3d max = bounds.getMax();

            UnitDouble xMin = new UnitDouble(min.x, mu);
            UnitDouble xMax = new UnitDouble(max.x, mu);
            UnitDouble yMin = new UnitDouble(min.y, mu);
            UnitDouble yMax = new UnitDouble(max.y, mu);
            UnitDouble zMin = new UnitDouble(min.z, mu);
            UnitDouble zMax = new UnitDouble(max.z, mu);

            Unit tu
                    = MerlinApp.
                    getApp().
                    getUnitSystem().
                    getLength();

            String sXBounds = String.format("%1.2f %s, " + "%1.2f %s",
                                            xMin.getValue(tu), tu,
                                            xMax.getValue(tu), tu);
            String sYBounds = String.format("%1.2f %s, " + "%1.2f %s",
                                            yMin.getValue(tu), tu,
                                            yMax.getValue(tu), tu);
            String sZBounds = String.format("%1.2f %s, " + "%1.2f %s",
                                            zMin.getValue(tu), tu,
                                            zMax.getValue(tu), tu);

            // Place the different values into the text fields
            d_xBoundsFld.setText(sXBounds);
            d_xBoundsFld.setToolTipText(sXBounds);
            d_xBoundsFld.setCaretPosition(0);
            d_yBoundsFld.setText(sYBounds);
            d_yBoundsFld.setToolTipText(sYBounds);
            d_yBoundsFld.setCaretPosition(0);
            d_zBoundsFld.setText(sZBounds);
            d_zBoundsFld.setToolTipText(sZBounds);
            d_zBoundsFld.setCaretPosition(0);
        }

        private class PropUpdater implements Runnable
        {

            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }

            @Override
            public void run()
            {
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;
                EventQueue.invokeLater(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateMinMax(MerlinApp.
                                        getApp().
                                        getData().
                                        selection.
                                        getSelected(ICompElement.class));
                            }
                        });
            }
        }
    }

    /*
     * This class draws and does calculations for the egress stair properties.
     *
     */
    private static class StairSect extends EditorPanel
    {

        public StairSect()
        {
            // Line 1: Rise (vertical height of each step)
            final MerlinUDF riserFld = new MerlinUDF(6);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            EgressStair.TREAD_RISE),
                            riserFld));

            // Line 2: Run (horizontal width of each step)
            final MerlinUDF runFld = new MerlinUDF(6);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            EgressStair.TREAD_RUN),
                            runFld));

            // Line 3: Length
            final guiUnitDoubleField lengthFld = new MerlinUDF(0);
            lengthFld.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            EgressCorridor.LENGTH), lengthFld));

            //******** LAY IT OUT
            GridBagHelper layout = new GridBagHelper(this);
            layout.d_rowSpace = 1;
            layout.addRow(Intl.intl("Riser:"), riserFld);
            layout.addRow(Intl.intl("Tread:"), runFld);
            layout.addRow(Intl.intl("Length:"), lengthFld);
        }
    }

    /*
     * This class draws and does calculations for the Ramp properties.
     *
     */
    private static class RampSect extends EditorPanel
    {

        public RampSect()
        {
            // Line 1: Slope
            final guiDoubleField slopeFld = new guiDoubleField();
            slopeFld.setEditable(false);
            addConnection(new DoublePropConn(
                    new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
                    slopeFld));

            // Line 2: Slope Angle
            final guiUnitDoubleField angleFld = new MerlinUDF(7);
            angleFld.setEditable(false);
            addConnection(new SlopeAngleConn(angleFld));

            // Line 3: Length
            final guiUnitDoubleField lengthFld
                    = new MerlinUDF(0);
            lengthFld.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            EgressCorridor.LENGTH), lengthFld));

            //******** LAY IT OUT
            GridBagHelper layout = new GridBagHelper(this);
            layout.d_rowSpace = 1;
            layout.addRow(Intl.intl("Incline Angle:"), angleFld);
            layout.addRow(Intl.intl("Incline (rise/run):"), slopeFld);
            layout.addRow(Intl.intl("Length:"), lengthFld);
        }

        public static UnitDouble getSlopeAngle(double riseOverRun)
        {
            if (Double.isNaN(riseOverRun))
            {
                return new UnitDouble(riseOverRun, SI.RADIAN);
            }

            double angleRad = Math.atan(riseOverRun);
            return new UnitDouble(angleRad, SI.RADIAN);
        }

        private static class SlopeAngleConn extends UDPropConnection
        {

            public SlopeAngleConn(guiUnitDoubleField fld)
            {
                super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
                      fld);
            }

            @Override
            public void initFromVal(Object val,
                                    guiValueField<UnitDouble> fld)
            {
                if (val instanceof Double)
                {
                    val = RampSect.getSlopeAngle((Double) val);
                }
                super.initFromVal(val, fld);
            }
        }
    }

    private static class SpeedModifierValProp extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>>
    {

        private final SpeedModifier.Type d_type;

        public SpeedModifierValProp(SpeedModifier.Type type)
        {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }

        @Override
        protected Object get(MerlinData data,
                             Object obj,
                             ICompElement elem)
        {
            Object tmp = elem.getProperty(obj);
            if (tmp instanceof SpeedModifier)
            {
                SpeedModifier mod = (SpeedModifier) tmp;
                return mod.type == d_type ? mod.value : null;
            }
            return null;
        }

        @Override
        protected void set(MerlinData data,
                           Object obj,
                           ICompElement elem,
                           IVariant<UnitDouble> val)
        {
            elem.setProperty(obj, new SpeedModifier(d_type, val));
        }
    }

    private static class SpeedModifierTypeProp extends CompElementActions.DefProp<ICompElement, SpeedModifier.Type>
    {

        public SpeedModifierTypeProp()
        {
            super(IEgressOccupiable.SPEED_MODIFIER);
        }

        @Override
        protected Object get(MerlinData data,
                             Object obj,
                             ICompElement elem)
        {
            Object tmp = elem.getProperty(obj);
            if (tmp instanceof SpeedModifier)
            {
                return ((SpeedModifier) tmp).type;
            }
            return null;
        }

        @Override
        protected void set(MerlinData data,
                           Object obj,
                           ICompElement elem,
                           SpeedModifier.Type val)
        {
            elem.setProperty(obj, getNewSpeedModifier(data, obj, elem, val));
        }

        private SpeedModifier getNewSpeedModifier(MerlinData data,
                                                  Object obj,
                                                  ICompElement elem,
                                                  SpeedModifier.Type val)
        {
            SpeedModifier mod = (SpeedModifier) elem.getProperty(obj);
            if (mod.type == val)
            {
                return mod;
            }

            return new SpeedModifier(val,
                                     SpeedModifier.newValForType(val));
        }
    }

    private static class FlowrateProp extends CompElementActions.DefProp<ICompElement, IEgressFlowrate>
    {

        public FlowrateProp()
        {
            super(IEgressConnector.FLOWRATE);
        }

        @Override
        protected Object get(MerlinData data,
                             Object obj,
                             ICompElement elem)
        {
            Object tmp = elem.getProperty(obj);
            if (tmp == null || tmp instanceof IEgressFlowrate)
            {
                IEgressFlowrate fr = (IEgressFlowrate) tmp;
                if (fr == null)
                {
                    assert data != null;
                    fr = DoorUtil.
                            getFlowrate(data.simParams,
                                        getDoorWidth(elem));
                }
                return fr;
            }
            return tmp;
        }
    }

    private static class FlowrateOverrideProp extends CompElementActions.DefProp<ICompElement, Boolean>
    {

        public FlowrateOverrideProp()
        {
            super(IEgressConnector.FLOWRATE);
        }

        @Override
        protected Object get(MerlinData data,
                             Object obj,
                             ICompElement elem)
        {
            Object tmp = elem.getProperty(obj);
            if (tmp == null)
            {
                return false;
            }
            else if (tmp instanceof IEgressFlowrate)
            {
                return true;
            }

            return tmp;
        }

        @Override
        protected void set(MerlinData data,
                           Object obj,
                           ICompElement elem,
                           Boolean val)
        {
            elem.setProperty(obj, getNewFlowrate(data, obj, elem, val));
        }

        private IEgressFlowrate getNewFlowrate(MerlinData data,
                                               Object obj,
                                               ICompElement elem,
                                               Boolean val)
        {
            if (!val)
            {
                return null;
            }

            IEgressFlowrate tmp = (IEgressFlowrate) elem.getProperty(obj);
            if (tmp != null)
            {
                return tmp;
            }

            UnitDouble doorWidth = getDoorWidth(elem);

            tmp = DoorUtil.getFlowrate(data.simParams,
                                       doorWidth);

            if (tmp instanceof IEgressFlowrate.FromDensity)
            {
                UnitDouble value = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(
                        DoorUtil.getFlowrate(value,
                                             data.simParams.doorBoundaryLayer,
                                             doorWidth));
            }
            return tmp;
        }
    }

    private static class CameraTourAddKeyFrameSect extends EditorPanel
    {

        private Collection<ICompElement> d_objs
                = Collections.emptyList();
        private final JButton d_addBtn
                = new JButton(Intl.intl("Insert View"));

        public CameraTourAddKeyFrameSect()
        {
            d_addBtn.addActionListener(
                    e ->
            {
                AMerlinOp action = new AddAction();
                UIHook.run(d_addBtn,
                           "CameraTourAddKeyFrameSect.AddAction",
                           action, 0);
            });
            GridBagHelper layout = new GridBagHelper(this);
            layout.d_rowSpace = 1;
            layout.addRow(d_addBtn, 0);
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = objs;
            boolean visible = false;
            boolean append = false;
            IFilteredCollection tours
                    = theUtil.filter(objs, CameraTour.class);
            IFilteredCollection frames
                    = theUtil.filter(objs, CameraTourKeyFrame.class);
            if (tours.isExclusive() && tours.size() == 1)
            {
                visible = true;
                append = true;
            }
            else if (frames.isExclusive() && frames.size() == 1)
            {
                visible = true;
                CameraTourKeyFrame frame = (CameraTourKeyFrame) frames.iterator().next();
                Object parent
                        = MerlinApp.
                        getApp().
                        getData().
                        hierarchy.
                        getParent(frame);
                if (parent instanceof CameraTour)
                {
                    append = ((CameraTour) parent).indexOf(frame)
                            == ((CameraTour) parent).getMembers().size() - 1;
                }
            }
            setVisible(visible);
            if (visible)
            {
                if (append)
                {
                    d_addBtn.setText(Intl.intl("Add View"));
                    d_addBtn.setToolTipText(Intl.intl(
                            "Appends a snapshot of the perspective view at the end of the tour path"));
                }
                else
                {
                    d_addBtn.setText(Intl.intl("Insert View"));
                    d_addBtn.setToolTipText(Intl.intl(
                            "Inserts a snapshot of the current perspective view into the tour path"));
                }
            }
            super.bind(objs);
        }

        @Override
        public void release()
        {
            d_objs = Collections.emptyList();

            super.release();
        }

        private class AddAction extends AMerlinOp
        {

            @Override
            public void run(MerlinApp app,
                            MerlinData data)
            {
                CameraRecord cam;
                cam
                        = data.ui(
                                ()
                                -> app.getModelView().getPredefCamera(3).
                                capture());

                CameraTourKeyFrame frame = new CameraTourKeyFrame();
                frame.set(CameraTourKeyFrame.CAMDATA, cam);

                data.beginRead();
                Pair<CameraTour, Integer> tour = getTour(data);
                data.endRead();
                if (tour == null)
                {
                    return;
                }
                data.beginWrite();
                Undo.begin(Intl.intl("Add Tour View"));
                AddObject.add(data,
                              tour.v1,
                              tour.v2,
                              Collections.singleton(frame));
                Undo.end(data);
                data.endWrite();
            }

            private Pair<CameraTour, Integer> getTour(MerlinData data)
            {
                for (CameraTourKeyFrame frame : data.selection.getSelected(
                        CameraTourKeyFrame.class))
                {
                    Object parent = data.hierarchy.getParent(frame);
                    if (parent instanceof CameraTour)
                    {
                        CameraTour tour = (CameraTour) parent;
                        int idx = tour.indexOf(frame);
                        if (idx == -1)
                        {
                            continue;
                        }
                        return new Pair<CameraTour, Integer>(tour, idx + 1);
                    }
                }
                Set<CameraTour> tours
                        = data.
                        selection.
                        getSelected(CameraTour.class);
                if (!tours.isEmpty())
                {
                    CameraTour tour = tours.iterator().next();
                    return new Pair<CameraTour, Integer>(tour,
                                                         tour.getMembers().size());
                }
                return null;
            }
        }
    }

    private static class CameraTourKeyFrameSect extends EditorPanel
    {

        public CameraTourKeyFrameSect()
        {
            final MerlinUDF revolveFld = new MerlinUDF(1);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            CameraTourKeyFrame.TREACH),
                            revolveFld));
            guiLabel revolveLabel = new guiLabel(Intl.intl(
                    "Transition Time:"));
            revolveLabel.setToolTipText(Intl.intl(
                    "The time to reach this view from the previous view"));

            final MerlinUDF waitFld = new MerlinUDF(1);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(
                            CameraTourKeyFrame.TWAIT),
                            waitFld));
            guiLabel waitLabel = new guiLabel(Intl.intl("Wait Time:"));
            waitLabel.
                    setToolTipText(Intl.intl("The time to wait at this view before transitioning to the next"));

            JButton refreshBtn = new JButton(
                    CaptureCamera.CONTEXT_HOOK);
            GridBagHelper layout = new GridBagHelper(this);
            layout.d_rowSpace = 1;
            layout.addRow(revolveLabel, revolveFld, 0);
            layout.addRow(waitLabel, waitFld, 0);
            layout.addRow(refreshBtn, 0);
        }
    }
}
