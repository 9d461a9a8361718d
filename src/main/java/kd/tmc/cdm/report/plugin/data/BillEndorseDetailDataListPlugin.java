/*
 * Builds the rows of a bill endorsement detail report from receivable and payable bill records.
 * The query entry turns the report parameters into a map, builds one combined filter from it and
 * hands that filter to the grouping step. The grouping step reads both bill entities with that
 * filter and groups them on nine bill attributes, so a bill held in both entities collapses into
 * one key. For each key it reloads the matching bills and appends an issue row, one receipt row
 * per receivable bill and, where relevant, a row for that bill's latest endorsement. The result is
 * a fourteen-column in-memory data set.
 */
package kd.tmc.cdm.report.plugin.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.cdm.report.helper.RptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 票据背书明细表取数插件
 *
 */
public class BillEndorseDetailDataListPlugin extends AbstractTmcListDataPlugin {

    /**
     * Passed as the project key to ResManager.loadKDString for every label text built below.
     */
    private final static String SYSTEM_TYPE = "tmc-cdm-report";

    //属性映射关系
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(4);

    static {
        PROPERTY_MAPPING_MAP.put("filter_company", "company.id");
        PROPERTY_MAPPING_MAP.put("filter_billtypebase", "draftbilltype.id");
        PROPERTY_MAPPING_MAP.put("filter_billmedium", "draftbilltype.billmedium");
    }

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // The resulting map is read by filter key in initEndorseDetailFilter and carried on to
        // groupEndorseDetail unchanged.
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(param);
        QFilter filter = initEndorseDetailFilter(paramMap, PROPERTY_MAPPING_MAP);
        List<QFilter> filters = new ArrayList<>();
        // The single combined filter is wrapped in a list because the grouping step turns the list
        // into the array form the query service takes.
        filters.add(filter);
        return groupEndorseDetail(paramMap, filters);
    }

    /**
     * Public and static, so it can be called without an instance. It reads the settlement types,
     * bill type, expired flag, bill numbers and date range, and adds fixed status conditions on
     * top.
     */
    public static QFilter initEndorseDetailFilter(Map<String, Object> paramMap,
                                                  Map<String, String> propertyMapping) {
        //多选结算方式
        // A condition that is always true gives a non-null root so every optional condition can be
        // chained with and.
        QFilter filter = new QFilter("'1'", "=", "1");
        String multiSettlementtype = (String) paramMap.get("filter_settlementtype");
        if (!EmptyUtil.isEmpty(multiSettlementtype)) {
            // Drops the first and last character before splitting on commas; for example ",A,B,"
            // becomes "A,B" and yields the two codes A and B for the in condition.
            multiSettlementtype = multiSettlementtype.substring(1, multiSettlementtype.length() - 1);
            QFilter settlementtypeFilter =
                    new QFilter("draftbilltype.settlementtype", "in", multiSettlementtype.split(","));
            filter = filter.and(settlementtypeFilter);
        }
        //票据类型
        QFilter billTypeFilter = RptFilterParamHelper.initBillTypeFilter(paramMap, propertyMapping);
        // A null result means the helper added no bill type condition, so the root filter is left
        // as it is.
        if (billTypeFilter != null) {
            filter = filter.and(billTypeFilter);
        }
        //包含过期票据
        boolean includeExpired = (boolean) paramMap.get("filter_expiredbills");
        // The flag is unboxed from the map, so this parameter must be present; a missing value
        // throws a NullPointerException on the line above. When it is false, only bills whose
        // expiry date is after the current moment are kept.
        if (!includeExpired) {
            QFilter expireDateFilter = new QFilter("draftbillexpiredate", ">", new Date());
            filter = filter.and(expireDateFilter);
        }
        //单据状态为已审核
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        // This condition and the two that follow apply whatever the user selects; the same three
        // are repeated when bills are reloaded for each group.
        filter = filter.and(billstatusFilter);
        //转票状态为成功
        QFilter draftbilltranstatusFilter = new QFilter("draftbilltranstatus", "=", "success");
        filter = filter.and(draftbilltranstatusFilter);
        //票据状态为非拆分
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "!=", "splited");
        filter = filter.and(draftBillStatusFilter);
        //票号批量查询
        String draftbillno = (String) paramMap.get("filter_draftbillno");
        if (!EmptyUtil.isEmpty(draftbillno)) {
            // Numbers are split on single spaces, so an input of "A B" matches bills A and B
            // exactly.
            String[] billNos = draftbillno.split(" ");
            QFilter draftbillnoFilter = new QFilter("draftbillno", "in", billNos);
            filter = filter.and(draftbillnoFilter);
        }

        //单据日期
        Date filterStartDate = (Date) paramMap.get("filter_querydate_start");
        Date filterEndDate = (Date) paramMap.get("filter_querydate_end");
        // Both bounds are passed through DateUtils.getDataFormat only when both are set, the start
        // with true and the end with false; the two bizdate conditions below are built either way.
        if (!ObjectUtils.isEmpty(filterStartDate) && !ObjectUtils.isEmpty(filterEndDate)) {
            filterStartDate = DateUtils.getDataFormat(filterStartDate, true);
            filterEndDate = DateUtils.getDataFormat(filterEndDate, false);
        }
        QFilter startDateQFilter = new QFilter("bizdate", ">=", filterStartDate);
        QFilter endDateQFilter = new QFilter("bizdate", "<=", filterEndDate);
        filter.and(startDateQFilter)
                .and(endDateQFilter);
        return filter;
    }

    /**
     * 按票据信息分组汇总票面金额，合并应收应付票据后生成背书明细
     */
    private DataSet groupEndorseDetail(Map<String, Object> paramMap, List<QFilter> filters) {
        // The selected columns include the nine grouping keys plus the standard amount to be
        // summed; the other columns, such as id and company, are dropped by the grouping.
        DataSet baseDataSet = QueryServiceHelper.queryDataSet("cdm_receivablebill", "cdm_receivablebill",
                "id,billno,company.id as companyid,company.name as company,draftbillno,subbillrange,standardbillamount,drawername,receivername,acceptername,draftbilltype.settlementtype as settlementtype,amount,supperbillamount,currency.id as currency",
                filters.toArray(new QFilter[0]), null);
        // Several records with the same nine attributes become one row, with their standard
        // amounts summed.
        GroupbyDataSet receivableDataSetGroup = baseDataSet.groupBy(new String[]{"draftbillno", "subbillrange", "drawername", "receivername", "acceptername", "settlementtype", "amount", "supperbillamount", "currency"});
        baseDataSet = receivableDataSetGroup.sum("standardbillamount")
                .finish();
        DataSet payableDataSet = QueryServiceHelper.queryDataSet("cdm_payablebill", "cdm_payablebill",
                "id,billno,company.id as companyid,company.name as company,draftbillno as draftbillno,subbillrange as subbillrange,standardbillamount,drawername,receivername,acceptername,draftbilltype.settlementtype as settlementtype,amount,supperbillamount,currency.id as currency",
                filters.toArray(new QFilter[0]), null);
        GroupbyDataSet payableDataSetGroup = payableDataSet.groupBy(new String[]{"draftbillno", "subbillrange", "drawername", "receivername", "acceptername", "settlementtype", "amount", "supperbillamount", "currency"});
        payableDataSet = payableDataSetGroup.sum("standardbillamount")
                .finish();
        // After the union, a bill found in both entities appears twice under the same keys;
        // grouping again merges it into one row, and each such row drives one block of output rows
        // below.
        baseDataSet = baseDataSet.union(payableDataSet);
        GroupbyDataSet baseDataSetGroup = baseDataSet.groupBy(new String[]{"draftbillno", "subbillrange", "drawername", "receivername", "acceptername", "settlementtype", "amount", "supperbillamount", "currency"});
        baseDataSet = baseDataSetGroup.sum("standardbillamount")
                .finish();

        // Output columns in fixed order. Every row array appended below must follow these fourteen
        // positions: index 9 is the formatted date, 10 the bill type label, 11 the action, 12 the
        // endorser and 13 the endorsee.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("draftbillno", DataType.StringType));   // 票号
        fields.add(new Field("drawer", DataType.StringType));// 出票人
        fields.add(new Field("receiver", DataType.StringType));// 收款人
        fields.add(new Field("accepter", DataType.StringType));// 承兑人
        fields.add(new Field("currency", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));// 票面金额
        fields.add(new Field("supperbillamount", DataType.BigDecimalType));// 超票金额
        fields.add(new Field("subbillrange", DataType.StringType));// 子票区间
        fields.add(new Field("settlementtype", DataType.StringType));// 结算方式
        // Typed as a string because rows store the date formatted as yyyy-MM-dd, or null.
        fields.add(new Field("bizdate", DataType.StringType));// 描述日期
        fields.add(new Field("draftbilltype", DataType.StringType));// 票据类型
        fields.add(new Field("endortype", DataType.StringType));// 背书类型
        fields.add(new Field("endorsor", DataType.StringType));// 背书人
        fields.add(new Field("beendorsor", DataType.StringType));// 被背书人
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // Algorithm context from which the in-memory row builder is created.
        Algo algo = Algo.create("cdm_getDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (Row data : baseDataSet) {
            String draftBillNo = data.getString("draftbillno");
            String drawerName = data.getString("drawername");
            String receiverName = data.getString("receivername");
            String accepterName = data.getString("acceptername");
            Long currencyId = data.getLong("currency");
            BigDecimal amount = data.getBigDecimal("amount");
            BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
            String subBillRange = data.getString("subbillrange");
            String settlementType = data.getString("settlementtype");
            // The display name goes into the output row; the raw code is still used in the reload
            // filter below.
            String settlementTypeStr = SettleMentTypeEnum.getName(settlementType);
            // Rebuilds this group's exact key, plus the same fixed status conditions, to fetch the
            // individual bills behind the grouped row. The user's date, expiry and bill type
            // conditions are not part of this filter.
            List<QFilter> baseFilters = new ArrayList<>();
            baseFilters.add(new QFilter("draftbillno", "=", draftBillNo));
            baseFilters.add(new QFilter("subbillrange", "=", subBillRange));
            baseFilters.add(new QFilter("drawername", "=", drawerName));
            baseFilters.add(new QFilter("receivername", "=", receiverName));
            baseFilters.add(new QFilter("acceptername", "=", accepterName));
            baseFilters.add(new QFilter("draftbilltype.settlementtype", "=", settlementType));
            baseFilters.add(new QFilter("currency.id", "=", currencyId));
            baseFilters.add(new QFilter("amount", "=", amount));
            baseFilters.add(new QFilter("supperbillamount", "=", supperBillAmount));
            baseFilters.add(new QFilter("billstatus", "=", "C"));
            baseFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
            baseFilters.add(new QFilter("draftbillstatus", "!=", "splited"));
            //查询应付票据
            List<QFilter> payableFilters = new ArrayList<>(baseFilters);
            // Only payable records of type paybill are loaded, ordered by creation time so that
            // the first element is the earliest.
            payableFilters.add(new QFilter("rptype", "=", "paybill"));
            DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,bizdate,drawername,receivername", payableFilters.toArray(new QFilter[0]), "createtime ASC");
            //存在应付票据时，按最早的应付票据生成出票登记行
            if (!EmptyUtil.isEmpty(payableBills)) {
                // The earliest payable bill supplies the date, and its drawer and receiver become
                // endorser and endorsee. This row also carries the full bill information in
                // positions 0 to 8; later payable bills add no rows.
                Date bizDateDb = payableBills[0].getDate("bizdate");
                String bizDateDbStr = DateUtils.formatString(bizDateDb, "yyyy-MM-dd");
                String drawerNameDb = payableBills[0].getString("drawername");
                String receiverNameDb = payableBills[0].getString("receivername");
                Object[] rowDatas = {draftBillNo, drawerName, receiverName, accepterName, currencyId, amount, supperBillAmount,
                        subBillRange, settlementTypeStr, bizDateDbStr, ResManager.loadKDString("应付票据", "BillEndorseDetailDataListPlugin0", SYSTEM_TYPE),
                        ResManager.loadKDString("出票登记", "BillEndorseDetailDataListPlugin1", SYSTEM_TYPE), drawerNameDb, receiverNameDb};
                dsBuilder.append(rowDatas);
            }
            //查询应收票据
            List<QFilter> receivableFilters = new ArrayList<>(baseFilters);
            receivableFilters.add(new QFilter("rptype", "=", "receivebill"));
            // Loads the receivable bills together with their endorsement entries, earliest created
            // bill first.
            DynamicObject[] receivableBills = TmcDataServiceHelper.load("cdm_receivablebill", "id,bizdate,delivername,deliver,company,endorseentry.entryid,endorseentry.signdate,endorseentry.endorsetype,endorseentry.initiatorname,endorseentry.opponentname", receivableFilters.toArray(new QFilter[0]),
                    "createtime ASC,endorseentry.signdate DESC");
            // Counts this group's receivable bills so that the bill information is written on the
            // first one only.
            int count = 0;
            for (DynamicObject receivableBill : receivableBills) {
                Date bizDateDb = receivableBill.getDate("bizdate");
                String bizDateDbStr = DateUtils.formatString(bizDateDb, "yyyy-MM-dd");
                String deliverNameDb = receivableBill.getString("delivername");
                DynamicObject company = receivableBill.getDynamicObject("company");
                String companyNameDb = "";
                // The company may be unset; the endorsee name then stays an empty string.
                if (!EmptyUtil.isEmpty(company)) {
                    companyNameDb = company.getString("name");
                }
                DynamicObjectCollection endorseentry = receivableBill.getDynamicObjectCollection("endorseentry");
                Object[] rowDatas = new Object[14];
                count++;
                //没有应付票据时，第一条应收票据行显示票据基本信息
                if (EmptyUtil.isEmpty(payableBills) && count == 1) {
                    // Positions 0 to 8 are filled only when no issue row was appended and this is
                    // the first receivable bill, so each group shows its bill information on at
                    // most one row. For example, with one payable and two receivable bills, the
                    // issue row carries it and both receipt rows leave it null.
                    rowDatas[0] = draftBillNo;
                    rowDatas[1] = drawerName;
                    rowDatas[2] = receiverName;
                    rowDatas[3] = accepterName;
                    rowDatas[4] = currencyId;
                    rowDatas[5] = amount;
                    rowDatas[6] = supperBillAmount;
                    rowDatas[7] = subBillRange;
                    rowDatas[8] = settlementTypeStr;
                }
                rowDatas[9] = bizDateDbStr;
                rowDatas[10] = ResManager.loadKDString("应收票据", "BillEndorseDetailDataListPlugin2", SYSTEM_TYPE);
                rowDatas[11] = ResManager.loadKDString("收票登记", "BillEndorseDetailDataListPlugin3", SYSTEM_TYPE);
                //背书人为交票人，被背书人为本公司
                rowDatas[12] = deliverNameDb;
                rowDatas[13] = companyNameDb;

                dsBuilder.append(rowDatas);
                //最后一条endorseInfo
                if (!EmptyUtil.isEmpty(endorseentry)) {
                    // Takes the last element of the entry collection as loaded; only this one
                    // entry can add an extra row for each receivable bill.
                    DynamicObject endorseInfo = endorseentry.get(endorseentry.size() - 1);
                    Date signDate = endorseInfo.getDate("signdate");
                    // Stays null when the entry has no sign date, and the endorsement row then
                    // shows no date.
                    String signDateStr = null;
                    if (!EmptyUtil.isEmpty(signDate)) {
                        signDateStr = DateUtils.formatString(signDate, "yyyy-MM-dd");
                    }
                    String endorseType = endorseInfo.getString("endorsetype");
                    String endorseTypeStr = BillEndorseTypeEnum.getName(endorseType);
                    String initiatorName = endorseInfo.getString("initiatorname");
                    String opponentName = endorseInfo.getString("opponentname");
                    // True when the entry was signed on the same formatted date as the bill and
                    // names this company as opponent; that endorsement has the same endorsee as
                    // the receipt row just appended.
                    boolean isNoNeedDisplay = StringUtils.equals(bizDateDbStr, signDateStr)
                            && StringUtils.equals(companyNameDb, opponentName);
                    // Acceptance and invoice entries add no row, and neither does an entry flagged
                    // above. Any other latest endorsement adds a row with only the date, labels
                    // and parties filled.
                    if (!EmptyUtil.equals(endorseType, BillEndorseTypeEnum.ACCEPTANCE.getValue())
                            && !EmptyUtil.equals(endorseType, BillEndorseTypeEnum.INVOICE.getValue())
                            && !isNoNeedDisplay) {
                        Object[] rowDatas1 = new Object[14];
                        rowDatas1[9] = signDateStr;
                        rowDatas1[10] = ResManager.loadKDString("应收票据", "BillEndorseDetailDataListPlugin2", SYSTEM_TYPE);
                        rowDatas1[11] = endorseTypeStr;
                        rowDatas1[12] = initiatorName;
                        rowDatas1[13] = opponentName;
                        dsBuilder.append(rowDatas1);
                    }
                }
            }
        }
        // A group with neither payable nor receivable bills contributes no rows to the built set.
        return dsBuilder.build();
    }

}
