/*
 * Turns the selected occupants into movement groups drawn from weighted group templates, using a
 * size-constrained clustering of their positions. The action checks for templates and a shared
 * behavior, shows a settings dialog, and then runs one clustering over all occupants or one per
 * room, seeded deterministically. Each clustering seeds clusters with random occupants, assigns
 * every occupant, and improves the assignment by transfers, swaps and reservations. It then drops
 * unreachable or surplus members and undersized clusters. The results become groups inside a
 * single undo step, and the user decides what happens to the occupants left over.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Action object whose enabled state follows the selection and whose run method drives the whole
 * dialog, clustering and group creation sequence.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver
{
	private static final String actionName = Intl.intl("New Movement Group(s) from Template");
	public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), actionName + "...");
	/**
	 * Created on first use and reused afterwards, so the dialog keeps its settings from one run to
	 * the next.
	 */
	private static CreateGroupsDlg s_createGroupsDlg;
	
	/**
	 * Registers for selection events on occupants and sets the initial enabled state right away.
	 */
	public CreateGroupsAction()
	{
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	/**
	 * The read lock only spans the checks on templates and behavior and is released on each early
	 * return, before any modal dialog opens; the write lock is taken later in assignGroups. Only a
	 * dialog result of 1 continues, and the profile prompt appears at most once, even when several
	 * chosen templates specify profiles.
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginRead();
		if (data.occGroupTypes.flatten(OccGroupTypeObj.class).isEmpty())
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), "<html>" + Intl.intl("No movement group templates are defined.<br> Please define at least one movement group template first.") + "</html>", Intl.intl("No Movement Group Templates Defined"), JOptionPane.ERROR_MESSAGE);
			data.endRead();
			return;
		}
		Set<EgressAgent> selOccs = data.selection.getDeepSelected(EgressAgent.class);
		if (!verifySingleBehavior(selOccs, app))
		{
			data.endRead();
			return;
		}
		data.endRead();
		// Get settings
		CreateGroupsDlg dlg = newCreateGroupsDlg(app.getActiveFrame(), data);
		int dlgChoice = dlg.doModal();
		// Only a dialog result of 1 goes on to build groups; any other result leaves the model
		// untouched.
		if (dlgChoice == 1)
		{
			for (OccGroupTypeObj grpType : dlg.getGroupTemplates().getWeights().keySet())
			{
				if (grpType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
				{
					int answer = JOptionPane.showConfirmDialog(app.getActiveFrame(), "<html>" + Intl.intl("This action will change profiles of selected occupants.<br> Do you want to continue?") + "</html>", Intl.intl("Allow Profile Change?"), JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.NO_OPTION)
						return;
					break;
				}
			}
			// Results collect one entry per clustering run; kmeans is kept outside the try block
			// so that a cancellation can still reach the snapshot of the run that was interrupted.
			List<SizeConstrainedKMeans.ClusteringResult> results = null;
			TaskProgress progress = new TaskProgress();
			new guiProgressMonitor(dlg, Intl.intl("Creating Movement Groups"), true, progress).begin();
			SizeConstrainedKMeans kmeans = null;
			try
			{
				InfernoUtil.InfernoGetter infernoGetter = new InfernoUtil.InfernoGetter();
				// Passes the set of occupant radii so the path search knowledge base is prepared
				// for each body size before any distance query.
				infernoGetter.initKBForAStar(data, collectAllRadii(selOccs));
				if (!dlg.isRestrictRooms())
				{
					// A fixed seed makes the same selection and settings give the same groups on
					// every run.
					Random rnd = new Random(1);
					kmeans = new SizeConstrainedKMeans(new ArrayList<>(selOccs), dlg.isExactCalc(), dlg.getHeightMultiplier(), rnd, dlg.getGroupTemplates(), data, infernoGetter, progress);
					results = Collections.singletonList(kmeans.cluster());
				}
				else
				{
					// In room mode each room is clustered on its own, with seeds 1, 2, 3 and so on
					// in the order the rooms were first met, so no group ever spans two rooms.
					Map<IEgressOccupiable, List<EgressAgent>> roomMap = calcRoomMap(selOccs, data);
					results = new ArrayList<>();
					long baseSeed = 1;
					for (IEgressOccupiable room : roomMap.keySet())
					{
						Random rnd = new Random(baseSeed++);
						kmeans = new SizeConstrainedKMeans(new ArrayList<>(roomMap.get(room)), dlg.isExactCalc(), dlg.getHeightMultiplier(), rnd, dlg.getGroupTemplates(), data, infernoGetter, progress);
						kmeans.room = room;
						results.add(kmeans.cluster());
					}
				}
				// Tells the shared progress task to stop once every clustering call has returned.
				progress.cancel();
			}
			catch (CancellationException ex)
			{
				// With nothing finished and no snapshot from the interrupted run there is nothing
				// to keep, so the action ends without a prompt.
				if ((results == null || results.isEmpty()) && (kmeans == null || kmeans.getCurrentBestSolution() == null))
					return;
				int answer = JOptionPane.showConfirmDialog(app.getActiveFrame(), "Would you like to keep the partially created movement groups?", "Keep Partially Created Movement Groups?", JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.NO_OPTION)
					return;
				// Adds the interrupted run's last snapshot to any rooms that already finished; in
				// room mode those finished rooms stay in results.
				if (kmeans != null)
				{
					SizeConstrainedKMeans.ClusteringResult result = kmeans.getCurrentBestSolution();
					if (result != null)
					{
						if (results == null)
							results = new ArrayList<>();
						results.add(result);
					}
				}
			}

			if (results == null)
				return;

			// Occupants that every run left unassigned are merged in first-seen order for a single
			// prompt.
			Set<EgressAgent> unclusteredOccs = new LinkedHashSet<>();
			for (SizeConstrainedKMeans.ClusteringResult result : results)
			{
				unclusteredOccs.addAll(result.unClusteredOccs);
			}
			boolean selectOccs = false, deleteOccs = false;
			if (!unclusteredOccs.isEmpty())
			{
				final Object options[] = new Object[] { unclusteredOccs.size() > 1 ? Intl.intl("Select Occupants") : Intl.intl("Select Occupant"), unclusteredOccs.size() > 1 ? Intl.intl("Delete Occupants") : Intl.intl("Delete Occupant"), Intl.intl("Continue"), Intl.intl("Cancel") };

				String msg = unclusteredOccs.size() > 1 ? String.format(Intl.intl("There are %d occupants left without a movement group. How would you like to proceed?"), unclusteredOccs.size()) : Intl.intl("There is 1 occupant left without a movement group. How would you like to proceed?");

				int answer = JOptionPane.showOptionDialog(app.getActiveFrame(), msg, Intl.intl("Remaining Occupants"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// Option indexes follow the options array: 0 selects them, 1 deletes them, 3
				// cancels everything, and 2 or a closed dialog (which returns -1) just creates the
				// groups.
				switch (answer)
				{
					case 0:
						selectOccs = true;
						break;
					case 1:
						deleteOccs = true;
						break;
					case 3:
						return;
					default:
						break;
				}
			}
			assignGroups(results, data, selectOccs, deleteOccs, unclusteredOccs);
		}
	}

	/**
	 * Returns half of each occupant's diameter in metres, with duplicates removed and kept in
	 * order of first appearance; for example, diameters 0.5, 0.5 and 0.6 give [0.25, 0.3].
	 */
	private List<Double> collectAllRadii(Set<EgressAgent> selOccs)
	{
		Set<Double> radii = new LinkedHashSet<>();
		for (EgressAgent occ : selOccs)
		{
			radii.add(0.5 * ((UnitDouble) occ.getProfileProp(OccProfile.PROP_DIAMETER)).getValue(SI.METER));
		}
		return new ArrayList<>(radii);
	}

	/**
	 * Compares behaviors by reference; the first occupant fixes the behavior and any other one
	 * fails with an error dialog. An empty collection passes.
	 */
	public static boolean verifySingleBehavior(Collection<EgressAgent> selOccs, MerlinApp app)
	{
		Behavior behavior = null;
		for (EgressAgent agent : selOccs)
		{
			if (behavior == null)
				behavior = agent.getBehavior();
			else if (agent.getBehavior() != behavior)
			{
				JOptionPane.showMessageDialog(app.getActiveFrame(), "<html>" + Intl.intl("All selected occupants have to share the same behavior.<br> Please change the behavior of selected occupants first.") + "</html>", Intl.intl("Inconsistent Behaviors"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Buckets occupants by their current room in first-seen order, which also fixes the seed order
	 * used in run.
	 */
	private Map<IEgressOccupiable, List<EgressAgent>> calcRoomMap(Set<EgressAgent> selOccs, MerlinData data)
	{
		Map<IEgressOccupiable, List<EgressAgent>> roomMap = new LinkedHashMap<>();
		for (EgressAgent occ : selOccs)
		{
			roomMap.compute(occ.getLocInfo().room, (r, list) ->
			{
				if (list == null)
					list = new ArrayList<>();
				list.add(occ);
				return list;
			});
		}
		return roomMap;
	}

	/**
	 * Every change here, from profile edits and new groups to selection changes and deletions,
	 * sits in one write lock and one undo entry, so a single undo reverts the whole action.
	 */
	private void assignGroups(Collection<SizeConstrainedKMeans.ClusteringResult> results, MerlinData data, boolean selectOccs, boolean deleteOccs, Set<EgressAgent> unclusteredOccs)
	{
		data.beginWrite();
		Undo.begin(actionName);
		Set<OccGroupObj> occGrps = new LinkedHashSet<>();
		for (SizeConstrainedKMeans.ClusteringResult result : results)
		{
			List<SizeConstrainedKMeans.Cluster> clusters = result.clusters;
			for (SizeConstrainedKMeans.Cluster cluster : clusters)
			{
				// Clusters drawn from the no-group choice become no group; their members are left
				// as they are and are not counted among the unclustered occupants.
				if (cluster.groupTemplate == data.occGroupTypes.NO_GROUP_TYPE)
					continue;
				ArrayList<EgressAgent> memberList = new ArrayList<>(cluster.getMembers());
				// Sorting by name gives each group a stable member order no matter how the
				// clustering ordered them.
				Collections.sort(memberList, (a, b) -> a.getName().compareTo(b.getName()));
				// Profiles are changed before the group is built, so the group's template is
				// loaded onto members that already carry their new profiles.
				assignProfiles(cluster, data);
				OccGroupObj occGrp = OccGroupObj.newGroup(cluster.groupTemplate.createNewGroupName(), memberList, cluster.groupTemplate.getProperty(OccGroupObj.PROP_COLOR), null);
				occGrp.loadTemplate(cluster.groupTemplate, memberList);
				occGrps.add(occGrp);
			}
		}
		// Inserting at the current child count places the new groups after all existing groups.
		int index = data.occGroups.getChildren().size(); // Add groups as the last
		AddObject.add(data, data.occGroups, index, occGrps);
		if (selectOccs)
		{
			data.selection.clear();
			data.selection.selectAll(unclusteredOccs);
		}
		if (deleteOccs)
			Delete.deleteAll(data, unclusteredOccs);
		Undo.end(data);
		data.endWrite();
	}

	/**
	 * Hands out profiles to cluster members in member order: first the minimum count of each
	 * profile, then the rest up to the preferred count. For example, with min {A:1}, pref {A:2,
	 * B:2} and four members, members 1 and 2 get A and members 3 and 4 get B.
	 */
	private static void assignProfiles(SizeConstrainedKMeans.Cluster cluster, MerlinData data)
	{
		if (cluster.groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
		{
			assert cluster.profilePrefCounts != null;

			Set<EgressAgent> members = cluster.getMembers();
			Iterator<EgressAgent> it = members.iterator();
			// Records the old profile parent of every member before any change, so undo restores
			// them.
			Undo.insertUndoEntry_propRestore(data, members, OccProfile.PROP_PROF_PARENT);

			// assign min profiles
			for (OccProfile profile : cluster.profileMinCounts.keySet())
			{
				// This loop has no hasNext check, so the summed minimum counts must not exceed the
				// member count.
				int count = cluster.profileMinCounts.get(profile);
				for (int i = 0; i < count; i++)
				{
					final EgressAgent occ = it.next();
					occ.setProfileParent(profile);
				}
			}
			// assign remaining preferred profiles
			for (OccProfile profile : cluster.profilePrefCounts.keySet())
			{
				// Every key in the preferred counts needs an entry in the minimum counts, or the
				// unboxing here fails.
				int count = cluster.profilePrefCounts.get(profile) - cluster.profileMinCounts.get(profile);
				for (int i = 0; i < count; i++)
				{
					// When a trimmed cluster has fewer members than the preferred counts ask for,
					// the remaining members simply keep their profiles.
					if (!it.hasNext())
						return;
					final EgressAgent occ = it.next();
					occ.setProfileParent(profile);
				}
			}
		}
	}

	/**
	 * Enabled only while the deep selection contains at least one occupant.
	 */
	@Override
	public void update(Events evt)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
	}

	/**
	 * The frame and data passed on the first call stay bound to the reused dialog.
	 */
	private CreateGroupsDlg newCreateGroupsDlg(JFrame activeFrame, MerlinData data)
	{
		if (s_createGroupsDlg == null)
			s_createGroupsDlg = new CreateGroupsDlg(activeFrame, data);
		return s_createGroupsDlg;
	}

	/**
	 * Settings dialog that reads the template weights, the room restriction, the distance method
	 * and the height multiplier that the clustering uses.
	 */
	public static class CreateGroupsDlg extends guiDialog
	{
		private guiCheckBox d_cbRestrictRoom;
		private guiRadioButton d_rbExact, d_rbFast;
		private guiUnitDoubleField d_heightMultiplier;
		private DistributionEditor<OccGroupTypeObj> d_groupTemplateChooser;

		public CreateGroupsDlg(Window owner, MerlinData dataPrev)
		{
			super(owner, actionName, OK | CANCEL);

			d_groupTemplateChooser = new DistributionEditor<>(dataPrev, Intl.intl("Movement Group Templates"), dataPrev.occGroupTypes, OccGroupTypeObj.class, null);
			// Offers the no-group choice next to the real templates, so a share of the occupants
			// can be left without a group.
			d_groupTemplateChooser.setExtraObjs(data -> Collections.singleton(data.occGroupTypes.NO_GROUP_TYPE));
			d_groupTemplateChooser.updateAvailable();

			final guiLabel lbDistanceCalc = new guiLabel(Intl.intl("Distance Calculation:"));
			lbDistanceCalc.setToolTipText(Intl.intl("Method for distance calculation used in group creation."));
			d_cbRestrictRoom = new guiCheckBox(Intl.intl("Restrict Members to Same Room"));
			d_cbRestrictRoom.setToolTipText(Intl.intl("Specify whether the group members have to be in the same room at the time of group creation."));
			// By default groups stay within one room and use travel distance.
			d_cbRestrictRoom.setSelected(true);
			d_rbExact = new guiRadioButton(Intl.intl("Travel Distance"));
			d_rbExact.setToolTipText(Intl.intl("Travel distance calculation uses length of occupant paths."));
			d_rbFast = new guiRadioButton(Intl.intl("Geometric Distance"));
			d_rbFast.setToolTipText(Intl.intl("Geometric distance calculation uses Euclidean distance."));
			guiUtil.group(d_rbExact, d_rbFast);
			d_rbExact.setSelected(true);

			final guiLabel lbHeightMultiplier = new guiLabel(Intl.intl("Height Multiplier:"));
			lbHeightMultiplier.setToolTipText(Intl.intl("Multiplies distance in the vertical direction so that groups are not formed across floors."));
			// The multiplier field only accepts values above 1.
			d_heightMultiplier = new guiUnitDoubleField(Unit.ONE, UnitDoubleVR.above(1.0d, Unit.ONE, true));
			// Ties the height multiplier field and its label to the geometric distance choice.
			LinkStatus.link2(d_rbFast, d_heightMultiplier, lbHeightMultiplier);

			// dialog pane
			GridBagHelper dpHelper = new GridBagHelper(getDialogPane());
			dpHelper.addRow(Intl.intl("Movement Group Templates:"));
			dpHelper.addIdentRow(d_groupTemplateChooser, 2);
			dpHelper.addRow(d_cbRestrictRoom, 2);

			dpHelper.addRow(lbDistanceCalc);
			dpHelper.indent();
			dpHelper.addRow(d_rbExact);
			dpHelper.addRow(d_rbFast, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING);
			dpHelper.addIdentRow(lbHeightMultiplier, d_heightMultiplier, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING);
			dpHelper.unindent();
		}

		public boolean isRestrictRooms()
		{
			return d_cbRestrictRoom.isSelected();
		}

		/**
		 * Reads the field as a plain number with no unit.
		 */
		public double getHeightMultiplier()
		{
			return ((UnitDouble) d_heightMultiplier.getValue()).get(Unit.ONE);
		}

		public boolean isExactCalc()
		{
			return d_rbExact.isSelected();
		}

		public IUrn<OccGroupTypeObj> getGroupTemplates()
		{
			return d_groupTemplateChooser.getValue();
		}
	}

	/**
	 * Groups agents into clusters whose sizes stay between a minimum and a preferred size. Each
	 * template draw decides one cluster's target sizes. Travel distance uses medoid centers with
	 * cached path search lengths, and geometric distance uses mean centers.
	 */
	public static class SizeConstrainedKMeans
	{
		private final Algorithm algorithm;
		private final DistanceMetric distanceMetric;

		/**
		 * The iteration cap bounds improvement rounds, the two parallel thresholds pick the
		 * multi-threaded paths, and the retry cap counts template draws that were too large for
		 * the remaining agents.
		 */
		private static final int ITERATION_LIMIT = 100;
		private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
		private static final int PARALLEL_CLUSTER_COUNT = 300;
		private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
		private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
		private static final double MAX_NUM_RETRIES = 10;
		private static final int PRINT_SIZE_LIMIT = 100;

		private final boolean shouldPrint;

		private List<EgressAgent> agents, initCenters;
		private Random rnd;
		private List<Cluster> clusters;
		private List<DataPoint> dataPoints;
		private IUrn<OccGroupTypeObj> groupTemplates;
		private MerlinData md;

		private InfernoUtil.InfernoGetter infernoGetter;
		/**
		 * Synchronized because cluster checks may run on several threads.
		 */
		private Set<EgressAgent> unclusteredOccupants = Collections.synchronizedSet(new LinkedHashSet<>());

		/**
		 * Keyed by unordered location pairs, so A to B and B to A share one path search result.
		 */
		private Map<SearchPair, Double> distanceCache = new HashMap<>();

		private final boolean useExactCalc;
		private final double heightMultiplier;
		private TaskProgress progress;

		/**
		 * Set only in room mode; it adds the room name to the progress messages.
		 */
		public IEgressOccupiable room;

		/**
		 * initCenters starts as a copy of all agents and shrinks as each new cluster takes a
		 * random seed agent from it.
		 */
		public SizeConstrainedKMeans(List<EgressAgent> agents, boolean useExactCalc, double heightMultiplier, Random rnd, IUrn<OccGroupTypeObj> groupTemplates, MerlinData md, InfernoUtil.InfernoGetter infernoGetter, TaskProgress progress)
		{
			this.useExactCalc = useExactCalc;
			this.heightMultiplier = heightMultiplier;
			this.agents = agents;
			this.groupTemplates = groupTemplates;
			this.md = md;
			this.infernoGetter = infernoGetter;
			this.progress = progress;
			this.initCenters = new ArrayList<>(agents);
			this.rnd = rnd;
			shouldPrint = System.getProperty("debug-grouping") != null;

			// Travel distance needs real occupant positions as centers, which is why it pairs with
			// medoids; a multiplier of 0 falls back to plain Euclidean distance.
			if (useExactCalc)
			{
				this.algorithm = Algorithm.K_MEDOIDS;
				this.distanceMetric = DistanceMetric.ASTAR;
			}
			else
			{
				this.algorithm = Algorithm.K_MEANS;
				this.distanceMetric = heightMultiplier != 0 ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
			}
		}

		/**
		 * Builds the clusters, runs up to 100 improvement rounds until nothing changes, then
		 * checks the clusters. Progress checks throw CancellationException when the user cancels,
		 * which leaves the last snapshot in currentBestSolution.
		 */
		public ClusteringResult cluster() throws CancellationException
		{
			if (agents.size() > PRINT_SIZE_LIMIT)
				System.out.println("Clustering " + agents.size() + " occupants...");
			// When no cluster could be formed, every agent is already recorded as unclustered and
			// the result has an empty cluster list.
			final boolean success = initialize();
			if (shouldPrint)
				System.out.println("Initialization output:");
			printState(0);
			if (success)
			{
				progress.check();
				boolean changed = true;
				int i = 0;
				while (changed && i++ < ITERATION_LIMIT)
				{
					String msg = room != null ? String.format(Intl.intl("%s: Improving movement groups, iteration %d"), room.getName(), i) : String.format(Intl.intl("Improving movement groups, iteration %d"), i);
					progress.setMessage(msg);
					changed = iteration();
					if (shouldPrint)
						System.out.println("Iteration " + i + " finished");
					if (changed)
						progress.check();
				}
				if (shouldPrint)
					System.out.println("Verifying clusters...");
				String msg = room != null ? String.format(Intl.intl("%s: Verifying created movement groups"), room.getName()) : Intl.intl("Verifying created movement groups");
				progress.setMessage(msg);
				// drop unreachable members and undersized clusters
				verifyClusters();
				if (shouldPrint)
					System.out.println("Clustering output:");
				printState(i);
			}
			ClusteringResult result = new ClusteringResult(clusters, unclusteredOccupants);
			// Clears the snapshot, so a run that finished never hands its snapshot out again as a
			// partial result.
			currentBestSolution = null;
			return result;
		}

		/**
		 * Runs one improvement round: it recomputes centers and distances, then visits points with
		 * the most to gain first. Each point tries its cluster views from nearest to farthest and
		 * either swaps with a member that wants to leave the target, moves into the target if
		 * there is room, or reserves a place in its nearest cluster. It returns whether anything
		 * changed.
		 */
		private boolean iteration()
		{
			Set<Cluster> clustersToRemove = null;

			// update cluster centers
			for (Cluster cluster : clusters)
			{
				progress.check();
				cluster.updateCenter();
				// Only a medoid update on an empty cluster gives a null center; such clusters are
				// dropped.
				if (cluster.center == null)
				{
					if (clustersToRemove == null)
						clustersToRemove = new LinkedHashSet<>();
					clustersToRemove.add(cluster);
				}
			}

			// remove the clusters which could not be assigned data points
			if (clustersToRemove != null)
				clusters.removeAll(clustersToRemove);

			// update distances
			if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR))
				updateDistancesParallel();
			else
			{
				// Each point recomputes its distance to every cluster and sorts its views from
				// nearest to farthest, so view 0 is its nearest cluster.
				for (DataPoint dataPoint : dataPoints)
					dataPoint.updateDistances();
			}

			// currDeltaFn is the nearest other cluster's distance minus the current distance, so
			// points that gain most from moving come first.
			dataPoints.sort(currDeltaComparator);
			boolean changed = false;

			iterate: for (DataPoint occ : dataPoints)
			{
				progress.check();
				for (ClusterView to : occ.clusterViews)
				{
					// Unreachable clusters are never targets.
					if (to == occ.currentCluster || to.distance == Double.POSITIVE_INFINITY)
						continue;
					double gain = occ.gain(to, false);
					double gainAsReservant = occ.gain(to, true);
					// A swap ignores size limits; it happens when the two reservant gains sum
					// above zero. For example, with gains of 2 and -1 the sum is 1, so the swap
					// happens.
					for (DataPoint leaver : to.cluster.willLeave)
					{
						if (gainAsReservant + leaver.gain(leaver.getClusterView(occ.currentCluster.cluster), true) > 0)
						{
							swap(occ, leaver);
							if (shouldPrint)
								System.out.println("SWAP: " + occ + "<->" + leaver);
							changed = true;
							continue iterate;
						}
					}

					// A plain move needs a positive gain, room in the target and a current cluster
					// still above its minimum size.
					if (gain > 0 && to.cluster.canJoin(occ) && occ.currentCluster.cluster.canLeave(occ))
					{
						occ.currentCluster.cluster.removeDataPoint(occ);
						occ.currentCluster = occ.getClusterView(to.cluster);
						to.cluster.addDataPoint(occ);
						changed = true;
						if (shouldPrint)
							System.out.println("TRANSFER: " + occ + " TO: " + to.cluster.center);
						break;
					}
					else if (occ.currentCluster.cluster != occ.clusterViews.get(0).cluster && !occ.currentCluster.cluster.willLeave.contains(occ))
					{
						// If the point cannot move yet but is not in its nearest cluster, it marks
						// itself as leaving and reserves a place there, so a later swap or the
						// medoid choice can take it into account.
						occ.currentCluster.cluster.willLeave.add(occ);
						occ.clusterViews.get(0).cluster.reservations.add(occ);
						occ.reservation = occ.clusterViews.get(0).cluster;
						changed = true;
						if (shouldPrint)
							System.out.println("RESERVATION: " + occ + " AT: " + occ.clusterViews.get(0).cluster.center);
					}
				}
			}
			// A snapshot is saved after every round, so cancelling keeps the latest state.
			saveCurrentBestSolution();
			return changed;
		}

		private ClusteringResult currentBestSolution;

		/**
		 * Clones the clusters' member sets and the unclustered set, so later rounds cannot change
		 * the snapshot.
		 */
		private void saveCurrentBestSolution()
		{
			List<Cluster> copies = new ArrayList<>();
			for (Cluster cluster : clusters)
			{
				copies.add(cluster.clone());
			}
			Set<EgressAgent> occsCopy = new LinkedHashSet<>(unclusteredOccupants);
			currentBestSolution = new ClusteringResult(copies, occsCopy);
		}

		public ClusteringResult getCurrentBestSolution()
		{
			return currentBestSolution;
		}

		/**
		 * Both adds are forced because full clusters are the usual reason for a swap; the swap
		 * also clears each point's leave mark, its reservation at the other cluster and its own
		 * pending reservation.
		 */
		private void swap(DataPoint a, DataPoint b)
		{
			ClusterView aCurrView = a.currentCluster;
			ClusterView bCurrView = b.currentCluster;
			a.currentCluster = a.getClusterView(bCurrView.cluster);
			b.currentCluster = b.getClusterView(aCurrView.cluster);
			aCurrView.cluster.removeDataPoint(a);
			bCurrView.cluster.removeDataPoint(b);
			aCurrView.cluster.addDataPoint(b, true);
			bCurrView.cluster.addDataPoint(a, true);
			aCurrView.cluster.willLeave.remove(a);
			bCurrView.cluster.willLeave.remove(b);
			aCurrView.cluster.reservations.remove(b);
			bCurrView.cluster.reservations.remove(a);
			Consumer<DataPoint> reservationRemover = point ->
			{
				if (point.reservation != null)
				{
					point.reservation.reservations.remove(point);
					point.reservation = null;
				}
			};
			reservationRemover.accept(a);
			reservationRemover.accept(b);
		}

		/**
		 * Draws templates until the cluster target sizes cover all agents or 10 draws turn out too
		 * large for what is left. It then links seed agents to their points, optionally fills the
		 * distance cache, and assigns each point to its nearest cluster that still has room, or to
		 * a random one.
		 */
		private boolean initialize()
		{
			String msg = room != null ? String.format(Intl.intl("%s: Initializing movement groups"), room.getName()) : Intl.intl("Initializing movement groups");
			progress.setMessage(msg);
			int remainingAgents = agents.size();

			clusters = new ArrayList<>();

			Map<EgressAgent, Cluster> initCentroidMap = new HashMap<>();
			int numOfRetries = 0;
			// The retry count is never reset, so at most 10 failed draws are allowed in all.
			while (remainingAgents > 0 && numOfRetries < MAX_NUM_RETRIES)
			{
				progress.check();
				OccGroupTypeObj groupType = groupTemplates.getValue(rnd);
				OccGroupTypeObj.GroupCreationDataObj creationData = groupType.getGroupCreationData(rnd);
				ICurve c = creationData.prefNumberOfMembers;
				boolean smallerGroupsAllowed = creationData.allowSmallerGroups;
				ICurve minNumberOfMemebers = creationData.minNumberOfMembers;
				// Sizes are rounded samples of at least 1; the minimum size never exceeds the
				// preferred size, and equals it when smaller groups are not allowed. For example,
				// draws of 3.6 and 1.2 give a preferred size of 4 and a minimum of 1.
				int prefSize = (int) Math.round(c.getValue(rnd).get(Unit.ONE));
				prefSize = Math.max(prefSize, 1);
				int minSize = smallerGroupsAllowed ? Math.min((int) Math.round(minNumberOfMemebers.getValue(rnd).get(Unit.ONE)), prefSize) : prefSize;
				minSize = Math.max(minSize, 1);
				// A draw whose minimum exceeds the agents still left is a retry, not a cluster.
				if (remainingAgents < minSize)
				{
					numOfRetries++;
					continue;
				}
				// Each new cluster takes a random seed agent. Each cluster reduces the remaining
				// count by at least 1, so there are never more clusters than agents and the seed
				// list never runs empty.
				Cluster c1 = new Cluster(groupType, minSize, prefSize, creationData.profilePrefCounts, creationData.profileMinCounts, this, true);
				clusters.add(c1);
				initCentroidMap.put(c1.center.initCentroid, c1);
				// Subtracting the preferred size can leave a negative count. For example, 3 left
				// with a preferred size of 4 gives -1, and that ends the draws.
				remainingAgents -= prefSize;
			}
			if (clusters.isEmpty())
			{
				unclusteredOccupants.addAll(agents);
				return false;
			}

			// Points must be built after all clusters exist, because each point makes one view per
			// cluster as it is built.
			dataPoints = new ArrayList<>();
			for (EgressAgent agent : agents)
			{
				progress.check();
				DataPoint dp = new DataPoint(agent, this);
				// Links a seed agent to its point; path search distances need the center's point.
				dataPoints.add(dp);
				// assign init center to data point
				if (initCentroidMap.containsKey(agent))
					initCentroidMap.get(agent).center.dataPoint = dp;
			}

			// Prefills the path search cache in parallel only for large travel-distance runs.
			if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR))
				precomputeCache();

			// The points are re-sorted each pass so those with the clearest preference pick first.
			ArrayList<DataPoint> rest = new ArrayList<>(dataPoints);
			while (!rest.isEmpty())
			{
				progress.check();
				rest.sort(initComparator);
				ArrayList<DataPoint> assigned = new ArrayList<>();
				for (DataPoint occ : rest)
				{
					progress.check();
					// Points with no reachable cluster that has room are forced into a random
					// cluster.
					Cluster nearest = getNearestCluster(occ);
					boolean isRandom = false;
					if (nearest == null)
					{
						nearest = clusters.get(rnd.nextInt(clusters.size()));
						isRandom = true;
					}
					if (nearest.addDataPoint(occ, isRandom))
					{
						occ.currentCluster = occ.getClusterView(nearest);
						assigned.add(occ);
					}
				}
				rest.removeAll(assigned);
			}
			saveCurrentBestSolution();
			return true;
		}

		/**
		 * Runs a path search for every pair of an agent and a cluster seed on a pool with one
		 * thread per processor, then copies the results into the shared cache.
		 */
		private void precomputeCache()
		{
			Set<SearchPair<EgressAgent>> pairs = new HashSet<>();

			for (DataPoint p : dataPoints)
			{
				for (Cluster c : clusters)
				{
					pairs.add(new SearchPair<>(p.agent, c.center.dataPoint.agent));
				}
			}

			ExecutorService pool = null;
			try
			{
				pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

				Map<SearchPair<Point3d>, Future<Double>> resultMap = new HashMap<>();
				for (SearchPair<EgressAgent> pair : pairs)
				{
					progress.check();
					SearchPair<Point3d> locPair = new SearchPair<>(pair.v1.getLocation(), pair.v2.getLocation());
					Future<Double> result = pool.submit(() ->
					{
						// Searches with half the larger of the two diameters, the same search
						// distance used in distance().
						double searchDistance = 0.5 * Math.max(pair.v1.getProperty(OccProfile.PROP_DIAMETER).getValue(SI.METER), pair.v2.getProperty(OccProfile.PROP_DIAMETER).getValue(SI.METER));
						return getAStarDistance.apply(locPair, searchDistance);
					});
					resultMap.put(locPair, result);
				}
				for (Map.Entry<SearchPair<Point3d>, Future<Double>> entry : resultMap.entrySet())
				{
					progress.check();
					try
					{
						// A failed search only prints its trace; that pair is left out of the
						// cache and computed later when first needed.
						distanceCache.put(entry.getKey(), entry.getValue().get());
					}
					catch (InterruptedException | ExecutionException e)
					{
						e.printStackTrace();
					}
				}
			}
			finally
			{
				// Shuts the pool down even when a progress check throws on cancellation.
				if (pool != null)
					pool.shutdownNow();
			}
		}

		private void updateDistancesParallel()
		{
			infernoGetter.updateClusteringDistancesParallel(dataPoints);
		}

		/**
		 * Always uses path search distance to the center, whatever metric the clustering used.
		 * Each cluster drops members the center cannot reach; a cluster then below its minimum
		 * size is deleted and all its members become unclustered. Members beyond the preferred
		 * size are dropped farthest first.
		 */
		private void verifyClusters()
		{
			Set<Cluster> clustersToDelete = Collections.synchronizedSet(new HashSet<>());
			Function<Cluster, Boolean> verifyClusterFunction;
			verifyClusterFunction = c ->
			{
				// Mean centers have no point, so the first member stands in as the center.
				if (c.center.dataPoint == null)
					c.center.dataPoint = c.members.iterator().next();
				assert c.center.dataPoint != null;
				List<DataPoint> toRemove = null;
				for (DataPoint p : c.members)
				{
					if (p == c.center.dataPoint)
						continue;
					if (distance(p, c.center, DistanceMetric.ASTAR) == Double.POSITIVE_INFINITY)
					{
						if (toRemove == null)
							toRemove = new ArrayList<>();
						toRemove.add(p);
						unclusteredOccupants.add(p.agent);
					}
				}
				if (toRemove != null)
					c.members.removeAll(toRemove);
				if (c.members.size() < c.minSize)
				{
					for (DataPoint p : c.members)
					{
						unclusteredOccupants.add(p.agent);
					}
					return false;
				}
				// For example, with a preferred size of 3 and 5 members, the two with the largest
				// current distance are dropped.
				if (c.members.size() > c.prefSize)
				{
					List<DataPoint> sorted = new ArrayList<>(c.members);
					sorted.sort((a, b) -> (int) Math.signum(b.currentCluster.distance - a.currentCluster.distance));
					for (int i = 0; i < sorted.size() - c.prefSize; i++)
					{
						DataPoint removed = sorted.get(i);
						unclusteredOccupants.add(removed.agent);
						c.members.remove(removed);
					}
				}
				return true;
			};

			// With 300 or more clusters the checks are handed to the parallel helper, which is why
			// the result sets are synchronized.
			if (!(clusters.size() < PARALLEL_CLUSTER_COUNT))
			{
				infernoGetter.verifyClusters(clusters, verifyClusterFunction, clustersToDelete);
			}
			else
			{
				for (Cluster cluster : clusters)
				{
					if (!verifyClusterFunction.apply(cluster))
					{
						clustersToDelete.add(cluster);
					}
				}
			}
			clusters.removeAll(clustersToDelete);
		}

		/**
		 * Returns the closest cluster that still has room and a finite distance, or null if there
		 * is none.
		 */
		private Cluster getNearestCluster(DataPoint occ)
		{
			double minDist = Double.MAX_VALUE;
			Cluster nearest = null;
			for (Cluster c : clusters)
			{
				if (!c.canJoin(occ))
					continue;
				double dist = distance(occ, c.center);
				if (dist != Double.POSITIVE_INFINITY && dist < minDist)
				{
					minDist = dist;
					nearest = c;
				}
			}
			return nearest;
		}

		/**
		 * Penalized height moves the center so the vertical gap is scaled by the multiplier. For
		 * example, with the occupant at z 0, the center at z 3 and a multiplier of 5, the center
		 * moves to z 15.
		 */
		private double distance(DataPoint occ, ClusterCenter center, DistanceMetric overrideMetric)
		{
			switch (overrideMetric)
			{
				case EUCLIDEAN_PENALIZED_HEIGHT:
				{
					Point3d center2 = new Point3d(center.position);
					double heightDiff = center.position.z - occ.agent.getLocation().z;
					center2.z += ((heightMultiplier - 1) * heightDiff);
					return occ.agent.getLocation().distance(center2);
				}
				case EUCLIDEAN:
					return occ.agent.getLocation().distance(center.position);
				case ASTAR:
				{
					// An unreachable pair gets POSITIVE_INFINITY from getAStarDistance and is
					// cached too. The lock also covers the search itself, so threads asking for
					// uncached pairs wait for each other.
					final SearchPair<Point3d> locPair = new SearchPair<>(occ.agent.getLocation(), center.dataPoint.agent.getLocation());

					synchronized (distanceCache)
					{
						if (!distanceCache.containsKey(locPair))
						{
							double searchDistance = 0.5 * Math.max(occ.agent.getProfileProp(OccProfile.PROP_DIAMETER).getValue(SI.METER), center.dataPoint.agent.getProfileProp(OccProfile.PROP_DIAMETER).getValue(SI.METER));
							double computedDist = getAStarDistance.apply(locPair, searchDistance);
							distanceCache.put(locPair, computedDist);
						}
						return distanceCache.get(locPair);
					}
				}
				default:
					return occ.agent.getLocation().distance(center.position);
			}
		}

		private double distance(DataPoint occ, ClusterCenter center)
		{
			return distance(occ, center, distanceMetric);
		}

		private void printState(int iteration)
		{
			if (!shouldPrint)
				return;
			StringBuilder sb = new StringBuilder();
			sb.append(iteration).append(": ");
			for (Cluster c : clusters)
			{
				sb.append("[");
				boolean isFirst = true;
				for (DataPoint occ : c.members)
				{
					if (isFirst)
						isFirst = false;
					else
						sb.append(", ");
					sb.append(occ.toString());
				}
				sb.append("] ");
			}
			sb.append("\n Unclustered occupants:\n");
			for (EgressAgent occ : unclusteredOccupants)
			{
				sb.append(occ.getName() + ", ");
			}
			System.out.println(sb.toString());
		}

		/**
		 * Widens a curve's bounds to half-integer limits, so rounding a sample gives each whole
		 * number from min to max. For example, min 2 and max 5 become 1.5 and 5.5, and a min of
		 * 2.3 becomes 2.5. Constant curves are returned unchanged.
		 */
		private static ICurve discretizeCurve(ICurve curve)
		{
			if (curve == null)
				return null;
			if (curve instanceof ConstantCurve)
				return curve;
			// Discretize curve
			Unit unit = curve.getAvg().getUnit();
			double minVal = curve.getMin().get(unit);
			double maxVal = curve.getMax().get(unit);
			// Determine if the min value is a whole number
			final double dMin = minVal == Math.floor(minVal) ? minVal - 0.5 : Math.floor(minVal) + 0.5;
			final double dMax = Math.floor(maxVal) + 0.5;

			UnitDouble uMin = new UnitDouble(dMin, unit);
			UnitDouble uMax = new UnitDouble(dMax, unit);

			if (curve instanceof UniformCurve)
			{
				return new UniformCurve(uMin, uMax);
			}
			else if (curve instanceof StdNormCurve)
			{
				return new StdNormCurve(uMin, uMax, curve.getAvg(), ((StdNormCurve) curve).getStdDev());
			}
			else if (curve instanceof LogNormCurve)
			{
				return new LogNormCurve(uMin, uMax, curve.getAvg(), ((LogNormCurve) curve).getStDev());
			}
			else
				assert false;
			return null;
		}

		//comparators
		private final Function<DataPoint, Double> distFn = p ->
		{
			// Gives the nearest minus the farthest reachable cluster that has room; a more
			// negative value means a clearer preference. A point with no such cluster gets
			// MAX_VALUE minus -MAX_VALUE, which overflows to positive infinity and sorts last.
			double minimum_ = Double.MAX_VALUE;
			double maximum_ = -Double.MAX_VALUE;
			for (Cluster c : clusters)
			{
				if (!c.canJoin(p))
					continue;
				double dist = distance(p, c.center);
				if (dist == Double.POSITIVE_INFINITY)
					continue;
				if (dist < minimum_)
					minimum_ = dist;
				if (dist > maximum_)
					maximum_ = dist;
			}
			return minimum_ - maximum_;
		};

		private final Function<DataPoint, Double> currDeltaFn = p ->
		{
			double minimum__ = Double.MAX_VALUE;
			Cluster currentCluster = p.currentCluster.cluster;
			double currentDist = p.currentCluster.distance;
			for (Cluster c : clusters)
			{
				if (c == currentCluster)
					continue;
				double dist = distance(p, c.center);
				if (dist != Double.POSITIVE_INFINITY && dist < minimum__)
					minimum__ = dist;
			}
			// With no other reachable cluster the value is close to MAX_VALUE, which puts the
			// point last.
			return minimum__ - currentDist;
		};

		/**
		 * An empty path search result counts as positive infinity, meaning unreachable.
		 */
		private final BiFunction<SearchPair<Point3d>, Double, Double> getAStarDistance = (locPair, mD) -> infernoGetter.getAStarPathLength(locPair.v1, locPair.v2, mD, ASTAR_MAX_DIST_LIMIT, md).orElse(ASTAR_MAX_DIST);
		/**
		 * The sign of the difference decides the order, so ties and small differences compare as
		 * equal.
		 */
		private final Comparator<DataPoint> initComparator = (p1, p2) -> (int) Math.signum(distFn.apply(p1) - distFn.apply(p2));
		private final Comparator<DataPoint> currDeltaComparator = (p1, p2) -> (int) Math.signum(currDeltaFn.apply(p1) - currDeltaFn.apply(p2));

		//classes
		public static class Cluster
		{
			/**
			 * minSize limits how small the cluster may shrink and prefSize how large it may grow.
			 * willLeave holds members that want to move out, and reservations holds outside points
			 * waiting to join.
			 */
			private int minSize, prefSize;
			private SizeConstrainedKMeans kmeans;
			private Set<DataPoint> members, willLeave, reservations;
			ClusterCenter center;
			public final OccGroupTypeObj groupTemplate;
			public final Map<OccProfile, Integer> profilePrefCounts;
			private Map<OccProfile, Integer> profileMinCounts;

			public Cluster(OccGroupTypeObj groupTemplate, int minSize, int prefSize, Map<OccProfile, Integer> profilePrefCounts, Map<OccProfile, Integer> profileMinCounts, SizeConstrainedKMeans kmeans, boolean addCenter)
			{
				this.groupTemplate = groupTemplate;
				this.minSize = minSize;
				this.prefSize = prefSize;
				this.profilePrefCounts = profilePrefCounts;
				this.profileMinCounts = profileMinCounts;
				this.kmeans = kmeans;
				this.members = new LinkedHashSet<>();
				willLeave = new LinkedHashSet<>();
				reservations = new LinkedHashSet<>();
				// Pick a random initial center
				if (addCenter)
					initCenter();
			}

			public int getSize()
			{
				return members.size();
			}

			public void updateCenter()
			{
				switch (kmeans.algorithm)
				{
					case K_MEANS:
						center = updateCenterMean();
						break;
					case K_MEDOIDS:
						center = updateCenterMedoid();
						break;
				}
			}

			private ClusterCenter updateCenterMean()
			{
				Point3d newCenter = new Point3d();
				for (DataPoint occ : members)
				{
					newCenter.add(occ.agent.getLocation());
				}
				newCenter.scale(1.0d / members.size());
				return new ClusterCenter(newCenter);
			}

			/**
			 * Tries each member as center and keeps the one with the smallest sum of distances to
			 * the other members and scaled distances to reserving points. If no sum is below
			 * MAX_VALUE it falls back to the first member, and an empty cluster gets null.
			 */
			private ClusterCenter updateCenterMedoid()
			{
				double minSumDist = Double.MAX_VALUE;
				ClusterCenter newCenter = null;
				ArrayList<DataPoint> reservations = new ArrayList<>(this.reservations);
				// Sorts the reservations from farthest to nearest, so the first one sets the scale
				// in getInClusterDistance.
				reservations.sort((data1, data2) -> (int) Math.signum(data2.getClusterView(Cluster.this).distance - data1.getClusterView(Cluster.this).distance));
				for (DataPoint occ : members)
				{
					ClusterCenter tempCenter = new ClusterCenter(occ);
					double distanceSum = getInClusterDistance(tempCenter, reservations);
					if (distanceSum < minSumDist)
					{
						minSumDist = distanceSum;
						newCenter = tempCenter;
					}
				}
				if (newCenter == null)
				{
					if (members.isEmpty())
						return null;
					return new ClusterCenter(members.iterator().next());
				}
				return newCenter;
			}

			private double getInClusterDistance(ClusterCenter tempCenter, List<DataPoint> reservations)
			{
				double distanceSum = 0;
				for (DataPoint occ2 : members)
				{
					if (occ2 == tempCenter.dataPoint)
						continue;
					double distance = kmeans.distance(occ2, tempCenter);
					distanceSum += distance;
				}
				if (!reservations.isEmpty())
				{
					// Each reservation is weighted by its distance divided by the farthest one's.
					// For example, reservations at 10 and 5 count with weights 1 and 0.5.
					double cd = reservations.get(0).getClusterView(Cluster.this).distance;
					for (DataPoint p : reservations)
					{
						double cd2 = p.getClusterView(Cluster.this).distance;
						double scale = cd2 / cd;
						double distance = kmeans.distance(p, tempCenter);
						distanceSum += (scale * distance);
					}
				}
				return distanceSum;
			}

			/**
			 * Only the member count matters; the point argument is not used.
			 */
			public boolean canJoin(DataPoint occ)
			{
				return members.size() < prefSize;
			}

			public boolean canLeave(DataPoint occ)
			{
				return members.size() > minSize;
			}

			public boolean canSwap(DataPoint out, DataPoint in)
			{
				return true;
			}

			public boolean addDataPoint(DataPoint occ)
			{
				return addDataPoint(occ, false);
			}

			/**
			 * A forced add skips the capacity check; a joining point always gives up its
			 * reservation here.
			 */
			public boolean addDataPoint(DataPoint occ, boolean forceAdd)
			{
				if (!forceAdd && !canJoin(occ))
					return false;
				members.add(occ);
				reservations.remove(occ);
				return true;
			}

			public void removeDataPoint(DataPoint occ)
			{
				members.remove(occ);
				willLeave.remove(occ);
			}

			private void initCenter()
			{
				// Removing the seed from the shared list means no two clusters start from the same
				// agent.
				final EgressAgent initCenter = kmeans.initCenters.remove(kmeans.rnd.nextInt(kmeans.initCenters.size()));
				center = new ClusterCenter(initCenter);
			}

			/**
			 * Returns an identity-based set of agents in member order; assignProfiles depends on
			 * this order.
			 */
			public Set<EgressAgent> getMembers()
			{
				final Set<EgressAgent> occs = new LinkedIdentityHashSet();
				for (DataPoint point : members)
				{
					if (point.agent != null)
						occs.add(point.agent);
				}
				return occs;
			}

			public int getMinSize()
			{
				return minSize;
			}

			public int getPrefSize()
			{
				return prefSize;
			}

			/**
			 * The copy shares the template and profile maps but has its own member set; it has no
			 * center and no leave or reservation marks.
			 */
			@Override
			public Cluster clone()
			{
				Cluster copy = new Cluster(groupTemplate, minSize, prefSize, profilePrefCounts, profileMinCounts, kmeans, false);
				copy.members = new LinkedHashSet<>(members);
				return copy;
			}
		}

		//Data point holds agent, cluster affiliations, supposed distances from the fixed points of neighboring clusters
		public static class DataPoint
		{
			/**
			 * The cluster where this point holds a reservation, or null if it holds none.
			 */
			public Cluster reservation;
			final EgressAgent agent;
			private final SizeConstrainedKMeans kmeans;
			private final List<ClusterView> clusterViews;
			private final Map<Cluster, ClusterView> clusterMap;
			private ClusterView currentCluster;

			/**
			 * Makes one view per existing cluster; clusters added later have no view in this
			 * point.
			 */
			public DataPoint(EgressAgent agent, SizeConstrainedKMeans kmeans)
			{
				assert agent != null;
				this.agent = agent;
				this.kmeans = kmeans;
				this.clusterViews = new ArrayList<>();
				Map<Cluster, ClusterView> map = new HashMap<>();
				for (Cluster cluster : this.kmeans.clusters)
				{
					ClusterView cv = new ClusterView(cluster);
					clusterViews.add(cv);
					map.put(cluster, cv);
				}
				clusterMap = Collections.unmodifiableMap(map);
			}

			public ClusterView getClusterView(Cluster cluster)
			{
				return clusterMap.get(cluster);
			}

			/**
			 * Gain is the current distance minus the target's. For example, 8 and 5 give 3. As a
			 * reservant, a target with a single member counts as distance 0.
			 */
			public double gain(ClusterView to, boolean isAsReservant)
			{
				double from = this.currentCluster.distance;
				double to_ = to.distance;
				if (isAsReservant && to.cluster.members.size() == 1)
					to_ = 0;
				return from - to_;
			}

			/**
			 * A cluster without a center is treated as MAX_VALUE away.
			 */
			public void updateDistances()
			{
				for (ClusterView cv : clusterViews)
				{
					kmeans.progress.check();
					cv.distance = cv.cluster.center != null ? kmeans.distance(this, cv.cluster.center) : Double.MAX_VALUE;
				}
				clusterViews.sort((a, b) -> Double.compare(a.distance, b.distance));
			}

			@Override
			public String toString()
			{
				return agent.getName();
			}
		}

		/**
		 * Built from a member for medoids, from a position for means, or from a seed agent at
		 * start-up, whose point is linked later in initialize.
		 */
		static class ClusterCenter
		{
			public Point3d position;
			public DataPoint dataPoint;
			private EgressAgent initCentroid;

			public ClusterCenter(DataPoint dataPoint)
			{
				position = dataPoint.agent.getLocation();
				this.dataPoint = dataPoint;
			}

			public ClusterCenter(Point3d position)
			{
				this.position = position;
			}

			public ClusterCenter(EgressAgent initCentroid)
			{
				this.initCentroid = initCentroid;
				position = this.initCentroid.getLocation();
			}

			@Override
			public String toString()
			{
				return dataPoint != null ? dataPoint.toString() : position.toString();
			}
		}

		/**
		 * One point's cached distance to one cluster.
		 */
		private static class ClusterView
		{
			public double distance;
			private final Cluster cluster;

			public ClusterView(Cluster cluster)
			{
				this.cluster = cluster;
			}
		}

		public static class SearchPair<T>
		{
			private final T v1;
			private final T v2;

			public SearchPair(T v1, T v2)
			{
				this.v1 = v1;
				this.v2 = v2;
			}

			// Do an unordered comparison, i.e. if either (v1 equals that.v1 and v2 equals that.v2) or (v1 equals that.v2 and v2 equals that.v1)
			@Override
			public int hashCode()
			{
				// The sum of the two hashes is symmetric, so reversed pairs hash alike, as the
				// unordered equality needs.
				return v1.hashCode() + v2.hashCode();
			}

			@Override
			public boolean equals(Object o)
			{
				if (!(o instanceof SearchPair))
					return false;

				SearchPair p = (SearchPair) o;
				// For example, the pair (a, b) equals (b, a).
				return (v1.equals(p.v1) && v2.equals(p.v2)) || (v1.equals(p.v2) && v2.equals(p.v1));
			}
		}

		/**
		 * Holds the clusters and the unclustered agents as passed in, with no copy made.
		 */
		public static class ClusteringResult
		{
			public final List<Cluster> clusters;
			public final Set<EgressAgent> unClusteredOccs;

			public ClusteringResult(List<Cluster> clusters, Set<EgressAgent> unClusteredOccs)
			{
				this.clusters = clusters;
				this.unClusteredOccs = unClusteredOccs;
			}
		}

		private enum DistanceMetric
		{
			EUCLIDEAN,
			EUCLIDEAN_PENALIZED_HEIGHT,
			ASTAR
		}

		private enum Algorithm
		{
			K_MEANS,
			K_MEDOIDS
		}
	}
}
