/*
 * Turns the report filter into a map from name to value, and adds columns with currency-converted
 * amounts to a data set. exchangeRate reads the rates of the given rate table once, into a map
 * keyed by source currency id. It then copies every row into a new data set. The new row layout is
 * the source fields, then one BigDecimal column per entry in fields, then a statcurrency column.
 */
package kd.tmc.cdm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表取数公共方法
 */
public class ReportDataHelper {
    /**
     * 过滤字段名与值的映射
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        // If two items share a property name, the later one overwrites the earlier.
        Map<String, Object> paramMap = new HashMap<>(16);
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /**
     * 汇率折算：按汇率表中行币种(currency)到统计币种的汇率，为fields中每个金额列增加折算列，并增加统计币种列statcurrency
     */
    public static DataSet exchangeRate(DataSet dataSet, DynamicObjectCollection currencies, DynamicObject statCurrency,
                                       DynamicObject rateTable, Map<String, String> fields) {
        Object statCurrencyId = statCurrency.getPkValue();
        Map<Long, BigDecimal> rates = new HashMap<>(8);
        // Without a rate table only the report currency itself converts, and every other currency
        // gets null amounts.
        if (rateTable != null) {
            List<Object> currencyIds = currencies.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            QFilter[] rateFilters = {new QFilter("exctable", "=", rateTable.getPkValue()),
                    new QFilter("cur", "=", statCurrencyId), new QFilter("orgcur", "in", currencyIds)};
            for (DynamicObject rate : QueryServiceHelper.query("bd_exrate_tree", "orgcur,excval", rateFilters)) {
                // excval is parsed from its string form, so its decimal digits are kept exactly.
                rates.put(rate.getLong("orgcur"), new BigDecimal(rate.getString("excval")));
            }
        }
        // This is put after the query, so the report currency always converts at 1 even if the
        // table holds another rate for it. The cast requires a numeric primary key.
        rates.put(((Number) statCurrencyId).longValue(), BigDecimal.ONE);

        Field[] sourceFields = dataSet.getRowMeta().getFields();
        // One key list fixes the column order for both the row meta and the value filling, which
        // keeps the two loops aligned.
        List<String> amountFields = new ArrayList<>(fields.keySet());
        List<Field> resultFields = new ArrayList<>(Arrays.asList(sourceFields));
        for (String amountField : amountFields) {
            // fields maps each source amount column to the name of its converted column.
            resultFields.add(new Field(fields.get(amountField), DataType.BigDecimalType));
        }
        resultFields.add(new Field("statcurrency", DataType.LongType));
        DataSetBuilder builder = Algo.create("cdm_exchangeRate").createDataSetBuilder(new RowMeta(resultFields.toArray(new Field[0])));
        for (Row row : dataSet) {
            // For example, with 3 source fields and 2 amount fields, indexes 0 to 2 take the
            // source values, 3 and 4 the converted amounts, and 5 statcurrency.
            Object[] values = new Object[resultFields.size()];
            int i = 0;
            for (Field field : sourceFields) {
                values[i++] = row.get(field.getName());
            }
            Long currencyId = row.getLong("currency");
            // A row without a currency, or with a currency missing from the map, gets null in
            // every converted column, not zero.
            BigDecimal rate = currencyId == null ? null : rates.get(currencyId);
            for (String amountField : amountFields) {
                BigDecimal amount = row.getBigDecimal(amountField);
                // There is no rounding: an amount of 100 at rate 7.1 gives 710.0.
                values[i++] = amount == null || rate == null ? null : amount.multiply(rate);
            }
            // Every row gets the report currency id, whatever its own currency is.
            values[i] = statCurrencyId;
            builder.append(values);
        }
        return builder.build();
    }
}
