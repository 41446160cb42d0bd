/* Stand-in for the maker's thunderheadeng.units.UnitPoint3D: a 3D point with a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    public final UnitDouble x, y, z;

    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static UnitPoint3D convert(Point3d p, Unit<?> from, Unit<?> to) {
        Converter c = from.getConverterTo(to);
        return new UnitPoint3D(new UnitDouble(c.convert(p.x), to), new UnitDouble(c.convert(p.y), to),
                new UnitDouble(c.convert(p.z), to));
    }

    /** The point in the given length unit. */
    public Point3d getPoint3dValue(Unit<?> u) {
        return new Point3d(x.getValue(u), y.getValue(u), z.getValue(u));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitPoint3D && ((UnitPoint3D) o).x.equals(x) && ((UnitPoint3D) o).y.equals(y) && ((UnitPoint3D) o).z.equals(z);
    }

    @Override
    public int hashCode() {
        return x.hashCode() ^ 31 * y.hashCode() ^ 961 * z.hashCode();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
