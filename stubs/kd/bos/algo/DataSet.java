// Stand-in for the host platform's API, not its code: an in-memory, re-iterable data set whose
// operations each give a new data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import host.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {
    final RowMeta meta;
    final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set whose column types follow their values; a column without values takes its fallback type. */
    public static DataSet of(List<String> names, List<DataType> fallback, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = DataType.of(row[i]);
                    break;
                }
            }
            fields[i] = new Field(names.get(i), type == DataType.AnyType && fallback.get(i) != null ? fallback.get(i) : type);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    /** The type of the column that a select item names first, or null. */
    static DataType sourceType(RowMeta meta, String item) {
        int i = meta.indexOf(item.trim().split("\\s+")[0]);
        return i < 0 ? null : meta.getFields()[i].getDataType();
    }

    Function<String, Object> names(Object[] row, Map<String, Object> params) {
        return name -> {
            int i = meta.indexOf(name);
            if (i >= 0) {
                return row[i];
            }
            if (params != null && params.containsKey(name)) {
                return params.get(name);
            }
            throw new IllegalArgumentException("no field " + name);
        };
    }

    /** Numbers by value and basedata by id, so that equal values give equal keys. */
    static List<Object> key(Object[] row, int... columns) {
        List<Object> key = new ArrayList<>();
        for (int c : columns) {
            Object v = row[c] instanceof DynamicObject ? ((DynamicObject) row[c]).getPkValue() : row[c];
            BigDecimal n = v instanceof Number ? new BigDecimal(v.toString()) : null;
            key.add(n == null ? v : n.stripTrailingZeros());
        }
        return key;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call here starts a new pass over the same rows, unlike the platform's data set,
        // which can be iterated only once, so code that reads one twice there needs copy() first.
        return rows.stream().map(r -> new Row(meta, r)).iterator();
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /** Rows are held in memory only: nothing to release. */
    public void close() {
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr.Node node = Expr.parse(expr);
        return new DataSet(meta, rows.stream().filter(r -> Boolean.TRUE.equals(node.eval(names(r, params))))
                .collect(Collectors.toList()));
    }

    public DataSet select(String... lists) {
        List<String> items = Expr.splitList(lists);
        List<Object[]> parsed = items.stream().map(Expr::parseItem).collect(Collectors.toList());
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            out.add(parsed.stream().map(p -> ((Expr.Node) p[0]).eval(names(row, null))).toArray());
        }
        return of(parsed.stream().map(p -> (String) p[1]).collect(Collectors.toList()),
                items.stream().map(i -> sourceType(meta, i)).collect(Collectors.toList()), out);
    }

    public DataSet addField(String expr, String alias) {
        List<String> names = Arrays.stream(meta.getFields()).map(Field::getName).collect(Collectors.toList());
        names.add(expr + " " + alias);
        return select(names.toArray(new String[0]));
    }

    public DataSet removeFields(String... names) {
        Set<String> removed = Arrays.stream(names).map(String::toLowerCase).collect(Collectors.toSet());
        return select(Arrays.stream(meta.getFields()).map(Field::getName)
                .filter(n -> !removed.contains(n.toLowerCase())).toArray(String[]::new));
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    public DataSet updateFields(String[] names, String[] exprs) {
        List<String> items = new ArrayList<>();
        for (Field field : meta.getFields()) {
            int i = Arrays.asList(names).indexOf(field.getName());
            items.add(i < 0 ? field.getName() : "(" + exprs[i] + ") " + field.getName());
        }
        return select(items.toArray(new String[0]));
    }

    /** Rows of both, by position, under this data set's columns. */
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < meta.getFields().length; i++) {
            types.add(other.meta.getFields()[i].getDataType());
        }
        return of(Arrays.stream(meta.getFields()).map(Field::getName).collect(Collectors.toList()), types, out);
    }

    public DataSet distinct() {
        int[] all = new int[meta.getFields().length];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new LinkedHashSet<>();
        return new DataSet(meta, rows.stream().filter(r -> seen.add(key(r, all))).collect(Collectors.toList()));
    }

    /** Each item "field [asc|desc]"; null sorts first. */
    public DataSet orderBy(String[] items) {
        List<Object[]> out = new ArrayList<>(rows);
        for (int k = items.length - 1; k >= 0; k--) {
            String[] parts = items[k].trim().split("\\s+");
            int c = meta.indexOf(parts[0]);
            int sign = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -1 : 1;
            out.sort((a, b) -> sign * (a[c] == null ? (b[c] == null ? 0 : -1) : b[c] == null ? 1 : Expr.compare(a[c], b[c])));
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }
}
