package merlin.data.material;

import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.elem.IElemSource;

/** Texture-coordinate mappers: element sources that compute a vertex's UV from its position. */
public class TexMappers {
    /** Maps a point to its x and y measured from an origin (a texture laid flat on the XY plane). */
    public static class PlanarCoordMapper implements IElemSource<Point2d> {
        static final long serialVersionUID = 1L;

        public final Point3d origin;

        PlanarCoordMapper(Point3d origin) {
            this.origin = new Point3d(origin);
        }

        /** The UV of a point. */
        public Point2d map(Point3d p) { return new Point2d(p.x - origin.x, p.y - origin.y); }

        @Override
        public IElemSource<Point2d> getPrimSource(int prim) { return this; }

        /** No stored value: the UV follows from the vertex position (see map). */
        @Override
        public Point2d get(int prim, int vertex) { return null; }

        @Override
        public boolean equals(Object o) { return o instanceof PlanarCoordMapper && Objects.equals(origin, ((PlanarCoordMapper)o).origin); }

        @Override
        public int hashCode() { return Objects.hashCode(origin); }
    }

    public static IElemSource<Point2d> newPlanarCoordMapper(Point3d origin) { return new PlanarCoordMapper(origin); }
}
