/* Stand-in for the simulator engine (inferno.data2): a behaviour counter. */
package inferno.data2;

import java.math.BigDecimal;

public class Counter {
	public BigDecimal value;

	public Counter(BigDecimal value) {
		this.value = value;
	}
}
