package merlin.data.value;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A function of one variable, with units on both axes. */
public interface IFunction1d extends Serializable {
    /** The function as a table of points, x given in xUnit where the function has no x points of its own. */
    PiecewiseFunction1d toPiecewise(Unit<?> xUnit);
}
