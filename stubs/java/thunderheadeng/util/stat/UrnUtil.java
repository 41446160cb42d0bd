/* Stand-in for the maker's thunderheadeng.util.stat.UrnUtil: urns made from weight maps. */
package thunderheadeng.util.stat;

import java.util.Map;

public class UrnUtil {
    /** An urn drawing each key with the chance given by its weight. */
    public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
        return new InfiniteUrn<>(weights);
    }

    /** The value with the largest weight (null for an empty urn). */
    public static <T> T getDominant(IUrn<T> urn) {
        T best = null;
        double bw = Double.NEGATIVE_INFINITY;
        for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
            if (e.getValue() > bw) {
                bw = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }
}
