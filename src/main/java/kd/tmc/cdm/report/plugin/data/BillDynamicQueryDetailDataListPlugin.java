/*
 * Supplies the rows of the draft dynamic query detail report by passing the whole query parameter
 * to DraftDynamicQueryReportHelper.queryDataSet. The second argument is ignored.
 */
package kd.tmc.cdm.report.plugin.data;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.cdm.report.helper.DraftDynamicQueryReportHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 票据动态查询明细取数插件
 */
public class BillDynamicQueryDetailDataListPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        return DraftDynamicQueryReportHelper.queryDataSet(param);
    }
}
