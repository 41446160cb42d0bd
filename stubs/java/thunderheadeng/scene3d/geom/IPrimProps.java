/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/** The display properties of a primitive (vertex, edge or face): colour, material, sizes and options. Immutable. */
public interface IPrimProps {
    /** A solid line. */
    int DEF_STIPPLE = 0xFFFF;

    Color getColor();

    IMaterial getMaterial();

    int getOptions();

    /** A copy with another material. */
    IPrimProps setMaterial(IMaterial m);

    /** A copy with other options. */
    IPrimProps setOptions(int options);

    /** Colour, material and options; equal when all fields are. */
    abstract class AProps implements IPrimProps, Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        protected Color d_color;
        protected IMaterial d_material;
        protected int d_options;

        protected AProps(Color color, IMaterial material, int options) {
            d_color = color;
            d_material = material;
            d_options = options;
        }

        @Override
        public Color getColor() { return d_color; }

        @Override
        public IMaterial getMaterial() { return d_material; }

        @Override
        public int getOptions() { return d_options; }

        private AProps copy() {
            try {
                return (AProps) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public IPrimProps setMaterial(IMaterial m) {
            AProps p = copy();
            p.d_material = m;
            return p;
        }

        @Override
        public IPrimProps setOptions(int options) {
            AProps p = copy();
            p.d_options = options;
            return p;
        }

        protected Object[] fields() {
            return new Object[] { getClass(), d_color, d_material, d_options };
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AProps && java.util.Arrays.equals(fields(), ((AProps) o).fields());
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(fields());
        }
    }

    /** Properties for any kind of primitive. */
    class GenericProps extends AProps {
        private static final long serialVersionUID = 1L;
        public final double edgeWidth;
        public final int stipple;
        public final double pointSize;

        public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize, int options) {
            super(color, material, options);
            this.edgeWidth = edgeWidth;
            this.stipple = stipple;
            this.pointSize = pointSize;
        }

        @Override
        protected Object[] fields() {
            return new Object[] { getClass(), d_color, d_material, d_options, edgeWidth, stipple, pointSize };
        }
    }

    class Face extends AProps {
        private static final long serialVersionUID = 1L;

        public Face(Color color, IMaterial material, int options) {
            super(color, material, options);
        }
    }

    class Edge extends AProps {
        private static final long serialVersionUID = 1L;
        public final double width;
        public final int stipple;

        public Edge(Color color, double width, int stipple, int options) {
            super(color, null, options);
            this.width = width;
            this.stipple = stipple;
        }

        @Override
        protected Object[] fields() {
            return new Object[] { getClass(), d_color, d_options, width, stipple };
        }
    }

    class Vertex extends AProps {
        private static final long serialVersionUID = 1L;
        public final double size;

        public Vertex(Color color, double size) {
            super(color, null, 0);
            this.size = size;
        }

        @Override
        protected Object[] fields() {
            return new Object[] { getClass(), d_color, d_options, size };
        }
    }
}
