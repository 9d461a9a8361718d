/*
 * Holds shared report steps: closing several data sets at once while skipping nulls, and building
 * the select fragment that adds the statistic-dimension name column.
 */
package kd.tmc.cdm.report.helper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表公共方法
 */
public class ReportCommonHelper {
    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 统计维度列：",统计维度.名称属性 statcoltext"，未选统计维度时为空串
     */
    public static String getFirstColumnText(Map<String, Object> queryParam, String nameProp) {
        Object statDim = queryParam.get("filter_statdim");
        if (EmptyUtil.isEmpty(statDim)) {
            return "";
        }
        // For example, statdim "draftbilltype" with nameProp "name" gives ",draftbilltype.name
        // statcoltext". The leading comma lets the fragment be appended to a field list.
        return "," + statDim + "." + nameProp + " statcoltext";
    }
}
