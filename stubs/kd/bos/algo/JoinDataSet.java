// Stand-in for the host platform's API, not its code: a left join of two data sets; every key pair
// must match, and null never matches.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Object[]> leftParsed = new ArrayList<>();
        List<Object[]> rightParsed = new ArrayList<>();
        for (String item : leftItems) {
            leftParsed.add(Expr.parseItem(item));
        }
        for (String item : rightItems) {
            rightParsed.add(Expr.parseItem(item));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (Object[] r : right.rows) {
                if (keys.stream().allMatch(k -> Integer.valueOf(0).equals(
                        Expr.compare(left.names(l, null).apply(k[0]), right.names(r, null).apply(k[1]))))) {
                    out.add(row(leftParsed, l, rightParsed, r));
                    matched = true;
                }
            }
            if (!matched) {
                out.add(row(leftParsed, l, rightParsed, null));
            }
        }
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < leftItems.length; i++) {
            names.add((String) leftParsed.get(i)[1]);
            types.add(DataSet.sourceType(left.meta, leftItems[i]));
        }
        for (int i = 0; i < rightItems.length; i++) {
            names.add((String) rightParsed.get(i)[1]);
            types.add(DataSet.sourceType(right.meta, rightItems[i]));
        }
        return DataSet.of(names, types, out);
    }

    private Object[] row(List<Object[]> leftParsed, Object[] l, List<Object[]> rightParsed, Object[] r) {
        List<Object> values = new ArrayList<>();
        for (Object[] item : leftParsed) {
            values.add(((Expr.Node) item[0]).eval(left.names(l, null)));
        }
        for (Object[] item : rightParsed) {
            values.add(r == null ? null : ((Expr.Node) item[0]).eval(right.names(r, null)));
        }
        return values.toArray();
    }
}
