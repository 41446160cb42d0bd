/*
 * Provides a cursor tool that, when activated, asks for a wall count and splits each selected room
 * with that many straight boundaries, as one undoable edit. For each face with a single loop, the
 * loop's edges are ranked: edges that overlap another room's edge come first, then longer edges.
 * Segments are drawn between matching fractional points on the two top-ranked edges. All segments
 * are computed first and then applied under a write lock and undo group. A room that splits into
 * several pieces is replaced in its parent by those pieces.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Pair;

/**
 * Developer tool that, when activated, splits the selected rooms by adding a
 * requested number of walls.
 */
public class DeveloperTool extends CursorTool {
	private final MerlinData d_data;
	private final ModelScene d_scene;

	private final GenericActor d_actor;
	/**
	 * Static, so the count entered last becomes the dialog's default the next time, across tool
	 * instances.
	 */
	private static int s_lastWallCount = 1;

	private Plane3d d_isectPlane = null;
	private Point3d d_p1 = new Point3d();
	private Point3d d_p2 = new Point3d();
	private List<Point3d> d_isects = new ArrayList<Point3d>();
	private static Random s_random = new Random( 0L );
	private static List<LineSeg2D> allSegs = null;

	public DeveloperTool( ModelView view, MerlinData data ) {
		super( view, new Func() );
		d_data = data;

		d_scene = view.getMainScene();

		d_actor = new GenericActor();
		d_actor.setColor( Color.YELLOW );
		d_actor.setLineWidth( 3.0 );
		d_actor.setLineStipplePattern( 1, ( short ) 0xFF00 );
		d_actor.setPointSize( 10 );
	}

