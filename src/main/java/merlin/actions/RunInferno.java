/*
 * Runs an egress simulation from the GUI. The instance run opens a RunSimDlg and echoes System.out
 * and System.err into its log. It then calls prepareEngine, which checks the model, saves it if
 * needed, writes the input files and builds an Engine under a read lock. The static run executes
 * that engine on its own thread: the engine's output streams are piped to the dialog, progress
 * reaches it through RunSimDlgUpdater, and Responder turns the dialog's buttons into engine calls.
 * validate checks that destinations can be reached by sending getUnreachable tasks to a thread
 * pool, one task per (component, destination) pair, and reads the results back in submission
 * order.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.Param;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.gui.RunSimDlg;
import merlin.util.Dependencies;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Global;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class RunInferno extends AMerlinOp
{
 /**
  * Shared toolbar/menu icon, also reused by UI_HOOK_RUN.
  */
 public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");

 /**
  * Menu hook for a normal run; its op passes debug=false through to prepareEngine.
  */
 public static final UIHook UI_HOOK_RUN =
  new UIHook(new RunInferno(false), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);
 /**
  * Menu hook for a debug run, which builds the engine's Param with the debug flag set.
  */
 public static final UIHook UI_HOOK_DEBUG =
  new UIHook(new RunInferno(true), Intl.intl("&Debug Simulation...,-,Debug Simulation"), null);
 /**
  * Number of static run calls in progress: it goes up on entry and down in that method's finally
  * block, so a thrown exception still decrements it.
  */
 public static AtomicInteger COUNT = new AtomicInteger(0);

 /**
  * True to close the dialog as soon as the simulation finishes.
  */
 public static boolean d_closeOnFinish = false;

 /**
  * Forwarded to prepareEngine and from there to InfernoUtil.mkInfernoParam.
  */
 private final boolean d_debug;

 public RunInferno(boolean debug)
  {
   d_debug = debug;
  }

 /**
  * Shows the dialog, prepares the engine on the calling thread with console output echoed to the
  * dialog, then hands the engine to the static run on a new thread.
  */
 public void run(final MerlinApp app,final MerlinData data)
  {
   final JFrame ac = app.getActiveFrame();
   final RunSimDlg dlg = new RunSimDlg(ac);
   dlg.beginWaitCursor();
   // Passed to prepareEngine as invokeBeforeReadLock. The dialog therefore opens after the quick
   // checks, the optional save and the overwrite prompt, but before the thorough validation.
   Runnable doModeless = new Runnable() { public void run() { dlg.doModeless(); } };
   final InfernoData id;

   try
    {
     //redirect stdout and stderr to the sim dialog log
     final PrintStream origStdout = System.out;
     final PrintStream origStderr = System.err;

     // Each echo stream wraps the current console stream, so text still reaches the console while
     // every completed line is also copied to the dialog log.
     final RunDlgEchoStream logStdout = new RunDlgEchoStream(origStdout,dlg);
     final RunDlgEchoStream logStderr = new RunDlgEchoStream(origStderr,dlg);

     System.setOut(new PrintStream(logStdout));
     System.setErr(new PrintStream(logStderr));
     id = prepareEngine(app,data,doModeless,d_debug);

     // prepareEngine returns null only when building the Engine hit a FileNotFoundException, which
     // it has already reported.
     if (id==null) return; //error occurred and was logged

     // Puts back the original console streams kept in each echo stream's out field, once the
     // engine exists.
     System.setOut(logStdout.out);
     System.setErr(logStderr.out);

     dlg.setTitleFromPath(id.filename);
    }
   catch(CancelledException ce)
    {
     dlg.setVisible(false);
     return;
    }
   finally
    {
     // Runs on every exit path, including the early null return.
     dlg.endWaitCursor();
    }

   //Run the sim in a separate thread so that the main thread can keep the GUI alive
   new Thread(new Runnable() { public void run() {RunInferno.run(dlg,id.filename,id.dir,id.engine);}}).start();
  }

 /**
  * Get all the faces of intersection between <code>occ</code> and <code>box</code>.
  */
 private static void getRoomFaces(final AABox box,final IEgressOccupiable occ,final Consumer<Face> handler)
  {
   //group id given to the faces added for the box
   final int[] roomGroups = new int[]{10463731};
   // True for any group other than the marker group given to the box's faces, so the checks below
   // only see faces that belong to the room model.
   final IntPredicate checkRoomGroup = group -> group!=roomGroups[0];

   // The model is cloned first so that adding the box faces never changes the room's own model.
   try
    {
     Model m;

     //clone full model
     m = (Model)occ.getModel().clone();

     // For each polygon, create a plane equation defining that face.
     // Add plane and box vertices to retessellate the model.
     // Make a copy of the original model before we do that.
     int roomGroup = roomGroups[0];
     // Each of the box's faces must be inserted. If one gives no plane or is rejected by
     // addPolygonFace, the method returns without reporting any face.
     boolean retess = true;

     for(Point3d[] poly:box.getFaces())
      {
       // The second argument to simplePolygonPlane is passed as true.
       Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly),true);

       //add plane to model replacement mesh for pierced faces
       if (plane==null || !m.addPolygonFace(plane,new Point3d[][]{poly},roomGroups,Collections.nCopies(4,roomGroups)))
        {
         retess = false;
         break;
        }
      }

     if (!retess) return;

     // Identity set, because one face can border several edges of the box; without it the handler
     // could be called more than once for the same face.
     Set<Face> facesWalked = new IdentityHashSet<>();

     //loop through all edges of the new face
     for(Edge e:m.getEdges(roomGroup))
      {
       // The loop walks the faces next to each edge that carries the box's marker group, i.e.
       // edges created where the box cut the model.
       for(Face f:e.faces)
        {
         //already walked
         if (!facesWalked.add(f)) continue;

         //if not a different group than being analyzed
         if (!NmtUtil.testGroups(f.groups,checkRoomGroup)) continue;

         // Takes one interior point of the face; the face counts as inside the room region only if
         // that point lies within the box, with a tolerance of 1e-6.
         Point3d pt = m.findPointInFace(f);

         //if the detected point is in the box
         if (pt==null || !box.contains(pt,1e-6)) continue;

         // A CancellationException thrown by the handler is passed through so callers can stop
         // after the first hit. Any other Throwable is printed and swallowed, leaving only the
         // faces reported so far.
         handler.accept(f);
        }
      }
    }
   catch(CancellationException ce) { throw ce; }
   catch(Throwable t) { t.printStackTrace(); }
  }

 /**
  * Get all the line segs of intersection between <code>occ</code> and <code>box</code>.
  *
  * The line segs of box are omitted.
  */
 private static void getRoomLineSegs(final AABox box,final IEgressOccupiable occ,final Consumer<Edge> han)
  {
   //group id given to the faces added for the box
   final int[] roomGroups = new int[]{10463731};
   // Same cloning and face insertion as getRoomFaces, but here a failed box face is skipped
   // instead of ending the whole search.
   try
    {
     Model m;

     //clone full model
     m = (Model)occ.getModel().clone();

     // For each polygon, create a plane equation defining that face.
     // Add plane and box vertices to retessellate the model.
     // Make a copy of the original model before we do that.
     boolean atLeastOnePlaneAdded = false;

     // atLeastOnePlaneAdded becomes true as soon as any one box face is inserted; if none is,
     // nothing is reported.
     for(Point3d[] poly:box.getFaces())
      {
       Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly),true);

       //add plane to model replacement mesh for pierced faces
       atLeastOnePlaneAdded |= plane!=null && m.addPolygonFace(plane,new Point3d[][]{poly},roomGroups,Collections.nCopies(4,roomGroups));
      }

     if (!atLeastOnePlaneAdded) return;

     // An edge is reported only if it also has a group other than the box marker, so edges that
     // belong to the box alone are left out.
     IntPredicate checkRoomGroup = group -> group!=roomGroups[0];

     //loop through all edges, reporting line segs on AABox
     for(Edge e:m.getEdges(roomGroups[0]))
      {
       //if not a different group than being analyzed
       if (!NmtUtil.testGroups(e.groups,checkRoomGroup)) continue;

       // The handler may throw CancellationException to stop early; that is rethrown, while other
       // errors are printed and end the search.
       han.accept(e);
      }
    }
   catch(CancellationException ce) { throw ce; }
   catch(Throwable t) { t.printStackTrace(); }
  }

 /**
  * True when both width and depth are non-zero within 1e-6; height is not checked. A box that is
  * flat in width or depth, such as a point or a line, returns false.
  */
 private static boolean isArea(final AABox p)
  {
   return !theUtil.eq0(p.getWidth(),1e-6) && !theUtil.eq0(p.getDepth(),1e-6);
  }

 /**
  * Stops at the first reported face: the handler sets the flag and throws CancellationException,
  * which getRoomFaces rethrows and this method catches.
  */
 private static boolean testAABoxPartiallyContainsRoom(final AABox p,final IEgressOccupiable r)
  {
   final boolean[] result = new boolean[]{false};

   try
    {
     RunInferno.getRoomFaces(p,r,new Consumer<Face>() { public void accept(Face f) { result[0]=true; throw new CancellationException(); } });
    }
   catch(CancellationException ce) { }

   return result[0];
  }

 /**
  * Same early-exit pattern as testAABoxPartiallyContainsRoom, using intersection edges instead of
  * faces.
  */
 private static boolean testAABoxIntersectsRoom(final AABox p,final IEgressOccupiable r)
  {
   final boolean[] result = new boolean[]{false};

   try
    {
     RunInferno.getRoomLineSegs(p,r,new Consumer<Edge>() { public void accept(Edge e) { result[0]=true; throw new CancellationException(); } });
    }
   catch(CancellationException ce) { }

   return result[0];
  }

 /**
  * Validate everything not a simple check.
  *
  * Validate all destinations are reachable.
  */
 private static List<SimError> validate(final MerlinData data) throws CancelledException
  {
   // Errors are appended in the order the checks run: the missing-exit checks first, then invalid
   // destinations, then unreachable results.
   final ArrayList<SimError> ret = new ArrayList<>();
   // Checks return null for "no problem", so this collector ignores nulls.
   final Consumer<SimError> consider = new Consumer<SimError>() { public void accept(SimError err) { if (err!=null) ret.add(err); } };

   // looks for at least one enabled exit
   if (theUtil.filter(data.getAllExits(),c -> !(c instanceof AEgressComp) || ((AEgressComp)c).isEnabled()).isEmpty())
    {
     // Shared by agents and occupant sources, so a behavior used many times is checked at most
     // once and yields at most one error.
     final IdentityHashSet<Behavior> visited = new IdentityHashSet<>();
     final Function<Behavior,SimError> checkForGotoExits = new Function<Behavior,SimError>()
      {
       // Reports the first GotoExits command, anywhere inside the behavior, for which isGotoAny is
       // true.
       public SimError apply(final Behavior b)
        {
         if (visited.add(b))
          {
           Collection<GotoExits> gotoCmds = b.deepFlatten(GotoExits.class);
           Optional<GotoExits> failedCmd = gotoCmds.stream().filter(GotoExits::isGotoAny).findFirst();
           if (failedCmd.isPresent())
            return new SimError(SimError.Level.CRITICAL,Intl.intl("Simulation requires at least one exit door."),Intl.intl("Create at least one exit door."),failedCmd.get());
          }

         return null;
        }
      };

     for(Iterator i=data.agents.flatten(EgressAgent.class).iterator();i.hasNext();)
      {
       EgressAgent agent = (EgressAgent)i.next();
       consider.accept(checkForGotoExits.apply(agent.getBehavior()));
      }

     for(Iterator i=data.occSources.flatten(OccSourceObj.class).iterator();i.hasNext();)
      {
       OccSourceObj occSource = (OccSourceObj)i.next();
       // The behavior distribution is read as its distinct values in a list.
       List<Behavior> bs = occSource.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
       for(Iterator<Behavior> j=bs.iterator();j.hasNext();)
        {
         Behavior b = j.next();
         consider.accept(checkForGotoExits.apply(b));
        }
      }
    }

   // Collected before any reachability job is started; used below to check each agent's first
   // destination.
   final Collection<EgressAgent> agents = data.agents.getDeepMembers(EgressAgent.class);
   // Pool sized from the engine's processor thread count. It is shut down in the finally block
   // even if a check throws.
   ExecutorService exe = Executors.newFixedThreadPool(Engine.getNumProcThreads());

   try
    {
     // Removes duplicate work: two agents in the same room with the same first destination share
     // one Future.
     HashMap<Pair<IEgressComp,IDestination>,Future<IUnreachable>> submitted = new HashMap<>();
     // Holds one entry for every request, so each requesting object still receives its own error
     // even when the Future is shared.
     final List<Pair<IMerlinObj,Future<IUnreachable>>> jobs = new ArrayList<>();
     // The task asks the destination for its unreachability result, starting from the component.
     final Function<Pair<IEgressComp,IDestination>,Future<IUnreachable>> submit = new Function<Pair<IEgressComp,IDestination>,Future<IUnreachable>>() { public Future<IUnreachable> apply(final Pair<IEgressComp,IDestination> k) { return exe.submit(new Callable<IUnreachable>() { public IUnreachable call() throws Exception { return k.v2.getUnreachable(k.v1); } }); } };
     // Fetches or starts the task for the (component, destination) pair, then records it against
     // the object that will own any error.
     final Consumer<Tuple3<IMerlinObj,IEgressComp,IDestination>> submitVal = new Consumer<Tuple3<IMerlinObj,IEgressComp,IDestination>>() { public void accept(Tuple3<IMerlinObj,IEgressComp,IDestination> t) { Future<IUnreachable> f = submitted.computeIfAbsent(new Pair<>(t.v2,t.v3),submit); jobs.add(new Pair<>(t.v1,f)); } };

     // Identity keys with insertion order; each behavior maps to its destination actions in member
     // order.
     LinkedIdentityHashMap<Behavior,List<Pair<IDestinationAction,IDestination>>> behaviorDestinations = new LinkedIdentityHashMap<>();

     //build list of all destinations, in order
     for(Iterator<Behavior> i=Dependencies.getObjReferences(data,Behavior.class,Predicates.alwaysTrue()).iterator();i.hasNext();)
      {
       // Every behavior referenced anywhere in the model is listed, including ones that no agent
       // uses.
       Behavior behavior = i.next();
       List<Pair<IDestinationAction,IDestination>> actions = new ArrayList<>();

       //flatten down behaviors, building list
       for(IDestinationAction action:behavior.getMembers(IDestinationAction.class))
        {
         // One pair is stored for each IDestinationAction member, even when its destination is
         // null.
         IDestination dest = action.getDestination();
         actions.add(new Pair<>(action,dest));
        }

       //check every action before the last one against the next destination
       for(int i2=0;i2<actions.size()-1;++i2)
        {
         // Each destination except the last is checked against the one after it. For actions A, B,
         // C the pairs are A's exits to B and B's exits to C.
         Pair<IDestinationAction,IDestination> p = actions.get(i2);
         Collection<IEgressComp> exitComps;

         // If a destination cannot list its exit components, checking of this behavior stops; the
         // actions gathered so far are still saved below.
         try
          { exitComps = p.v2.getExitComponents(); }
         catch(Exception e) { break; }

         // A destination with no exit components is a critical error on the behavior, and no
         // reachability task is started for it.
         if (exitComps.isEmpty())
          {
           consider.accept(new SimError(SimError.Level.CRITICAL,Intl.intl("Invalid destination."),"",behavior));
          }
         else
          {
           Pair<IDestinationAction,IDestination> p2 = actions.get(i2+1);

           for(IEgressComp c:exitComps)
            {
             // Errors are attached to the action when it is a model object itself, otherwise to
             // its behavior.
             IMerlinObj mo = (p.v1 instanceof IMerlinObj) ? (IMerlinObj)p.v1 : behavior;
             submitVal.accept(new Tuple3<>(mo,c,p2.v2));
            }
          }
        }

       //save
       behaviorDestinations.put(behavior,actions);
      }

     //check each agent
     for(EgressAgent a:agents)
      {
       // Disabled agents are not checked.
       if (!a.isEnabled()) continue;

       // The agent's room is the starting component for its first destination.
       IEgressOccupiable startRoom = a.getRoom();
       List<Pair<IDestinationAction,IDestination>> actions = behaviorDestinations.get(a.getBehavior());

       // A behavior with no destination actions has nothing to reach.
       if (actions.isEmpty()) continue;

       // Only the first destination is checked from the start room; later legs were queued above,
       // per behavior.
       IDestination d = actions.get(0).v2;
       submitVal.accept(new Tuple3<>(a,startRoom,d));
      }

     //check occ sources
     TriConsumer<IMerlinObj,IEgressComp,Collection<Behavior>> onBeh = new TriConsumer<IMerlinObj,IEgressComp,Collection<Behavior>>()
      {
       // Queues one check per behavior with destinations, from the given start component to that
       // behavior's first destination.
       public void accept(IMerlinObj a,IEgressComp startRoom,Collection<Behavior> bb)
        {
         for(Behavior b:bb)
          {
           List<Pair<IDestinationAction,IDestination>> actions = behaviorDestinations.get(b);

           if (actions.isEmpty()) continue;

           IDestination d = actions.get(0).v2;
           submitVal.accept(new Tuple3<>(a,startRoom,d));
          }
        }
      };

     for(OccSourceObj occs:data.occSources.flatten(OccSourceObj.class))
      {
       // Disabled occupant sources are skipped.
       if (!occs.isEnabled()) continue;

       // A source tied to a component is checked from that component alone.
       IEgressComp room = occs.getComponent();
       Collection<Behavior> bb = occs.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);

       // The continue skips the spatial search used for sources that are placed by geometry.
       if (room!=null) { onBeh.accept(occs,room,bb); continue; }

       //check all candidate rooms at occs position
       AABox p = occs.getGeom().getBoundingBox(new AABox());

       // Only hits that can hold occupants and allow them are considered.
       IResult<IDisplayableGeomSrc> foundHan = (r,cn) ->
        {
         if (r instanceof IEgressOccupiable && ((IEgressOccupiable)r).getOccupantsAllowed())
          {
           IEgressOccupiable occ = (IEgressOccupiable)r;
           // Depends only on the source's box, so the same test is applied to every room found.
           boolean isArea = RunInferno.isArea(p);

           //for areas, alert everyone that the area intersects a room
           //for all others, alert only if an edge penetrates
           if (isArea && RunInferno.testAABoxPartiallyContainsRoom(p,occ) || !isArea && RunInferno.testAABoxIntersectsRoom(p,occ))
            onBeh.accept(occs,occ,bb);
          }
        };

       // Searches the model locator for geometry within the source's bounding box, with a
       // tolerance of 1e-6; foundHan is called for each hit.
       data.geomLocation.getLocator().find(new AABoxTest(p,1e-6),foundHan,1);
      }

     //report all failures to the user
     for(Pair<IMerlinObj,Future<IUnreachable>> p:jobs)
      {
       // get blocks until the task is done, so errors come out in job order whatever order the
       // tasks finish in.
       try
        {
         // A null result means the destination is reachable; otherwise the error is built for the
         // object that asked.
         IUnreachable ur = p.v2.get();
         if (ur!=null) consider.accept(ur.getError(p.v1));
        }
       catch(ExecutionException ee)
        { throw new RuntimeException(ee.getCause()); }
       catch(InterruptedException ie) { }
      }
    }
   finally
    {
     // Also cancels tasks still waiting in the queue when the loop above exits early by throwing.
     try { exe.shutdownNow(); } catch(Throwable t) { t.printStackTrace(); }
    }

   return ret;
  }

 /**
  * Quickly check model for simple errors.
  *
  * Also checks that the FDS output data can be read when FDS integration is enabled.
  *
  * @exception CancelledException The model has errors or the user chose not to continue.
  */
 public static void quickCheckForErrors(final MerlinApp app,final MerlinData data) throws CancelledException
  {
   // checks built into the sim
   Collection<SimError> errors = EntryPointFactory.get(data).tvEntryPoint.getErrors(data,data);

   // With no errors, only the FDS file check below remains.
   if (!errors.isEmpty())
    {
     // Starting at MODERATE means any set without a CRITICAL error goes down the warning path.
     SimError.Level maxLevel = SimError.Level.MODERATE;

     for(SimError e:errors)
      {
       if (e.level.severity>maxLevel.severity)
        maxLevel = e.level;
      }

     // Critical errors always stop the run; warnings let the user choose.
     if (maxLevel==SimError.Level.CRITICAL)
      {
       String msg = Intl.intl("The model contains errors.  Expand the tree on the left to identify the errors.");
       JOptionPane.showMessageDialog(app.getActiveFrame(),msg,Intl.intl("Model Errors"),JOptionPane.ERROR_MESSAGE);
       throw CancelledException.INSTANCE;
      }
     else //warnings
      {
       String msg = Intl.intl("The model contains warnings.  Expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?");
       // Any answer other than Yes, including closing the dialog, cancels.
       if (JOptionPane.showConfirmDialog(app.getActiveFrame(),msg,Intl.intl("Model Problems"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)
        throw CancelledException.INSTANCE;
      }
    }

   // The FDS output file must exist and be readable before the run can continue.
   if (data.simParams.smvDataEnable)
    {
     File fdsFile = new File(data.simParams.smvDataFileName);

     if (!fdsFile.exists() || !fdsFile.canRead())
      {
       String msg = "FDS integration is enabled, but FDS output data not found:\n" + data.simParams.smvDataFileName + "\n\nDisable FDS integration to continue.";
       msg = Intl.intl(msg);
       JOptionPane.showMessageDialog(app.getActiveFrame(),msg,Intl.intl("Model Error"),JOptionPane.ERROR_MESSAGE);
       throw CancelledException.INSTANCE;
      }
    }
  }

 /**
  * Runs the slower validate checks and shows a dialog only if they found something.
  */
 public static void thoroughCheckForErrors(final MerlinApp app,final MerlinData data) throws CancelledException
  {
   List<SimError> errors = validate(data);
   if (errors.isEmpty()) return;
   validateErrors(app,data,errors);
  }

 private static void validateErrors(final MerlinApp app,final MerlinData data,final Collection<? extends SimError> errors) throws CancelledException
  {
   // Nothing to show; the run continues.
   if (errors.isEmpty()) return;

   Collection<SimError> errors2 = theUtil.filter(errors,e -> e.level==SimError.Level.CRITICAL);
   Collection<SimError> errors3 = theUtil.filter(errors,e -> e.level==SimError.Level.MODERATE);

   // Critical errors are shown if there are any; otherwise only MODERATE ones are. Other levels
   // are never listed.
   Collection<SimError> errorsShown = !errors2.isEmpty() ? errors2 : errors3;

   // Columns 0 to 2 of each SimError are shown as message, fix and components.
   WarningReport report = new WarningReport(SimError.class,new int[]{0,1,2},new String[]{Intl.intl("Message"),Intl.intl("How to Fix"),Intl.intl("Components")},0);
   for(SimError err:errorsShown) report.addWarning(err);

   //button ids used by the dialog
   final int investigateButton = 2;
   // Ids of the dialog's buttons. investigateButton and maskInv are always requested; buttons 1
   // and 8 are added only when there are no critical errors.
   final int maskInv = 16;

   // Shown without blocking the caller; the secondary loop below gives the modal behaviour.
   WarningDlg md =
    new WarningDlg(app.getActiveFrame(),
      !errors2.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings"),
      !errors2.isEmpty() ? Intl.intl("The following errors must be fixed before continuing.") : Intl.intl("The following issues might cause problems with the simulation. What would you like to do?"),
      report,
      !errors2.isEmpty() ? investigateButton|maskInv : (investigateButton|1|8|maskInv),
      !errors2.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);

   // Kept hidden until the user enters investigate mode.
   final JButton sv = new JButton(Intl.intl("Show Selected Objects"));
   sv.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));
   final Consumer<List<IMerlinObj>> setSelForObjs =
    new Consumer<List<IMerlinObj>>()
     {
      public void accept(List<IMerlinObj> objs)
       {
        // Changes the selection inside a write lock on the model.
        UIHook.run(sv,"Select Warning Objects",new AMerlinOp() { public void run(MerlinApp app,MerlinData data) { data.beginWrite(); try { data.selection.set(objs); } finally { data.endWrite(); } } },0);
       }
     };

   sv.addActionListener(
    new ActionListener()
     {
      public void actionPerformed(final ActionEvent e)
       {
        // Gathers every cause object of the selected rows, duplicates included, and warns when
        // there are no rows or no objects.
        List<SimError> se = md.getSelectedWarnings();
        if (se.isEmpty()) { JOptionPane.showMessageDialog(md,Intl.intl("Select at least one row first."),Intl.intl("Select a Row"),JOptionPane.WARNING_MESSAGE); return; }

        List<Object> objs = (List<Object>)se.stream().flatMap(e2->e2.causeObjs.stream()).collect(Collectors.toList());

        if (objs.isEmpty()) { JOptionPane.showMessageDialog(md,Intl.intl("There are no objects associated with the selected rows."),Intl.intl("No Objects"),JOptionPane.WARNING_MESSAGE); return; }

        setSelForObjs.accept((List<IMerlinObj>)(List<?>)objs);
        // After selecting the objects, the model view is reset to frame them.
        app.getModelView().getResetViewToSelOp().run(UIHook.getComponent(e));
       }
     }
    );

   // Index 0 puts the button first in the action panel.
   md.getActionPanel().add(sv,0);
   sv.setVisible(false);

   // Clears the preferred size so the button can resize for its new label; an unknown id is
   // ignored.
   BiConsumer<Integer,String> setButtonText =
    new BiConsumer<Integer,String>()
     { public void accept(Integer x,String y) { JButton button = md.getButton(x); if (button==null) return; button.setPreferredSize(null); button.setText(y); }};

   final BiConsumer<Integer,Boolean> setButtonVisible =
    new BiConsumer<Integer,Boolean>()
     { public void accept(Integer x,Boolean y) { JButton button = md.getButton(x); if (button!=null) button.setVisible(y); }};

   // The maskInv button is shown only after Investigate is pressed.
   setButtonVisible.accept(maskInv,false);

   // Buttons 1 and 8 were requested only in the warning case, so they are looked up only here.
   if (errors2.isEmpty())
    {
     md.getButton(1).setText(Intl.intl("Ignore"));
     md.getButton(1).setToolTipText(Intl.intl("Ignore the errors and continue with the simulation."));
     md.getButton(8).setToolTipText(Intl.intl("Cancel the simulation."));
    }

   setButtonText.accept(investigateButton,Intl.intl("Investigate"));
   md.getButton(investigateButton).setToolTipText(Intl.intl("Cancel the simulation and investigate errors."));

   //drop rows whose objects are removed from the model
   final IEventObserver obs;
   // Drops rows whose cause objects were removed from the model while the dialog is open. The
   // observer is detached when the window closes.
   data.getEvents().addObserver(obs = r -> { IEventRecord q = r.getEvents(IMerlinObj.class); if (!q.hasRemovedObjs()) return; final Set<? extends IMerlinObj> removed = q.getRemovedObjs(); md.removeIf(x->{ return x.causeObjs.stream().anyMatch(removed::contains); }); });

   // Lets this method wait for the dialog while AWT events keep being processed, so the dialog
   // stays responsive.
   final SecondaryLoop modal = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

   // Set when Investigate leads to exit; it forces cancellation even though the dialog stays open.
   final boolean[] investigate = new boolean[]{false};

   md.getButton(investigateButton).addActionListener(
    new ActionListener()
     {
      public void actionPerformed(ActionEvent e)
       {
        // With only warnings, leaving the run to investigate needs a confirmation; with errors the
        // run cannot continue anyway.
        if (errors2.isEmpty())
         {
          if (JOptionPane.showConfirmDialog(md,Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),Intl.intl("Cancel Simulation?"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION)
            return;
         }

        // Switches to investigate mode: the decision buttons are hidden, and selecting rows from
        // now on selects the related objects.
        sv.setVisible(true);
        setButtonVisible.accept(maskInv,true);
        setButtonVisible.accept(investigateButton,false);
        setButtonVisible.accept(8,false);
        setButtonVisible.accept(1,false);
        md.setMessage(Intl.intl("Investigate the following errors:"));
        md.getTable().getSelectionModel().addListSelectionListener(
         new ListSelectionListener()
          {
           public void valueChanged(ListSelectionEvent e)
            {
             if (e.getValueIsAdjusting()) return;
             List<SimError> se = md.getSelectedWarnings();
             List<Object> objs = (List<Object>)se.stream().flatMap(e3->e3.causeObjs.stream()).collect(Collectors.toList());
             if (objs.isEmpty()) return;
             setSelForObjs.accept((List<IMerlinObj>)(List<?>)objs);
            }
          }
          );
        // Ends the secondary loop so the caller can cancel the run while the dialog stays open for
        // browsing.
        investigate[0] = true;
        modal.exit();
       }
      }
    );

   // Closing the window also ends the secondary loop, so the caller does not wait for ever.
   md.addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e) { data.getEvents().removeObserver(obs); modal.exit(); }});

   md.doModeless();

   //do modal event loop
   modal.enter();

   // The run continues only when the user chose button 1 (Ignore), did not investigate, and there
   // were no critical errors; every other outcome cancels.
   int ret = md.getStatus();

   //Ignore
   if (!investigate[0] && ret==1 && errors2.isEmpty())
    return;

   throw new CancelledException();
  }

 /**
  * Steps run in order: quick checks, save if unsaved, overwrite prompt, callback, thorough
  * validation, knowledge base build and its errors, then, under a read lock, input files and
  * engine.
  */
 public static InfernoData prepareEngine(final MerlinApp app,final MerlinData data,Runnable invokeBeforeReadLock,final boolean debug) throws CancelledException
  {
   //Put data into the model and begin the sim
   theTimer timer = new theTimer();
   // Each message restarts the timer, so prDone prints the time taken since the last message.
   Consumer<String> prLog = new Consumer<String>() { public void accept(String s) { System.out.println(s); timer.reset(); }};
   Runnable prDone = new Runnable() { public void run() { System.out.printf("Done (%s s)%n",Global.format(timer.curr())); timer.reset(); }};

   try
    {
     app.beginWaitCursor();

     prLog.accept(Intl.intl("Checking errors..."));
     quickCheckForErrors(app,data);
     prDone.run();

     // An unsaved model is saved first because the output locations come from its file name; a
     // failed or declined save cancels.
     if (data.filename==null)
      {
       prLog.accept(Intl.intl("Saving model..."));
       if (!Save.saveToFile(app,data,false)) throw new CancelledException();
       prDone.run();
      }

     // Output goes into the model file's folder, in a subdirectory named from the model's root
     // file name.
     String outputSubDir = InfernoUtil.rootFn(data.filename);
     File outputDir = new File(data.filename).getParentFile();

     //Run
     Param p = InfernoUtil.mkInfernoParam(app,data,outputDir,outputSubDir,debug);

     // The user is asked only if one of the engine's output files already exists.
     List<File> existingFiles = getExistingFiles(p.getOuputFiles());
     if (!existingFiles.isEmpty())
      {
       if (JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),Intl.intl("Existing output files will be overwritten.\nWould you like to continue?"),Intl.intl("Overwrite Files?"),JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
        throw new CancelledException();
      }

     // Called before the slow validation and before the read lock is taken.
     if (invokeBeforeReadLock!=null) invokeBeforeReadLock.run();

     prLog.accept(Intl.intl("Validating model..."));
     thoroughCheckForErrors(app,data);
     prDone.run();

     prLog.accept(Intl.intl("Creating simulation data"));

     // Problems found while building the knowledge base go through the same warning dialog, which
     // may cancel.
     ArrayList<SimError> errors = new ArrayList<>();
     InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(data,p,app.getPrefs().getBoolean(MerlinPrefs.KEY_ANNOTATE),errors);

     validateErrors(app,data,errors);

     prDone.run();

     // The model stays read-locked while its file name is read, the input file is written and the
     // engine is built. It is released in the finally block.
     data.beginRead();

     Engine inf = null;
     String filename;

     try
      {
       filename = data.filename;

       try
        {
         prLog.accept(Intl.intl("Creating results files"));
         // A write failure is shown to the user, but the engine is still created.
         WriteMesh.writeInputFile(data,outputDir,outputSubDir,kbi,p);
         prDone.run();
        }
       catch(IOException e) { guiUtil.showError(app,Intl.intl("File Error"),Intl.intl("Could not write results files."),e); }

       // The knowledge base is initialised before it is handed to the Engine.
       kbi.kb.init();

       try
        {
         prLog.accept("Creating simulation engine...");
         inf = new Engine(app.getPrefs(),kbi.kb,p,null);
         prDone.run();
        }
       catch(FileNotFoundException e) { e.printStackTrace(p.err); guiUtil.showError(app,Intl.intl("File Error"),Intl.intl("Could not write results files."),e); return null; }
      }
     finally
      {
       data.endRead();
      }

     return new InfernoData(outputDir,filename,inf);
    }
   finally
    {
     app.endWaitCursor();
    }
  }

 /**
  * Keeps only the files that exist already, in the order given.
  */
 private static List<File> getExistingFiles(final File[] outputFiles)
  {
   List<File> rv = new ArrayList<>();

   for(File f:outputFiles)
    {
     if (f.exists()) rv.add(f);
    }

   return rv;
  }

 /**
  * Runs the engine to completion on the calling thread; listeners in others are added after the
  * built-in Responder.
  */
 public static void run(RunSimDlg dlg,String filename,File dir,Engine inf,RunSimDlg.DlgListener...others)
  {
   COUNT.incrementAndGet();
   try
    {
     Responder r = new Responder();
     r.filename = filename;
     dlg.addListener(r);
     for(RunSimDlg.DlgListener rsdl:others) dlg.addListener(rsdl);

     // State 0 is set before the engine starts; RunSimDlgUpdater later sets states 1 to 3.
     dlg.setState(0);

     Param p = inf.getParam();
     // Connected before the engine runs, so all engine output reaches the dialog log.
     connectInfernoPlumbing(p,dlg);

     // Lets the dialog buttons reach the engine while it runs.
     r.inferno = inf;

     dlg.setOccsTotal(inf.getAgentCount());
     inf.addObserver(new RunSimDlgUpdater(dlg));
     dlg.printToLog("running simulation");
     // Started here; waitUntilFinished then waits for the end and reports failures as exceptions.
     inf.run();

     try
      {
       inf.waitUntilFinished(100);
       // Results open automatically only when the dialog asks for them and the run was not
       // cancelled.
       if (dlg.getResultsOnFinish() && !dlg.isCanceled())
        showResults(filename);

       if (d_closeOnFinish)
        dlg.setVisible(false);
      }
     catch(FileNotFoundException e)
      { p.err.println(Intl.intl("The simulation cannot continue:")); Engine.printException(p.err,e); }
     catch(ExecutionException e)
      {
       // With a CrashCatcher installed, the failure is reported through it with the dialog as
       // parent; otherwise the cause is rethrown unchecked.
       Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();

       if (h instanceof CrashCatcher)
        {
         p.err.println(e.getLocalizedMessage());
         String msg = String.format(Intl.intl("An error occurred during the simulation."));
         ((CrashCatcher)h).report(dlg,msg,Thread.currentThread(),e.getCause());
        }
       else
        throw new RuntimeException(e.getCause());
      }

     // Cleared so later button presses no longer reach the finished engine.
     r.inferno = null;
    }
   finally
    {
     COUNT.decrementAndGet();
    }
  }

 /**
  * Gives the engine's out and err PrintStreams that write into pipes; connect failures are
  * ignored. Each read end is wrapped in a Pipe with the current System.out or System.err, passed
  * to the dialog and run on its own thread.
  */
 private static void connectInfernoPlumbing(Param p,RunSimDlg dlg)
  {
   final PipedOutputStream pos = new PipedOutputStream();
   PipedInputStream pis = new PipedInputStream();
   try { pos.connect(pis); } catch(Exception e) { }
   p.out = new PrintStream(pos,true);
   final PipedOutputStream pos2 = new PipedOutputStream();
   PipedInputStream pis2 = new PipedInputStream();
   try { pos2.connect(pis2); } catch(Exception e) { }
   p.err = new PrintStream(pos2,true);
   Pipe pipe = new Pipe(pis,System.out),pipe2 = new Pipe(pis2,System.err);
   dlg.connectLog(pipe,pipe2);
   new Thread(pipe).start();
   new Thread(pipe2).start();
  }

 /**
  * Show the results of the given file on a new thread.
  */
 private static void showResults(final String filename)
  {
   // Runs on a new thread so the caller does not wait for the results viewer.
   new Thread() { public void run() { Behemoth.run(filename); }}.start();
  }

 /**
  * Output of prepareEngine: the output folder, the model file name and the ready engine.
  */
 public static class InfernoData
  {
   public final String filename;
   public final File dir;
   public final Engine engine;

   public InfernoData(File dir,String filename,Engine engine)
    {
     this.dir = dir;
     this.filename = filename;
     this.engine = engine;
    }
  }

 /**
  * Convenience class for grouping three values together.
  */
 private static class Tuple3<T1,T2,T3>
  {
   public final T1 v1;
   public final T2 v2;
   public final T3 v3;

   public Tuple3(T1 v1,T2 v2,T3 v3)
    {
     this.v1 = v1;
     this.v2 = v2;
     this.v3 = v3;
    }
  }

 /**
  * Copies engine progress into the dialog each time the engine notifies. The cast and unboxing
  * assume every META key is present with the type shown.
  */
 private static class RunSimDlgUpdater implements Observer
  {
   private RunSimDlg d_dlg;

   public RunSimDlgUpdater(RunSimDlg dlg)
    {
     d_dlg = dlg;
    }

   public void update(Observable robs,Object o)
    {
     assert robs instanceof Engine;

     IPropertySet meta = (IPropertySet)o;
     double tSim = (Double)meta.get(Engine.META_TIME_SIM);
     int nOccsLeft = (Integer)meta.get(Engine.META_OCCS_REM);
     int nOccsTotal = (Integer)meta.get(Engine.META_OCCS_TOTAL);
     double dtgMax = (Double)meta.get(Engine.META_DTG_MAX);
     double dtgAvg = (Double)meta.get(Engine.META_DTG_AVG);
     double dtgMin = (Double)meta.get(Engine.META_DTG_MIN);
     boolean stuck = (Boolean)meta.get(Engine.META_STUCK_STATUS);
     Engine.State state = (Engine.State)meta.get(Engine.META_STATE);

     d_dlg.setSimTime(tSim);
     d_dlg.setOccsRem(nOccsLeft);
     d_dlg.setOccsTotal(nOccsTotal);
     d_dlg.setDTGMax(dtgMax);
     d_dlg.setDTGAvg(dtgAvg);
     d_dlg.setDTGMin(dtgMin);
     d_dlg.setStuckStatus(stuck);

     int imState;

     // Maps engine states to dialog states: RUNNING to 1, PAUSED to 2, any other state to 3.
     switch(state)
      {
       case RUNNING: imState = 1; break;
       case PAUSED: imState = 2; break;
       default: imState = 3; break;
      }

     d_dlg.setState(imState);
    }
  }

