/* Stand-in for the simulator engine (inferno.util): an arithmetic step on a counter. */
package inferno.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.UnaryOperator;

public class BigDecimalOp implements UnaryOperator<BigDecimal> {
	public enum Type { ADD, SUBTRACT, DIVIDE, MULTIPLY }

	public final Type type;
	public final BigDecimal rval;

	public BigDecimalOp(Type type, BigDecimal rval) {
		this.type = type;
		this.rval = rval;
	}

	@Override
	public BigDecimal apply(BigDecimal l) {
		switch (type) {
			case ADD: return l.add(rval);
			case SUBTRACT: return l.subtract(rval);
			case DIVIDE: return l.divide(rval, MathContext.DECIMAL64);
			default: return l.multiply(rval);
		}
	}
}
