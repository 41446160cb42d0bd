/*
 * Builds one navigation mesh per parameter set from the simulation's source geometry. All sources
 * go into a single model whose group indices point back into the source list. Constriction
 * polylines are then found and appended as one more source, and the model is cloned once per
 * parameter set. A thread pool first divides each model's edges, then triangulates every face of
 * each divided model as its own task. The results are put back in a fixed order, merged into a
 * deduplicated point list with marked edges and source-tagged triangles, and the winding is
 * corrected so flat faces point up and neighbors agree.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theTimer;

/**
 * Builds the navigation meshes for Inferno from the geometry the simulation can use.
 * The mesh holds the marked (boundary and door) edges explicitly, and triangles
 * representing the walkable areas.
 */
public class InfernoGeomBuilder {
    public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5, Geometry.LENGTH_UNIT);
    public static final UnitDouble DEF_MIN_ANGLE = new UnitDouble(20, NonSI.DEGREE_ANGLE);
    /**
     * Shared default parameter set. Parameter sets are matched by reference when results are
     * collected, so each Param instance identifies one mesh.
     */
    public static final Param DEF_PARAM = new Param();

    /**
     * Vertex list. The indices held by triangles and marked edges are positions in this list,
     * assigned in first-seen order during extraction.
     */
    private final List<Point3d> d_points;
    private final List<NavTriangle> d_tris;
    private final List<MarkedEdge> d_specialEdges;

    /**
     * Stores the given lists as they are; the getters wrap them in unmodifiable views, not copies.
     */
    public InfernoGeomBuilder(List<Point3d> points, List<NavTriangle> tris, List<MarkedEdge> specialEdges) {
        d_points = points;
        d_tris = tris;
        d_specialEdges = specialEdges;
    }

    /**
     * @return the mesh vertices; triangle and edge indices refer to this list. The list is
     * unmodifiable.
     */
    public List<Point3d> getPoints() {
        return Collections.unmodifiableList(d_points);
    }

    /**
     * @return the navigation triangles. The list is unmodifiable.
     */
    public List<NavTriangle> getTriangles() {
        return Collections.unmodifiableList(d_tris);
    }

    /**
     * The returned edges are the non-internal (boundary and door) edges of the model. Their
     * indices refer to {@link #getPoints()}. The list is unmodifiable.
     */
    public List<MarkedEdge> getMarkedEdges() {
        return Collections.unmodifiableList(d_specialEdges);
    }

    /**
     * Build one navigation-mesh for each of the given parameter sets.
     */
    public static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> sourceGeoms, List<SimError> errors,
            double exitRadius, Param... paramSets)
    {
        // Returns the builders in the same order as paramSets, or null if waiting is interrupted.
        // Any task failure is rethrown wrapped in a RuntimeException. sourceGeoms is extended in
        // place when constrictions are found.
        final long startTm = System.nanoTime();
        final Model model = new Model();
        // Each source's list index becomes its group index, so model edges and faces can later be
        // traced back to sourceGeoms through getSources.
        addGeomToModel(model, 0, sourceGeoms);

        // Records the list size before the constriction search, which may append one CONSTRICTION
        // entry. Only entries from this index onward are added in the second pass, so nothing is
        // added twice; if no constriction is found, that pass runs zero times.
        final int firstConstrictionIx = sourceGeoms.size();
        getConstrictionGeom(model, sourceGeoms, exitRadius);
        addGeomToModel(model, firstConstrictionIx, sourceGeoms);

        // The pool is sized to the processor count. Each task is submitted with itself as the
        // result, so take().get() hands back the finished Runnable.
        final ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        final ExecutorCompletionService<Runnable> tasks = new ExecutorCompletionService<>(exec);
        // All clones are taken before any task is submitted, because the first preparer divides
        // the original model in place.
        final Model models[] = new Model[paramSets.length];
        models[0] = model;
        for (int idx = 1; idx < paramSets.length; ++idx)
            models[idx] = (Model)model.clone();

        for (int idx = 0; idx < paramSets.length; ++idx) {
            final ModelPreparer preparer = new ModelPreparer(models[idx], paramSets[idx], idx);
            tasks.submit(preparer, preparer);
        }

        // Completion loop. maxTasks starts at one per parameter set and grows by one per submitted
        // triangulation, so the loop ends only after every preparer and every face has been taken.
        // Example: 2 parameter sets whose models have 3 and 4 faces give 2 + 3 + 4 = 9 takes.
        int taskNum = 0;
        int maxTasks = paramSets.length;
        final List<ModelPreparer> preparers = new ArrayList<>();
        final List<Triangulator> triangulators = new ArrayList<>();
        while (taskNum < maxTasks) {
            taskNum += 1;

            Object task;
            try {
                // Future.get also makes the worker's writes (the divided model, the triangulation)
                // visible to this thread.
                task = tasks.take().get();
            } catch (InterruptedException ex) {
                System.err.println("InfernoGeomBuilder interrupted.");
                return null;
            } catch (ExecutionException ex) {
                // A failure in any task stops the pool and rethrows that task's own exception as
                // the cause.
                exec.shutdownNow();
                throw new RuntimeException(ex.getCause());
            }

            if (task instanceof ModelPreparer) {
                final ModelPreparer preparer = (ModelPreparer)task;
                preparers.add(preparer);

                // each prepared model spawns one triangulation task per face
                int idLocal = 0;
                for (final Face face : (Collection<Face>)(Collection)preparer.d_model.getFaces()) {
                    // The preparer index and the running face counter identify each triangulation,
                    // so results can be put back in face order whatever order they finish in.
                    final Triangulator triangulator = new Triangulator(preparer.d_param, face, preparer.d_ix,
                            idLocal++);
                    tasks.submit(triangulator, triangulator);
                    maxTasks += 1;
                }
                continue;
            }

            // Any finished task that is not a preparer is a triangulation.
            final Triangulator triangulator = (Triangulator)task;
            triangulators.add(triangulator);
        }
        exec.shutdown();

        // move the arrays into the order of the corresponding parameter.
        triangulators.sort(Comparator
                .comparingInt((Triangulator task) -> task.d_preparerIx)
                .thenComparingInt((Triangulator task) -> task.d_triangulatorIx));

        // Each builder picks its own preparer and triangulators out of the shared lists by
        // matching the Param reference.
        final InfernoGeomBuilder[] builders = new InfernoGeomBuilder[paramSets.length];
        for (int resIx = 0; resIx < paramSets.length; ++resIx)
            builders[resIx] = extractBuilder(paramSets[resIx], preparers, triangulators, sourceGeoms, errors);

        final long finishTm = System.nanoTime();
        System.out.printf("Mesh constructed in %.4f s%n", 1e-9 * (finishTm - startTm));
        return builders;
    }

    /**
     * Looks for constrictions narrower than twice exitRadius. When any are found, they are
     * appended to igeoms as a single CONSTRICTION geometry with no source object. Each classifier
     * decision uses the edge's top-ranked source from pickBestSource.
     */
    private static void getConstrictionGeom(Model model, List<InfernoGeom> igeoms, double exitRadius) {
        List<List<Point3d>> polyPoints = ModelConstrictor.findConstrictionEdges(model,
                new ModelConstrictor.IEdgeClassifier() {
                    @Override
                    public boolean isBoundary(Edge edge) {
                        // An edge counts as boundary only when its best source is BOUNDARY.
                        InfernoGeom iType = pickBestSource(igeoms, edge.groups);
                        return iType != null && iType.type == InfernoType.BOUNDARY;
                    }

                    @Override
                    public boolean isInternal(Edge edge) {
                        // Edges with no source, or whose best source is neither a door nor
                        // BOUNDARY, count as internal.
                        InfernoGeom iType = pickBestSource(igeoms, edge.groups);
                        return iType == null || isInternalEdgeType(iType.type);
                    }

                    @Override
                    public boolean canSplit(Edge edge) {
                        // Door edges may not be split; every other edge may, including edges with
                        // no source.
                        InfernoGeom iType = pickBestSource(igeoms, edge.groups);
                        return iType == null || !iType.type.door;
                    }
                },
                exitRadius * 2);

        final List<ICurve> outCurves = new ArrayList<>();
        for (final List<Point3d> poly : polyPoints) {
            // Fewer than two points cannot form a polyline segment, so such results are dropped.
            if (poly.size() < 2)
                continue;

            outCurves.add(new PolyLine(poly.toArray(new Point3d[poly.size()])));
        }

        // Leaving igeoms unchanged here keeps the second addGeomToModel pass in constructMeshes
        // empty.
        if (outCurves.isEmpty())
            return;

        igeoms.add(new InfernoGeom(null, InfernoType.CONSTRICTION, GeomUtil.group(outCurves)));
    }

    /**
     * Adds igeoms from startIx onward to the model and tags each piece with its list index as its
     * group, so it can be mapped back later. Face-type sources are split into faces, and all
     * others into curves.
     */
    private static void addGeomToModel(Model model, int startIx, List<InfernoGeom> igeoms) {
        for (int ix = startIx; ix < igeoms.size(); ++ix) {
            final InfernoGeom igeom = igeoms.get(ix);
            final IGeom geom = igeom.geom;
            final int iSource = ix;

            if (igeom.type.face) {
                final List<IFace> faces = GeomUtil.explode(geom, new Class[] { IFace.class });
                for (IFace face : faces)
                    merlin.geom.GeomUtil.addFaceToModel(face, model, iSource, 0, 0);
            }
            else {
                final List<ICurve> curves = GeomUtil.explode(geom, new Class[] { ICurve.class });
                for (ICurve curve : curves)
                    merlin.geom.GeomUtil.addCurveToModel(curve, model, iSource, 0);
            }
        }
    }

    /**
     * Assembles one mesh from the preparer and the triangulations whose Param is this exact
     * instance, compared by reference. Points are numbered in first-seen order: model edge
     * endpoints first, then triangle corners, and equal coordinates share one index. Failed
     * triangulations are reported and skipped.
     */
    private static InfernoGeomBuilder extractBuilder(Param param,
            Collection<ModelPreparer> allPreparers, Collection<Triangulator> allTris,
            List<InfernoGeom> srcGeoms, List<SimError> errors)
    {
        Model model = null;
        for (final ModelPreparer preparer : allPreparers) {
            if (preparer.d_param == param) {
                model = preparer.d_model;
                break;
            }
        }

        // This is a capacity hint only: the face count of the matching model, or 10 if no model
        // matched.
        final List<Triangulator> myTasks = new ArrayList<>(model == null ? 10 : model.getFaces().size());
        for (final Triangulator task : allTris)
            if (task.d_param == param)
                myTasks.add(task);

        // An insertion-ordered map from point to index. Its key order later becomes the point
        // list, so each stored index equals the point's position.
        final LinkedHashMap<Point3d, Integer> indexedPoints = new LinkedHashMap<>();
        final List<MarkedEdge> specialEdges = new ArrayList<>();
        final List<NavTriangle> tris = new ArrayList<>();

        assert model != null;
        if (model != null) {
            for (Edge edge : (Collection<Edge>)(Collection)model.getEdges()) {
                final int iPoint1 = getPointIx(edge.v1.loc, indexedPoints);
                final int iPoint2 = getPointIx(edge.v2.loc, indexedPoints);

                // An edge with several sources is classified by the one with the lowest priority
                // value. Only door and BOUNDARY edges are kept as marked edges.
                final InfernoGeom iType = pickBestSource(srcGeoms, edge.groups);
                if (!isInternalEdgeType(iType.type))
                    specialEdges.add(new MarkedEdge(iType, iPoint1, iPoint2));
            }
        }

        for (final Triangulator task : myTasks) {
            // get the sources of this set of triangles
            InfernoGeom[] sources = getSources(srcGeoms, task.d_modelFace.groups);
            
            // A null or empty triangulation adds no triangles for this face. If the best source is
            // an IMerlinObj, a moderate SimError naming that source and the face's bounding box is
            // recorded; otherwise only a console line is printed.
            if (task.d_triangulation == null || task.d_triangulation.tris.length == 0) {
                final InfernoGeom primarySource = pickBestSource(sources);
                if (primarySource != null && primarySource.source instanceof IMerlinObj) {
                    // Named objects are reported by name, and others by toString.
                    final String dataName = primarySource.source instanceof INamed ?
                            ((INamed)primarySource.source).getName() : primarySource.source.toString();
                    final Function<Point3d, String> formatPoint = (Point3d p) ->
                            String.format("(%s, %s, %s)",
                                    Global.format(p.x), Global.format(p.y), Global.format(p.z));
                    final AABox bbox = task.d_modelFace.getBounds();
                    final String msg = String.format(Intl.intl("Triangulation failed in room, \"%1$s\", in the " +
                                    "region, {%2$s -> %3$s} m."),
                            dataName, formatPoint.apply(bbox.getMin()), formatPoint.apply(bbox.getMax()));
                    final String suggestion = Intl.intl("Adjust the geometry of the room in this location " +
                            "or possibly redraw the room.");
                    errors.add(new SimError(SimError.Level.MODERATE, msg, suggestion, (IMerlinObj)primarySource.source));
                }
                else
                    System.err.println("Triangulation failed");

                continue;
            }

            assert sources.length > 0;

            // add this set of triangles to the nav-points-list
            final Point3d[] localVerts = task.d_triangulation.verts;
            final int[] localTris = task.d_triangulation.tris;
            // tris holds three local vertex indices per triangle. Each corner is translated to the
            // shared global index, so corners on face borders merge with matching corners of
            // neighboring faces and with edge endpoints. Every triangle keeps its face's full
            // source array.
            for (int idx = 0; idx < localTris.length; idx += 3) {
                final Point3d va = localVerts[localTris[idx+0]];
                final Point3d vb = localVerts[localTris[idx+1]];
                final Point3d vc = localVerts[localTris[idx+2]];

                final int aIx = getPointIx(va, indexedPoints);
                final int bIx = getPointIx(vb, indexedPoints);
                final int cIx = getPointIx(vc, indexedPoints);

                tris.add(new NavTriangle(sources, aIx, bIx, cIx));
            }
        }

        // The map's key order matches the assigned indices, so points.get(i) is the point that was
        // given index i.
        final ArrayList<Point3d> points = new ArrayList<>(indexedPoints.keySet());

        final theTimer timer = new theTimer();

        // make sure faces use proper orientation
        ensureProperFaceOrient(new NavModel(tris, points));
        System.out.printf("Ensured proper face orient: %g s%n", timer.curr());
        return new InfernoGeomBuilder(points, tris, specialEdges);
    }

    /**
     * Flips triangles so that flat faces point up and neighboring faces are consistently oriented.
     *
     * @return whether any triangle was flipped.
     */
    public static boolean ensureProperFaceOrient(final NavModel model) {
        // Both passes use one adjacency map built from the triangles' vertex pairs. Flipping keeps
        // the same three undirected edges, so that map stays valid after the first pass.
        boolean fixed = false;
        Collection<NavTriangle> pointDown;
        Collection<NavTriangle> verticalUseDueToFlipd;

        // first, find flat triangles and flip the ones that point down
        pointDown = findFlatFacesThatPointDown(model);
        for (NavTriangle tri : pointDown) {
            tri.flipOrient();
            fixed = true;
        }

        // now, walk all the non-flat faces, out from the flat ones, and make sure they flow nicely.
        verticalUseDueToFlipd = new LinkedHashSet<>();
        // The flat faces flipped above now serve as correctly oriented seeds. The returned set
        // holds the non-flat faces whose winding disagrees with the propagation from those seeds.
        // Faces that no flat face can reach are left as they are, because no unresolved collection
        // is requested.
        findInconsistentFaces(model, verticalUseDueToFlipd, null);
        for (NavTriangle tri : verticalUseDueToFlipd) {
            tri.flipOrient();
            fixed = true;
        }

        if (fixed)
            System.err.printf("Fixed face orientation: %d downward; %d side%n", pointDown.size(),
                    verticalUseDueToFlipd.size());

        return fixed;
    }

    /**
     * Collects the triangles whose normal lies within the fixed angle of straight down. The
     * empty-set constant is returned when none match. On the first match it is replaced by a new
     * deque, so the warning prints once.
     */
    private static Collection<NavTriangle> findFlatFacesThatPointDown(final NavModel model) {
        Collection<NavTriangle> pointDown = Collections.EMPTY_SET;
        final Vector3d down = new Vector3d(0, 0, -1);
        for (final NavTriangle tri : model.tris) {
            final Plane3d plane = model.getPlane(tri);
            if (plane.getNormal().angle(down) <= 0.7766715171374766) {
                if (pointDown.isEmpty()) {
                    pointDown = new ArrayDeque<>();
                    System.err.println("Downward facing face detected.");
                }
                pointDown.add(tri);
            }
        }
        return pointDown;
    }

    /**
     * Breadth-first walk over edge neighbors, starting from every flat triangle. Two consistently
     * wound triangles traverse their shared edge in opposite directions. A reached triangle is
     * marked for flipping when its winding disagrees with a neighbor judged good, or agrees with
     * one judged bad, and that verdict passes on to its own neighbors. Each triangle is judged
     * once, by the first neighbor that reaches it.
     */
    private static void findInconsistentFaces(final NavModel model, final Collection<NavTriangle> wrongVert,
            final Collection<NavTriangle> unresolved)
    {
        /*
          Method of checking tri-orientations:

          1. add all triangles in model to unassigned
          2. assign seeds based on flat (up or down facing) faces
          3. propagate:
             a. from the new faces, push each neighbor along a shared edge. Any faces not in "skip"
                are "next neighbors".
             b. repeat.
           */

        final Collection<NavTriangle> unassigned = new LinkedHashSet<>(model.tris);
        final Collection<NavTriangle> skip;
        final Deque<ConnectedFace> nextNeighbors;
        final Collection<NavTriangle> toFlip = new LinkedHashSet<>();

        // Collect all faces that right now obviously point up or down.
        final Deque<NavTriangle> flatFaces = new ArrayDeque<>();
        skip = new LinkedHashSet<>();

        Vector3d up = new Vector3d(0, 0, 1);
        Vector3d down = new Vector3d(0, 0, -1);
        for (final NavTriangle tri : unassigned) {
            final Plane3d plane = model.getPlane(tri);

            // Faces within the fixed angle of either up or down seed the walk. The caller has
            // already flipped the downward ones, so every seed is treated as correct.
            if (plane.getNormal().angle(up) <= 0.7766715171374766 ||
                    plane.getNormal().angle(down) <= 0.7766715171374766)
            {
                flatFaces.add(tri);
            }
        }
        unassigned.removeAll(flatFaces);

        // Create a black list for the propagation so we don't revisit.
        skip.addAll(flatFaces);

        // Add all neighbors of the obviously flat faces and continue propagating until there
        // are no more outstanding neighbors.
        nextNeighbors = new ArrayDeque<>();
        for (final NavTriangle tri : flatFaces) {
            skip.add(tri);

            // Seeds pass true, so their winding is taken as correct.
            for (ConnectedFace neighbor : getNeighborFaces(model, tri, true))
                if (!skip.contains(neighbor.face))
                    nextNeighbors.add(neighbor);
        }

        while (!nextNeighbors.isEmpty()) {
            final ConnectedFace item = nextNeighbors.removeFirst();
            // A triangle can be queued by several neighbors; only the first dequeue judges it.
            if (skip.contains(item.face))
                continue;

            final int[] commonEdge = item.fromEdge;
            final boolean isVert;
            // getEdgeUse is false when this face runs the edge opposite to the source face, which
            // means it agrees with it and inherits the source's verdict; running the edge the same
            // way inverts the verdict. Example: reached from (0,1,2) across edge {0,1}, neighbor
            // (1,0,3) gives false and keeps the verdict, while (0,1,3) gives true and inverts it.
            if (!getEdgeUse(item.face, commonEdge))
                isVert = item.fromFaceIsGood;
            else
                isVert = !item.fromFaceIsGood;

            unassigned.remove(item.face);

            // isVert means correctly oriented here, and false marks the face for flipping. Flips
            // are only collected, not applied, so later comparisons still see the original winding
            // and rely on the propagated verdict.
            if (!isVert)
                toFlip.add(item.face);

            // add neighbors, but not already-skipped tris
            skip.add(item.face);
            // The neighbors take this face's verdict as their reference.
            for (final ConnectedFace neighbor : getNeighborFaces(model, item.face, isVert))
                if (!skip.contains(neighbor.face))
                    nextNeighbors.add(neighbor);
        }

        if (wrongVert != null)
            wrongVert.addAll(toFlip);

        // Faces that no flat seed ever reached remain in unassigned.
        if (unresolved != null)
            unresolved.addAll(unassigned);
    }

    /**
     * Returns true when the face walks from commonEdge[0] to commonEdge[1], and false when it
     * walks the other way. The face must contain the edge, which neighbors found through the edge
     * map always do; otherwise an IllegalArgumentException is thrown.
     */
    private static boolean getEdgeUse(NavTriangle face, final int[] commonEdge) {
        for (int idx = 0; idx < 3; ++idx) {
            final int v0 = face.getVert(idx);
            final int v1 = face.getVert((idx + 1) % 3);

            if (v0 == commonEdge[0] && v1 == commonEdge[1])
                return true;

            if (v0 == commonEdge[1] && v1 == commonEdge[0])
                return false;
        }

        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    /**
     * Pairs each existing neighbor across edges 0 to 2 with that edge as this face winds it and
     * with the given verdict. Edges with no other triangle are skipped, so the result has at most
     * three entries.
     */
    private static Collection<ConnectedFace> getNeighborFaces(NavModel model, NavTriangle face, boolean useIsGood) {
        final Collection<ConnectedFace> faces = new ArrayList<>(3);
        for (int idx = 0; idx < 3; ++idx) {
            final NavTriangle adjFace = model.getAdjTri(face, idx);
            if (adjFace == null)
                continue;

            final int[] edge = face.getEdge(idx);
            faces.add(new ConnectedFace(useIsGood, edge, adjFace));
        }
        return faces;
    }

    /**
     * Internal means the type is neither a door nor BOUNDARY. Such edges are left out of the
     * marked edges and treated as internal by the constriction search.
     */
    private static boolean isInternalEdgeType(final InfernoType type) {
        return !type.door && type != InfernoType.BOUNDARY;
    }

    /**
     * Returns the stored index for an equal point, or assigns the next one, which is the current
     * map size. Example: with two points stored, a new point gets index 2 and a repeat of the
     * first gets 0.
     */
    private static int getPointIx(final Point3d point, final LinkedHashMap<Point3d, Integer> indexedPoints) {
        Integer rval = indexedPoints.get(point);
        if (rval == null) {
            rval = indexedPoints.size();
            indexedPoints.put(point, rval);
        }

        return rval;
    }

    /**
     * Maps each index of the group to its source geometry.
     */
    public static InfernoGeom[] getSources(List<InfernoGeom> srcGeoms, final int[] group) {
        // Each group entry is an index into srcGeoms, as assigned by addGeomToModel.
        final InfernoGeom[] rval = new InfernoGeom[group.length];
        for (int idx = 0; idx < group.length; ++idx)
            rval[idx] = srcGeoms.get(group[idx]);
        return rval;
    }

    /**
     * Returns the source with the smallest priority value among the group's sources. On ties the
     * earliest wins, and an empty group gives null.
     */
    public static InfernoGeom pickBestSource(List<InfernoGeom> srcGeoms, final int[] group) {
        InfernoGeom best = null;
        for (InfernoGeom src : getSources(srcGeoms, group))
            if (best == null || src.type.priority < best.type.priority)
                best = src;
        return best;
    }

    /**
     * Same rule as above, applied to an array of sources that is already resolved.
     */
    public static InfernoGeom pickBestSource(InfernoGeom[] srcs) {
        InfernoGeom best = null;
        for (final InfernoGeom geom : srcs)
            if (best == null || geom.type.priority < best.type.priority)
                best = geom;
        return best;
    }

    /** The params used to build the navigation model. */
    public static class Param {
        /**
         * Upper edge length for model edge division, converted to Geometry.LENGTH_UNIT before use.
         */
        UnitDouble maxEdgeLength;
        /**
         * Minimum angle passed to each face triangulation, in degrees.
         */
        UnitDouble minAngle;

        public Param() { this(DEF_MAX_EDGE_LENGTH, DEF_MIN_ANGLE); }
        public Param(final UnitDouble maxEdgeLength, final UnitDouble minAngle) {
            this.maxEdgeLength = maxEdgeLength;
            this.minAngle = minAngle;
        }
    }

    /**
     * A non-internal (boundary or door) edge of the model.
     */
    public static class MarkedEdge {
        /**
         * The source chosen by pickBestSource for this edge; i1 and i2 index the builder's point
         * list.
         */
        public final InfernoGeom igeom;
        public final int i1;
        public final int i2;

        public MarkedEdge(InfernoGeom igeom, int i1, int i2) {
            this.igeom = igeom;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    /**
     * Triangle on the navigation area, which has links back to the geometry it came from.
     */
    public static class NavTriangle {
        /**
         * All sources of the face this triangle came from. Every triangle of that face shares the
         * same array.
         */
        public final InfernoGeom[] igeoms;
        /**
         * Corner indices into the point list. Their order gives the winding, and they are mutable
         * so that flipOrient can reverse it.
         */
        public int i1;
        public int i2;
        public int i3;

        public NavTriangle(InfernoGeom[] igeoms, int i1, int i2, int i3) {
            this.igeoms = igeoms;
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
        }

        /** Get the source whose type has the lowest priority value. */
        public InfernoGeom getBestSource() { return InfernoGeomBuilder.pickBestSource(igeoms); }

        /**
         * Any index other than 0 or 1 returns the third corner.
         */
        public int getVert(int idx) {
            switch (idx) {
                case 0: return i1;
                case 1: return i2;
                default: return i3;
            }
        }

        /**
         * Edges follow the winding order: corner 0 to 1, 1 to 2, then 2 to 0. A new array is
         * returned on every call.
         */
        public int[] getEdge(int idx) {
            switch (idx) {
                case 0: return new int[] { i1, i2 };
                case 1: return new int[] { i2, i3 };
                default: return new int[] { i3, i1 };
            }
        }

        public int[] getVerts() {
            return new int[] { i1, i2, i3 };
        }

        /**
         * Swapping the first and last corners reverses the winding but keeps the same three
         * undirected edges, so the edge adjacency computed earlier stays valid.
         */
        public void flipOrient() {
            final int tmp = i1;
            i1 = i3;
            i3 = tmp;
        }
    }

    /**
     * First worker phase: divides the model's edges in place to the parameter's maximum length.
     * d_ix is the parameter set's position, carried into the triangulators for ordering.
     */
    private static class ModelPreparer implements Runnable {
        private final Param d_param;
        private final Model d_model;
        public final int d_ix;

        public ModelPreparer(Model model, Param param, int ix) {
            d_param = param;
            d_model = model;
            d_ix = ix;
        }

        @Override
        public void run() {
            d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Second worker phase: triangulates one face of a divided model. The result stays null until
     * run completes. The face, parameter and index pair let extractBuilder sort, match and report
     * it.
     */
    private static class Triangulator implements Runnable {
        private final Param d_param;
        private final Face d_modelFace;
        private Triangulation d_triangulation;
        public final int d_triangulatorIx;
        private final int d_preparerIx;

        public Triangulator(Param param, Face face, int preparerIx, int triangulatorIx) {
            d_param = param;
            d_modelFace = face;
            d_preparerIx = preparerIx;
            d_triangulatorIx = triangulatorIx;
        }

        @Override
        public void run() {
            // extractBuilder reads this result back and treats null, or a result with no
            // triangles, as failure.
            d_triangulation = d_modelFace.triangulate(
                    d_param.minAngle.getValue(NonSI.DEGREE_ANGLE));
        }
    }

    /**
     * The triangles plus a map from undirected edges to triangles, used only by the orientation
     * passes.
     */
    private static class NavModel {
        public final List<NavTriangle> tris;
        public final List<Point3d> verts;
        public final Map<NavEdge, NavTriangle[]> edgeAdj;

        public NavModel(List<NavTriangle> tris, List<Point3d> verts) {
            this.tris = tris;
            this.verts = verts;
            this.edgeAdj = calcEdgeAdj(tris);
        }

        /**
         * Each triangle registers itself under its three undirected edges. The first one takes
         * slot 0, and every later one overwrites slot 1, so an edge used by three or more
         * triangles keeps only the first and the last.
         */
        private static Map<NavEdge, NavTriangle[]> calcEdgeAdj(final List<NavTriangle> tris) {
            final Function<NavEdge, NavTriangle[]> newEntry = (NavEdge edge) -> new NavTriangle[] { null,
                    null };

            final Map<NavEdge, NavTriangle[]> rval = new HashMap<>();

            for (NavTriangle tri : tris) {
                final int[] points = { tri.i1, tri.i2, tri.i3 };
                for (int idx = 0; idx < 3; ++idx) {
                    final NavTriangle[] adj = rval.computeIfAbsent(new NavEdge(points[idx], points[(idx + 1) % 3]), newEntry);
                    if (adj[0] == null)
                        adj[0] = tri;
                    else
                        adj[1] = tri;
                }
            }

            return rval;
        }

        /**
         * Looks up the triangle across edge idx. Returns null when the edge has only this
         * triangle, or when this triangle holds neither slot.
         */
        public NavTriangle getAdjTri(final NavTriangle tri, int idx) {
            final NavEdge edge;
            switch (idx) {
                case 0: edge = new NavEdge(tri.i1, tri.i2); break;
                case 1: edge = new NavEdge(tri.i2, tri.i3); break;
                default: edge = new NavEdge(tri.i3, tri.i1); break;
            }

            final NavTriangle[] adj = edgeAdj.get(edge);
            assert adj != null;

            if (adj[0] == tri) return adj[1];
            if (adj[1] == tri) return adj[0];

            return null;
        }

        /**
         * Plane through the triangle's three corners in winding order. The flat-face tests measure
         * its normal.
         */
        public Plane3d getPlane(final NavTriangle tri) {
            return new Plane3d(true, new Point3d[] {
                    verts.get(tri.i1),
                    verts.get(tri.i2),
                    verts.get(tri.i3)
            });
        }
    }

    /**
     * Undirected edge key: (a,b) equals (b,a), and the hash uses the sum of the two ends so both
     * orders hash alike.
     */
    private static class NavEdge {
        public final int e1;
        public final int e2;

        public NavEdge(int e1, int e2) {
            this.e1 = e1;
            this.e2 = e2;
        }

        @Override
        public int hashCode() {
            return 0x23498F3 ^ (e1 + e2);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                    (obj instanceof NavEdge &&
                            ((((NavEdge)obj).e1 == e1 && ((NavEdge)obj).e2 == e2) ||
                            (((NavEdge)obj).e1 == e2 && ((NavEdge)obj).e2 == e1)));
        }
    }

    /**
     * Queue entry for the orientation walk. It holds the triangle reached, the shared edge as the
     * previous triangle winds it, and whether that previous triangle counts as correctly oriented.
     */
    private static final class ConnectedFace {
        public final boolean fromFaceIsGood;
        public final int[] fromEdge;
        public final NavTriangle face;

        public ConnectedFace(boolean fromFaceIsGood, int[] fromEdge, NavTriangle face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdge = fromEdge;
            this.face = face;
        }
    }
}
