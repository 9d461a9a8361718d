/*
 * Drives the filter panel and drill-down of a bill trade report form. verifyQuery checks required
 * filter values before a query runs, and beforeQuery copies the statistics currency and currency
 * unit from the model into the query filter. beforeBindData fills a default organization,
 * exchange-rate table, periods and statistics currency when no organization is chosen yet.
 * registerListener attaches F7 lookup filters for organization, business type base data and
 * periods, plus the report list hyperlink listener. afterCreateColumn shows or hides column-group
 * children by data classification, and hyperLinkClick opens either a bill detail list or a detail
 * report filtered by the clicked row and the current panel values.
 */
package kd.tmc.cdm.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据交易明细表
 * 报表插件
 */
public class BillTradeReportViewPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Used only for diagnostics: the default-organization steps in beforeBindData and
     * organizations without a period type in initPeriodF7.
     */
    private static final Log log = LogFactory.getLog(BillTradeReportViewPlugin.class);

    /**
     * Runs the checks in a fixed order and stops at the first one that fails: it shows a
     * three-second tip and returns false. When the filter info is null, every check is skipped and
     * the call goes straight to super.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            // 查询方式选择资金组织
            String queryWay = (String)this.getModel().getValue("filter_queryway");
            // The organization is required only when the query way equals the ORG enum value. The
            // query way is read from the model, while the organization itself is read from the
            // filter info.
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                Object org = filterInfo.getValue("filter_org");
                if (null == org) {
                    getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。",
                            "BillTradeQueryQingViewPlugin11", "tmc-cdm-report"), 3000);
                    return false;
                }
            }

            Object billType = filterInfo.getValue("filter_billtype");
            if (billType == null) {
                getView().showTipNotification(ResManager.loadKDString("业务类别不能为空。",
                        "BillTradeQueryQingViewPlugin5", "tmc-cdm-report"), 3000);
                return false;
            }
            Object dataType = filterInfo.getValue("filter_datatype");
            if (dataType == null) {
                getView().showTipNotification(ResManager.loadKDString("数据分类不能为空！",
                        "BillTradeQueryQingViewPlugin4", "tmc-cdm-report"), 3000);
                return false;
            }
            Object exratetable = filterInfo.getValue("filter_exratetable");
            if (exratetable == null) {
                getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！",
                        "BillTradeQueryQingViewPlugin0", "tmc-cdm-report"), 3000);
                return false;
            }
            // The statistics currency is read from the model rather than the filter info, because
            // this class only copies it into the query filter in beforeQuery.
            DynamicObject statCurrency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
            if (statCurrency == null) {
                getView().showTipNotification(ResManager.loadKDString("统计币种不能为空！",
                        "BillTradeQueryQingViewPlugin1", "tmc-cdm-report"), 3000);
                return false;
            }

            // 查询方式
            Object rangeQueryWay = filterInfo.getValue("filter_rangequeryway");
            if (rangeQueryWay == null) {
                getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。",
                        "BillTradeQueryQingViewPlugin13", "tmc-cdm-report"), 3000);
                return false;
            }

            // "A" means a date range and "B" means a range of accounting periods. Any other value
            // passes with no range checks.
            if (rangeQueryWay.toString().equalsIgnoreCase("A")) {

                Date dateStart = (Date)filterInfo.getValue("filter_startdate");
                Date dateEnd = (Date)filterInfo.getValue("filter_enddate");
                if (dateStart == null) {
                    getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。",
                            "BillTradeQueryQingViewPlugin2", "tmc-cdm-report"), 3000);
                    return false;
                }
                if (dateEnd == null) {
                    getView().showTipNotification(ResManager.loadKDString("结束日期不能为空！",
                            "BillTradeQueryQingViewPlugin6", "tmc-cdm-report"), 3000);
                    return false;
                }
                if (dateStart.after(dateEnd)) {
                    getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期！",
                            "BillTradeQueryQingViewPlugin9", "tmc-cdm-report"), 3000);
                    return false;
                }

            } else if (rangeQueryWay.toString().equalsIgnoreCase("B")) {

                DynamicObject startPeriod = (DynamicObject)filterInfo.getValue("filter_startperiod");
                DynamicObject endPeriod = (DynamicObject)filterInfo.getValue("filter_endperiod");
                if (startPeriod == null) {
                    getView().showTipNotification(ResManager.loadKDString("开始期间不能为空！",
                            "BillTradeQueryQingViewPlugin7", "tmc-cdm-report"), 3000);
                    return false;
                }
                if (endPeriod == null) {
                    getView().showTipNotification(ResManager.loadKDString("结束期间不能为空！",
                            "BillTradeQueryQingViewPlugin8", "tmc-cdm-report"), 3000);
                    return false;
                }
                // Periods are compared by the start period's begindate against the end period's
                // enddate. Choosing the same period for both passes, because its begindate is not
                // after its own enddate.
                Date dateStartOfPeriod = startPeriod.getDate("begindate");
                Date dateEndOfPeriod = endPeriod.getDate("enddate");
                if (dateStartOfPeriod.after(dateEndOfPeriod)) {
                    getView().showTipNotification(ResManager.loadKDString("开始期间的开始日期不能晚于结束期间的结束日期！",
                            "BillTradeQueryQingViewPlugin10", "tmc-cdm-report"), 3000);
                    return false;
                }

            }
        }
        // Reached only when every check passed or when there was no filter info.
        return super.verifyQuery(queryParam);
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
        // The statistics currency and currency unit are added to the filter under the same keys as
        // the panel fields, so the query side reads them like any other filter item.
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String)this.getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // initPeriodF7 and initBillTypeF7 read model values at registration time, and their
        // lambdas keep the sets built then. If filter_org or filter_billtype is empty at that
        // moment, no lookup filter is attached for the periods or the business type base data.
        super.registerListener(e);

        this.initCompanyF7();
        this.initBillTypeF7();
        this.initPeriodF7();
        // Clicks on hyperlink cells in the report list are routed to hyperLinkClick below.
        final ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
    }

    /**
     * 值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used for the old and new values.
        final String pro = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();
        final Object oldValue = changeSet[0].getOldValue();
        final Object newValue = changeSet[0].getNewValue();
        // 父值字段
        Object billType;
        switch (pro) {
            case "filter_billtype":
                // Clearing filter_billtypebase keeps the base-data pick tied to the chosen
                // business type. The comparison is by reference, so a new but equal value object
                // also clears it.
                if (newValue != oldValue) {
                    this.getModel().setValue("filter_billtypebase", null);
                }
                break;
            // Only warns when no business type is set yet. The chosen base data is not reverted.
            case "filter_billtypebase":
                billType = this.getModel().getValue("filter_billtype");
                if (null == billType || "".equalsIgnoreCase(billType.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类别！",
                            "BillPoolTradeReportViewPlugin2", "tmc-cdm-report"), 3000);
                }
                break;
            case "filter_org":
                // Periods belong to an organization's period type, so both period fields are
                // cleared whenever the organization changes.
                if (newValue != oldValue) {
                    this.getModel().setValue("filter_startperiod", null);
                    this.getModel().setValue("filter_endperiod", null);
                }    
                break;
            // Re-registers the must-input state of filter_org so it follows the newly chosen query
            // way.
            case "filter_queryway":
                // 资金组织控制必录
                setOrgPropMustInput();
                break;
        }
    }

    /**
     * 默认过滤条件赋值
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are filled only when filter_org is still empty, so a value carried in from
        // elsewhere is left alone.
        DynamicObjectCollection companyList = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        // 如果为空执行赋值逻辑
        if (null == companyList || companyList.size() == 0) {
            // 看当前组织是否为银行组织，如果是银行组织，取当前银行组织id（去cas_cashmgtinit中找当前银行组织，找到执行下面逻辑；否则取第一个银行组织）
            Long fisBankRollOrg = this.getFisBankRollOrg();
            log.info("fisBankRollOrg:" + fisBankRollOrg);
            // Bank organizations the current user is authorized for, on this report entity and the
            // given permission item. The first one becomes the provisional default organization.
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), "cdm_report_billstrade", "47150e89000000ac");
            Object[] arrObj = new Object[0];
            if (orgList.size() > 0) {
                log.info("orgList size > 0:");
                // 执行初始逻辑
                arrObj = new Object[] {orgList.get(0).getPkValue()};
                // 给银行组织赋值
                this.getModel().setValue("filter_org", arrObj);

                // Narrows the authorized organizations to those whose cash-management
                // initialization has isfinishinit set to "1". This is used as a fallback below.
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                    "org as id",
                    new QFilter[] {new QFilter("org", "in", OrgHelper.getIdList(orgList)),
                        new QFilter("isfinishinit", "=", "1")},
                    null);
                // The initialization-based override runs only when getFisBankRollOrg found an
                // organization. Otherwise filter_org keeps the first authorized organization, and
                // neither the exchange-rate table nor the periods are set here.
                if (fisBankRollOrg != null) {
                    DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id",
                        new QFilter[] {new QFilter("org", "in", new Long[] {fisBankRollOrg}),
                            new QFilter("isfinishinit", "=", "1")},
                        null);
                    // Preference order: the current or first bank organization if its
                    // initialization is finished, else the first finished organization among the
                    // authorized ones. Example: the current organization is unfinished and
                    // authorized organizations A and B exist, with only B finished; filter_org
                    // then becomes B.
                    if (queryFisBankRollOrg.size() > 0) {
                        // 给银企组织赋值
                        this.getModel().setValue("filter_org", new Object[] {fisBankRollOrg});
                        arrObj = new Object[] {fisBankRollOrg};
                        // 根据当前组织查询银企组织，并赋值默认汇率表以及开始期间和结束期间，与filter_org关联
                        DynamicObject initObj = this.getCasInitInfo(fisBankRollOrg);
                        // These are set after filter_org, because the filter_org branch of
                        // propertyChanged clears both periods. Both periods get the organization's
                        // current period, which makes a one-period default range.
                        this.getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                        this.getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                        this.getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                    } else if (null != coll && coll.size() > 0) {
                        log.info(fisBankRollOrg + " is not in casInit!");
                        long orgId = coll.get(0).getLong("id");
                        arrObj = new Object[] {orgId};
                        // 给银企组织赋值
                        this.getModel().setValue("filter_org", arrObj);
                        // 根据当前组织查询银企组织，并赋值默认汇率表以及开始期间和结束期间，与filter_org关联
                        DynamicObject initObj = this.getCasInitInfo(orgId);
                        this.getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                        this.getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                        this.getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                    } else {
                        log.info(fisBankRollOrg + " is not in casInit and coll is null!");
                    }
                }

            }
            // 根据银企组织查询本位币，并赋值给统计币种字段filter_statcurrency
            if (!EmptyUtil.isEmpty(arrObj)) {
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long)arrObj[0]);
                if (baseCurrency != null) {
                    this.getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
                } else {
                    // Fallback when the organization has no base currency: read the
                    // accounting-system base record for the organization. It also overwrites any
                    // exchange-rate table set above.
                    String select = "basecurrrency,exratetable";
                    Long org = (Long)arrObj[0];
                    DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select,
                        new QFilter("baseacctorg", "=", org).toArray());
                    if (null != base) {
                        // 统计币种
                        this.getModel().setValue("filter_statcurrency", base.getLong("basecurrrency"));
                        // 汇率表
                        this.getModel().setValue("filter_exratetable", base.getLong("exratetable"));
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applied after binding so the must-input state matches the query way's initial value, not
        // only later changes.
        super.afterBindData(e);
        // 资金组织控制必录
        setOrgPropMustInput();
    }

    /**
     * 查询方式-组织
     * 资金组织控制必录
     */
    private void setOrgPropMustInput() {
        // True only when the query way equals the ORG enum value. registerMustInput receives the
        // flag both ways, so switching the query way away from ORG also passes false.
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(getView(), isMustInput, "filter_org");
    }

    /**
     * 根据银企组织id 查询对应银企信息
     *
     * @param orgId
     * @return
     */
    private DynamicObject getCasInitInfo(long orgId) {
        // Delegates to SystemStatusCtrolHelper. Callers read exratetable and currentperiod from
        // the returned object.
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    /**
     * 组织F7初始化
     */
    private void initCompanyF7() {
        BasedataEdit orgF7 = this.getControl("filter_org");
        // The allowed list is recomputed each time the lookup opens, so it follows the user's
        // current permissions. It admits authorized bank organizations that have any
        // cash-management initialization record; there is no isfinishinit condition here, unlike
        // beforeBindData.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cdm_report_billstrade", "47150e89000000ac");
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                "org as id",
                new QFilter[] {new QFilter("org", "in", authOrgList)},
                null);
            // Rows of coll carry the organization under the "id" alias from the select above.
            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }

    /**
     * 期间f7
     */
    private void initPeriodF7() {
        DynamicObjectCollection company = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        if (null == company || 0 == company.size()) {
            return;
        }
        // Each multi-select row holds the chosen organization under fbasedataid, and duplicates
        // collapse in the set.
        Set<Long> companyIds = company.stream().map(e -> {
            return e.getDynamicObject("fbasedataid").getLong("id");
        }).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", companyIds)};
        Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters);
        Set<Long> periodTypeIds = new HashSet<>(16);
        Set<String> noPeriodTypeOrgNames = new HashSet<>(16);
        Iterator<DynamicObject> iterator = values.values().iterator();

        while (iterator.hasNext()) {
            DynamicObject data = iterator.next();
            // Collects the period types of the chosen organizations' cash initializations.
            // Organizations without a period type add nothing to the set and are only logged by
            // name.
            DynamicObject periodtypeObj = data.getDynamicObject("periodtype");
            if (EmptyUtil.isNoEmpty(periodtypeObj)) {
                periodTypeIds.add(periodtypeObj.getLong("id"));
            } else {
                noPeriodTypeOrgNames.add(data.getDynamicObject("org").getString("name"));
            }
        }
        if (noPeriodTypeOrgNames.size() > 0) {
            log.info("this org has no periodtype:" + SerializationUtils.toJsonString(noPeriodTypeOrgNames));
        }

        BasedataEdit startbasedataEditF7 = this.getControl("filter_startperiod");
        // The start and end period lookups share the same periodTypeIds set, which was fixed when
        // this method ran.
        startbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });
        BasedataEdit endbasedataEditF7 = this.getControl("filter_endperiod");
        endbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });
    }


    /**
     * 业务类别单个字段的f7过滤
     */
    private void initBillTypeF7() {
        Object billType = this.getModel().getValue("filter_billtype");
        if (null == billType || "".equalsIgnoreCase(billType.toString())) {
            return;
        }

        // filter_billtype holds comma-separated values. With the -1 limit, "x,,y" splits into "x",
        // "" and "y", and the empty piece is dropped below, leaving {x, y}.
        String[] arr = billType.toString().split(",", -1);
        Set<String> billTypeSet = new HashSet<>();

        for(int i = 0; i < arr.length; ++i) {
            String billTypeStr = arr[i];
            if (null != billTypeStr && !"".equalsIgnoreCase(billTypeStr)) {
                billTypeSet.add(billTypeStr);
            }
        }

        BasedataEdit basedataEditF7 = this.getControl("filter_billtypebase");
        basedataEditF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Base data is offered only when its settlementtype is among the selected business
            // type values.
            QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
            showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
        });
    }

    /**
     * Returns the primary keys of the base data held under fbasedataid in each row, in row order,
     * with the list presized to the collection.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>(coll.size());
        for(int i = 0; i < coll.size(); ++i) {
            idList.add((Long)coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * 当前组织为银企组织则取此组织id，否则取用户有权限的第一个银行组织
     *
     * @return
     */
    public Long getFisBankRollOrg() {
        // Prefers the login organization when it is a bank organization. Otherwise it falls back
        // to the first bank organization the user is authorized for on this model's entity, and
        // returns null if there is none.
        RequestContext requestContext = RequestContext.get();
        // 检验当前组织是否为银企组织
        DynamicObject currentOrg = this.checkCurrentBankOrg();
        // 若返回的currentOrg不为空且其fisbankroll为true，就取当前组织id
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        } else {
            // 否则取权限下的第一个银行组织
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
                return authorizedBankOrgId.get(0);
            }
        }

        return null;
    }

    /**
     * Loads the login organization from the cache and returns it only when its fisbankroll flag is
     * true, otherwise null.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }
        return null;
    }

    /**
     * 创建列之后事件
     *
     * @param event
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Only children of column groups are changed, and top-level plain columns keep their
        // visibility. The group's field key decides, so every child of a group is shown or hidden
        // together: with data type "A" the keys in fieldArr_rec_key stay visible, and with any
        // other value those in fieldArr_pay_key do.
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        String dataType = filter.getString("filter_datatype");
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup){
                ReportColumnGroup cols = (ReportColumnGroup) column ;
                List<AbstractReportColumn> children = cols.getChildren();
                for (AbstractReportColumn childColumn : children) {
                    String key = cols.getFieldKey();
                    ReportColumn col = (ReportColumn)childColumn;
                    if(dataType.equalsIgnoreCase("A")){
                        List<String> recList = Arrays.asList(BillTradeConstant.fieldArr_rec_key);
                        if(recList.contains(key)){
                            col.setHide(false);
                        }else{
                            col.setHide(true);
                        }
                    }else{
                        List<String> payList = Arrays.asList(BillTradeConstant.fieldArr_pay_key);
                        if(payList.contains(key)){
                            col.setHide(false);
                        }else{
                            col.setHide(true);
                        }
                    }

                }
            }

        }
    }

    /**
     * 超链接点击事件
     *
     * @param evt
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Transaction-amount fields open the bill detail list, and the opening and closing
        // original-amount fields open the detail report. Clicks on any other field do nothing.
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String fieldName = evt.getFieldName();

        List<String> showBillDetailList = Arrays.asList(
            "oriamountrecbill","oriamountendorse",  "oriamountdiscount", "oriamountcollect",
            "oriamountbilling","oriamountpayoff", "oriamountpledge", "oriamountrlspledge",
            "oriamountenterpool","oriamountoutpool");
        List<String> showReportDetailList = Arrays.asList(
            "originalamount","oriamountenddate");
        if (showBillDetailList.contains(fieldName) ) {
            //展示票据详情
            showBillDetail(rowData);
        } else if (showReportDetailList.contains(fieldName)) {
            //展示报表详情
            showReportDetail(rowData, fieldName);
        }
    }

    /**
     * 展示票据详情
     *
     * @param rowData
     */
    private void showBillDetail(DynamicObject rowData) {
        // A tautology base condition so each optional condition below can be appended with and.
        QFilter qFilter = new QFilter("1", "=", 1);
        // 对手类型
        long orgId = rowData.getLong("company");
        Map<String, Object> filterMap = new HashMap<>(4);
        // The company condition is added only for a positive id, so a row with no company opens
        // the list without it.
        if (orgId > 0) {
            qFilter.and("company", "in", new Object[] {orgId});
            // 客户列表过滤
            filterMap.put("company", Collections.singletonList(orgId));
        }
        String dataType = (String)this.getModel().getValue("filter_datatype");
        // 数据分类
        if ("A".equals(dataType)) {
            // Data type "A" maps to receivebill and anything else to paybill, in both the query
            // filter and the filterMap custom parameter.
            qFilter.and("rptype", "=", "receivebill");
            filterMap.put("rptype", "receivebill");
        } else {
            qFilter.and("rptype", "=", "paybill");
            filterMap.put("rptype", "paybill");
        }
        // 变动类型（记到票据类型的子类型）
        String billTypeStr = rowData.getString("billtype");
        if (!ObjectUtils.isEmpty(billTypeStr)) {
            // The row carries the bill type by name, and findBillTypeBD resolves it to a record.
            // If no record matches, the condition compares the id with null.
            DynamicObject billTypeDb = findBillTypeBD(billTypeStr);
            qFilter.and("draftbilltype.id", "=", billTypeDb == null ? null : billTypeDb.getPkValue());
        }
        // 原币币种
        DynamicObject currency = rowData.getDynamicObject("orginalcurrency");
        if (!ObjectUtils.isEmpty(currency)) {
            qFilter.and("currency.id", "=", currency.getPkValue());
        }
        // 开始日期(传到票据列表中的bizdates条件)
        Date startDate = (Date)this.getModel().getValue("filter_startdate");
        if (!ObjectUtils.isEmpty(startDate)) {
            qFilter.and("bizdate", ">=", startDate);
            filterMap.put("bizdates", startDate);
        }
        // 结束日期(传到票据列表中的bizdatee条件)
        Date endDate = (Date)this.getModel().getValue("filter_enddate");
        if (!ObjectUtils.isEmpty(endDate)) {
            qFilter.and("bizdate", "<=", endDate);
            // Under bizdatee the map carries both dates as an array, not the end date alone.
            filterMap.put("bizdatee", new Date[] {startDate, endDate});
        }
        // bizdate is always put, holding both dates formatted as yyyy-MM-dd.
        filterMap.put("bizdate", new Object[]{ DateUtils.formatString(startDate,"yyyy-MM-dd"),DateUtils.formatString(endDate,"yyyy-MM-dd")});
        IFormView view = this.getView();
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the generic list form for cdm_billdetail in a new main tab. The QFilter restricts
        // the rows, and filterMap is passed alongside as the custom parameter "filterMap".
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("cdm_billdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
        qFiltersCol.add(qFilter);
        showParameter.setCustomParam("filterMap", filterMap);
        view.showForm(showParameter);

    }

    /**
     * 展示报表详情
     *
     * @param rowData
     * @param fieldName
     */
    private void showReportDetail(DynamicObject rowData, String fieldName) {
        // Builds a fresh FilterInfo for the detail report, so only the items added below are
        // passed, not the whole current panel.
        FilterInfo toDetailFilter = new FilterInfo();
        // 对手类型
        long orgId = rowData.getLong("company");
        if (orgId > 0) {
            toDetailFilter.addFilterItem("filter_org", new Object[] {orgId});
        }
        String dataType = (String)this.getModel().getValue("filter_datatype");
        // 数据分类
        if ("A".equals(dataType)) {
            toDetailFilter.addFilterItem("filter_rptype", "receivebill");
        } else {
            toDetailFilter.addFilterItem("filter_rptype", "paybill");
        }
        // 过滤框的业务类别
        String billType = (String)this.getModel().getValue("filter_billtype");
        if (!ObjectUtils.isEmpty(billType)) {
            toDetailFilter.addFilterItem("filter_billtype", billType);
        }
        // 变动类型（记到票据类型的子类型）
        String billTypeStr = rowData.getString("billtype");
        if (!ObjectUtils.isEmpty(billTypeStr)) {
            DynamicObject billTypeDb = findBillTypeBD(billTypeStr);
            // 传入id数组
            toDetailFilter.addFilterItem("filter_billtypebase", billTypeDb == null ? null : new Object[] {billTypeDb.getPkValue()});
        }
        // 原币币种
        DynamicObject orginalCurrency = rowData.getDynamicObject("orginalcurrency");
        if (!ObjectUtils.isEmpty(orginalCurrency)) {
            // 传入id数组
            toDetailFilter.addFilterItem("filter_currency", new Object[] {orginalCurrency.getPkValue()});
        }
        // 原币期初
        Date startDate = (Date)this.getModel().getValue("filter_startdate");
        // 原币期末
        Date endDate = (Date)this.getModel().getValue("filter_enddate");

        // Which date items are sent depends on the clicked field. originalamount sends the start
        // date with DateUtils.getLastDay(startDate, 1) as the query end, while oriamountenddate
        // sends the end date as both its bound and the query end.
        if (!ObjectUtils.isEmpty(startDate) && "originalamount".equals(fieldName)) {
            toDetailFilter.addFilterItem("bizdate_startdate", startDate);
            toDetailFilter.addFilterItem("filter_queryenddate", DateUtils.getLastDay(startDate, 1));

        }
        if (!ObjectUtils.isEmpty(endDate) && "oriamountenddate".equals(fieldName)) {
            toDetailFilter.addFilterItem("bizdate_enddate", endDate);
            toDetailFilter.addFilterItem("filter_queryenddate", endDate);

        }



        // 打开报表详情
        IFormView view = this.getView();
        ReportShowParameter parameter = new ReportShowParameter();
        // The filter travels Base64-serialized under the "filter" custom parameter, with
        // queryDetail set to "true".
        parameter.setCustomParam("filter", SerializationUtils.serializeToBase64(toDetailFilter));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("cdm_report_bill_dy_detail");
        parameter.getCustomParams().put("queryDetail","true");
        view.showForm(parameter);
    }

    /**
     * Looks up cdm_billtype by exact name and fully loads the first match. When several records
     * share the name, the first one returned wins, and null is returned when none match.
     */
    private static DynamicObject findBillTypeBD(String value) {

        QFilter nameQFilter = new QFilter("name", "=", value);
        DynamicObject[] dynamicObjectArr = TmcDataServiceHelper.load("cdm_billtype", "id", new QFilter[] {nameQFilter});
        if (dynamicObjectArr.length > 0) {
            return TmcDataServiceHelper.loadSingle(dynamicObjectArr[0].getPkValue(), "cdm_billtype");
        }
        return null;
    }

}
