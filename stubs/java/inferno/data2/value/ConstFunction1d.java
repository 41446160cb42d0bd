/* Stand-in for the simulator engine (inferno.data2): a constant function. */
package inferno.data2.value;

import org.json.simple.JSONObject;

public class ConstFunction1d implements IFunction1d {
	public final double val;

	public ConstFunction1d(double val) {
		this.val = val;
	}

	@Override
	public double eval(double x) { return val; }

	@Override
	public double getAUC(double a, double b) { return val * (b - a); }

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.put("type", "const");
		o.put("val", val);
		return o;
	}

	@Override
	public boolean equals(Object o) { return o instanceof ConstFunction1d && ((ConstFunction1d) o).val == val; }

	@Override
	public int hashCode() { return Double.hashCode(val); }
}
