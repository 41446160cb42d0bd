package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

/**
 * Command for editing various simple objects in the model.
 * 
 * @param <T>
 *            type of objects edited
 */
public class EditObjects<T extends ICompElement> extends AMerlinOp {

    /**
     * Each hook sorts by its class's PROP_NAME, so that property must hold a String for every
     * element.
     */
    public static final UIHook UI_HOOK_PROFILE = new UIHook(new EditObjects<OccProfile>(OccProfile.PROP_NAME,
            md -> md.profiles, (mgr, init) -> {
                ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, init);
                dlg.doModal();
            }, OccProfile.class), Intl.intl("Edit &Profiles..."));

    public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(
            new EditObjects<VehicleShape>(VehicleShape.PROP_NAME, md -> md.vehicleShapes, (mgr, init) -> {
                VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(),
                        MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, init);
                dlg.doModal();
            }, VehicleShape.class), Intl.intl("Edit Vehicle Shapes..."));

    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(
            new EditObjects<AssistedEvacTeam>(AssistedEvacTeam.PROP_NAME, md -> md.assistedEvacTeams, (mgr, init) -> {
                AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(),
                        MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, init);
                dlg.doModal();
            }, AssistedEvacTeam.class), Intl.intl("Edit Assisted Evacuation Teams..."));

    public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(
            new EditObjects<OccGroupTypeObj>(OccGroupTypeObj.PROP_NAME, md -> md.occGroupTypes, (mgr, init) -> {
                OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(),
                        MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, init);
                dlg.doModal();
            }, OccGroupTypeObj.class), Intl.intl("Edit Movement Group Templates..."));

    /**
     * This dialog ignores the manager and initial object. The profile name, root and class only
     * satisfy the constructor.
     */
    public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new EditObjects<OccProfile>(OccProfile.PROP_NAME,
            md -> md.profiles, (mgr, init) -> new LibraryDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData()).doModal(),
            OccProfile.class), Intl.intl("Edit Profile Libraries..."));

    /** Name of string attribute that will be used to sort objects shown in dialog */
    private Object d_propName;
    /** Gets the root of the composite tree of objects to edit */
    private Function<MerlinData, Composite<? super T>> d_getRoot;
    /** How to display the dialog */
    private BiConsumer<CompositeManager<T>, T> d_createDlg;
    /** Class of objects to edit */
    private Class<T> d_clazz;

    /**
     * Constructor
     * 
     * @param propName
     *            name of string attribute that will be used to sort objects shown in dialog
     * @param getRoot
     *            gets the root of the composite tree of objects to edit
     * @param createDlg
     *            how to display the dialog
     * @param clazz
     *            class of object to be edited in dialog
     */
    public EditObjects(Object propName, Function<MerlinData, Composite<? super T>> getRoot,
            BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz) {
        d_propName = propName;
        d_getRoot = getRoot;
        d_createDlg = createDlg;
        d_clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The cast is unchecked, but the manager only reads objects through flatten with d_clazz,
        // so only elements of the edited class reach the dialog.
        Composite<T> objs = (Composite<T>) d_getRoot.apply(md);
        // Passing null as the initial object opens the dialog without a preselected element, as
        // when creating a new one.
        editObject(app, md, null, d_propName, objs, d_createDlg, d_clazz);
    }

    /**
     * Edit an object of class {@code T} in a dialog class
     * 
     * @param app
     *            application
     * @param md
     *            model data
     * @param init
     *            object to edit or {@code null} if want to create new object
     * @param propName
     *            name of string property used to sort objects shown in dialog
     * @param objs
     *            objects the edited element is to be part of
     * @param createDlg
     *            how to create dialog to do editing
     * @param clazz
     *            class of {@code T}
     */
    public static <T extends ICompElement, TDlg extends ManagerDlg<?, ?>> void editObject(MerlinApp app, MerlinData md, T init, Object propName,
            Composite<? extends ICompElement> objs, BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz) {

        // The comparator, manager and dialog are only built when the Runnable passed to uiLater
        // runs, not when editObject is called.
        md.uiLater(new Runnable() {

            @Override
            public void run() {
                Comparator<T> cmp = new Comparator<T>() {

                    @Override
                    public int compare(T lhs, T rhs) {
                        // Both property values must be Strings; any other type throws
                        // ClassCastException, and a null on the left throws NullPointerException.
                        // Case is ignored, so "alpha" and "Alpha" compare equal.
                        return ((String) lhs.getProperty(propName)).compareToIgnoreCase((String) rhs.getProperty(propName));
                    }

                };
                CompositeManager<T> man = new CompositeManager<>(md, objs, cmp, clazz);
                // The dialog receives the manager and the initial object. The initial object is
                // null when a new object is to be created.
                createDlg.accept(man, init);
            }

        });
    }

    /**
     * Implementation of {@link ManagerDlg.IManager} dialog interface for a {@link Composite}.
     * <p>
     * Each method takes a read lock on the model while accessing it
     * 
     * @param <T>
     *            type of objects managed
     */
    public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T> {

        /** Model data */
        private final MerlinData d_md;
        /** Root of composite tree whose objects are to be editted */
        private Composite<?> d_objs;
        /** Class of objects to edit */
        private Class<T> d_clazz;
        /** Comparator to use to sort list of objects from {@link #getSorted()} */
        private Comparator<T> d_cmp;

        /**
         * Constructor
         * 
         * @param md
         *            model data
         * @param objs
         *            root of composite tree of objects to edit
         * @param cmp
         *            comparator to describe how sort order is determined when returning objects from {@link #getSorted()}
         * @param clazz
         *            class of objects to edit
         */
        public CompositeManager(MerlinData md, Composite<?> objs, Comparator<T> cmp, Class<T> clazz) {
            d_md = md;
            d_objs = objs;
            d_clazz = clazz;
            d_cmp = cmp;
        }

        @Override
        public String describe(T element) {
            // The read lock covers only the name lookup, and the String is returned after the lock
            // is released.
            d_md.beginRead();
            String s = element.getName();
            d_md.endRead();
            return s;
        }

        @Override
        public Collection<T> getSorted() {
            d_md.beginRead();
            // Flattened results are copied into a new list so that sorting never reorders the list
            // flatten returned. Collections.sort is stable, so names that differ only in case keep
            // their flatten order.
            List<T> objs = new ArrayList<>(d_objs.flatten(d_clazz));
            Collections.sort(objs, d_cmp);
            d_md.endRead();
            return objs;
        }

        @Override
        public int size() {
            d_md.beginRead();
            // This counts the same flattened elements of d_clazz that getSorted returns, so the
            // size and the list agree while the model is unchanged.
            int s = d_objs.flatten(d_clazz).size();
            d_md.endRead();
            return s;
        }

    }

}
