/* Stand-in for the maker's thunderheadeng.geometry library (objs): Catmull-Rom spline types. */
package thunderheadeng.geometry.objs;

public class CatmullRomSpline {
	public enum Type {
		UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

		public final double alpha;

		Type(double alpha) {
			this.alpha = alpha;
		}
	}
}
