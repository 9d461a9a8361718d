/*
 * Handles the filter panel of an endorsement detail report. The business-category picker is
 * restricted by the chosen settlement types. Changing the settlement type clears the picked
 * business category. verifyQuery allows a query only when a settlement type and a registration
 * date range of at most 180 days are present.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description:  票据背书明细查看
 */
public class BillEndorseDetailViewPlugin extends AbstractReportFormPlugin {
    private static final String SYSTEM_TYPE = "tmc-cdm-report";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        billtypeBaseRegisterListener();
    }

    /**
     * Hooks the picker only when the model has the property and the form has the control, so forms
     * without this field are left alone.
     */
    private void billtypeBaseRegisterListener() {
        if(this.getModel().getProperty("filter_billtypebase") != null ){
            BasedataEdit billtypeBase = this.getControl("filter_billtypebase");
            if(billtypeBase != null){
                billtypeBase.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    String settlementType = (String)this.getModel().getValue("filter_settlementtype");
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qfilter= showParameter.getListFilterParameter().getQFilters();
                    // Clearing first means filters from an earlier opening of the picker do not
                    // pile up.
                    qfilter.clear();
                    // This is the default filter, used when no settlement type is selected:
                    // settlementtype "5" or "6".
                    QFilter q=new QFilter("settlementtype","=","5").or("settlementtype", "=","6");
                    qfilter.add(q);
                    if(EmptyUtil.isNoEmpty(settlementType)){
                        // A chosen value such as "1,3" replaces the default with settlementtype in
                        // ["1","3"].
                        List<String> settlementtypeList = Arrays.asList(settlementType.split(","));
                        qfilter.clear();
                        q=new QFilter("settlementtype","in",settlementtypeList);
                        qfilter.add(q);
                    }
                });
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //修改值所在字段的key
        String key = e.getProperty().getName();
        // Only changes to filter_settlementtype are handled; all other fields are ignored.
        if(  key.equals("filter_settlementtype")    ){
            ChangeData[] changeData = e.getChangeSet();
            //修改后的值
            Object newValue = changeData[0].getNewValue();
            Object oldValue = changeData[0].getOldValue();
            // If the old and new values are the same object, or both null, the selection is kept.
            if(newValue == oldValue){ return;}
            // The selection is also kept when the string forms match. It is cleared when exactly
            // one side is null or the strings differ.
            if(newValue==null || oldValue==null || !newValue.toString().equals(oldValue.toString())){
                this.getModel().setValue("filter_billtypebase", null);
                return;
            }
            return;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        // The settlement type is read from the model rather than from the query filter.
        String settlementtype = (String)this.getView().getModel().getValue("filter_settlementtype");
        if (EmptyUtil.isEmpty(settlementtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("业务类别不能为空","BillEndorseDetailViewPlugin0",SYSTEM_TYPE));
            return false;
        }

        Object queryDateStart = filterInfo.getValue("filter_querydate_start");
        Object queryDateEnd = filterInfo.getValue("filter_querydate_end");
        // Both ends of the registration date range are required.
        if(ObjectUtils.isEmpty(queryDateStart) || ObjectUtils.isEmpty(queryDateEnd)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择登记日期的范围，不能超过6个月。",
                    "BillEndorseDetailViewPlugin1", SYSTEM_TYPE), 3000);
            return false;
        }

        Date startDate = (Date)queryDateStart;
        Date endDate = (Date) queryDateEnd;
        long diffDays = DateUtils.getDiffDays(startDate, endDate);
        // The limit is inclusive: a difference of 180 days passes and 181 is rejected.
        if (diffDays > 180) {
            // 登记日期范围不能超过180天
            this.getView().showTipNotification(ResManager.loadKDString("请选择登记日期的范围，不能超过6个月。",
                    "BillEndorseDetailViewPlugin1", SYSTEM_TYPE), 3000);
            return false;
        }

        // Returns true directly, so the base-class verification is not consulted.
        return true;

    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);

    }
}
