/* Stand-in for the simulator engine (inferno.data2): a function of one variable. */
package inferno.data2.value;

import org.json.simple.JSONObject;

public interface IFunction1d {
	double eval(double x);

	JSONObject toJson();

	/** area under the curve from a to b */
	double getAUC(double a, double b);
}
