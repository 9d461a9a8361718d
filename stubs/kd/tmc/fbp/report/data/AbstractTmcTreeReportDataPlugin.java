// Stand-in for the treasury base module's API, not its code: a report data plug-in base that adds a subtotal row after each group of each level of
// groupFields() and one total row.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Expr;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam);

    protected abstract boolean isNeedCurrencyUnit();

    protected abstract boolean isNeedDimCurrency();

    public abstract String sumNameField();

    public abstract List<String> groupFields();

    public abstract List<String> subAmountFields();

    public abstract List<String> sumAmountFields();

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        this.queryParam = queryParam;
        DataSet dataSet = reDealResultDataSet(queryDataSet(queryParam), queryParam);
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        RowMeta meta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[meta.getFields().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(meta.getFields()[i].getName());
            }
            rows.add(values);
        }
        List<Object[]> out = new ArrayList<>();
        addGroups(rows, 0, meta, out);
        out.add(sumRow(rows, rows.get(0), 0, meta, sumAmountFields(), "合计"));
        return new DataSet(meta, out);
    }

    private void addGroups(List<Object[]> rows, int level, RowMeta meta, List<Object[]> out) {
        if (level == groupFields().size()) {
            out.addAll(rows);
            return;
        }
        int column = meta.indexOf(groupFields().get(level));
        Map<Object, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(row[column], k -> new ArrayList<>()).add(row);
        }
        for (List<Object[]> group : groups.values()) {
            addGroups(group, level + 1, meta, out);
            out.add(sumRow(group, group.get(0), level + 1, meta, subAmountFields(), "小计"));
        }
    }

    /** A row holding the first keys levels of groupFields() of the sample, the sums of the fields and the name. */
    private Object[] sumRow(List<Object[]> rows, Object[] sample, int keys, RowMeta meta, List<String> fields, String name) {
        Object[] sum = new Object[sample.length];
        for (int i = 0; i < keys; i++) {
            int column = meta.indexOf(groupFields().get(i));
            sum[column] = sample[column];
        }
        for (String field : fields) {
            int column = meta.indexOf(field);
            BigDecimal total = BigDecimal.ZERO;
            for (Object[] row : rows) {
                BigDecimal value = Expr.number(row[column]);
                total = value == null ? total : total.add(value);
            }
            sum[column] = total;
        }
        sum[meta.indexOf(sumNameField())] = name;
        return sum;
    }

    public Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> map = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        return map;
    }

    /** The ids of filter_org, or the authorized bank orgs when it is empty. */
    @SuppressWarnings("unchecked")
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        List<Long> ids = new ArrayList<>();
        Object orgs = queryParam.getFilter().getValue("filter_org");
        if (EmptyUtil.isEmpty(orgs)) {
            return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    (String) queryParam.getCustomParam().get("appid"), (String) queryParam.getCustomParam().get("formid"), null);
        }
        for (DynamicObject org : (List<DynamicObject>) orgs) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
