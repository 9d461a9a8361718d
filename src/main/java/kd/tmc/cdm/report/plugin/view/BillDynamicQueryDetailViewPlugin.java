/*
 * Drives the filter panel and result grid of a bill detail report. On registration it attaches
 * pickers for organization and business category and a hyperlink listener on the report list. On
 * new data it presets organization, exchange-rate table and report currency from the organization
 * chosen by getOrgId. When opened with a serialized "filter" custom parameter it can copy those
 * filter values into the model and then search at once. Queries missing any required filter are
 * rejected, the statistics-dimension column is folded into "statcoltext", and clicking a bill
 * number opens that bill.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.form.AbstractTmcOrgViewRptFormPlugin;

/**
 * @description:  票据动态查询明细查看
 *
 */
public class BillDynamicQueryDetailViewPlugin extends AbstractTmcOrgViewRptFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(BillDynamicQueryDetailViewPlugin.class);


    /**
     * Keys of the two filter fields whose visibility afterBindData and propertyChanged swap
     * according to the query way.
     */
    protected String getFilterOrgField() {
        return "filter_org";
    }
    protected String getFilterOrgViewField() {
        return "filter_orgview";
    }

    @Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first; the F7 hooks below then add their list
        // filters when a picker opens.
        super.registerListener(e);

        orgF7();
        billTypeF7();
        // Routes clicks on hyperlink cells of the result grid to hyperLinkClick.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Runs after the base defaults, so values copied from the caller's filter overwrite them
        // before the automatic search.
        initQueryFromSum();
    }


    /**
     * Acts only when the caller passed a non-empty "filter" parameter. If "queryDetail" is also
     * present, the filter values are copied into the model first. Without it, the search runs on
     * the default values.
     */
    private void initQueryFromSum() {
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object filterStr = customParams.get("filter");
        if (!EmptyUtil.isEmpty(filterStr)) {
            if (!(customParams.get("queryDetail") == null)) {
                queryDetailByClickLetterNum(customParams);
            }
            ReportFilter rptFilter = this.getControl("reportfilterap");
            rptFilter.search();
        }
    }

    /**
     * The parameter is a Base64-serialized FilterInfo. Each item is written into the model under
     * its property name, but only when this view has a control with that name. Other items are
     * skipped, so a caller's filter may carry more keys than this form has.
     */
    private void queryDetailByClickLetterNum(Map<String, Object> customParams) {
        Object filterStr = customParams.get("filter");
        if (!EmptyUtil.isEmpty(filterStr)) {
            FilterInfo filter = SerializationUtils.deSerializeFromBase64((String)filterStr);
            List<FilterItemInfo> filterItems = filter.getFilterItems();

            for (FilterItemInfo filterItem : filterItems) {
                String propName = filterItem.getPropName();
                Object value = filterItem.getValue();
                if (this.getView().getControl(propName) != null) {
                    this.getModel().setValue(propName, value);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long orgId = this.getOrgId();
        log.info("[BillDynamicQueryDetailViewPlugin]orgId: {}", orgId);

        // If no organization is found, none of the three filters is preset. Each lookup below is
        // set only when it returns a record.
        if (EmptyUtil.isNoEmpty(orgId)) {
            // The organization filter takes an array of ids, so the single id is wrapped.
            this.getModel().setValue("filter_org", new Object[]{orgId});
            DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
            if (EmptyUtil.isNoEmpty(standardExRateTable)) {
                this.getModel().setValue("filter_exratetable", standardExRateTable.getPkValue());
            }

            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("filter_reportcurrency", baseCurrency.getPkValue());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only the ORG value shows the plain organization field. Any other value, including an
        // empty one, shows the organization-view field instead.
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{this.getFilterOrgViewField()});
            this.getView().setVisible(Boolean.TRUE, new String[]{this.getFilterOrgField()});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{this.getFilterOrgViewField()});
            this.getView().setVisible(Boolean.FALSE, new String[]{this.getFilterOrgField()});
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order and stop at the first missing value, showing its error. The
        // base-class check runs only after all four pass, or when the filter is null.
        FilterInfo filter = queryParam.getFilter();

        if (filter != null) {

            Date queryEndDate = filter.getDate("filter_queryenddate");
            if (queryEndDate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("查询截止日期不能为空。", "BillDynamicQueryDetailPlugin_1", "tmc-cdm-report"));
                return false;
            }

            Object billType = filter.getValue("filter_billtype");
            if (billType == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("业务类别不能为空。", "BillDynamicQueryDetailPlugin_2", "tmc-cdm-report"));
                return false;
            }

            Object exRateTable = filter.getValue("filter_exratetable");
            if (exRateTable == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表不能为空。", "BillDynamicQueryDetailPlugin_3", "tmc-cdm-report"));
                return false;
            }

            Object reportCurrency = filter.getValue("filter_reportcurrency");
            if (reportCurrency == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报告币不能为空。", "BillDynamicQueryDetailPlugin_4", "tmc-cdm-report"));
                return false;
            }

        }

        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        //修改前的值
        Object oldValue = changeSet[0].getOldValue();
        //修改后的值
        Object newValue = changeSet[0].getNewValue();
        switch (pro) {
            case "filter_billtype":{
                if (newValue != oldValue) {
                    // Clearing the chosen base data keeps it consistent with the business category
                    // that billTypeF7 uses to filter the picker.
                    getModel().setValue("filter_billtypebase", null);
                }
            }
            break;
            case "filter_queryway":
                // On a query-way change the organization and organization-view fields are
                // toggled, as in afterBindData.
                if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(this.getModel().getValue("filter_queryway"))) {
                    this.getView().setVisible(Boolean.FALSE, this.getFilterOrgField());
                    this.getView().setVisible(Boolean.TRUE, this.getFilterOrgViewField());
                } else {
                    this.getView().setVisible(Boolean.TRUE, this.getFilterOrgField());
                    this.getView().setVisible(Boolean.FALSE, this.getFilterOrgViewField());
                }
                break;
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        // For example, if filter_statdim holds the key of some result column, that column is
        // hidden and its caption moves to the "statcoltext" column. The dimension then appears in
        // one column only.
        FilterInfo filter = event.getQueryParam().getFilter();
        String statDim = filter.getString("filter_statdim");

        List<AbstractReportColumn> columns = event.getColumns();

        // Every column is cast to ReportColumn, so another column subtype here would throw
        // ClassCastException.
        ReportColumn dimColumn = (ReportColumn) columns.stream()
                .filter(c -> StringUtils.equals(((ReportColumn) c).getFieldKey(), "statcoltext")).findAny()
                .orElse(null);

        // Without a "statcoltext" column the columns are left unchanged.
        if (EmptyUtil.isEmpty(dimColumn)) {
            return;
        }

        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn) column;
            String key = reportColumn.getFieldKey();

            // 取统计栏位
            if (StringUtils.equals(key, statDim)) {
                reportColumn.setHide(true);
                dimColumn.setCaption(reportColumn.getCaption());
            }
        }
    }


    /**
     * Limits the organization picker to organizations that are both authorized for the current
     * user, app and entity and present in cas_cashmgtinit.
     */
    private void orgF7() {
        BasedataEdit org = this.getControl("filter_org");
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            RequestContext requestContext = RequestContext.get();
            Long currUserId = requestContext.getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityName = this.getModel().getDataEntityType().getName();
            //用户角色下的银行信息
            List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
            // With no authorized organizations, the list is restricted to id 0.
            if (EmptyUtil.isEmpty(authorizedBankOrgIds)) {
                QFilter qFilterOfBank = new QFilter("id", "=", 0L);
                showParameter.getListFilterParameter().setFilter(qFilterOfBank);
            } else {
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                        new QFilter[]{new QFilter("org", "in", authorizedBankOrgIds)}, null);
                // If none of the authorized organizations has a cas_cashmgtinit row, the in-list
                // falls back to the single id 0.
                QFilter qFilterOfBank = new QFilter("id", "in", EmptyUtil.isNoEmpty(coll) ? OrgHelper.getIdList(coll) : new Object[]{0L});
                showParameter.getListFilterParameter().setFilter(qFilterOfBank);
            }

        });
    }

    /**
     * Limits the business-category picker by the settlement types chosen in filter_billtype. If
     * nothing is chosen, the picker opens unfiltered.
     */
    private void billTypeF7() {
        BasedataEdit billTypeBase = this.getControl("filter_billtypebase");
        billTypeBase.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            String billType = (String) this.getModel().getValue("filter_billtype");
            if (EmptyUtil.isEmpty(billType)) {
                return;
            }

            // The -1 limit keeps trailing empty parts, which the filter then drops. For example,
            // "1,,2," becomes {"1","2"}, and duplicates collapse in the set.
            Set<String> billTypeSet = Arrays.stream(billType.split(",", -1)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
            showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
        });
    }

    /**
     * The request's current organization is used only if it is enabled, flagged fisbankroll, and
     * has a cas_cashmgtinit row with isfinishinit "1". Otherwise the first row of getCasInitData
     * is used.
     */
    public Long getOrgId() {
        // 获取组织id
        RequestContext requestContext = RequestContext.get();
        QFilter qFilter = new QFilter("id", "=", requestContext.getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter("fisbankroll", "=", Boolean.TRUE);
        DynamicObject currentUserOrg = TmcDataServiceHelper.loadSingle("bos_org", new QFilter[]{qFilter, enableFilter, functionFilter});
        if (EmptyUtil.isNoEmpty(currentUserOrg)) {
            DynamicObjectCollection col = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                    new QFilter[]{new QFilter("org", "=", currentUserOrg.getLong("id")), new QFilter("isfinishinit", "=", "1")}, null);
            if (EmptyUtil.isNoEmpty(col)) {
                return currentUserOrg.getLong("id");
            }
        }
        // 当前用户组织不是有效的银行时，需要取业务组织
        // 获取业务组织
        DynamicObjectCollection coll = getCasInitData();
        // Returns null when no authorized organization has finished initialization.
        return coll != null && coll.size() > 0 ? coll.get(0).getLong("id") : null;
    }


    /**
     * 单据编号超链处理
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only clicks on the billno column open a bill; other hyperlink fields fall through and do
        // nothing.
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "billno": {
                showBillDetail(rowIndex, reportModel);
                break;
            }
        }

    }

    /**
     * The row's rptype chooses the form: "receivebill" opens cdm_receivablebill, and any other
     * value, including null, opens cdm_payablebill. The row's id becomes the primary key, and the
     * bill opens read-only in a new main tab.
     */
    private void showBillDetail(int index, IReportListModel reportModel) {
        DynamicObject rowData = reportModel.getRowData(index);
        String rpType = rowData.getString("rptype");

        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        // 打开单据详情页
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(rowData.getLong("id"));
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setParentFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(StringUtils.equals(rpType, "receivebill") ? "cdm_receivablebill" : "cdm_payablebill");
        // Tells the opened bill which report it was launched from.
        parameter.setCustomParam("sourceBill", "cdm_report_bill_dy_detail");
        view.showForm(parameter);
    }

    /**
     * Returns null when the user has no authorized organizations. Otherwise it returns the
     * cas_cashmgtinit rows with isfinishinit "1" for those organizations. The "org as id" alias
     * lets callers read getLong("id").
     */
    private DynamicObjectCollection getCasInitData() {
        RequestContext requestContext = RequestContext.get();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntityType().getName();
        //用户角色下的银行信息
        List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId, entityName, "47150e89000000ac");
        if (EmptyUtil.isEmpty(authorizedBankOrgIds)) {
            return null;
        } else {
            return QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                    new QFilter[]{new QFilter("org", "in", authorizedBankOrgIds), new QFilter("isfinishinit", "=", "1")}, null);
        }
    }
}
