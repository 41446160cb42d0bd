/* Stand-in for the maker's thunderheadeng.geometry library: a serializable 2D shape (its path). */
package thunderheadeng.geometry;

import java.awt.Shape;
import java.io.Serializable;

public class SerShape implements Serializable {
	private static final long serialVersionUID = 1L;
	private final SerPathIterator d_path;

	public SerShape(Shape s) {
		d_path = new SerPathIterator(s.getPathIterator(null));
	}

	public Shape getShape() {
		return d_path.toPath();
	}
}
