package merlin.mv.gui;
import static merlin.actions.CompElementActions.flattenToLocallyDefined;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.material.TexMappers;
import merlin.gui.APropEditPanel;
import merlin.gui.value.AValEditor;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.stat.IUrn;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
    /**
     * Descriptor for the ImportedGeom objects composing an object instance which define
     * the material assignments for those ImportedGeom objects
     */
    private static class MaterialProp extends DefProp<ICompElement, IMaterial>
    {
        /** Default planar texture coordinate mapping used where a material needs texture coordinates */
        private static final IElemSource<Point2d> DEFUV = (IElemSource)TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));

        /**
         * Creates a material property descriptor
         */
        public MaterialProp()
        {
            super(ImportedGeom.PROP_MATERIAL);
        }

        @Override
        public Object get(MerlinData data, Collection<? extends ICompElement> objs)
        {
            return super.get(data, flattenToLocallyDefined(getProp(), objs));
        }

        private IMaterial[] getMats(MerlinData data, Object prop, ICompElement obj)
        {
            IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
            if(mats.length > 1 && MerlinUtil.isUniform(mats))
                mats = new IMaterial[] {mats[0]};
            return mats;
        }

        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            IMaterial[] mats = getMats(data, prop, obj);
            if(mats.length == 0)
                return null;
            else if(mats.length == 1)
                return mats[0];
            else
                return ICompElement.NON_UNIFORM;
        }

        @Override
        public void set(MerlinData data, Collection<? extends ICompElement> objs, IMaterial value)
        {
            super.set(data, flattenToLocallyDefined(getProp(), objs), value);
        }

        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, IMaterial value)
        {
            IMaterial[] mats = getMats(data, prop, obj);
            if(!(mats.length == 1 && mats[0] == value))
            {
                IGeomNode geom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);

                if(!needsTexCoords(value))
                    geom = geom.applyUniformProp(Elements.UV, Collections.emptyMap());
                else
                {
                    Set<String> newUVs = value.getAttributes().getUVSets();
                    if(mats.length == 1)
                    {
	                    Map<String, IElemSource<Point2d>> newUVMap = new ListMap<String, IElemSource<Point2d>>();
	                    for(String uv: newUVs)
	                            newUVMap.put(uv, DEFUV);
                        geom = geom.applyUniformProp(Elements.UV, newUVMap);
                    }
                    else
                    {
	                    IElemSource<Point2d> defuv = DEFUV;
	                    for(String uv: newUVs)
	                            geom = geom.applyUVElements(uv, (i, crds) -> mats[i] != value ? defuv : crds);
                    }
                }

                obj.setProperty(ImportedGeom.PROP_GEOM, geom);

                obj.setProperty(prop, new IMaterial[] {value});
            }
        }

        private static boolean needsTexCoords(IMaterial mat)
        {
            if(mat != null)
                for(MatChannel mc: MatChannel.values())
                    if(mat.getAttributes().getTexture(mc) != null)
                        return true;
            return false;
        }

        @Override
        protected void saveState(MerlinData d, Object prop, Collection<? extends ICompElement> objs, IMaterial value)
        {
            Undo.insertUndoEntry_propRestore(d, objs, ImportedGeom.PROP_DISPLAY_PROPS);
            Undo.insertUndoEntry_propRestore(d, objs, ImportedGeom.PROP_GEOM);
        }
    }

    /**
     * Defines behavior for making changes to a set of ICompElements, either
     * through application of properties or initialization of elements' properties to form
     * values
     */
    public interface IPropConnection extends IEventObserver
    {
        /**
         * Configures the editor as appropriate to show the specified data and
         * allow editing
         * @param objs Objects to edit
         */
        void bind(Collection<ICompElement> objs);

        /**
         * Stops editing the bound objects
         */
        void release();

        void commit();
    }

    public static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox>
    {
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop,
                guiMultiStateCheckBox control)
        {
            super(prop, control);
            control.addItemListener(this);
        }
        
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox ctrl)
        {
            //state 2 is the indeterminate state
            if(ctrl.getState() != 2)
            {
	            Boolean val = ctrl.isSelected() ? true : false;
	            apply((IObjectProp<ICompElement, Boolean>)prop, objs, val);
            }
        }

        public void apply(IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val)
        {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
        
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox ctrl)
        {
            MerlinData data = MerlinApp.getApp().getData();
            Object val = ((IObjectProp<ICompElement, Boolean>)prop).get(data, objs);
            if(val instanceof Boolean)
            {
                ctrl.setMode(0);
                if((Boolean)val)
                    ctrl.setSelected(true);
                else
                    ctrl.setSelected(false);
            }
            else
            {
                ctrl.setMode(1);
                ctrl.setState(2);
                ItemEvent ev = new ItemEvent(ctrl.getModel(), 2000, ctrl.getModel(), 2);
                for(ItemListener l: ctrl.getItemListeners())
                    l.itemStateChanged(ev);
            }

            ctrl.setModified(false);
        }
    }

    private static class VisPropConnection extends BoolPropConnection
    {
        public VisPropConnection(guiMultiStateCheckBox control)
        {
            super(new DefProp<ICompElement, Boolean>(MerlinData.VISIBILITY)
            {
                @Override
                public void set(MerlinData data, Collection<? extends ICompElement> objs, Boolean value)
                {
                    Collection toShow = Collections.EMPTY_LIST;
                    Collection toHide = Collections.EMPTY_LIST;
                    if(value)
                        toShow = objs;
                    else
                        toHide = objs;
                    Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
                }
            }, control);
        }
    }

    public static class DistributionConn<T> extends APropConnection<AValEditor<IUrn<T>>>
    {
        private final String setPropMsg;

        public DistributionConn(Object prop, AValEditor<IUrn<T>> ctrl, String setPropMsg)
        {
            super(prop, ctrl);

            this.setPropMsg = setPropMsg;

            ctrl.addValueListener(ev -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> ctrl)
        {
            IUrn<T> val = ctrl.getValue();
            setPropRecursive(setPropMsg, (IObjectProp<ICompElement, IUrn<T>>)prop, objs, val);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> ctrl)
        {
            MerlinData data = MerlinApp.getApp().getData();
            Object val = ((IObjectProp<ICompElement, IUrn<T>>)prop).get(data, objs);
            if(val instanceof IUrn<?>)
                ctrl.setValue((IUrn<T>)val);
            else
                ctrl.setValue(null);

            ctrl.setModified(false);
        }
    }

    /**
     * A PropConnection that binds a control to a property of a collection of selected
     * objects, initializing the control from the property and applying the control's value
     * to the property when the control changes.
     *
     * @param <T> component of this connection
     */
    public abstract static class APropConnection<T extends JComponent> extends
    APropEditorListener implements IPropConnection
    {
        private static final int TYPE_DELAY = 200;
        private Object d_prop;
        private T d_control;
        private Collection<ICompElement> d_data;
        /** Commits the control's value when the enter key is pressed */
        private Action d_listenerAction;
        /** Prevents commits and initializations from running while another one is in progress */
        private Semaphore d_lock;
        
        private boolean d_live;
        
        /**
         * Manages binding the state of the specified control to the specified property
         * @param prop descriptor for the composing ICompElement property to be edited
         * @param control control to bind
         */
        public APropConnection(Object prop, T control)
        {
            d_prop = prop;
            d_control = control;
            d_live = true;
            d_lock = new Semaphore(1);

            d_listenerAction = new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onControlChanged();
                }
            };

            //configure the enter key to act as both an ItemEvent style resolution and a focus-lost
            //style resolution (same result in end)
            KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            d_control.getInputMap().put(enterKey, "enter");
            d_control.getActionMap().put("enter", d_listenerAction);
        }

        /**
         * Gets the property represented by this connection
         * @return property attached to this connection
         */
        protected Object getProp()
        {
            return d_prop;
        }

        /**
         * Gets the control represented by this connection
         * @return control of this connection
         */
        public T getControl()
        {
            return d_control;
        }

        /**
         * Sets the lock to use when applying and synchronizing this connection, replacing the
         * previous lock
         * @param lock lock for the connection to use
         */
        public void setUpdateLock(Semaphore lock)
        {
            d_lock = lock;
        }

        /**
         * Gets the lock used to synchronize this connection
         * @return lock used to synchronize this connection's initializing and application
         */
        public Semaphore getUpdateLock()
        {
            return d_lock;
        }

        /**
         * Indicates whether or not this connection is locked
         * @return whether or not this connection is locked
         */
        protected boolean isLocked()
        {
            return d_lock.availablePermits() == 0;
        }

        /**
         * Gets the collection of objects to be synchronized and edited
         * @return objects being edited
         */
        public Collection<ICompElement> getObjs()
        {
            return d_data;
        }

        /**
         * Determines whether or not this connection is managing any data
         * @return whether or not this connection is managing any data
         */
        protected boolean isDataEmpty()
        {
            return d_data == null || d_data.isEmpty();
        }

        /**
         * Determines whether or not this connection's control has been modified (always
         * true if the control is not a Modifiable component)
         * @param ctrl component to be checked for modification
         * @return whether or not it's been modified
         */
        protected boolean isModified(T ctrl)
        {
            return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
        }

        /**
         * Sets whether or not this component has been modified
         * @param ctrl component to manage modification state
         * @param modified whether or not to consider the component modified
         * @see Modifiable
         */
        protected void setModified(T ctrl, boolean modified)
        {
            if(ctrl instanceof Modifiable)
            	((Modifiable)ctrl).setModified(modified);
        }

        /**
         * Application method to set the specified data objects' property
         * @param prop property to set
         * @param d target objects to modify
         * @param ctrl control whose value will be used to initialize the property
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> d, T ctrl);

        /**
         * Synchronization method to get the specified data objects' property to be
         * presented by this connection's control
         * @param prop property managed by this connection
         * @param d source objects for data
         * @param ctrl control to initialize
         */
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> d, T ctrl);

        @Override
        public void keyPressed(KeyEvent ev)
        {
        }
        
        public void setLive(boolean live)
        {
        	d_live = live;
        }
        
        public boolean isLive()
        {
        	return d_live;
        }
        
        @Override
        public void onControlChanged()
        {
        	if(d_live)
        		commit();
        }
        
        @Override
        public void commit()
        {
        	//skip if a commit or initialization is already in progress
            if(!d_lock.tryAcquire())
                return;
            try
            {
                if(isDataEmpty() || !isModified(d_control))
                    return;
                
                MerlinData data = MerlinApp.getApp().getData();
                data.pauseUpdates();

                setProp(d_prop, d_data, d_control);

                data.resumeUpdates();
                
                setModified(d_control, false);
            }
            finally {d_lock.release();}
        }

        @Override
        public void update(Events evs)
        {
            //skip if a commit or initialization is already in progress
            if(!d_lock.tryAcquire())
                return;
            try
            {
                if(isDataEmpty())
                    return;
                initFromProp();
            }
            finally {d_lock.release();}
        }

        /**
         * Initializes the control from the property of the objects being edited
         */
        protected void initFromProp()
        {
            initFromProp(d_prop, d_data, d_control);
        }

        @Override
        public void bind(Collection<ICompElement> d)
        {
            d_data = d;
            //initialize the control later on the event dispatch thread
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!d_lock.tryAcquire())
                        return;
                    try
                    {
                        if(isDataEmpty())
                            return;
                        initFromProp();
                    }
                    finally {d_lock.release();}
                }
            });
        }

        @Override
        public void release()
        {
            d_data = Collections.EMPTY_LIST;
        }
    }

    public static class DoublePropConn extends NumberPropConn<Double>
    {
        public DoublePropConn(IObjectProp<ICompElement, Double> prop, guiDoubleField ctrl)
        {
            super(prop, (guiValueField)ctrl, Double.class);
        }
    }

    /**
     * PropConnection implementation for integer valued properties
     */
    public static class IntPropConn extends NumberPropConn<Integer>
    {
        /**
         * Manages binding the state of the specified control to the specified property
         * @param prop descriptor for the composing ICompElement property to be edited
         * @param ctrl control to bind
         */
        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField ctrl)
        {
            super(prop, (guiValueField)ctrl, Integer.class);
        }
    }

    /**
     * PropConnection implementation for managing number fields
     * @param <NT> number value type
     */
    public static class NumberPropConn<NT> extends APropConnection<guiValueField<NT>>
    {
        private final Class<NT> d_type;
        
        /**
         * Manages binding the state of the specified control to the specified property
         * @param prop descriptor for the composing ICompElement property to be edited
         * @param control control to bind
         * @param type type of number being managed
         */
        public NumberPropConn(IObjectProp<ICompElement, NT> prop,
                guiValueField<NT> control, Class<NT> type)
        {
            super(prop, control);
            d_type = type;
            control.setEmptyAllowed(true);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> ctrl)
        {
            MerlinData data = MerlinApp.getApp().getData();
            Object val = ((IObjectProp<ICompElement, NT>)prop).get(data, objs);
            initFromVal(val, ctrl);
        }

        public void initFromVal(Object val, guiValueField<NT> ctrl)
        {
            if(d_type.isInstance(val))
            	ctrl.setValue(d_type.cast(val));
            else
            	ctrl.setValue(null);
            
            ctrl.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiValueField<NT> ctrl)
        {
            if(ctrl.validateData(false, true))
            {
	            if(ctrl.getValue() != null)
	            {
	                apply((IObjectProp<ICompElement, NT>)prop, objs, ctrl.getValue());
	                initFromProp(prop, objs, ctrl);
	            }
            }
            else
            	ctrl.setValue(ctrl.getValue());
            
            ctrl.selectAll();
        }

        protected void apply(IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT val)
        {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    public static class NamePropConnection extends TextPropConnection
    {
        public NamePropConnection(guiTextField control)
        {
            super(NamedMerlinObj.NAME, control);
        }

        protected void setProp(MerlinData data, Object prop, Collection<ICompElement> objs, String val)
        {
            RenameAction.rename(data, objs, val);
        }
    }

    /**
     * Binds a guiTextField to a string property: the field is initialized from the property
     * (empty if the value is not a string) and applies its text to the property when it loses
     * focus or the enter key is pressed.
     */
    public static class TextPropConnection extends APropConnection<guiTextField>
    {
        /**
         * Manages binding the state of the specified control to the specified property
         * @param prop descriptor for the composing ICompElement property to be edited
         * @param control text field to bind
         */
        public TextPropConnection(Object prop, guiTextField control)
        {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextField ctrl)
        {
            Object val = Composite.getProperty(prop, objs);
            if(val instanceof String)
            {
                ctrl.setValue((String)val);
                ctrl.setCaretPosition(0);
            }
            else
                ctrl.setText("");
            ctrl.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField ctrl)
        {
            if(!ctrl.getText().isEmpty() && ctrl.isModified() && ctrl.validateData(false, true))
            {
                MerlinData data = MerlinApp.getApp().getData();
                assert data != null;

                setProp(prop, objs, ctrl.getValue());
                ctrl.setModified(false);
            }
            ctrl.selectAll();
        }

        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
        {
            MerlinData data = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Set Property"));
            Undo.insertUndoEntry_propRestore(data, objs, prop);
            Composite.setProperty(prop, val, objs);
            Undo.end(data);
        }
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {
        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop,
                guiUnitDoubleField ctrl)
        {
            super(prop, (guiValueField)ctrl, UnitDouble.class);
        }
    }

    public abstract static class APropEditorListener implements ItemListener, FocusListener,
            KeyListener, ActionListener, IEventObserver
    {
        public abstract void onControlChanged();
        public void itemStateChanged(ItemEvent e)
        {
            onControlChanged();
        }
        @Override
        public void focusGained(FocusEvent e)
        {
        }
        @Override
        public void focusLost(FocusEvent e)
        {
            if(!e.isTemporary())
                onControlChanged();
        }
        @Override
        public void keyPressed(KeyEvent e)
        {
        }
        @Override
        public void keyReleased(KeyEvent e)
        {
        }
        @Override
        public void keyTyped(KeyEvent e)
        {
        }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            onControlChanged();
        }
    }

    private static class DToUDProp<ObjT> implements IObjectProp<ObjT, UnitDouble>
    {
        private final Unit d_storageUnit;
        private final IObjectProp<ObjT, Double> d_dProp;

        public DToUDProp(Unit storageUnit, IObjectProp<ObjT, Double> dProp)
        {
            d_storageUnit = storageUnit;
            d_dProp = dProp;
        }

        @Override
        public Object get(MerlinData data, Collection<? extends ObjT> objs)
        {
            Object val = d_dProp.get(data, objs);
            return val instanceof Double ? new UnitDouble((Double)val, d_storageUnit) : val;
        }

        @Override
        public void set(MerlinData data, Collection<? extends ObjT> objs, UnitDouble value)
        {
            d_dProp.set(data, objs, value.getValue(d_storageUnit));
        }
    }
}
