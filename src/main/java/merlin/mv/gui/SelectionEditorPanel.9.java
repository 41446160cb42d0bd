package merlin.mv.gui;
import static merlin.Intl.intl;
import static merlin.data.egress.geom.EgressCorridor.DOOR_STAIR_WIDTH;
import static merlin.data.egress.geom.EgressCorridor.TOP_DOOR;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.camera.Camera;
import merlin.data.camera.Camera.PTZSpec;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.DoorInfo;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.value.IValEditor;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

  public static class EditorPanel extends guiPanel implements IPropConnection {

    private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
    private Collection<ICompElement> d_objs = Collections.emptyList();

    public void update(Events evts) {
      for (IPropConnection conn : d_conns)
        conn.update(evts);
    }

    public void commit() {
      for (IPropConnection conn : d_conns)
        conn.commit();
    }

    protected void addConnection(IPropConnection conn) {
      d_conns.add(conn);
    }

    public void bind(Collection<ICompElement> objs) {
      d_objs = objs;
      for (IPropConnection conn : d_conns)
        conn.bind(objs);
    }

    public void release() {
      for (IPropConnection conn : d_conns)
        conn.release();
      d_objs = Collections.emptyList();
    }

    public Collection<ICompElement> getObjects() {
      return d_objs;
    }
  }

  public static class NamePropConnection extends TextPropConnection {
    public NamePropConnection(guiTextField fld) {
      super(NamedMerlinObj.NAME, fld);
    }

    protected void setProp(MerlinData data, Object prop, Collection<ICompElement> objs, String val) {
      RenameAction.rename(data, objs, val);
    }
  }

  public static class DoublePropConn extends NumberPropConn<Double> {
    public DoublePropConn(IObjectProp<ICompElement, Double> prop, guiDoubleField fld) {
      super(prop, (guiValueField<Double>) fld, Double.class);
    }
  }

  public static class UDPropConnection extends NumberPropConn<UnitDouble> {
    public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField fld) {
      super(prop, (guiValueField<UnitDouble>) fld, UnitDouble.class);
    }
  }

  /**
   * Generic behavior/action sect, base class for inheritance.
   */
  private static abstract class ABehaviorSect extends EditorPanel {

    protected Collection<Behavior> d_behaviors;
    protected Collection<IBehaviorAction> d_actions;

    public void bind(Collection<ICompElement> elts) {
      d_actions = theUtil.filter(elts, IBehaviorAction.class);
      Set<Behavior> bset = new LinkedIdentityHashSet<Behavior>(theUtil.filter(elts, Behavior.class));
      for (IBehaviorAction act : theUtil.filter(elts, IBehaviorAction.class))
        bset.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(act));
      d_behaviors = bset;
      super.bind((Collection) d_behaviors);
      updateBinding(elts);
    }

    protected Behavior getBehavior() {
      return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next();
    }

    protected IBehaviorAction getAction() {
      return d_actions.isEmpty() ? null : d_actions.iterator().next();
    }

    protected void updateBinding(Collection<ICompElement> elts) {
    }
  }

  private static class BehaviorSect extends ABehaviorSect {

    private final guiLabel d_actionLbl;

    private final guiTextField d_behaviorFld = new guiTextField();
    private final guiTextField d_actionFld;
    private final JButton d_leftBtn;
    private final JButton d_rightBtn;
    private final NamePropConnection d_behaviorConn;
    private final NamePropConnection d_actionConn;

    public BehaviorSect() {
      Dimension d=new Dimension(150, d_behaviorFld.getPreferredSize().height); 
      d_behaviorFld.setPreferredSize(d);
      d_behaviorConn = new NamePropConnection(d_behaviorFld);
      addConnection(d_behaviorConn);
      
      d_actionFld = new guiTextField();
      d_actionFld.setPreferredSize(d);
      d_actionFld.setEditable(false);
      d_actionConn = new NamePropConnection(d_actionFld);
      addConnection(d_actionConn);

      d_actionLbl = new guiLabel(intl("Action:"));
      d_leftBtn = new BasicArrowButton(SwingConstants.WEST);
      d_rightBtn = new BasicArrowButton(SwingConstants.EAST);

      guiPanel pnl = new guiPanel(new FlowLayout(FlowLayout.LEFT,1,0));
      pnl.add(d_leftBtn);
      pnl.add(d_rightBtn);

      d_leftBtn.addActionListener(new ChangeAction(-1));
      d_rightBtn.addActionListener(new ChangeAction(1));

      GridBagHelper h = new GridBagHelper(this);
      h.d_rowSpace = 1;
      h.addRow(intl("Behavior:"), d_behaviorFld, 2);
      h.addRow(d_actionLbl, d_actionFld, pnl);
    }

    protected void updateBinding(Collection<ICompElement> elts) {
      
      super.updateBinding(elts);

      d_actionConn.bind((Collection) d_actions);
      d_behaviorConn.bind((Collection) d_behaviors);

      d_behaviorFld.setEditable(d_actions.isEmpty());
      
      d_actionFld.setVisible(!d_actions.isEmpty());
      d_actionLbl.setVisible(!d_actions.isEmpty());

      boolean without = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;

      d_leftBtn.setVisible(without);
      d_rightBtn.setVisible(without);

      if (without) {
        int curix = getActionIndex();
        if (curix >= 0) {
          d_leftBtn.setEnabled(curix > 0);
          d_rightBtn.setEnabled(curix < getBehavior().getMembers().size() - 1);
        }
      }
    }

    private int getActionIndex() {
      int ix = 0;
      for (IBehaviorAction act : getBehavior().getMembers(IBehaviorAction.class)) {
        if (act == getAction())
          return ix;
        ++ix;
      }
      return -1;
    }

    private IBehaviorAction getAction(int index) {
      int ix = 0;
      for (IBehaviorAction act : getBehavior().getMembers(IBehaviorAction.class)) {
        if (ix == index)
          return act;
        ++ix;
      }
      return null;
    }

    private class ChangeAction implements ActionListener {

      private final int direction;

      public ChangeAction(int dir) {
        this.direction = dir;
      }

      public void actionPerformed(ActionEvent e) {
        int ix = getActionIndex();
        int nextIx = ix + direction;
        if (nextIx < 0 || nextIx >= getBehavior().getMembers().size())
          return;

        IBehaviorAction act = getAction(nextIx);
        if (act != null)
          MerlinApp.getApp().getData().selection.set(act);
      }

    }
  }

  private static class CameraRangeProp extends DefProp<ICompElement, UnitDouble> {
    private final int d_ix;
    private final Unit d_storeUnit;

    public CameraRangeProp(Prop<PTZSpec> srcProp, Unit storeUnit, int ix) {
      super(srcProp);
      d_storeUnit = storeUnit;
      d_ix = ix;
    }

    private static double[] asList(PTZSpec spec) {
      return new double[] { spec.rangeMin, spec.rangeMax, spec.maxSpeed };
    }

    private static PTZSpec newSpec(double[] arr) {
      return new PTZSpec(arr[0], arr[1], arr[2]);
    }

    protected Object get(MerlinData data, Object prop, ICompElement elt) {
      if (!(elt instanceof Camera))
        return ICompElement.NOT_SUPPORTED;

      PTZSpec spec = (PTZSpec) ((Camera) elt).get((Prop<PTZSpec>) prop);
      return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
    }

    protected void set(MerlinData data, Object prop, ICompElement elt, UnitDouble val) {
      if (!(elt instanceof Camera))
        return;
      Prop<PTZSpec> specProp = (Prop<PTZSpec>) prop;
      Camera cam = (Camera) elt;
      PTZSpec spec = (PTZSpec) cam.get(specProp);
      
      double[] arr = asList(spec);
      arr[d_ix] = val.getValue(d_storeUnit);

      PTZSpec newSpec = newSpec(arr);

      if (spec.equals(newSpec))
        // short-circuit no-op
        return;

      cam.set(specProp, newSpec);
    }
  }

  private static class CameraLimitsSect extends EditorPanel {

    private Collection<? extends ICompElement> d_boundObjs = Collections.emptyList();

    public CameraLimitsSect() {
      GridBagHelper h = new GridBagHelper(this, false);
      h.d_rowSpace = 1;
      addPTZSpec(h, intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 14,
          SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
      addPTZSpec(h, intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14,
          SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
      addPTZSpec(h, intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1.0, Unit.ONE, true), 15, Unit.ONE.divide(SI.SECOND),
          UnitDoubleVR.above(0, Unit.ONE.divide(SI.SECOND), true));
    }

    private void addPTZSpec(GridBagHelper h, String name, Prop<PTZSpec> specProp, int fieldCol, Unit unit, UnitDoubleVR vr, int rateFieldCol, Unit rateUnit,
        UnitDoubleVR rateVr) {

      guiUnitDoubleField fldMin = newField(fieldCol, vr);
      addConnection(new UDPropConnection(new CameraRangeProp(specProp, unit, 0), fldMin));
      guiUnitDoubleField fldMax = newField(fieldCol, vr);
      addConnection(new UDPropConnection(new CameraRangeProp(specProp, unit, 1), fldMax));
      guiUnitDoubleField fldRate = newField(rateFieldCol, rateVr);
      addConnection(new UDPropConnection(new CameraRangeProp(specProp, rateUnit, 2), fldRate));

      //@format:off
      h.addRow(
        getBoldLbl(name), 
        intl("Min:"), fldMin, 
        intl("Max:"), fldMax, 
        intl("Max Speed:"), fldRate);
      //@format:on
    }

    private static guiUnitDoubleField newField(int colCount, UnitDoubleVR vr) {
      guiUnitDoubleField fld = new MerlinUDF(colCount, vr);
      fld.setColumns(7);
      return fld;
    }

    private static guiLabel getBoldLbl(String text) {
      return new guiLabel("<html><b>" + text + "</b></html>");
    }

    public void bind(Collection<ICompElement> elts) {
      List<ICompElement> bindObjs = new ArrayList<ICompElement>(MerlinUtil.flatten(elts, Camera.class));
      super.bind(bindObjs);
      d_boundObjs = bindObjs;
      updateEnabled();
    }

    public void release() {
      super.release();
      d_boundObjs = Collections.emptyList();
    }

    public void update(Events evts) {
      super.update(evts);
      updateEnabled();
    };

    private void updateEnabled() {
      Object prop = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
      setEnabled(prop instanceof Boolean && (Boolean) prop || prop == ICompElement.NON_UNIFORM);
    }
  }
  
  private static class VectorProp extends DefProp<ICompElement, Double> {
    private final int d_ix;
    public VectorProp(Object srcProp, int ix) {
      super(srcProp);
      d_ix = ix;
    }
    
    protected Object get(MerlinData data, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      if (!(val instanceof Vector3d))
        return val;
      Vector3d v = (Vector3d) val;
      switch(d_ix){
      case 0:
        return v.x;
      case 1:
        return v.y;
      default: return v.z;
      }
    }

    protected void set(MerlinData data, Object prop, ICompElement obj, Double val) {
      Vector3d v = (Vector3d) obj.getProperty(prop);
      Vector3d nv = new Vector3d(v);
      switch(d_ix){
      case 0:
        nv.x = val;
        break;
      case 1:
        nv.y = val;
        break;
      default: nv.z = val;
      }
      if (!nv.equals(v))
        obj.setProperty(prop, nv);
    }
  }

  private static class CameraOrientSect extends EditorPanel {
    public CameraOrientSect() {
      final int colcnt=5;
      guiDoubleField fldX = new guiDoubleField();
      fldX.setColumns(colcnt);
      addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), fldX));
      
      guiDoubleField fldY = new guiDoubleField();
      fldY.setColumns(colcnt);
      addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), fldY));
      
      guiDoubleField fldZ = new guiDoubleField();
      fldZ.setColumns(colcnt);
      addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), fldZ));
      
      GridBagHelper h = new GridBagHelper(this);
      h.d_rowSpace = 1;
      
      h.addRow(intl("Pan Axis (X):"), fldX, 0);
      h.addRow(intl("Pan Axis (Y):"), fldY, 0);
      h.addRow(intl("Pan Axis (Z):"), fldZ, 0);
    }
  };

  private static class CameraControlSect extends EditorPanel {
    public CameraControlSect() {
      guiMultiStateCheckBox cb = new guiMultiStateCheckBox(intl("Security Camera"));
      cb.setToolTipText(intl("Treats the camera as a security camera that can be controlled during the simulation."));
      addConnection(new BoolPropConnection(new DefProp<>(Camera.PROP_SECURITY), cb));
      GridBagHelper h = new GridBagHelper(this);
      h.addRow(cb);
    }
  }

  private static class CurveConn<T extends ICurve> extends APropConnection<JComponent> {

    private final IValEditor<T> d_editor;

    public CurveConn(Object prop, IValEditor<T> edit) {
      super(prop, edit.getComponent());
      d_editor = edit;

      edit.addValueListener(evt -> {
        if (!(edit.getComponent() instanceof Validateable) || ((Validateable) edit.getComponent()).validateData(true, true))
          onControlChanged();
      });
      MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent fld) {
      Object val = Composite.getProperty(prop, objs);
      T tval = d_editor.getType().isInstance(val) ? d_editor.getType().cast(val) : null;
      d_editor.setValue(tval);
      if (fld instanceof Modifiable)
        ((Modifiable) fld).setModified(false);
    }

    public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
      if (val != null) {
        Undo.begin(intl("Edit Property"));
        Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
        Composite.setProperty(prop, val, objs);
        Undo.end(MerlinApp.getApp().getData());
      }
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
      setProp(prop, objs, d_editor.getValue());
    }

  }

  private static class WaitConn<T extends IWaitUntilSrc> extends APropConnection<JComponent> {

    private final IValEditor<T> d_editor;

    public WaitConn(Object prop, IValEditor<T> edit) {
      super(prop, edit.getComponent());
      d_editor = edit;

      edit.addValueListener(evt -> {
        if (!(edit.getComponent() instanceof Validateable) || ((Validateable) edit.getComponent()).validateData(true, true))
          onControlChanged();
      });
      MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent fld) {
      Object val = Composite.getProperty(prop, objs);
      T tval = d_editor.getType().isInstance(val) ? d_editor.getType().cast(val) : null;
      d_editor.setValue(tval);
      if (fld instanceof Modifiable)
        ((Modifiable) fld).setModified(false);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
      setProp(prop, objs, d_editor.getValue());
    }

    public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
      if (val != null) {
        Undo.begin(intl("Edit Property"));
        Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
        Composite.setProperty(prop, val, objs);
        Undo.end(MerlinApp.getApp().getData());
      }
    }

  }

  private static class CorridorDoorPnl extends EditorPanel {
    private final Object d_doorProp;
    private List<ICompElement> d_boundDoors;

    public CorridorDoorPnl(Object doorProp) {
      d_doorProp = doorProp;

      guiUnitDoubleField fldWidth = new MerlinUDF(6);
      fldWidth.aliasValue(DOOR_STAIR_WIDTH, intl("STAIR_WIDTH"));
      addConnection(new UDPropConnection(new DefProp<>(DoorInfo.WIDTH), fldWidth));

      GridBagHelper h = new GridBagHelper(this);
      h.addRow(intl("Width:"), fldWidth, 0, 1.0);
      addFlowrate(this, h);
      addCorridorDoorState(this, h);
      h.finalizeRows();
    }

    @SuppressWarnings("unchecked")
    public void bind(Collection<ICompElement> elts) {
      d_boundDoors = new ArrayList<ICompElement>();
      for (EgressCorridor elt : theUtil.filter(elts, EgressCorridor.class)) {
        elt = (EgressCorridor) elt.clone();
        DoorInfo dinf = d_doorProp == TOP_DOOR ? elt.getTopDoor() : elt.getBottomDoor();
        d_boundDoors.add(dinf);
      }
      
      super.bind(d_boundDoors);
    }

    @SuppressWarnings("unchecked")
    public void save(MerlinData data, Collection<ICompElement> elts) {
      if(d_boundDoors==null) // don't save unless we have data
        return;
      
      Collection<EgressCorridor> corridors = theUtil.filter(elts, EgressCorridor.class);
      Undo.insertUndoEntry_propRestore(data, corridors, d_doorProp);
      assert corridors.size() == d_boundDoors.size();
      int ix = 0;
      for (EgressCorridor elt : corridors) {
        elt.setProperty(d_doorProp, (DoorInfo) d_boundDoors.get(ix++));
      }

    }

    @Override
    public void release() {
      super.release();
      d_boundDoors = null;
    }
  }
}
