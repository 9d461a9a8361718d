// Stand-in for the host platform's API, not its code: a filter condition, with and/or conditions
// added to the filter itself and evaluated left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Expr;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Expr.Node left;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row whose property paths the function resolves passes this filter. */
    public boolean test(Function<String, Object> names) {
        if (left == null) {
            left = Expr.parse(property);
        }
        Object l = left.eval(names);
        boolean result;
        if (cp.equals("in") || cp.equals("not in")) {
            boolean found = false;
            for (Object v : Expr.values(value)) {
                found |= Integer.valueOf(0).equals(Expr.compare(l, v));
            }
            result = l != null && found == cp.equals("in");
        } else {
            result = Boolean.TRUE.equals(Expr.compare(cp, l, value));
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(names);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + Expr.values(value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
