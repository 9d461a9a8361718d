// Stand-in for the treasury base module's API, not its code: a report form plug-in base that tells the query which form and app it comes from.
package kd.tmc.fbp.report.form;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class AbstractTmcOrgViewRptFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("formid", getView().getFormShowParameter().getFormId());
        queryParam.getCustomParam().put("appid", getView().getFormShowParameter().getAppId());
    }
}
