package merlin.mv.gui;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.UDVarEditor;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
  private MerlinData d_md;
  private List<EditorPanel> d_activePanels;

  /** Local class which allows property editors to be defined for CompElements.
   * <p>
   * Classes of this type must implement methods to allow selected objects to
   * be updated appropriately with GUI changes, as well as initialize GUI
   * controls based on current selected object properties.
   */
  public static interface IPropConnection extends IEventObserver
  {
    public void bind(Collection<ICompElement> objs);
    public void release();

    /** Apply editor values to the currently bound objects. */
    public void commit();
  }

  /** Prop for setting the speed modifier of the given type. */
  private static class SpeedModifierValProp extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>>
  {
    private final SpeedModifier.Type d_type;

    public SpeedModifierValProp(final SpeedModifier.Type type)
    {
      super(IEgressOccupiable.SPEED_MODIFIER);
      d_type = type;
    }

    @Override protected Object get(final MerlinData d,
      final Object key, final ICompElement obj)
    {
      final Object o = obj.getProperty(key);
      if(o instanceof SpeedModifier) {
        final SpeedModifier sm = (SpeedModifier)o;
        return (sm.type == d_type) ? sm.value : null;
      }
      return null;
    }

    @Override protected void set(final MerlinData d,
      final Object key, final ICompElement obj, final IVariant<UnitDouble> val)
    {
      obj.setProperty(key, new SpeedModifier(d_type, val));
    }
  }

  private static class FlowrateProp extends CompElementActions.DefProp<ICompElement, IEgressFlowrate>
  {
    public FlowrateProp()
    {
      super(IEgressConnector.FLOWRATE);
    }

    @Override protected Object get(final MerlinData d,
      final Object key, final ICompElement obj)
    {
      final Object o = obj.getProperty(key);
      if(o == null || o instanceof IEgressFlowrate)
      {
        IEgressFlowrate val = (IEgressFlowrate)o;
        if(val == null)
        {
          assert d != null;
          val = DoorUtil.getFlowrate(d.simParams, getDoorWidth(obj));
        }
        return val;
      }
      return o;
    }
  }

  private static ColorButton newColorButton()
  {
    final ColorButton btn = new ColorButton(1);
    btn.setText(Intl.intl("<multiple>"));
    final Insets margin = btn.getMargin();
    btn.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
    return btn;
  }

  private static GridBagHelper prepareNewPropRow(GridBagHelper gbh, final List<EditorPanel> lst, final int numRows)
  {
    if(gbh.getCurrentRow() + numRows > 3)
    {
      lst.add((EditorPanel)gbh.getPanel());
      final EditorPanel pnl2 = new EditorPanel();
      gbh = new GridBagHelper(pnl2);
      gbh.d_rowSpace = 1;
    }
    return gbh;
  }

  private static void finalizePropPnl(final GridBagHelper gbh, final List<EditorPanel> lst)
  {
    if(gbh.getCurrentRow()>0) {
      lst.add((EditorPanel)gbh.getPanel());
    }
  }

  /** Rebinds the active editor panels to the current selection. */
  public void updatePanels()
  {
    final MerlinSelectionModel sm = d_md.selection;
    for(final EditorPanel ep : d_activePanels) {
      ep.release();
    }

    final Set<ICompElement> lst = sm.getSelected(ICompElement.class);
    d_activePanels = getActivePanels(lst);
    for(final EditorPanel ep : d_activePanels) {
      ep.bind(lst);
    }
  }

  /** Formats the flow rate for display. */
  private static String format(final IEgressFlowrate cap, final guiUnitDoubleField tempFld)
  {
    if(cap == null) {
      return "";
    }
    else if(cap instanceof IEgressFlowrate.FromDensity) {
      return Intl.intl("<from density>");
    }
    final IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited)cap;

    if(Double.isInfinite(limited.maxVal.getValueNoUnit())) {
      return Intl.intl("<unlimited>");
    }
    else {
      tempFld.setValue(limited.maxVal);
      return tempFld.getText();
    }

  }

  private static UnitDouble getDoorWidth(final ICompElement c)
  {
    final Object obj = c.getProperty(EgressDoor.WIDTH);
    if(obj instanceof Double) {
      return new UnitDouble((Double)obj, SI.METER);
    }
    else if(obj instanceof UnitDouble) {
      return (UnitDouble)obj;
    }
    else {
      return new UnitDouble(0,SI.METER);
    }
  }

  private static void addFlowrate(final EditorPanel pnl, GridBagHelper gbh)
  {
    final MerlinUDF tempFld = new MerlinUDF(13);
    final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY, 13);
    final UnitDouble UD_FROM_DENSITY = SIUS.newud(0, 13);

    //flowrate special object combo box
    final guiComboBox cb = new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[]{IEgressFlowrate.UNLIMITED}) {
      @Override public boolean validateData(final boolean dispMsg, final boolean changeInput)
      {
        if(!super.validateData(dispMsg, changeInput)) {
          return false;
        }
        if(isEnabled())
        {
          if(isEditable()) {
            final Component c = getEditor().getEditorComponent();
            if(c instanceof Validateable &&
                !((Validateable)c).validateData(dispMsg, changeInput)) {
              return false;
            }
          }
        }
        return true;
      }
    };
    cb.setRenderer(new DefaultListCellRenderer() {
      @Override public Component getListCellRendererComponent(final JList<?> jlist, final Object val, final int arg2, final boolean arg3, final boolean arg4)
      {
        super.getListCellRendererComponent(jlist, val, arg2, arg3, arg4);
        setText(format((IEgressFlowrate)val, tempFld));
        return this;
      }
    });
    cb.setEditable(true);
    cb.setEditor(new BasicComboBoxEditor() {
      @Override protected JTextField createEditorComponent()
      {
        final guiUnitDoubleField mudf = new MerlinUDF(13);
        mudf.setBorder(null);
        mudf.aliasValue(null, new String[] {""});
        mudf.aliasValue(UD_UNLIMITED, new String[] {format(IEgressFlowrate.UNLIMITED, tempFld)});
        mudf.aliasValue(UD_FROM_DENSITY, new String[] {format(IEgressFlowrate.FROM_DENSITY, tempFld)});
        return mudf;
      }

      /** Returns the object held by the field (may return an EgressFlowrate
       * instance to indicate special states)
       */
      @Override public Object getItem()
      {
        //make sure it is a valid state
        if(!getField().validateData(true, true)) {
          return null;
        }
        final guiUnitDoubleField mudf = getField();
        final UnitDouble val = (UnitDouble)mudf.getValue();
        if(val == null) {
          return null;
        }
        else if(val == UD_UNLIMITED) {
          return IEgressFlowrate.UNLIMITED;
        }
        else if(val == UD_FROM_DENSITY) {
          return IEgressFlowrate.FROM_DENSITY;
        }
        else {
          return new IEgressFlowrate.Limited(val);
        }
      }
      @Override public void setItem(final Object obj)
      {
        final UnitDouble val;
        if(obj == null) {
          val = null;
        }
        else if(obj instanceof IEgressFlowrate.FromDensity) {
          val = UD_FROM_DENSITY;
        }
        else {
          val = ((IEgressFlowrate.Limited)obj).maxVal;
        }
        getField().setValue(val);
      }

      private guiUnitDoubleField getField()
      {
        return (guiUnitDoubleField)getEditorComponent();
      }
    });

    final FlowrateProp flowProp = new FlowrateProp();
    final ComboPropConn newConn = new ComboPropConn<IEgressFlowrate>(flowProp, cb);
    pnl.addConnection(newConn);

    final guiMultiStateCheckBox chb = new guiMultiStateCheckBox(Intl.intl("Flow Rate:"));
    chb.setToolTipText("<html>" + Intl.intl(
  "If checked, sets a custom flow rate limit for selected doors.<br>"
  +"If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.") + "</html>");
    pnl.addConnection(new BoolPropConnection(new FlowrateOverrideProp(), chb) {
      @Override public void apply(final CompElementActions.IObjectProp<ICompElement, Boolean> p, final Collection<? extends ICompElement> objs,
        final Boolean val)
      {
        super.apply(p, objs, val);
        //now update the guiComboBox connection
        newConn.initFromProp();
      }
    });
    LinkStatus.link(chb, new Component[]{cb});

    gbh.addRow(new Object[]{chb,cb,0,1.0});
  }

  private static void addTagCheckBox(final EditorPanel pnl, final GridBagHelper gbh,
    final IPropertySet.Prop<Set<String>> prop, final String tag)
  {
    final guiMultiStateCheckBox chb = new guiMultiStateCheckBox(Intl.intl("Refuge Area"));
    chb.setToolTipText(Intl.intl("Specifies whether the component is considered a refuge area."));
    final CompElementActions.DefProp<ICompElement, Boolean> chbProp = new CompElementActions.DefProp<ICompElement, Boolean>(prop) {
      @SuppressWarnings("unchecked")
      @Override protected Object get(final MerlinData d,
        final Object key, final ICompElement obj)
      {
        final Object o = obj.getProperty(key);
        return o instanceof Set ? ((Set<String>)o).contains(tag) : o;
      }
      @SuppressWarnings("unchecked")
      @Override public void set(final MerlinData d,
        final Collection<? extends ICompElement> objs, final Boolean val)
      {
        if(val!=null && !val)
        {
          final Collection<IEgressOccupiable> occs = MerlinUtil.flatten(objs, IEgressOccupiable.class);
          final Set<IEgressOccupiable> toRemove = occs instanceof Set ? (Set<IEgressOccupiable>)occs
            : new IdentityHashSet<IEgressOccupiable>(occs);
          //find any rooms referencing these elements
          final Set<GotoRooms> affected = new LinkedIdentityHashSet<GotoRooms>();
          Dependencies.getObjReferences(d, IEgressOccupiable.class,
            Filters.accept(toRemove, ICompElement.class), (holder, referenced) -> {
            if(holder instanceof GotoRooms && ((GotoRooms)holder).getFilter().equals(RefugeFilter.INSTANCE)) {
              affected.add((GotoRooms)holder);
            }
          });
          if(!affected.isEmpty())
          {
            Undo.insertUndoEntry_propRestore(d, affected, GotoRooms.PROP_ROOMS);
            for(final GotoRooms r : affected)
            {
              final Set<IEgressOccupiable> newRooms = new LinkedIdentityHashSet<IEgressOccupiable>(r.getRooms());
              newRooms.removeAll(toRemove);
              r.setRooms(newRooms);
            }
          }
        }
        super.set(d, objs, val);
      }
      @SuppressWarnings("unchecked")
      @Override protected void set(final MerlinData d,
        final Object key, final ICompElement obj, final Boolean val)
      {
        final Object o = obj.getProperty(key);
        if(val!=null && o instanceof Set)
        {
          Set<String> s = (Set<String>)o;
          if(val && !s.contains(tag)) {
            s = new HashSet<String>(s);
            s.add(tag);
          }
          else if(!val && s.contains(tag)) {
            s = new HashSet<String>(s);
            s.remove(tag);
          }
          obj.setProperty(key, s);
        }
      }
    };
    pnl.addConnection(new BoolPropConnection(chbProp, chb));
    gbh.addRow(new Object[]{chb,0});
  }

  private static void addSpeedModifier(final EditorPanel pnl, GridBagHelper gbh)
  {
    final HTMLBtn constantBtn = new HTMLBtn("");
    final ValueField constantFld = MerlinValueFields.udFld(5);
    final UDVarEditor constantVarEdit = new UDVarEditor(constantFld);
    pnl.addConnection(new VariantProp(
        Intl.intl("Constant Speed"),
        new SpeedModifierValProp(SpeedModifier.Type.CONSTANT),
        constantBtn, constantVarEdit));

    final HTMLBtn factorBtn = new HTMLBtn("");
    final ValueField factorFld = MerlinValueFields.udFld(11);
    final UDVarEditor factorVarEdit = new UDVarEditor(factorFld);
    pnl.addConnection(new VariantProp(
        Intl.intl("Speed Modifier"),
        new SpeedModifierValProp(SpeedModifier.Type.FACTOR),
        factorBtn, factorVarEdit));

    final CardLayout cardLayout = new CardLayout();
    final guiPanel cardPnl = new guiPanel(cardLayout);
    cardPnl.add(constantBtn, "VEL");
    cardPnl.add(factorBtn, "FACTOR");

    final guiComboBox typesCB = new guiComboBox(SpeedModifier.Type.values());
    typesCB.setRenderer(new DefaultListCellRenderer() {
      @Override public Component getListCellRendererComponent(final JList<?> list, final Object arg1, final int arg2,
        final boolean arg3, final boolean arg4)
      {
        super.getListCellRendererComponent(list, arg1, arg2, arg3, arg4);
        if(arg1 instanceof SpeedModifier.Type) {
          final SpeedModifier.Type t = (SpeedModifier.Type)arg1;
          setText(t.name);
          list.setToolTipText(t.shortDesc);
          typesCB.setToolTipText(t.shortDesc);
        }
        return this;
      }
    });
    pnl.addConnection(
        new ComboPropConn<SpeedModifier.Type>(new SpeedModifierTypeProp(), typesCB) {
      @Override public void initFromProp(final Object prop,
        final Collection<? extends ICompElement> objs,
        final guiComboBox<SpeedModifier.Type> cb)
      {
        super.initFromProp(prop, objs, cb);

        final SpeedModifier.Type val = (SpeedModifier.Type)cb.getSelectedItem();
        if(val!=null) {
          cardPnl.setEnabled(true);
          switch(val)
          {
          case CONSTANT:
            cardLayout.show(cardPnl, "VEL");
            break;
          default:
            cardLayout.show(cardPnl, "FACTOR");
            break;
          }
        }
        else {
          cardPnl.setEnabled(false);
        }

        //make sure combo box is only active if all objects are corridors
        boolean enable = false;
        final IFilteredCollection<EgressCorridor> corridors = theUtil.filter(
          MerlinUtil.flatten(objs, ICompElement.class), EgressCorridor.class);
        if(corridors.isExclusive())
        {
          enable = true;
          for(final EgressCorridor c : corridors)
          {
            if(c.getDirection() == EgressDoorDir.ALL) {
              enable = false;
              break;
            }
          }
        }
        cb.setEnabled(enable);
      }
    });

    gbh.addRow(new Object[]{typesCB, cardPnl});
  }

  private static void addCapacityEditor(final EditorPanel pnl, final GridBagHelper gbh)
  {
    final CapacityEditor var = new CapacityEditor();
    final CompElementActions.DefProp capProp = new CompElementActions.DefProp<>(
      AEgressComp.PROP_CAPACITY);
    final ValEditorConn conn = new ValEditorConn<>(capProp, var);
    pnl.addConnection(conn);
    var.addConnection(conn);


    final guiMultiStateCheckBox chb = new guiMultiStateCheckBox(Intl.intl("Capacity:"));
    chb.setToolTipText("<html>" + Intl.intl(
  "If checked, sets a custom capacity limit for selected components.<br>"
  +"If unchecked, no capacity limit is used for selected components.") + "</html>");
    pnl.addConnection(new BoolPropConnection(
      new CompElementActions.DefProp<ICompElement, Boolean>(AEgressComp.PROP_CAPACITY_ENABLED),
      chb)
    {
      @Override public void apply(final CompElementActions.IObjectProp<ICompElement, Boolean> p, final Collection<? extends ICompElement> objs,
        final Boolean val)
      {
        super.apply(p, objs, val);
        //now update the capacity editor connection
        conn.initFromProp();
      }
    });
    LinkStatus.link(chb, new Component[]{var});

    gbh.addRow(new Object[]{chb,var,0,1.0});
  }


  private static void addCorridorDoorState(final EditorPanel pnl, final GridBagHelper gbh)
  {
    final HTMLBtn btn = new HTMLBtn("");
    final DiscreteVarEditor varEdit = new DiscreteVarEditor(true, Intl.intl("Open"),
      false, Intl.intl("Closed"));
    pnl.addConnection(new VariantProp(
        Intl.intl("Door State"),
        new CompElementActions.DefProp<ICompElement,Boolean>(IEgressConnector.STATE),
        btn,
        varEdit));
    gbh.addRow(new Object[]{Intl.intl("State:"), btn, 1.0, 0});
  }

  private static void addConnectorState(final EditorPanel pnl, final GridBagHelper gbh)
  {
    final HTMLBtn btn = new HTMLBtn("");
    final DiscreteVarEditor varEdit = new DiscreteVarEditor(EgressDoorDir.getMap(Predicates.<EgressDoorDir>alwaysTrue()));
    pnl.addConnection(new VariantProp(
        Intl.intl("Door State"),
        new CompElementActions.DefProp<ICompElement,EgressDoorDir>(IEgressConnector.STATE),
        btn,
        varEdit));
    gbh.addRow(new Object[]{Intl.intl("State:"), btn, 1.0, 0});
  }


  private void updateLayout()
  {
    EventQueue.invokeLater(new Runnable() {
      @Override public void run()
      {
        removeAll();
        for(final EditorPanel pnl : d_activePanels) {
          addSeparator();
          addSection(pnl);
        }
        revalidate();
        repaint();
      }
    });
  }

  @Override public void update(final Events e)
  {
    //parse for relevant changes
    for(final EventChannel ch : e.getChannels())
    {
      if(ch.containsChange(MerlinData.SELECTION_CHANGED)
        || ch.containsChange(MerlinData.CHILD_ADDED)
        || ch.containsChange(MerlinData.CHILD_REMOVED))
      {
        updatePanels();
        //update only the right panels on change
        updateLayout();
        break;
      }
    }
    //propagate update to all panels
    for(final EditorPanel pnl : d_activePanels) {
      pnl.update(e);
    }
  }

  private static final guiLabel s_dmyLbl = new guiLabel("blah");
  private static void adjustHeight(final JComponent lbl)
  {
    lbl.setPreferredSize(new Dimension(
        lbl.getPreferredSize().width,s_dmyLbl.getPreferredSize().height-2));
  }

  private static Set<Elevator> getElevators(final Collection<? extends ICompElement> objs)
  {
    final Set<Elevator> elevators = new LinkedIdentityHashSet<Elevator>();
    for(final ICompElement c : objs)
    {
      if(c instanceof Elevator) {
        elevators.add((Elevator)c);
      }
      else if(c instanceof Composite) {
        elevators.addAll(((Composite)c).getDeepMembers(Elevator.class));
      }
    }
    return elevators;
  }

  private static <T> Collection<T> filter(final Collection<?> src,
      final Class<T> classOf)
  {
    return theUtil.filter(src, classOf);
  }

  /** Sets the property on the given objects within a single undo entry. */
  public static <ObjT extends ICompElement, PropT> void setPropRecursive(final String undoName,
      final CompElementActions.IObjectProp<ObjT, PropT> prop, final Collection<? extends ObjT> objs, final PropT val)
  {
    Undo.begin(undoName);
    prop.set(MerlinApp.getApp().getData(), objs, val);
    Undo.end(MerlinApp.getApp().getData());
  }

  /** Panel holding a group of property connections bound to the same objects. */
  public static class EditorPanel extends guiPanel implements IPropConnection
  {
    private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
    private Collection<ICompElement> d_objs = Collections.emptyList();

    @Override public void update(final Events e)
    {
      for(final IPropConnection conn : d_conns) {
        conn.update(e);
      }
    }

    @Override public void commit()
    {
      for(final IPropConnection conn : d_conns) {
        conn.commit();
      }
    }

    protected void addConnection(final IPropConnection conn)
    {
      d_conns.add(conn);
    }

    @Override public void bind(final Collection<ICompElement> objs)
    {
      d_objs = objs;
      for(final IPropConnection conn : d_conns) {
        conn.bind(objs);
      }
    }

    @Override public void release()
    {
      for(final IPropConnection conn : d_conns) {
        conn.release();
      }
      d_objs = Collections.emptyList();
    }

    public Collection<ICompElement> getObjects()
    {
      return d_objs;
    }
  }
}
