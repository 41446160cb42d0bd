/*
 * Deletes the selected model objects inside one Undo block, triggered by the Delete or Backspace
 * key. uiDelete first widens and trims the selection under the read lock: it adds objects each
 * entry point deletes alongside, replaces top-level roots by their children, drops objects whose
 * checkDelete throws, and adds proxies and parent groups that would be left empty. After the user
 * confirms, the getXxxRepl helpers find surviving objects that still refer to doomed ones, ask for
 * a substitute in dialogs, and return PropReplacement records. Under the write lock those records
 * are applied before deleteAll records undo entries and calls each entry point's delete.
 * Cancelling any dialog returns before the write lock is taken, so nothing changes.
 */
package merlin.actions;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.gui.ProfilesPanel;
import merlin.gui.VehicleShapesPanel;
import merlin.gui.guiUtil;
import merlin.util.Dependencies;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class Delete extends AMerlinOp implements IEventObserver {

	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif"); //$NON-NLS-1$
	/**
	 * ICON must be initialised before this line because the hook reads it. Building the hook also
	 * constructs a Delete, whose constructor registers that instance as a selection observer.
	 */
	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete...,D,Delete selected objects"), ICON); //$NON-NLS-1$
	static {
		// Both keys trigger the action with no modifier; the second stroke is stored under its own
		// "AcceleratorKey1" entry so it does not overwrite the first.
		UI_HOOK.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)); //$NON-NLS-1$
		UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)); //$NON-NLS-1$
	}

	/**
	 * Registers for selection events on every type (Object.class), then calls update once so the
	 * enabled state matches the selection that exists at construction time.
	 */
	public Delete() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	private boolean canDelete(MerlinData dataModel) {
		return !dataModel.selection.isEmpty();
	}

	/**
	 * @see IEventObserver#update(Events)
	 */
	@Override
	public void update(Events e) {
		// Enabled whenever something is selected
		final MerlinData dm = MerlinApp.getApp().getData();
		// Re-evaluated on every selection event; the event argument itself is ignored, so
		// update(null) from the constructor works the same way.
		setEnabled(canDelete(dm));
	}

	@Override
	public void run(MerlinApp app, MerlinData dm) {
		// Only the snapshot of selected IMerlinObj instances is taken under this read lock;
		// uiDelete acquires its own read lock and later the write lock.
		dm.beginRead();
		final Set<IMerlinObj> delObjs;
		try {
			delObjs = dm.selection.getSelected(IMerlinObj.class);
		} finally {
			dm.endRead();
		}
		uiDelete(app, dm, delObjs);
	}
	
	@SuppressWarnings("unchecked")
	public static void uiDelete(MerlinApp app, MerlinData dm, Collection<? extends IMerlinObj> posDelObjs) {
		// Only an initial value for definite assignment; every path that reaches the write phase
		// has overwritten it with the result of getReplacements.
		List<PropReplacement> replacements = Collections.emptyList();
		
		// Discharge rooms and doors of deleted elevators, to be restored as egress comps
		List<IEgressComp> comps = new ArrayList<IEgressComp>();
		
		final Set<IMerlinObj> delObjs;
		boolean delUndoable;
		dm.beginRead();
		try {
			// Working copy that the following steps grow and shrink; the caller's collection is
			// only read again later by restoreSelection.
			delObjs = new LinkedIdentityHashSet<IMerlinObj>(posDelObjs);

			// Iterates the caller's original objects but writes into the working set, so objects
			// added here are not expanded again.
			getOtherDeletes(dm, posDelObjs, delObjs);
			
			// Replace selected top-level roots by their children.
			flattenRoots(dm, delObjs);
			
			// Remove objects that can't be deleted.
			try {
				// Throws only when every candidate was rejected; then the first rejection's
				// message is shown and the delete stops.
				removeNonDelObjs(dm, delObjs);
			} catch(Exception e) {
				guiDialog.showInvalidEntryMessage(app.getActiveFrame(), e.getLocalizedMessage());
				return;
			}
			// Proxies are added before the auto-delete pass, so parents that become empty because
			// their proxies are deleted can also be collapsed into a group delete.
			calcAutoDeleteProxies(dm, delObjs);
			calcAutoDeletes(dm, delObjs);
			
			// The set can end up empty, for example when the selection held only a top-level root
			// that has no children.
			if(delObjs.size() == 0) return;
			
			// Determine the total number of objects being deleted
			int numObjs = delObjs.size();
			// Each deleted object counts once plus its hierarchy child count. Example: a group
			// with 3 children plus one lone room gives 2 + 3 = 5 before the group adjustment
			// below.
			for(IMerlinObj obj: delObjs) numObjs += dm.hierarchy.getNumChildren(obj);

			// Determine how many of the deleted objects are groups.
			int numTrees = 0;
			// Groups are reported separately and not as objects. Continuing the example, the
			// Composite makes numObjs 4 and numTrees 1, giving "remove 4 objects (1 group)".
			for(IMerlinObj obj: delObjs) if(obj instanceof Composite) {
				numObjs--;
				numTrees++;
			}
			
			// Determine whether the deletion can be undone.
			delUndoable = getDelUndoable(dm, delObjs);

			final String numTreesStr =
					(numTrees == 1)
						? Intl.intl("1 group")
						: String.format(Intl.intl("%d groups"), numTrees);

			String confirmMessage =
					(numObjs == 1)
						? String.format(Intl.intl("Are you sure you want to remove 1 object (%s)?"), numTreesStr)
						: String.format(Intl.intl("Are you sure you want to remove %1$d objects (%2$s)?"), numObjs, numTreesStr);
			
			// A <br> tag works because the whole message is wrapped in <html> on the next step.
			if(!delUndoable) confirmMessage += "<br>" + Intl.intl("<b>NOTE:</b> This operation cannot be undone.");
			
			confirmMessage = "<html>" + confirmMessage + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$
			// Closing the dialog or answering No both abort, since anything but YES_OPTION
			// returns.
			if (JOptionPane.showConfirmDialog(
					app.getActiveFrame(),
					confirmMessage, Intl.intl("Remove?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;
			
			try {
				// May open one or more "in use" dialogs; cancelling any of them throws
				// CancelledException and aborts the whole delete.
				replacements = getReplacements(delObjs, app, dm);
			} catch(CancelledException e) {
				// User cancelled deletion of the object.
				return;
			}
			
			// Asked only when elevators are being deleted. Cancel or closing the dialog aborts;
			// Yes queues the discharge room and its doors for recreation; No deletes without
			// restoring them.
			if(!MerlinUtil.filter(delObjs, Elevator.class).isEmpty()) {
				final int res = JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to restore the rooms used to create the elevators?"), Intl.intl("Restore Original Rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
				if(res != JOptionPane.YES_OPTION && res != JOptionPane.NO_OPTION) return;
				
				if(res == JOptionPane.YES_OPTION) {
					for(Elevator eLev: MerlinUtil.filter(delObjs, Elevator.class)) {
						convertElevatorDischargeComps(eLev, comps);
					}
				}
			}
				
		} finally {
			dm.endRead();
		}

		dm.beginWrite();
		try {
			Undo.begin(Intl.intl("Delete"));
			
			// Called only when a permanent material is among the deleted objects, the case the
			// confirmation warned cannot be undone.
			if(!delUndoable) Undo.insertEntry_breakChain(dm);
			
			// References to deleted objects are cleared from teams, profiles, group leaders and
			// occupant sources before anything is destroyed, all inside the same Undo block.
			IFilteredCollection<EgressAgent> agents = MerlinUtil.filter(delObjs, EgressAgent.class);
			if(!agents.isEmpty()) {
				AssistedEvacTeam.removeAgentsFromAssistedEvacTeams(agents, true);
			}

			IFilteredCollection<IMerlinObj> merlinObjs = MerlinUtil.filter(delObjs, IMerlinObj.class);
			if(!merlinObjs.isEmpty()) {
				OccProfile.removeCompsFromProfReferences(dm, merlinObjs);
			}
			
			IFilteredCollection<Proxy> proxies = MerlinUtil.filter(delObjs, Proxy.class);
			if(!proxies.isEmpty()) {
				OccGroupObj.removeAgentsFromGroupLeaderReferences(dm, proxies);
			}
			
			IFilteredCollection<OccGroupTypeObj> groupTypes = MerlinUtil.filter(delObjs, OccGroupTypeObj.class);
			if(!groupTypes.isEmpty()) {
				OccSourceObj.removeOccGroupTemplatesReferences(dm, groupTypes);
			}
			
			// Deselects the caller's original objects and records restore entries for them before
			// replacements change any properties.
			restoreSelection(dm, posDelObjs);
			// Replacements run in the order getReplacements produced them; PropRemove entries also
			// delete their referencing objects here, before the main deleteAll.
			for(PropReplacement replace: replacements) {
				replace.perform(dm);
			}
			// The discharge rooms and doors in comps were built from elevator data while it still
			// existed; they are added only after the elevators themselves are gone.
			deleteAll(dm, delObjs);
			
			// Recreate the elevator discharge rooms and doors as egress comps.
			NewCompUtil.addEgressComps(dm, true, comps);
			
			Undo.end(dm);
		} finally {
			dm.endWrite();
		}
		// Runs after the write lock is released: when no occupants remain at all, the occupant
		// name generator is reset so numbering restarts.
		if(dm.agents.getDeepMembers().isEmpty()) {
			dm.occNameGen.reset();
		}
	}

	/**
	 * Adds every proxy that dm.proxies registers for any component element found by
	 * MerlinUtil.flatten inside the objects being deleted.
	 */
	private static void calcAutoDeleteProxies(MerlinData dm, Set<IMerlinObj> delObjs) {
		Collection<ICompElement> comps = MerlinUtil.flatten(delObjs, ICompElement.class);
		// Proxies are collected first and added to delObjs afterwards.
		Set<Proxy> proxies = new LinkedHashSet<Proxy>();
		
		for(ICompElement comp: comps) {
			// A null result means no proxies are registered for that component, so it is skipped.
			Set<Proxy> compProxies = dm.proxies.getProxies(comp);
			if(compProxies != null)
				proxies.addAll(compProxies);
		}
		
		delObjs.addAll(proxies);
	}

	/**
	 * Converts an elevator's discharge room back into a plain EgressRoom with the same name and
	 * model, and each of that room's elevator doors into an EgressDoor that keeps the name, both
	 * connected rooms and the door geometry.
	 */
	private static void convertElevatorDischargeComps(Elevator eLev, List<IEgressComp> comps) {
		ElevatorRoom dischRoom = eLev.getDischargeRoom();
		comps.add(
			new EgressRoom(
				dischRoom.getName(),
				dischRoom.getModel(),
				0));
		// One EgressDoor is produced per elevator door of the discharge room, so a room with two
		// elevator doors adds three components in total.
		for(ElevatorDoor door: dischRoom.getElevatorDoors()) {
			comps.add(
				new EgressDoor(
					door.getName(),
					false,
					door.getRoom1(),
					door.getRoom2(),
					door.getDoorGeom()));
		}
	}

	@SuppressWarnings("unchecked")
	private static void getOtherDeletes(MerlinData dm, Collection<? extends IMerlinObj> posDelObjs, Set<IMerlinObj> delObjs) {
		// Add any objects that are automatically deleted as a result of a given selection.
		for(IMerlinObj obj: posDelObjs) {
			EntryPointFactory.get(obj).getOtherDeleteObjs(dm, delObjs, obj);
		}
	}

	/**
	 * Works one level deep: a top-level root in the set is swapped for its direct children. It
	 * loops over dm.getChildren rather than the set, so removing and adding entries does not
	 * disturb the iteration.
	 */
	private static void flattenRoots(MerlinData dm, Set<IMerlinObj> delObjs) {
		// Top-level roots are never deleted themselves; their children are deleted instead.
		for(IMerlinObj root: dm.getChildren()) {
			if(delObjs.contains(root)) {
				delObjs.remove(root);
				delObjs.addAll(root.getChildren());
			}
		}
	}
	
	/**
	 * checkDelete receives the whole candidate set, so an object's check can depend on what else
	 * is being deleted. Rejected objects are collected first and removed afterwards so the set is
	 * not modified mid-iteration. Example: with three candidates and one rejected, two are deleted
	 * silently; with all three rejected, the first exception is thrown.
	 */
	private static void removeNonDelObjs(MerlinData dm, Set<IMerlinObj> delObjs) throws Exception {
		// Remove objects that can't be deleted; fail only if nothing is left.
		Exception savedErr = null;
		List<IMerlinObj> toRemove = new ArrayList<IMerlinObj>();
		for(IMerlinObj obj: delObjs) {
			try {
				EntryPointFactory.get(obj).checkDelete(dm, obj, delObjs);
			} catch (Exception e) {
				if(savedErr == null) savedErr = e;
				toRemove.add(obj);
			}
		}
		delObjs.removeAll(toRemove);
		if((savedErr != null) && (delObjs.isEmpty())) throw savedErr;
	}

	/**
	 * Climbs the hierarchy one level per pass. Example: rooms A and B are the only children of
	 * auto-delete group G; G is found, all its children are in the set, so A and B are replaced by
	 * G. The next pass inspects G's parent, and the loop ends when a pass finds no auto-delete
	 * parents.
	 */
	private static void calcAutoDeletes(MerlinData dm, Set<IMerlinObj> delObjs) {
		// Add any parents that will be automatically deleted (if all of their children are deleted).
		Set<IMerlinObj> automaticDeletes = getAutoDeleteGroups(dm, delObjs);
		while(!automaticDeletes.isEmpty()) {
			for(IMerlinObj automaticDelete: automaticDeletes) {
				// A group is taken in when it is already in the set or all of its children are;
				// its children are then removed so they are deleted through the group and counted
				// once.
				if(delObjs.contains(automaticDelete) || delObjs.containsAll(automaticDelete.getChildren())) {
					delObjs.removeAll(automaticDelete.getChildren());
					delObjs.add(automaticDelete);
				}
			}
			// The next pass looks at the parents of every candidate group from this pass,
			// including groups that were not taken in.
			automaticDeletes = getAutoDeleteGroups(dm, automaticDeletes);
		}
	}

	/**
	 * Returns the parents of the given objects whose entry point reports them as auto-delete
	 * groups; several objects with the same parent add it only once.
	 */
	private static Set<IMerlinObj> getAutoDeleteGroups(MerlinData dm, Set<IMerlinObj> objs) {
		Set<IMerlinObj> automaticDeletes = new LinkedIdentityHashSet<IMerlinObj>();
		for(IMerlinObj obj: objs) {
			IMerlinObj parent = (IMerlinObj) dm.hierarchy.getParent(obj);
			EntryPoint ep = EntryPointFactory.get(parent);
			if(ep.isAutoDeleteGroup(dm, parent)) automaticDeletes.add(parent);
		}
		return automaticDeletes;
	}

	/**
	 * Returns the given objects together with the other objects that are
	 * deleted along with them.
	 */
	public static Set<IMerlinObj> collectObjs(MerlinData dm, Set<? extends IMerlinObj> delObjs) {
		// The result starts as a copy of the input; getOtherDeleteObjs writes into the copy while
		// the loop iterates the original, and objects it adds are not expanded further.
		LinkedIdentityHashSet<IMerlinObj> collectedObjs = new LinkedIdentityHashSet<IMerlinObj>(delObjs);
		for(IMerlinObj delObj: delObjs) {
			EntryPoint ep = EntryPointFactory.get(delObj);
			if(ep == null) continue;
			ep.getOtherDeleteObjs(dm, collectedObjs, delObj);
		}
		return collectedObjs;
	}

	// Deleting a permanent material cannot be undone.
	private static boolean getDelUndoable(MerlinData dm, Collection<? extends IMerlinObj> delObjs) {
		// True when no permanent material is among the deletions; an input without materials is
		// always undoable because noneMatch is true on an empty stream.
		return MerlinUtil.flatten(delObjs, Material.class).stream().noneMatch(material -> dm.materials.isPermanent(material));
	}
	
	/**
	 * Destroys the given objects inside the caller's Undo block and write lock. Undo entries for
	 * dependents are recorded before each entry point's delete runs, and topology is updated once
	 * at the end. Also called by PropRemove for referencing objects.
	 */
	public static void deleteAll(MerlinData dm, Set<? extends IMerlinObj> delObjs) {
		// Remove items from screen selection set.
		restoreSelection(dm, delObjs);

		// Record the doors of deleted rooms for undo.
		Set<IEgressConnector> egressDoorsToRestore = new LinkedIdentityHashSet<IEgressConnector>();
		// All doors of all deleted rooms are gathered first and recorded in a single restore entry
		// before any room is destroyed.
		for(IMerlinObj delObj: delObjs) {
			if(delObj instanceof EgressRoom)
				for(IEgressConnector connector: ((EgressRoom) delObj).getDoors())
					egressDoorsToRestore.add(connector);
		}
		if(!egressDoorsToRestore.isEmpty())
			Undo.insertUndoEntry_restore(dm, egressDoorsToRestore);
		
		// A floor that survives while its working geometry group is deleted gets its working group
		// set to the floor itself before the group disappears.
		for(Floor floor: getDeletingWorkingGroups(dm, delObjs)) {
			SetWorkingGroup.setWorkingGroup(dm, floor, floor);
		}
		
		// Destroy Object
		for(IMerlinObj delObj: delObjs) {
			EntryPoint ep = EntryPointFactory.get(delObj);
			// Objects without an entry point get neither an undo entry nor a delete call.
			if(ep == null) continue;
			
			// A blockage is recorded by restoring its room rather than by an add entry.
			if(delObj instanceof EgressBlockage) {
				Undo.insertUndoEntry_restore(dm, ((EgressBlockage) delObj).getRoom());
			} else if(delObj instanceof IBehaviorAction) {
				Undo.insertUndoEntry_insert(dm, delObj);
			} else if((delObj instanceof EgressRoom) || (delObj instanceof EgressCorridor) || (delObj instanceof EgressDoor)) {
				// Rooms, corridors, and doors can have things dependent on them.
				if((delObj instanceof EgressRoom) || (delObj instanceof EgressCorridor)) {
					// Go to room needs special handling because it's a list of rooms.
					final Set<IMerlinObj> referringGotos = new LinkedIdentityHashSet<IMerlinObj>();
					// Finds every object referring to this room or corridor through room
					// references; only GotoRooms actions are collected for editing here.
					Dependencies.getObjReferences(dm, Dependencies.Type.TYPE_ROOM.flag,
							refItem -> ((Object) refItem).equals(delObj),
							(refObj, refItem) -> {
								if(refObj instanceof GotoRooms)
									referringGotos.add(refObj);
							});
					for(IMerlinObj gotoObj: referringGotos) {
						assert(gotoObj instanceof GotoRooms);
						GotoRooms goto$ = (GotoRooms) gotoObj;
						// Edits a copy of the action's room set; the restore entry and the write
						// happen only when the deleted room was actually in it.
						Set<IEgressComp> newRms = new LinkedIdentityHashSet<IEgressComp>(goto$.getRooms());
						if(newRms.remove(delObj)) {
							Undo.insertUndoEntry_restore(dm, goto$);
							goto$.setRooms(newRms);
						}
					}
				}
				// All types can be destinations for occupant sources
				int referenceTypeFlag = delObj instanceof EgressDoor
						? Dependencies.Type.TYPE_DOOR.flag
						: Dependencies.Type.TYPE_ROOM.flag;
				final Set<IMerlinObj> referringOccSources = new LinkedIdentityHashSet<IMerlinObj>();
				Dependencies.getObjReferences(dm, referenceTypeFlag,
						refItem -> ((Object) refItem).equals(delObj),
						(refObj, refItem) -> {
							if(refObj instanceof OccSourceObj)
								referringOccSources.add(refObj);
						});
				for(IMerlinObj occSourceObj: referringOccSources) {
					assert(occSourceObj instanceof OccSourceObj);
					OccSourceObj occSource = (OccSourceObj) occSourceObj;
					// The occupant source is cleared only when its component is exactly this
					// object, since the dependency scan may report other properties as well.
					if(delObj.equals(occSource.getProperty(OccSourceObj.PROP_COMPONENT))) {
						Undo.insertUndoEntry_restore(dm, occSource);
						occSource.setProperty(OccSourceObj.PROP_COMPONENT, null);
					}
				}
				// The add entry is recorded after the dependents have been adjusted, just before
				// the entry point deletes the object.
				Undo.insertUndoEntry_add(dm, delObj);
			} else if(delObj instanceof Proxy) {
				// The whole proxies registry is recorded for restore before this proxy is removed
				// from it, so undo can put the registration back.
				Undo.insertUndoEntry_restore(dm, dm.proxies);
				dm.proxies.remove(((Proxy) delObj));
				Undo.insertUndoEntry_add(dm, delObj);
			} else {
				Undo.insertUndoEntry_add(dm, delObj);
			}
			ep.delete(dm, delObj);
		}
		Undo.updateTopology(dm);
	}

	/**
	 * Despite its name, this deselects: for every selected object in the collection it records a
	 * restore entry when the object is IRestorable and then deselects it. A second call finds
	 * nothing left to deselect for the same objects.
	 */
	private static void restoreSelection(MerlinData dm, Collection<? extends IMerlinObj> delObjs) {
		for(IMerlinObj selObj: theUtil.filter(delObjs, (IMerlinObj obj) -> dm.selection.isSelected(obj))) {
			if(selObj instanceof IRestorable)
				Undo.insertUndoEntry_restore(dm, (IRestorable) selObj);
			dm.selection.deselect(selObj);
		}
	}

    /**
     * Floors that are not being deleted but whose working geometry group is.
     */
    private static List<Floor> getDeletingWorkingGroups(MerlinData dm, Set<? extends IMerlinObj> delObjs) {
        List<Floor> floorsToUnset = new ArrayList<Floor>();
    	for(Floor floor: dm.floors.getMembers(Floor.class)) {
    		// Example: floor F's working group W sits inside group P, and P is being deleted. W is
    		// not in the set itself, but walking up from W reaches P, so F is unset unless F or
    		// one of its ancestors is also being deleted.
    		if(!selSetContains(dm, delObjs, floor) && selSetContains(dm, delObjs, floor.getWorkingGeomGroup()))
    			floorsToUnset.add(floor);
    	}
        return floorsToUnset;
    }
	
    /**
     * True when val or any ancestor reached through dm.hierarchy.getParent is in the set; a null
     * val yields false without looking anything up.
     */
    private static boolean selSetContains(MerlinData dm, Set<? extends IMerlinObj> selObjs, Object val) {
        for(
        		Object o = val;
        		o != null;
        		o = dm.hierarchy.getParent(o)
    
        ) {
    		if(selObjs.contains(o)) return true;
        }
    	return false;
    }
    
    
    /**
     * Counts the elements of objs that are instances of cls; nulls are never counted because
     * isInstance rejects them.
     */
    private static int countTypes(Collection<?> objs, Class<?> cls) {
    	int num = 0;
		for(Object obj: objs)
			if(cls.isInstance(obj)) num++;
		return num;
    }

    /**
     * Recursive form of the ancestor walk: an object is treated as deleted when it or any ancestor
     * is in delObjs, and null ends the recursion with false.
     */
    private static boolean isSelected(MerlinData dm, Set<IMerlinObj> delObjs, Object obj) {
		if(obj == null) return false;
		if(delObjs.contains(obj)) return true;
		return isSelected(dm, delObjs, dm.hierarchy.getParent(obj));
	}
	
	/**
	 * Builds the property changes that keep surviving objects consistent. Each helper may show a
	 * dialog and throw CancelledException, which stops the remaining helpers. The list order is
	 * the order in which uiDelete later performs the changes.
	 */
	public static List<PropReplacement> getReplacements(
			Set<IMerlinObj> delObjs,
			MerlinApp app,
			MerlinData dm)
		throws CancelledException
	{
		List<PropReplacement> replacements = new ArrayList<PropReplacement>();
		
		@SuppressWarnings("unchecked")
		final Predicate<? super IMerlinObj> selFilter = obj -> {
			return isSelected(dm, delObjs, obj);
		};
		
		getProfileRepl(selFilter, app, dm, replacements);
		getVehicleShapeRepl(selFilter, app, dm, replacements);
		getBehaviorRepl(selFilter, app, dm, replacements);
		getExitRepl(selFilter, app, dm, replacements);
		getElevatorRepl(selFilter, app, dm, replacements);
		getRoomRepl(selFilter, app, dm, replacements);
		getDoorRepl(selFilter, app, dm, replacements);
		getAgentRepl(selFilter, app, dm, replacements);
		getAETeamRepl(selFilter, app, dm, replacements);
		getOccGroupRepl(selFilter, app, dm, replacements);
		
		return replacements;	
	}
	
	private static Set<IMerlinObj> flatten(Set<IMerlinObj> delObjs, Class<? extends IMerlinObj> ... types) {
		return delObjs;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void getProfileRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<OccProfile> agentsProfs    = new LinkedIdentityHashSet<OccProfile>();
		Set<OccProfile> conflictsProfs = new IdentityHashSet<OccProfile>();
		Set<OccProfile> distrProfs     = new LinkedIdentityHashSet<OccProfile>();
		Set<OccProfile> occGroupProfs  = new LinkedIdentityHashSet<OccProfile>();
		Set<OccProfile> behaviorProfs  = new LinkedIdentityHashSet<OccProfile>();
		List<EgressAgent> agentsToUpdate = new ArrayList<EgressAgent>();

		// The agent's own profile is what gets re-parented; conflictsProfs holds the deleted
		// parent, used only for the dialog text.
		for(EgressAgent agent: dm.agents.getDeepMembers(EgressAgent.class)) if(!selFilter.test(agent)) {
			final OccProfile profile = agent.getProfile();
			if(selFilter.test(profile.getProfParent())) {
				conflictsProfs.add(profile.getProfParent());
				agentsProfs.add(profile);
				agentsToUpdate.add(agent);
			}
		}
		
		Set<OccSourceObj> distrSources = new LinkedHashSet<OccSourceObj>();
		for(OccSourceObj occSourceObj: dm.occSources.getDeepMembers(OccSourceObj.class)) if(!selFilter.test(occSourceObj)) {
			// The distribution's weight map has no profile type, hence the raw double cast to a
			// set of OccProfile.
			Set<OccProfile> occProfs = (Set<OccProfile>) (Set) occSourceObj.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
			for(OccProfile prof: occProfs) if(selFilter.test(prof)) {
				conflictsProfs.add(prof);
				distrProfs.add(prof);
				distrSources.add(occSourceObj);
			}
		}
		
		Set<OccGroupTypeObj> occGroupTypes = new LinkedHashSet<OccGroupTypeObj>();
		// Group types only lose their entries for deleted profiles, so they are collected apart
		// and do not trigger the dialog.
		for(OccGroupTypeObj groupType: dm.occGroupTypes.getDeepMembers(OccGroupTypeObj.class)) {
			if(selFilter.test(groupType)) continue;
			for(OccProfile prof: groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet()) {
				if(selFilter.test(prof)) {
					occGroupProfs.add(prof);
					occGroupTypes.add(groupType);
				}
			}
		}
		
		Set<ChangeProfile> changeProfiles = new LinkedHashSet<ChangeProfile>();
		for(Behavior beh: dm.behaviors.flatten(Behavior.class)) if(!selFilter.test(beh)) {
			for(ChangeProfile cp: beh.flatten(ChangeProfile.class)) {
				for(OccProfile prof: cp.getAllTargetProfiles()) {
					if(selFilter.test(prof)) {
						conflictsProfs.add(prof);
						behaviorProfs.add(prof);
						changeProfiles.add(cp);
					}
				}
			}
		}
			
		// Get replacement for profiles
		OccProfile replProf = null;
		if(!agentsProfs.isEmpty() || !distrProfs.isEmpty() || !behaviorProfs.isEmpty()) {
			// Candidates are all profiles not being deleted, including ones nested under deleted
			// groups, sorted by name. With no candidate left, an error is shown and the delete is
			// cancelled.
			Set<OccProfile> unusedProfiles = new LinkedIdentityHashSet<OccProfile>(dm.profiles.getDeepMembers(OccProfile.class));
			unusedProfiles.removeIf(selFilter);
			List<OccProfile> unusedProfList = new ArrayList<OccProfile>(unusedProfiles);
			Collections.sort(unusedProfList, new OccProfileNameComparator());

			if(unusedProfList.size() == 0) {
				JOptionPane.showMessageDialog(
					app.getActiveFrame(),
					Intl.intl("Some occupants are using the selected profiles and are unable to select new ones.\nEither change their profiles manually or create a new profile and try again."),
					Intl.intl("Profile in Use"), JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}
			
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Profile in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			// With exactly one conflicting profile the label names it; otherwise it shows the
			// count.
			guiLabel infoLabel = new guiLabel((conflictsProfs.size() == 1) ? String.format(Intl.intl("Selected profile, %s, is in use."), conflictsProfs.iterator().next().getName()) : String.format(Intl.intl("%1$d selected behaviors are in use."), conflictsProfs.size()));
			guiLabel paramLabel = new guiLabel(Intl.intl("Replace with:"));
			
			guiComboBox profList = new guiComboBox(unusedProfList);
			profList.setRenderer(new OccProfileListCellRenderer());
			GridBagUtil.add(pane, infoLabel, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, paramLabel, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, profList, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replProf = (OccProfile) profList.getSelectedItem();
		}

		if(replProf != null) {
			if(!agentsProfs.isEmpty()) {
				Object index = replProf.getRestoreObj();
				// The restore operation is built from the replacement's restore object, its
				// selection state and the affected agents, and is inserted into undo when the
				// replacement is performed.
				ProfilesPanel.Op restoreOp = new ProfilesPanel.Op(replProf, index, dm.selection.isSelected(replProf), agentsToUpdate);
				// Sets PROP_PROF_PARENT on each collected agent profile to the chosen profile.
				replacements.add(new AgentsUpdatePropReplacement(OccProfile.PROP_PROF_PARENT, agentsProfs, replProf, agentsToUpdate, restoreOp));
			}
			if(!distrProfs.isEmpty()) {
				// Each source's weights are rebuilt with the deleted profiles' weights moved onto
				// replProf.
				List<IUrn<?>> distReplacements = DistributionUpdatePropReplacement.getReplacements(distrProfs, replProf, distrSources, OccSourceObj.PROP_PROFILE_DIST);
				replacements.add(new DistributionUpdatePropReplacement(distrSources, distReplacements, OccSourceObj.PROP_PROFILE_DIST));
			}
			
			if(!behaviorProfs.isEmpty()) {
				List<IUrn<?>> distReplacements = DistributionUpdatePropReplacement.getReplacements(behaviorProfs, replProf, changeProfiles, ChangeProfile.PROP_PROFILE_DIST);
				replacements.add(new DistributionUpdatePropReplacement(changeProfiles, distReplacements, ChangeProfile.PROP_PROFILE_DIST));
			}
		}
		
		// Independent of the dialog: entries for deleted profiles are simply dropped from each
		// affected group type.
		if(!occGroupProfs.isEmpty()) {
			List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> occGroupProfReplacements = OccGroupTypesUpdatePropReplacement.getReplacements(occGroupProfs, occGroupTypes);
			replacements.add(new OccGroupTypesUpdatePropReplacement(occGroupTypes, occGroupProfReplacements));
		}
	}

	/**
	 * Finds profiles whose vehicle shape is being deleted: child profiles that define the shape
	 * locally, found through the agents using them, and root profiles. Every surviving agent whose
	 * profile resolves to a deleted shape is refreshed afterwards, even when its profile only
	 * inherits the shape.
	 */
	private static void getVehicleShapeRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		
		Set<OccProfile> profiles = new LinkedIdentityHashSet<OccProfile>();
		Set<VehicleShape> conflictShapes = new IdentityHashSet<VehicleShape>();
		List<EgressAgent> agentsToUpdate = new ArrayList<EgressAgent>();
		
		for(EgressAgent agent: dm.agents.getDeepMembers(EgressAgent.class)) if(!selFilter.test(agent)) {
			VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if(selFilter.test(shape)) {
				if((agent.getProfile().getProfParent() != null) && agent.getProfile().isDefinedLocally(OccProfile.PROP_VEHICLE_SHAPE)) {
					conflictShapes.add(shape);
					profiles.add(agent.getProfile());
				}
				// update all agents that used to use this
				agentsToUpdate.add(agent);
			}
		}
		
		// Root profiles (without a parent) that use a deleted shape.
		for(OccProfile prof: dm.profiles.getDeepMembers(OccProfile.class)) {
			// Only root profiles are examined here; child profiles with a locally defined shape
			// are reached through the agent loop above.
			if(selFilter.test(prof) || (prof.getProfParent() != null)) continue;
			VehicleShape shape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if(selFilter.test(shape)) {
				conflictShapes.add(shape);
				profiles.add(prof);
			}
		}
		
		// Get replacement for vehicle shapes
		OccProfile.OccShape replShape = null;
		if(!profiles.isEmpty()) {
			// The combo box offers an empty option labelled "Default cylinder"; shapes being
			// deleted are removed from its items before it is shown.
			final MerlinComboBox.MerlinComboBoxWithEmptyOption<VehicleShape> vehicleShapeComboBox =
				new MerlinComboBox.MerlinComboBoxWithEmptyOption<VehicleShape>(
					dm, VehicleShape.class, Intl.intl("Default cylinder"));
			List<VehicleShape> toRemove =
				vehicleShapeComboBox
				.getAllItems()
				.stream()
				.filter(selFilter)
				.collect(Collectors.toList());
			toRemove.forEach(s -> vehicleShapeComboBox.removeItem(s));
			
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Vehicle Shape in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			guiLabel infoLabel = new guiLabel(String.format(Intl.intl("%1$d selected vehicle shapes are being referenced by some occupants or profiles."), conflictShapes.size()));
			guiLabel paramLabel = new guiLabel(Intl.intl("Reassign conflicted occupants and profiles to:"));
			
			GridBagUtil.add(pane, infoLabel, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, paramLabel, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, vehicleShapeComboBox, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			
			
			VehicleShape selVS = (VehicleShape) vehicleShapeComboBox.getSelectedItem();
			// The new shape value combines whatever shape is selected with the default diameter
			// and height curves of OccProfile.
			replShape = new OccProfile.OccShape(selVS, (ICurve) OccProfile.PROP_DIAMETER.defVal, (ICurve) OccProfile.PROP_HEIGHT.defVal);
		}

		// Non-null exactly when the dialog was shown and confirmed, since replShape is always
		// constructed after OK.
		if(replShape != null) {
			Object index = replShape.getRestoreObj();
			VehicleShapesPanel.Op restoreOp = new VehicleShapesPanel.Op(replShape, index, dm.selection.isSelected(replShape), agentsToUpdate);
			replacements.add(new AgentsUpdatePropReplacement(OccProfile.PROP_SHAPE, profiles, replShape, agentsToUpdate, restoreOp));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void getBehaviorRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<EgressAgent> agentsBehvs  = new LinkedIdentityHashSet<EgressAgent>();
		Set<Behavior> conflictBehvs = new IdentityHashSet<Behavior>();
		Set<Behavior> distrBehavs  = new LinkedIdentityHashSet<Behavior>();
		Set<Behavior> changeBehavs = new LinkedIdentityHashSet<Behavior>();

		for(EgressAgent agent: dm.agents.getDeepMembers(EgressAgent.class)) if(!selFilter.test(agent)) {
			final Behavior behav = agent.getBehavior();
			if(selFilter.test(behav)) {
				conflictBehvs.add(behav);
				agentsBehvs.add(agent);
			}
		}
		
		Set<OccSourceObj> distrSources = new LinkedHashSet<OccSourceObj>();
		for(OccSourceObj occSourceObj: dm.occSources.getDeepMembers(OccSourceObj.class)) if(!selFilter.test(occSourceObj)) {
			Set<Behavior> occBehvs = (Set<Behavior>) (Set) occSourceObj.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet();
			for(Behavior behav: occBehvs) if(selFilter.test(behav)) {
				conflictBehvs.add(behav);
				distrBehavs.add(behav);
				distrSources.add(occSourceObj);
			}
		}
		
		Set<ChangeBehavior> bhActions = new LinkedHashSet<ChangeBehavior>();
		for(Behavior beh: dm.behaviors.flatten(Behavior.class)) if(!selFilter.test(beh)) {
			for(ChangeBehavior bh: beh.flatten(ChangeBehavior.class)) {
				for(Behavior innerBh: bh.getAllTargetBehaviors()) if(selFilter.test(innerBh)) {
					conflictBehvs.add(innerBh);
					changeBehavs.add(innerBh);
					bhActions.add(bh);
				}
			}
		}
			
		// Get replacement for behaviors
		Behavior replBehav = null;
		if(!agentsBehvs.isEmpty() || !distrBehavs.isEmpty() || !changeBehavs.isEmpty()) {
			// Only behaviors that are not being deleted are offered; an empty list shows an error
			// and cancels.
			Predicate<? super IMerlinObj> filter = selFilter.negate();
			
			MerlinComboBox<Behavior> behCombo = new MerlinComboBox<Behavior>(dm, Behavior.class, filter);
			if(behCombo.getModel().getSize() <= 0) {
				JOptionPane.showMessageDialog(
					app.getActiveFrame(),
					Intl.intl("Some occupants are using the selected behaviors and are unable to select new ones.\nEither change their profiles manually or create a new profile and try again."),
					Intl.intl("Profile in Use"), JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}
			
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Behavior in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			guiLabel infoLabel = new guiLabel((conflictBehvs.size() == 1) ? String.format(Intl.intl("Selected behavior, %s, is in use."), conflictBehvs.iterator().next().getName()) : String.format(Intl.intl("%1$d selected behaviors are in use."), conflictBehvs.size()));
			guiLabel paramLabel = new guiLabel(Intl.intl("Replace with:"));
			
			GridBagUtil.add(pane, infoLabel, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, paramLabel, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, behCombo, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replBehav = (Behavior) behCombo.getSelectedItem();
		}

		if(replBehav != null) {
			if(!agentsBehvs.isEmpty()) {
				// Agents get the chosen behavior set directly, one identical value per agent.
				replacements.add(new PropReplacement(EgressAgent.BEHAVIOR, agentsBehvs, replBehav));
			}
			if(!distrBehavs.isEmpty()) {
				List<IUrn<?>> distReplacements =
					DistributionUpdatePropReplacement.getReplacements(
						distrBehavs, replBehav, distrSources, OccSourceObj.PROP_BEHAVIOR_DIST);
				replacements.add(
					new DistributionUpdatePropReplacement(
						distrSources, distReplacements, OccSourceObj.PROP_BEHAVIOR_DIST));
			}
			
			// ChangeBehavior actions keep their distributions, with the deleted behaviors' weights
			// moved onto the replacement.
			if(!changeBehavs.isEmpty()) {
				List<IUrn<?>> distReplacements =
					DistributionUpdatePropReplacement.getReplacements(
						changeBehavs, replBehav, bhActions, ChangeBehavior.PROP_BEHAVIOR_DIST);
				replacements.add(
					new DistributionUpdatePropReplacement(
						bhActions, distReplacements, ChangeBehavior.PROP_BEHAVIOR_DIST));
			}
		}
	}

	/**
	 * Surviving GotoExits actions that list a deleted door have it removed; the door chosen in the
	 * dialog, if any, is added in its place.
	 */
	private static void getExitRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<GotoExits> gotoExitRef = new LinkedIdentityHashSet<GotoExits>();
		Set<EgressDoor> conflictExits = new IdentityHashSet<EgressDoor>();

		for(GotoExits bh: dm.behaviors.flatten(GotoExits.class)) if(!selFilter.test(bh)) {
			for(EgressDoor ed: bh.get(GotoExits.PROP_EXITS)) if(selFilter.test(ed)) {
				conflictExits.add(ed);
				gotoExitRef.add(bh);
			}
		}
			
		// Get replacement for Exits
		EgressDoor replExit = null;
		if(!gotoExitRef.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Door in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			guiLabel infoLabel = new guiLabel(String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d behaviors."), conflictExits.size(), gotoExitRef.size()));
			guiLabel paramLabel = new guiLabel(Intl.intl("Re-route conflicted behaviors to:"));
			
			// Candidate doors are those not being deleted. A null entry is added before sorting,
			// so EgressDoorNameComparator and the renderer must both accept null, which stands for
			// no replacement.
			Set<EgressDoor> allDoors = new LinkedIdentityHashSet<>(dm.floors.flatten(EgressDoor.class, selFilter.negate()));
			List<EgressDoor> allDoorList = new ArrayList<EgressDoor>(allDoors.size() + 1);
			allDoorList.add(null);
			allDoorList.addAll(allDoors);
			Collections.sort(allDoorList, new EgressDoorNameComparator());

			guiComboBox box = new guiComboBox(allDoorList);
			box.setRenderer(new EgressDoorListCellRenderer());
			GridBagUtil.add(pane, infoLabel, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, paramLabel, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, box, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replExit = (EgressDoor) box.getSelectedItem();
		}

		// Added even when no replacement door was chosen. Example: exits {D1, D2} with D1 deleted
		// become {D2, D3} if D3 is chosen, or {D2} otherwise.
		if(!gotoExitRef.isEmpty()) replacements.add(
				getSetReplacement(GotoExits.PROP_EXITS, gotoExitRef, conflictExits, replExit));
	}

	/**
	 * Same as exits, but for GotoElevators actions that list a deleted elevator; here the actions
	 * are found with getDeepMembers rather than flatten.
	 */
	private static void getElevatorRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<GotoElevators> gotoElevRef    = new LinkedIdentityHashSet<GotoElevators>();
		Set<Elevator>      conflictElevs = new IdentityHashSet<Elevator>();

		for(GotoElevators bh: dm.behaviors.getDeepMembers(GotoElevators.class)) if(!selFilter.test(bh)) {
			for(Elevator elev: bh.getElevators()) if(selFilter.test(elev)) {
				conflictElevs.add(elev);
				gotoElevRef.add(bh);
			}
		}
			
		// Get replacement for elevators
		Elevator replElev = null;
		if(!gotoElevRef.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Elevator in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			
			final MerlinComboBox<Elevator> box =
				new MerlinComboBox<Elevator>(dm, Elevator.class, selFilter.negate()) {
					// Leading null entry stands for "[None]"
					@Override
					protected List<Elevator> getItems(MerlinData dm) {
						// The leading null, shown as "[None]", lets the user remove the deleted
						// elevators without adding a replacement.
						List<Elevator> itemList = super.getItems(dm);
						itemList.add(0, null);
						return itemList;
					}
				};
			box.setNullName(Intl.intl("[None]"));
			
			String infoStr = String.format(Intl.intl("%1$d selected elevators are being referenced by a total of %2$d behaviors."), conflictElevs.size(), gotoElevRef.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
				infoStr, 0
			});
			gbh.addRow(new Object[] {
				Intl.intl("Re-route conflicted behaviors to:"), box
			});
			gbh.finalizeRows();

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replElev = (Elevator) box.getSelectedItem();
		}

		if(!gotoElevRef.isEmpty()) replacements.add(
				getSetReplacement(GotoElevators.PROP_ELEVATORS, gotoElevRef, conflictElevs, replElev));
	}

	/**
	 * Returns true when a replacement is selected or when nothing would be deleted; otherwise it
	 * asks the user to confirm deleting the dependents. The counter is evaluated only when the
	 * selection is null.
	 */
	private static <T> boolean validateDeleteReferencing(guiComboBox<T> cb, IntSupplier referenceCounter) {
		if(cb.getSelectedItem() != null) return true;
		int numDependents = referenceCounter.getAsInt();
		if(numDependents == 0) return true;
		return JOptionPane.showConfirmDialog(
				guiUtil.getWindow(cb),
				String.format(Intl.intl("This action will delete %d referencing objects."), numDependents),
				Intl.intl("Delete Referencing Objects?"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void getRoomRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<IMerlinObj> referencingObjs       = new LinkedIdentityHashSet<IMerlinObj>();
		Set<IEgressOccupiable> referencedRooms = new IdentityHashSet<IEgressOccupiable>();

		Dependencies.getObjReferences(
			dm, IEgressOccupiable.class, selFilter, (obj, rm) -> {
				referencingObjs.add(obj);
				referencedRooms.add(rm);
			});

		// Referencing objects that are themselves being deleted need no repair.
		referencingObjs.removeIf(selFilter);
		
		Collection<GotoRooms> gotoRooms = new LinkedIdentityHashSet<GotoRooms>(theUtil.filter(referencingObjs, GotoRooms.class));
		Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<OccSourceObj>(theUtil.filter(referencingObjs, OccSourceObj.class));
		
		// Get replacements for rooms
		IEgressOccupiable replRoom = null;
		if(!referencingObjs.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Room in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			
			// Replacement rooms must satisfy the filters of every referencing object
			Predicate roomSelFilter = Predicates.alwaysTrue().and(selFilter.negate());
			for(GotoRooms obj: gotoRooms) roomSelFilter = Predicates.and(roomSelFilter, obj.getFilter());
			if(!conflictingOccSources.isEmpty()) roomSelFilter = Predicates.and(roomSelFilter, OccSourceObj.occsAllowedFilter());
			
			final MerlinComboBox<IEgressOccupiable> box =
				new MerlinComboBox<IEgressOccupiable>(dm, IEgressOccupiable.class, roomSelFilter) {
					@Override
					protected List<IEgressOccupiable> getItems(MerlinData dm) {
						List<IEgressOccupiable> itemList = super.getItems(dm);
						itemList.add(0, null);
						return itemList;
					}
					
					@Override
					public boolean validateData(boolean showErrorMessage, boolean clearOnError) {
						if(!super.validateData(showErrorMessage, clearOnError)) return false;
						// With "[None]" selected, the user must confirm that the conflicting
						// occupant sources will be deleted, matching the PropRemove built below.
						return validateDeleteReferencing(this, () -> conflictingOccSources.size());
					}
				};
			
			box.setNullName(Intl.intl("[None]"));
			
			String infoStr = String.format(Intl.intl("%1$d selected rooms are being referenced by %2$d objects."), referencedRooms.size(), referencingObjs.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
				infoStr, 0
			});
			gbh.addRow(new Object[] {
				Intl.intl("Re-route conflicted behaviors and reattach conflicted occupant sources to:"), box
			});
			gbh.finalizeRows();

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replRoom = (IEgressOccupiable) box.getSelectedItem();
		}

		// referencedRooms may include rooms referenced only by objects that are themselves being
		// deleted; removing them from the actions has no effect when they are absent.
		if(!gotoRooms.isEmpty()) replacements.add(
				getSetReplacement(GotoRooms.PROP_ROOMS, gotoRooms, referencedRooms, replRoom));
		if(!conflictingOccSources.isEmpty()) replacements.add(
				getOccSourceCompReplacement(conflictingOccSources, replRoom));
	}

	/**
	 * Occupant sources that survive but sit on a deleted door get another door, or are deleted
	 * when "[None]" is chosen and the user confirms.
	 */
	private static void getDoorRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<OccSourceObj>();
		Set<EgressDoor>    referencedDoors       = new IdentityHashSet<EgressDoor>();

		for(OccSourceObj occObj: dm.occSources.getDeepMembers(OccSourceObj.class)) {
			// If this component is going away then its not really "referencing"
			if(selFilter.test(occObj)) continue;
			IEgressComp comp = occObj.get(OccSourceObj.PROP_COMPONENT);
			if(comp == null) continue; 
			if((comp instanceof EgressDoor) && selFilter.test(comp)) {
				conflictingOccSources.add(occObj);
				referencedDoors.add((EgressDoor) comp);
			}
		}
		
		// Get replacements for doors
		EgressDoor replDoor = null;
		if(!conflictingOccSources.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Door in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());

			final MerlinComboBox<EgressDoor> box =
				new MerlinComboBox<EgressDoor>(dm, EgressDoor.class, selFilter.negate()) {
					@Override
					protected List<EgressDoor> getItems(MerlinData dm) {
						List<EgressDoor> itemList = super.getItems(dm);
						itemList.add(0, null);
						return itemList;
					}
					
					@Override
					public boolean validateData(boolean showErrorMessage, boolean clearOnError) {
						if(!super.validateData(showErrorMessage, clearOnError)) return false;
						return validateDeleteReferencing(this, () -> conflictingOccSources.size());
					}
				};
			
			box.setNullName(Intl.intl("[None]"));
			
			String infoStr = String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d occupant sources."), referencedDoors.size(), conflictingOccSources.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
				infoStr, 0
			});
			gbh.addRow(new Object[] {
				Intl.intl("Attach conflicted occupant sources to:"), box
			});
			gbh.finalizeRows();

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			replDoor = (EgressDoor) box.getSelectedItem();
		}

		if(!conflictingOccSources.isEmpty()) replacements.add(
				getOccSourceCompReplacement(conflictingOccSources, replDoor));
	}

	@SuppressWarnings("unchecked")
	private static void getAgentRepl(
		Predicate<? super IMerlinObj> selFilter,
		MerlinApp app, MerlinData dm,
		List<PropReplacement> replacements) throws CancelledException 
	{
		Set<IMerlinObj> referencingObjs       = new LinkedIdentityHashSet<IMerlinObj>();
		Set<EgressAgent> referencedAgents = new IdentityHashSet<EgressAgent>();

		Dependencies.getObjReferences(dm, EgressAgent.class, selFilter, (obj, agent) -> {
			referencingObjs.add(obj);
			referencedAgents.add(agent);
		});

		referencingObjs.removeIf(selFilter);

		// Get replacements for occupants
		EgressAgent replacementAgent = null;
		if (referencingObjs.isEmpty())
			return;
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Occupants in Use"),
					guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());

			final MerlinComboBox<EgressAgent> box = new MerlinComboBox<EgressAgent>(dm, EgressAgent.class,
					selFilter.negate()) {
				@Override
				protected List<EgressAgent> getItems(MerlinData dm) {
					List<EgressAgent> itemList = super.getItems(dm);
					itemList.add(0, null);
					return itemList;
				}
			};

			box.setNullName(Intl.intl("[None]"));

			String infoStr = String.format(
					Intl.intl("%1$d selected occupants are being referenced by a total of %2$d objects."),
					referencedAgents.size(), referencingObjs.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
					infoStr, 0
			});
			gbh.addRow(new Object[] {
					Intl.intl("Replace conflicted occupants with:"), box
			});
			gbh.finalizeRows();

			if (entryDialog.doModal() != guiDialog.OK)
				throw CancelledException.INSTANCE;
			replacementAgent = (EgressAgent) box.getSelectedItem();

			Collection<AssistedEvacTeam> aets = theUtil.filter(referencingObjs, AssistedEvacTeam.class);
			if (!aets.isEmpty()) {
				// Example: order [A, X, B, Y] with X and Y deleted and replacement R not yet
				// listed gives [A, R, B, Y], then [A, R, B]. If R is already in the order, the
				// deleted occupants are only removed.
				List<List<EgressAgent>> assistOrders = new ArrayList<List<EgressAgent>>(referencingObjs.size());
				for (AssistedEvacTeam aet : aets) {
					List<EgressAgent> agents = new ArrayList<EgressAgent>(
							(List<EgressAgent>) aet.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
					// The replacement takes the place of the first deleted occupant in the order
					if (replacementAgent != null && !agents.contains(replacementAgent)) {
						for (int i = 0; i < agents.size(); i++) {
							if (referencedAgents.contains(agents.get(i))) {
								agents.set(i, replacementAgent);
								break;
							}
						}
					}
					agents.removeIf(referencedAgents::contains);
					assistOrders.add(agents);
				}
				// One rewritten order per team, in the order the teams were iterated above.
				replacements.add(new PropReplacement(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, aets, assistOrders));
			}
	}
	
	/**
	 * AssistOccupants actions get a single team replaced, or are deleted through PropRemove when
	 * "[None]" is confirmed; WaitForAssistance actions have the deleted teams removed from their
	 * team set, with the chosen team added when one is chosen.
	 */
	private static void getAETeamRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<IMerlinObj> referencingObjs       = new LinkedIdentityHashSet<IMerlinObj>();
		Set<AssistedEvacTeam> referencedTeams = new IdentityHashSet<AssistedEvacTeam>();

		Dependencies.getObjReferences(
			dm, AssistedEvacTeam.class, selFilter, (obj, team) -> {
				referencingObjs.add(obj);
				referencedTeams.add(team);
			});

		referencingObjs.removeIf(selFilter);
		
		// Get replacements for teams
		AssistedEvacTeam repl = null;
		if(!referencingObjs.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Assisted Evac Teams in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			
			final MerlinComboBox<AssistedEvacTeam> box =
					new MerlinComboBox<AssistedEvacTeam>(dm, AssistedEvacTeam.class, selFilter.negate()) {
						@Override
						protected List<AssistedEvacTeam> getItems(MerlinData dm) {
							List<AssistedEvacTeam> itemList = super.getItems(dm);
							itemList.add(0, null);
							return itemList;
						}
						
						@Override
						public boolean validateData(boolean showErrorMessage, boolean clearOnError) {
							if(!super.validateData(showErrorMessage, clearOnError)) return false;
							// Counts the AssistOccupants referencers, the objects the
							// null-replacement PropRemove would delete.
							return validateDeleteReferencing(this, () -> theUtil.filter(referencingObjs, AssistOccupants.class).size());
						}
					};
			
			box.setNullName(Intl.intl("[None]"));
			
			String infoStr = String.format(Intl.intl("%1$d selected teams are being referenced by a total of %2$d objects."), referencedTeams.size(), referencingObjs.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
				infoStr, 0
			});
			gbh.addRow(new Object[] {
				Intl.intl("Replace conflicted teams with:"), box
			});
			gbh.finalizeRows();

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			repl = (AssistedEvacTeam) box.getSelectedItem();
		}

		Collection<AssistOccupants> gotoAssistObjs = theUtil.filter(referencingObjs, AssistOccupants.class);
		if(!gotoAssistObjs.isEmpty()) replacements.add(
				getReplacement(AssistOccupants.TEAM, gotoAssistObjs, repl));
		Collection<WaitForAssistance> waitForAssistObjs = theUtil.filter(referencingObjs, WaitForAssistance.class);
		if(!waitForAssistObjs.isEmpty()) replacements.add(
				getSetReplacement(WaitForAssistance.TEAMS, waitForAssistObjs, referencedTeams, repl));
	}

	/**
	 * JoinOccGroup actions referencing a deleted group get the chosen group. A plain
	 * PropReplacement is used, so choosing "[None]" sets the property to null instead of deleting
	 * the action.
	 */
	private static void getOccGroupRepl(
			Predicate<? super IMerlinObj> selFilter,
			MerlinApp app, MerlinData dm,
			List<PropReplacement> replacements)
		throws CancelledException
	{
		Set<IMerlinObj> referencingObjs = new LinkedIdentityHashSet<IMerlinObj>();
		Set<OccGroupObj> referencedTeams = new IdentityHashSet<OccGroupObj>();

		Dependencies.getObjReferences(
			dm, OccGroupObj.class, selFilter, (obj, group) -> {
				referencingObjs.add(obj);
				referencedTeams.add(group);
			});

		referencingObjs.removeIf(selFilter);
		
		// Get replacements for groups
		OccGroupObj repl = null;
		if(!referencingObjs.isEmpty()) {
			guiDialog entryDialog = new guiDialog(app.getActiveFrame(), Intl.intl("Groups in Use"), guiDialog.OK | guiDialog.CANCEL);
			Container pane = entryDialog.getDialogPane();
			pane.setLayout(new java.awt.GridBagLayout());
			
			final MerlinComboBox<OccGroupObj> box =
					new MerlinComboBox<OccGroupObj>(dm, OccGroupObj.class, selFilter.negate()) {
						@Override
						protected List<OccGroupObj> getItems(MerlinData dm) {
							List<OccGroupObj> itemList = super.getItems(dm);
							itemList.add(0, null);
							return itemList;
						}
						
						@Override
						public boolean validateData(boolean showErrorMessage, boolean clearOnError) {
							if(!super.validateData(showErrorMessage, clearOnError)) return false;
							// The confirmation count includes only referencing objects that are
							// themselves OccGroupObj instances.
							return validateDeleteReferencing(this, () -> theUtil.filter(referencingObjs, OccGroupObj.class).size());
						}
					};
			
			box.setNullName(Intl.intl("[None]"));
			
			String infoStr = String.format(Intl.intl("%1$d selected groups are being referenced by a total of %2$d objects."), referencedTeams.size(), referencingObjs.size());
			GridBagHelper gbh = new GridBagHelper(pane);
			gbh.addRow(new Object[] {
				infoStr, 0
			});
			gbh.addRow(new Object[] {
				Intl.intl("Replace conflicted teams with:"), box
			});
			gbh.finalizeRows();

			if(entryDialog.doModal() != guiDialog.OK) throw CancelledException.INSTANCE;
			repl = (OccGroupObj) box.getSelectedItem();
		}

		Collection<JoinOccGroup> joinGroupObjs = theUtil.filter(referencingObjs, JoinOccGroup.class);
		if(!joinGroupObjs.isEmpty()) replacements.add(
				new PropReplacement(JoinOccGroup.PROP_GROUP, joinGroupObjs, repl));
	}

	/**
	 * Typed entry point for collection-valued properties; it delegates to getSetReplacement.
	 */
	private static <ObjT extends ICompElement, InnerT>
	PropReplacement getReplacement(IPropertySet.Prop<? extends Collection<InnerT>> propKey, Collection<ObjT> objs, Collection<? extends InnerT> remObjs, InnerT addObj) {
		return getSetReplacement(propKey, objs, remObjs, addObj);
	}

	/**
	 * Builds one new set per object: a copy of its current value, minus remObjs, plus addObj when
	 * non-null. Example: two actions holding {D1, D2} and {D2, D1} with D1 removed and D3 added
	 * both yield {D2, D3}; when the set type's equals treats them as equal, the second reuses the
	 * first instance from the cache.
	 */
	@SuppressWarnings("unchecked")
	private static <ObjT extends ICompElement, InnerT>
	PropReplacement getSetReplacement(Object propKey, Collection<ObjT> objs, Collection<? extends InnerT> remObjs, InnerT addObj) {
		// Equal replacement sets are shared between objects.
		List<Set<?>> replacements = new ArrayList<Set<?>>(objs.size());
		Map<Set<?>, Set<?>> cache = new HashMap<Set<?>, Set<?>>();
		for(ICompElement obj: objs) {
			Set<InnerT> selRooms = new LinkedIdentityHashSet<InnerT>((Collection<InnerT>) obj.getProperty(propKey));
			selRooms.removeAll(remObjs);
			if(addObj != null) selRooms.add(addObj);
			Set<?> cacheRepl = cache.putIfAbsent(selRooms, selRooms);
			if(cacheRepl == null) cacheRepl = selRooms;
			replacements.add(cacheRepl);
		}
		return new PropReplacement(propKey, objs, replacements);
	}
	
	/**
	 * A null replacement component yields a PropRemove, so the occupant sources are deleted
	 * instead of keeping an empty component.
	 */
	private static PropReplacement getOccSourceCompReplacement(Set<OccSourceObj> objs, IEgressComp repl) {
		return getReplacement(OccSourceObj.PROP_COMPONENT, objs, repl);
	}

	@SuppressWarnings("unchecked")
	private static <SrcT extends ICompElement, PropT>
	PropReplacement getReplacement(IPropertySet.Prop<PropT> propKey, Collection<SrcT> objs, PropT repl) {
		// A Set is passed through unchanged; any other collection is copied because PropRemove
		// needs a Set to hand to deleteAll.
		Set<SrcT> objSet = (objs instanceof Set)
			? (Set<SrcT>) objs
			: new LinkedIdentityHashSet<SrcT>(objs);
		return (repl == null)
			? new PropRemove<SrcT, PropT>(propKey, objSet)
			: new PropReplacement(propKey, objSet, repl);
	}
	
	/**
	 * Pairs each object in objs with the value at the same position in replacements, by iteration
	 * order, so the list must be at least as long as the collection.
	 */
	public static class PropReplacement {
		public final Object propKey;
		public final Collection<? extends ICompElement> objs;
		public final List<?> replacements;

		
		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object repl) {
			// Single-value form: the same value is repeated once per object.
			this(propKey, objs, fill(repl, objs.size()));
		}
		
		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements) {
			this.propKey = propKey;
			this.objs    = objs;
			this.replacements = replacements;
		}
		
		private static List<?> fill(Object obj, int size) {
			List<Object> objs = new ArrayList<Object>(size);
			for(int i = 0; i < size; i++)
				objs.add(obj);
			return objs;
		}
		
		public void perform(MerlinData dm) {
			// One restore entry for the property across all objects is recorded before any value
			// is written.
			Undo.insertUndoEntry_propRestore(dm, objs, propKey);
			int i = 0;
			for(ICompElement obj: objs) {
				obj.setProperty(propKey, replacements.get(i++));
			}
		}
	}
	
	/**
	 * Replacement for urn-valued properties such as profile and behavior distributions, one new
	 * urn per user.
	 */
	public static class DistributionUpdatePropReplacement extends Delete.PropReplacement {
		public DistributionUpdatePropReplacement(Set<? extends ICompElement> objs,
				List<IUrn<?>> replacements, Object propKey) {
			super(propKey, objs, replacements);
		}
		
		@SuppressWarnings("unchecked")
		public static <T>
		List<IUrn<?>> getReplacements(
				Set<T> toReplace,
				T replacement,
				Set<? extends ICompElement> users,
				Object propKey)
		{
			List<IUrn<?>> replacements = new ArrayList<IUrn<?>>();
			for(ICompElement user: users) {
				// Example: weights {P1: 0.5, P2: 0.3, P3: 0.2}, toReplace {P1, P3}, replacement P2
				// gives {P2: 1.0}; with replacement P4 instead it gives {P4: 0.7, P2: 0.3}. The
				// total weight is preserved.
				Map<T, Double> weights = ((IUrn<T>) user.getProperty(propKey)).getWeights();
				// A HashMap is used, so the new urn does not keep the original entry order.
				Map<T, Double> newWeights = new HashMap<T, Double>();
				for(T obj: weights.keySet()) {
					addObj(obj, replacement, newWeights, toReplace.contains(obj), weights.get(obj));
				}
				replacements.add(UrnUtil.newUrn(newWeights));
			}
			return replacements;
		}

		// Weights of replaced entries are added onto the replacement's weight.
		private static <T> void addObj(T obj, T repl, Map<T, Double> weights, boolean fromRepl, Double weight) {
			final T toAdd = fromRepl ? repl : obj;
			if(!weights.containsKey(toAdd)) weights.put(toAdd, weight);
			else weights.put(toAdd, weights.get(toAdd) + weight);
		}
	}
	
	/**
	 * Clears the property on each object and then deletes those objects through deleteAll, in the
	 * same Undo block as the main delete.
	 */
	public static class PropRemove<ObjT extends ICompElement, PropT> extends PropReplacement {
		private final Set<ObjT> objs;
		
		public PropRemove(IPropertySet.Prop<PropT> propKey, Set<ObjT> objs) {
			super(propKey, objs, (Object) null);
			this.objs = objs;
		}

		// Clear the property, then delete all of the objects.
		@Override
		public void perform(MerlinData dm) {
			super.perform(dm);
			deleteAll(dm, objs);
		}
	}
	
	public static class AgentsUpdatePropReplacement extends Delete.PropReplacement {

		/**
		 * Agents whose derived values must be recomputed after the property changes.
		 */
		private List<EgressAgent> agentsToUpdate;
		private Undo.RestoreOp op;

		public AgentsUpdatePropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object repl, List<EgressAgent> agentsToUpdate, Undo.RestoreOp op) {
			super(propKey, objs, repl);
			this.agentsToUpdate = agentsToUpdate;
			this.op = op;
		}

		@Override
		public void perform(MerlinData dm) {
			// Sets the property first, then records the restore operation, then refreshes each
			// listed agent.
			super.perform(dm);
			Undo.insertEntry(dm, op);

			for(EgressAgent agent : agentsToUpdate){
				agent.updateProps();
			}
		}
	}
	
	/**
	 * Rewrites each group type's profile data map without the deleted profiles; only the first
	 * constructor argument fixes which property is written.
	 */
	public static class OccGroupTypesUpdatePropReplacement extends Delete.PropReplacement {
		public OccGroupTypesUpdatePropReplacement(
				Set<OccGroupTypeObj> objs,
				List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacements)
		{
			super(OccGroupTypeObj.PROP_PROFILE_DATA, objs, replacements);
		}
		
		public static List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> getReplacements(
				Set<OccProfile> profs,
				Set<OccGroupTypeObj> occGroupTypes)
		{
			List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacementList = new ArrayList<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>>();
			for(OccGroupTypeObj groupType: occGroupTypes) {
				Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> occProfData =
					groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
				Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> newData =
					new LinkedHashMap<OccProfile, OccGroupTypeObj.GroupCreationDataObj>();
				// A LinkedHashMap keeps the surviving entries in their original order. Example:
				// {P1: d1, P2: d2, P3: d3} with P2 deleted becomes {P1: d1, P3: d3}.
				for(OccProfile prof: occProfData.keySet()) {
					if(!profs.contains(prof))
						newData.put(prof, occProfData.get(prof));
				}
				replacementList.add(newData);
			}
			return replacementList;
		}
	}

}