/**
 * Responds to input from the sim dialog.
 */
  private static class Responder implements RunSimDlg.DlgListener
   {
    /**
     * Volatile, because run writes these fields on the simulation thread while dialog callbacks
     * read them.
     */
    public volatile String filename = null;
    public volatile Engine inferno = null;

    /**
     * Cancels only while an engine is attached and still running.
     */
    public void actionCancel(RunSimDlg dlg)
     {
      if (inferno!=null && !inferno.isFinished())
       inferno.cancel();
     }

    public void changeState(RunSimDlg dlg,int state) {}
    public void actionOK(RunSimDlg dlg) { }
    public void actionShowVis(RunSimDlg dlg) { inferno.showVis(); }
    public void actionPause(RunSimDlg dlg) { inferno.pause(); }
    public void actionResults(RunSimDlg dlg) { showResults(filename); }
    public void actionResume(RunSimDlg f) { inferno.resume(); }

    public void actionLog(RunSimDlg dlg)
     {
      // Limits the chooser to text files and suggests log.txt.
      ExampleFileFilter excelFilter = new ExampleFileFilter(new String[] {"txt"},Intl.intl("Text File"));
      guiFileChooser fileChooser = MerlinApp.getApp().getFileChooser();
      fileChooser.addChoosableFileFilter(excelFilter);
      fileChooser.setFileFilter(excelFilter);
      fileChooser.setSelectedFile(new File("log.txt"));
      if (fileChooser.showSaveDialog(dlg)!=JFileChooser.APPROVE_OPTION)
       return;
      File fUserPath = fileChooser.getSelectedFile();
      // Remembers the chosen path as the application's working directory, if an application
      // exists.
      if (Application.getApp()!=null)
       Application.getApp().setWorkingDir(fUserPath.getPath());

      try
       {
        // Writes the whole dialog log to the chosen file; write errors are printed.
        PrintStream log = new PrintStream(fUserPath);
        dlg.writeLogText(log);
        log.close();
       }
      catch(IOException e)
       { e.printStackTrace(); }
     }

    /**
     * Marks the dialog cancelled and schedules a snapshot before cancelling the engine.
     */
    public void actionStop(RunSimDlg dlg)
     {
      if (inferno!=null && !inferno.isFinished())
       {
        dlg.setCancelled(true);
        inferno.scheduleSnapshot();
        inferno.cancel();
       }
     }
   }

 /**
  * Passes written bytes to the wrapped stream and echoes each line to the sim dialog log.
  */
 private static class RunDlgEchoStream extends FilterOutputStream
  {
   /**
    * Exposed so run can put the original console stream back.
    */
   public final PrintStream out;
   public final RunSimDlg dlg;
   /**
    * Holds the current unfinished line; both methods below are synchronized on this stream, which
    * guards it.
    */
   private StringBuffer d_buffer;

   public RunDlgEchoStream(PrintStream out,RunSimDlg dlg)
    {
     super(out);
     this.out = out;
     this.dlg = dlg;
     d_buffer = new StringBuffer();
    }

   /**
    * Also sends any unfinished line to the log, so text without a newline still appears.
    */
   public synchronized void flush() throws IOException
    {
     super.flush();

     if (0<d_buffer.length())
      {
       dlg.printToLog(d_buffer.toString());
       d_buffer.delete(0,d_buffer.length());
      }
    }

   /**
    * Each byte is stored as one char and the '\n' itself is not stored; a '\r' before it stays in
    * the logged line.
    */
   public synchronized void write(int i) throws IOException
    {
     super.write(i);

     //send each completed line to the dialog log
     if (i=='\n')
      {
       dlg.printToLog(d_buffer.toString());
       d_buffer.delete(0,d_buffer.length());
      }
     else
      {
       d_buffer.append((char)i);
      }
    }
  }
}
