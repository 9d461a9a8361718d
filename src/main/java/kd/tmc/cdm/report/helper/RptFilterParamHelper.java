/*
 * Builds one ANDed QFilter from the report's filter values, using a map from filter field name to
 * entity property. Empty values are skipped, so when every mapped value is empty the result is
 * null and callers must allow for having no filter.
 */
package kd.tmc.cdm.report.helper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表过滤条件
 */
public class RptFilterParamHelper {
    /**
     * 按过滤字段与属性的映射生成条件：多选基础资料为in，基础资料与文本为等于；没有条件时返回null
     */
    public static QFilter initBillTypeFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        QFilter filter = null;
        for (Map.Entry<String, String> mapping : propertyMapping.entrySet()) {
            Object value = paramMap.get(mapping.getKey());
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            QFilter condition;
            if (value instanceof DynamicObjectCollection) {
                // Multi-select base data becomes an "in" condition over its primary keys;
                // collecting into a set drops duplicate keys.
                Set<Object> ids = ((DynamicObjectCollection) value).stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
                condition = new QFilter(mapping.getValue(), "in", ids);
            } else if (value instanceof DynamicObject) {
                // Single base data is compared by primary key; any other value, such as text, is
                // compared as it is.
                condition = new QFilter(mapping.getValue(), "=", ((DynamicObject) value).getPkValue());
            } else {
                condition = new QFilter(mapping.getValue(), "=", value);
            }
            // The first condition starts the chain and each later one is ANDed on, in the map's
            // iteration order.
            filter = filter == null ? condition : filter.and(condition);
        }
        return filter;
    }
}