	@Override
	public void activate() {
		// The actor is added on activation and removed in deactivate, so it renders only while the
		// tool is active.
		d_scene.addRenderableObjects( d_actor );

		super.activate();
		// An exception from running the operation is printed rather than propagated, so activation
		// itself still completes.
		try {
			doSomeWork();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	@Override
	public void deactivate() {
		d_scene.removeRenderableObjects( d_actor );
		super.deactivate();
	}

	private void doSomeWork() throws Exception {
		UIHook.run( getAttachedComponent(), "dev op", new AMerlinOp() {
			@Override
			public void run( MerlinApp app, MerlinData data ) {
				addWalls( app, data );
			}
		}, 0 );
	}

	private void addWalls( MerlinApp app, MerlinData data ) {
		// The dialog runs through data.ui. A null result means the user cancelled, so nothing
		// changes and the remembered count is kept.
		Integer wallCount = data.ui( () -> guiInputDlg.getInteger( app.getActiveFrame(), "Num Walls", "Enter number of walls", s_lastWallCount ) );
		if ( wallCount == null )
			return;

		s_lastWallCount = wallCount;

		// Segments for every room are collected before the write lock is taken, so the model is
		// modified only in the second pass.
		List<Pair<EgressRoom, List<LineSeg>>> roomSplits = new ArrayList<>();
		for ( EgressRoom rm : data.selection.getDeepSelected( EgressRoom.class ) ) {
			List<LineSeg> splits = new ArrayList<>();

			for ( Face f : rm.getModel().getFaces() ) {
				// Only faces with exactly one loop of at least two edges are used, because two
				// distinct edges are needed below.
				if ( f.edgeLoops.size() != 1 )
					continue;
				if ( f.edgeLoops.get( 0 ).edges.size() < 2 )
					continue;
				for ( FaceLoop el : f.edgeLoops ) {
					// shared edges first, then longest first
					List<EdgeUse> edges = new ArrayList<>( el.edges );
					// Shared edges sort first, and ties are broken by descending curve length.
					// isShared runs a spatial search on every comparison.
					edges.sort( ( r1, r2 ) -> {
						boolean shared1 = isShared( data, rm, r1 );
						boolean shared2 = isShared( data, rm, r2 );
						if ( shared1 != shared2 ) {
							if ( shared1 )
								return -1;
							else if ( shared2 )
								return 1;
						}
						return Double.compare( r2.edge.curve.length(), r1.edge.curve.length() );
					} );

					EdgeUse e1 = edges.get( 0 );
					EdgeUse e2 = edges.get( 1 );

					for ( int i = 0; i < wallCount; i++ ) {
						// With wallCount 2, t1 is 1/3 then 2/3 and t2 is 2/3 then 1/3. Points
						// therefore advance along e1 and retreat along e2. For opposite sides of a
						// rectangle, which a loop traverses in opposite directions, this gives
						// parallel segments.
						double t1 = ( i + 1 ) / ( double ) ( wallCount + 1 );
						double t2 = 1 - t1;
						Point3d p1 = e1.curve().get( t1 );
						Point3d p2 = e2.curve().get( t2 );
						LineSeg newLS = new LineSeg( p1, p2 );
						splits.add( newLS );

					}
				}
			}
			// Rooms that yield no segments are left out of the edit entirely.
			if ( !splits.isEmpty() )
				roomSplits.add( new Pair<>( rm, splits ) );
		}

		// The write lock and the single undo group are opened here and closed in reverse order
		// after the loop.
		data.beginWrite();
		Undo.begin( "Split Rooms" );
		for ( Pair<EgressRoom, List<LineSeg>> roomPack : roomSplits ) {
			EgressRoom rm = roomPack.v1;
			// The room is recorded before addBoundary so that undo can restore it as it was.
			Undo.insertUndoEntry_restore( data, rm );
			List<EgressRoom> split = rm.addBoundary( roomPack.v2, MerlinPrefs.getDouble( MerlinPrefs.DISPLAY_EDGE_ERROR ) );
			// A single result means the room was not divided, so it stays in place. With more
			// pieces, the original is removed from its parent and replaced by the pieces, each
			// step is logged for undo, and the pieces get separated properties using
			// data.roomNameGen.
			if ( split.size() > 1 ) {
				Composite parentObj = ( Composite ) data.hierarchy.getParent( rm );
				Undo.insertUndoEntry_add( data, rm );
				parentObj.remove( rm );
				Undo.insertUndoEntry_delete( data, parentObj, split );
				RoomUtil.assignSeparatedProps( split, data.roomNameGen );
				parentObj.addAll( split );
			}
		}
		Undo.end( data );
		data.endWrite();
	}

	/** Whether the edge overlaps an edge of another room. */
	private static boolean isShared( MerlinData data, EgressRoom rm, EdgeUse r1 ) {
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] isShared = { false };
		// The search box spans the edge's endpoints at parameters 0 and 1, so only geometry near
		// the edge is tested.
		AABox box = new AABox();
		box.add( r1.edge.curve.get( 0 ) );
		box.add( r1.edge.curve.get( 1 ) );
		IResult<IDisplayableGeomSrc> result = ( IDisplayableGeomSrc t, Containment u ) -> {
			// The room itself and any geometry that is not a room are skipped.
			if ( t == rm || !( t instanceof EgressRoom ) )
				return;
			for ( Face f1 : ( ( EgressRoom ) t ).getModel().getFaces() ) {
				for ( FaceLoop el1 : f1.edgeLoops ) {
					for ( EdgeUse e1 : el1.edges ) {
						// The edge counts as shared when its segment overlaps an edge segment of
						// another room within the given tolerances. The first overlap found ends
						// the scan for that candidate.
						Point3d pt1 = Inter3D.lineSeglineSegOverlap( r1.curve().get( 0 ), r1.curve().get( 1 ), e1.curve().get( 0 ), e1.curve().get( 1 ), 1e-9, 1e-12 );
						if ( pt1 != null ) {
							isShared[0] = true;
							return;
						}
					}
				}
			}
		};
		// The callback can only set the flag to true, so the result is read after the search
		// returns.
		data.geomLocation.getLocator().find( ( ITest ) box, result, 1 );
		return isShared[0];
	}

	@SuppressWarnings("unused")
	private void makeObj( List<ImportedGeom> geoms, List<Point3d> pointList ) {
		if ( pointList.size() > 1 ) {
			PolyLine pl = new PolyLine( pointList.toArray( new Point3d[pointList.size()] ) );
			DisplayGeom dGeo = new DisplayGeom( GeomNodeUtil.newNode( pl ), new IPrimProps.Edge( Color.RED, 2, IPrimProps.DEF_STIPPLE, 0 ) );
			geoms.add( new ImportedGeom( "Line " + ( geoms.size() + 1 ) + ": " + pointList.size(), dGeo ) );
		} else if ( pointList.size() == 1 ) {
			System.err.println( "Could not add point" );
		}
	}

	/**
	 * Maps d_p1 and d_p2 through the inverse of xform and drops z, which gives their coordinates
	 * in the transform's local XY plane.
	 */
	private Point2d[] xformPoints( Matrix4d xform ) {
		Point3d p1xform = ShapeUtil.invXform( xform, d_p1 );
		Point3d p2xform = ShapeUtil.invXform( xform, d_p2 );
		Point2d p1new = new Point2d( p1xform.x, p1xform.y );
		Point2d p2new = new Point2d( p2xform.x, p2xform.y );
		return new Point2d[] { p1new, p2new };
	}

	/**
	 * Rebuilds the actor from scratch each time: the d_p1 to d_p2 line plus one point per stored
	 * intersection, with finalizeData closing the batch.
	 */
	private void updateActor() {
		d_actor.resetData();
		d_actor.addLine( d_p1, d_p2 );
		for ( Point3d pt : d_isects ) {
			d_actor.addPoint( pt );
		}
		d_actor.finalizeData();
	}

	private static long d_lastTime;

	/**
	 * beginSubTask and endSubTask share the static d_lastTime, so only one sub-task can be timed
	 * at a time.
	 */
	private static void beginSubTask( String task ) {
		System.out.println( task );
		d_lastTime = System.nanoTime();
	}

	private static void endSubTask() {
		long curTime = System.nanoTime();
		// Nanoseconds are scaled to seconds, so 1,500,000,000 ns prints "took 1.5".
		double dt = ( curTime - d_lastTime ) * 1e-9;
		System.out.println( "took " + dt );
	}

	@SuppressWarnings("unused")
	protected static class Func extends AToolFunction<DeveloperTool> {
		@Override
		public Cursor getCursor( DeveloperTool tool ) {
			return null;
		}

		@Override
		public void mousePressed( DeveloperTool tool, MouseEvent e ) {
			if ( e.getButton() != MouseEvent.BUTTON1 )
				return;

			tool.d_isectPlane = null;
		}

		@Override
		public void mouseReleased( DeveloperTool tool, MouseEvent e ) {
			if ( e.getButton() != MouseEvent.BUTTON1 )
				return;
			CursorTool.Ray ray = tool.getPickRay( tool.getP1().referenceSnap );

			Inter3D.linePlaneIntersection( new Point3d(), ray.begin, ray.dir, new Plane3d( 0, 0, 1, 0 ), 1e-9 );
		}

		@Override
		public void mouseMoved( DeveloperTool tool, MouseEvent e ) {
		}

		@Override
		public void mouseDragged( DeveloperTool tool, MouseEvent e ) {
		}
	}
}
