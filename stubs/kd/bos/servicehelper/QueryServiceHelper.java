// Stand-in for the host platform's API, not its code: flat queries over the in-memory store.
package kd.bos.servicehelper;

import host.Orm;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = Orm.queryDataSet(entityName, selectFields, filters);
        return orderBys == null ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        // This stub ignores orderBys, while the platform sorts the result by it.
        return Orm.query(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
