// Stand-in for the host platform, not its code: queries over the store. A property path walks
// references; a path through an entry collection gives one row per entry element.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /** Each matching row of the entity with its entry element: {row, entry key, entry} ({row, null, null} without entries). */
    static List<Object[]> match(String entity, String select, QFilter[] filters) {
        StringBuilder used = new StringBuilder(select);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            used.append(' ').append(f);
        }
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            String entryKey = null;
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection
                        && Pattern.compile("(?<![\\w.])" + e.getKey() + "\\.").matcher(used).find()) {
                    entryKey = e.getKey();
                }
            }
            List<DynamicObject> entries = new ArrayList<>();
            if (entryKey != null) {
                entries.addAll(row.getDynamicObjectCollection(entryKey));
            }
            if (entries.isEmpty()) {
                entries.add(null);
            }
            for (DynamicObject entry : entries) {
                Object[] context = {row, entryKey, entry};
                boolean passes = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    passes &= f == null || f.test(names(context));
                }
                if (passes) {
                    out.add(context);
                }
            }
        }
        return out;
    }

    /** Resolves a property path of a matched row; a reference at the end gives its id. */
    static Function<String, Object> names(Object[] context) {
        return path -> {
            Object current = context[0];
            for (String segment : path.split("\\.")) {
                if (!(current instanceof DynamicObject)) {
                    return null;
                }
                current = current == context[0] && segment.equals(context[1]) ? context[2]
                        : ((DynamicObject) current).get(segment);
            }
            return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
        };
    }

    public static DataSet queryDataSet(String entity, String select, QFilter[] filters) {
        List<String> items = Expr.splitList(select);
        List<Object[]> parsed = items.stream().map(Expr::parseItem).collect(Collectors.toList());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] context : match(entity, select, filters)) {
            rows.add(parsed.stream().map(p -> ((Expr.Node) p[0]).eval(names(context))).toArray());
        }
        List<DataType> noTypes = new ArrayList<>();
        items.forEach(i -> noTypes.add(null));
        return DataSet.of(parsed.stream().map(p -> (String) p[1]).collect(Collectors.toList()), noTypes, rows);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        List<Object[]> parsed = Expr.splitList(select).stream().map(Expr::parseItem).collect(Collectors.toList());
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] context : match(entity, select, filters)) {
            DynamicObject row = new DynamicObject(entity);
            parsed.forEach(p -> row.set((String) p[1], ((Expr.Node) p[0]).eval(names(context))));
            out.add(row);
        }
        return out;
    }

    /** Whole rows; an order "prop ASC,entry.prop DESC" sorts the rows and each row's entries. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String order) {
        Set<DynamicObject> rows = new LinkedHashSet<>();
        match(entity, "", filters).forEach(c -> rows.add((DynamicObject) c[0]));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject copy = new DynamicObject(row.getTypeName());
            copy.getValues().putAll(row.getValues());
            out.add(copy);
        }
        String[] items = order == null ? new String[0] : order.split(",");
        for (int k = items.length - 1; k >= 0; k--) {
            String[] parts = items[k].trim().split("\\s+");
            int sign = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -1 : 1;
            String[] path = parts[0].split("\\.", 2);
            if (path.length > 1) {
                for (DynamicObject row : out) {
                    DynamicObjectCollection entries = new DynamicObjectCollection();
                    entries.addAll(row.getDynamicObjectCollection(path[0]));
                    entries.sort(byValue(path[1], sign));
                    row.set(path[0], entries);
                }
            } else {
                out.sort(byValue(path[0], sign));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static Comparator<DynamicObject> byValue(String name, int sign) {
        return (a, b) -> {
            Integer c = Expr.compare(a.get(name), b.get(name));
            return sign * (c != null ? c : a.get(name) == null ? (b.get(name) == null ? 0 : -1) : 1);
        };
    }
}
