// Stand-in for the treasury base module's API, not its code.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class EmptyUtil {
    /** Null, blank text, an empty collection, map or array, or a number 0. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof String && ((String) o).trim().isEmpty()
                || o instanceof Collection && ((Collection<?>) o).isEmpty()
                || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o.getClass().isArray() && Array.getLength(o) == 0
                || o instanceof Number && new BigDecimal(o.toString()).signum() == 0;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
