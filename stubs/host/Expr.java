// Stand-in for the host platform, not its code: the one evaluator of data-set expressions, ORM select
// items and filter properties.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public final class Expr {

    /** A parsed expression; names are looked up through the function given to eval. */
    public interface Node {
        Object eval(Function<String, Object> names);
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                j = s.indexOf('\'', i + 1) + 1;
            } else if (isWordChar(c)) {
                while (j < s.length() && isWordChar(s.charAt(j))) {
                    j++;
                }
            } else if (j < s.length() && (s.charAt(j) == '=' && "<>!".indexOf(c) >= 0 || c == '<' && s.charAt(j) == '>')) {
                j++;
            }
            tokens.add(s.substring(i, j));
            i = j;
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    public static Node parse(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return n;
    }

    /** Parses a select item "expr [as] alias"; without an alias the item's text names it. Returns {Node, alias}. */
    public static Object[] parseItem(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        p.accept("as");
        String alias = p.pos < p.tokens.size() ? p.tokens.get(p.pos) : text.trim();
        return new Object[]{n, alias};
    }

    /** Splits a select list at the commas outside parentheses and quotes. */
    public static List<String> splitList(String... lists) {
        List<String> items = new ArrayList<>();
        for (String list : lists) {
            int depth = 0;
            int start = 0;
            boolean quoted = false;
            for (int i = 0; i <= list.length(); i++) {
                char c = i < list.length() ? list.charAt(i) : ',';
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && (c == '(' || c == ')')) {
                    depth += c == '(' ? 1 : -1;
                } else if (!quoted && depth == 0 && c == ',') {
                    if (!list.substring(start, i).trim().isEmpty()) {
                        items.add(list.substring(start, i).trim());
                    }
                    start = i + 1;
                }
            }
        }
        return items;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' at '" + peek() + "' in " + tokens);
        }
    }

    private Node or() {
        Node l = and();
        while (accept("or")) {
            Node a = l;
            Node b = and();
            l = r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                return Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
            };
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (accept("and")) {
            Node a = l;
            Node b = not();
            l = r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                return Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
            };
        }
        return l;
    }

    private Node not() {
        if (accept("not")) {
            Node a = not();
            return r -> {
                Object x = a.eval(r);
                return x == null ? null : !(Boolean) x;
            };
        }
        Node l = add();
        if (accept("is")) {
            boolean negated = accept("not");
            expect("null");
            return r -> (l.eval(r) == null) != negated;
        }
        String op = peek();
        if (Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
            pos++;
            Node b = add();
            return r -> compare(op, l.eval(r), b.eval(r));
        }
        return l;
    }

    private Node add() {
        Node l = mul();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node a = l;
            Node b = mul();
            l = r -> arithmetic(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node a = l;
            Node b = unary();
            l = r -> arithmetic(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node unary() {
        if (accept("-")) {
            Node a = unary();
            return r -> arithmetic("-", 0L, a.eval(r));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            String text = t.substring(1, t.length() - 1);
            return r -> text;
        }
        if (!t.isEmpty() && Character.isDigit(t.charAt(0))) {
            Object number = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return r -> number;
        }
        switch (t.toLowerCase()) {
            case "true":
                return r -> Boolean.TRUE;
            case "false":
                return r -> Boolean.FALSE;
            case "null":
                return r -> null;
            case "case":
                List<Node[]> branches = new ArrayList<>();
                while (accept("when")) {
                    Node condition = or();
                    expect("then");
                    branches.add(new Node[]{condition, or()});
                }
                Node otherwise = accept("else") ? or() : r -> null;
                expect("end");
                return r -> {
                    for (Node[] branch : branches) {
                        if (Boolean.TRUE.equals(branch[0].eval(r))) {
                            return branch[1].eval(r);
                        }
                    }
                    return otherwise.eval(r);
                };
            default:
        }
        if (accept("(")) {
            if (!t.equalsIgnoreCase("contains")) {
                throw new IllegalArgumentException("unknown function " + t);
            }
            Node a = or();
            expect(",");
            Node b = or();
            expect(")");
            return r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                return x == null || y == null ? null : x.toString().contains(y.toString());
            };
        }
        return r -> r.apply(t);
    }

    /** The number a value reads as (a boolean as 1 or 0), or null. */
    public static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Orders two values: numbers by value, dates by time, basedata by id, else as text; null when either is null. */
    public static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A comparison; null when either side is null. */
    public static Boolean compare(String op, Object a, Object b) {
        Integer c = compare(a, b);
        if (c == null) {
            return null;
        }
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    /** Whole numbers stay Long for + - *; otherwise BigDecimal. Null, or a division by zero, gives null. */
    static Object arithmetic(String op, Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x == null || y == null || op.equals("/") && y.signum() == 0) {
            return null;
        }
        BigDecimal result = op.equals("+") ? x.add(y) : op.equals("-") ? x.subtract(y)
                : op.equals("*") ? x.multiply(y) : x.divide(y, MathContext.DECIMAL64);
        boolean whole = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
        return whole && !op.equals("/") ? (Object) result.longValue() : result;
    }

    /** A value as a list: a collection, an array or one value. */
    public static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }
}
