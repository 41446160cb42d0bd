/* Stand-in for the JScience 3 class org.jscience.physics.units.Converter: wraps javax.measure.converter.UnitConverter (JScience 4.3.1). */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

public class Converter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitConverter d_conv;

    Converter(UnitConverter conv) {
        d_conv = conv;
    }

    public double convert(double x) {
        return d_conv.convert(x);
    }

}
