// Stand-in for the host platform's API, not its code: groups a data set and aggregates each group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Expr;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<Object[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String expr) {
        return sum(expr, expr);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        aggregates.add(new Object[]{true, Expr.parse(expr), alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new Object[]{false, Expr.parse(field), field});
        return this;
    }

    public DataSet finish() {
        int[] columns = Arrays.stream(keys).mapToInt(k -> {
            int i = source.meta.indexOf(k);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + k);
            }
            return i;
        }).toArray();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            groups.computeIfAbsent(DataSet.key(row, columns), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            List<Object> values = new ArrayList<>();
            for (int c : columns) {
                values.add(group.get(0)[c]);
            }
            for (Object[] aggregate : aggregates) {
                Object result = null;
                for (Object[] row : group) {
                    Object v = ((Expr.Node) aggregate[1]).eval(source.names(row, null));
                    if ((Boolean) aggregate[0] && v != null) {
                        BigDecimal n = Expr.number(v);
                        result = result == null ? n : ((BigDecimal) result).add(n);
                    } else if (v != null && (result == null || Expr.compare(v, result) > 0)) {
                        result = v;
                    }
                }
                values.add(result);
            }
            out.add(values.toArray());
        }
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int c : columns) {
            names.add(source.meta.getFields()[c].getName());
            types.add(source.meta.getFields()[c].getDataType());
        }
        for (Object[] aggregate : aggregates) {
            names.add((String) aggregate[2]);
            types.add((Boolean) aggregate[0] ? DataType.BigDecimalType : DataSet.sourceType(source.meta, (String) aggregate[2]));
        }
        return DataSet.of(names, types, out);
    }
}
