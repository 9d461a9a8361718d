/*
 * Builds the detail data set behind a draft-bill dynamic query report, either from a JSON
 * parameter string or from a report query. Each entry point first turns its input into a parameter
 * map. getFilter then derives two QFilters from that map, one for receivable or payable draft
 * bills and one for audited, successful trade bills. queryDataSetAndProcessResult runs both
 * queries and joins them to decide which bills count as of the query end date. For receivable
 * bills it also walks split parent/child chains (isequalbill, supperbillid, equaltradebillid). The
 * join pipeline closes the trade data set on the payable path, while callers own and close the
 * returned data set.
 */
package kd.tmc.cdm.report.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.report.constant.BillDynamicQueryDetailProp;
import kd.tmc.cdm.report.constant.DraftDynamicQueryParam;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftDynamicQueryReportHelper {

    /**
     * Aliases tradeId and tradeBillCreateTime keep the trade bill's id and createtime from
     * clashing with the draft bill columns of the same name after a join; the receivable path
     * selects these columns as the right side of its joins.
     */
    private static final String[] tradeBillSelector = {"id as tradeId", "draftbillid", "tradetype", "billamt", "createtime as tradeBillCreateTime"};

    private static final Log log = LogFactory.getLog(DraftDynamicQueryReportHelper.class);

    /**
     * 报表列表中查询详情使用方法
     */
    public static Set<Long> queryDraftBillIds(String paramStr) {
        // The anonymous TypeReference subclass carries the generic target type to fastjson.
        DraftDynamicQueryParam queryParam = JSON.parseObject(paramStr, new TypeReference<DraftDynamicQueryParam>() {
        });
        // Passing true lets getFilter fall back to the fixed settlement types when the parameters
        // name no bill type.
        DataSet dataSet = queryDataSet(queryParam, true);
        if (dataSet != null) {
            Set<Long> idSet = new HashSet<>(16);
            // Iterating consumes the rows, so the set is closed right after; a bill id that
            // appears in several rows is kept once.
            for (Row r : dataSet) {
                idSet.add(r.getLong("id"));
            }
            dataSet.close();
            return idSet;
        }
        return null;
    }

    /**
     * 查询清单列表
     *
     * @param isFromInventory 是否是从存货中查询详情
     */
    public static DataSet queryDataSet(DraftDynamicQueryParam queryParam, boolean isFromInventory) {
        // The map is the single carrier of parameters for getFilter, queryDraftBillDataSet and the
        // join pipeline.
        Map<String, Object> transQueryParam = transQueryParamsToMap(queryParam);
        // The map later reaches ReportCommonHelper.getFirstColumnText, which decides the extra
        // first column appended to the draft bill selector.
        transQueryParam.put("filter_statdim", "company"); // 默认法人维度
        Map<String, QFilter> filterMap = getFilter(transQueryParam, isFromInventory);
        return queryDataSetAndProcessResult(transQueryParam, filterMap);
    }

    /**
     * 根据报表查询参数查询票据数据
     */
    public static DataSet queryDataSet(ReportQueryParam queryParam) {
        // The orgIdList entry is set afterwards from the report filter, so getFilter sees the
        // resolved organisations rather than the raw filter items.
        Map<String, Object> transQueryParam = ReportDataHelper.transQueryParam(queryParam);
        String orgField = "filter_org";
        String orgViewField = "filter_orgview";
        transQueryParam.put("orgIdList", getQueryOrgIds(queryParam, orgField, orgViewField));
        // false means no settlement-type fallback, so an empty bill type choice leaves the draft
        // bill type unfiltered.
        Map<String, QFilter> filterMap = getFilter(transQueryParam, false);
        return queryDataSetAndProcessResult(transQueryParam, filterMap);
    }

    private static Map<String, Object> transQueryParamsToMap(DraftDynamicQueryParam queryParam) {
        Map<String, Object> transQueryParam = new HashMap<>(16);
        transQueryParam.put("filter_queryenddate", queryParam.getQueryEndDate());
        transQueryParam.put("filter_rptype", queryParam.getRpType());
        // A null list makes getFilter restrict both queries to company 0 instead of skipping the
        // organisation condition.
        transQueryParam.put("orgIdList", EmptyUtil.isNoEmpty(queryParam.getOrgId()) ? Collections.singletonList(queryParam.getOrgId()) : null);
        transQueryParam.put("bizdate_startdate", queryParam.getBizStartDate());
        transQueryParam.put("bizdate_enddate", queryParam.getBizEndDate());
        transQueryParam.put("bankAccountId", queryParam.getBankAccountId());
        transQueryParam.put("currencyId", queryParam.getCurrencyId());
        // The value is stored as a non-null Boolean, so the cast and unboxing in
        // processReceiveBillDataSet cannot meet null on this path.
        transQueryParam.put("filter_statpledge", queryParam.getStatPledge() == null || queryParam.getStatPledge()); // 默认统计质押
        return transQueryParam;
    }

    /**
     * 根据参数查询交易单据以及票据清单，并将交易单据中的状态信息转存到票据清单中进行判断筛选
     *
     * @param transQueryParam 查询参数
     * @param filterMap       过滤条件
     */
    public static DataSet queryDataSetAndProcessResult(Map<String, Object> transQueryParam, Map<String, QFilter> filterMap) {
        // Both filters must be in the map under these keys, as put by getFilter.
        DataSet draftBillDataSet = queryDraftBillDataSet(transQueryParam, filterMap.get("draftBillFilter"));
        DataSet tradeBillDataSet = queryTradeBillDataSet(filterMap.get("tradeBillFilter"));
        String rpType = (String) transQueryParam.get("filter_rptype");
        DataSet resultDataSet;
        // Only the exact string receivebill takes the receivable path; any other value, including
        // null, is treated as payable.
        if ("receivebill".equals(rpType)) {
            resultDataSet = processReceiveBillDataSet(transQueryParam, draftBillDataSet, tradeBillDataSet);
        } else {
            resultDataSet = processPayBillDataSet(draftBillDataSet, tradeBillDataSet);
        }

        Date bizStartDate = (Date) transQueryParam.get("bizdate_startdate");
        Date bizEndDate = (Date) transQueryParam.get("bizdate_enddate");
        // The business-date range narrows the result only when both bounds are given; an empty
        // result is returned unfiltered.
        if (resultDataSet.isEmpty() || bizStartDate == null || bizEndDate == null) {
            return resultDataSet;
        }
        Map<String, Object> params = new HashMap<>(8);
        // The boolean flag picks how DateUtils formats the start bound versus the end bound; the
        // expression filter reads the two values by name from params.
        params.put("bizStartDate", DateUtils.getDataFormat(bizStartDate, true));
        params.put("bizEndDate", DateUtils.getDataFormat(bizEndDate, false));
        resultDataSet = resultDataSet.filter("bizdate >= bizStartDate and bizdate <= bizEndDate", params);
        return resultDataSet;
    }

    private static DataSet processPayBillDataSet(DataSet draftBillDataSet, DataSet tradeBillDataSet) {
        // Payable trades are already restricted by getFilter to bizdate after the query end date.
        // Joining them shows which bills were still outstanding on that date, and each matching
        // trade adds one row per bill.
        draftBillDataSet = draftBillDataSet.leftJoin(tradeBillDataSet)
                .on("id", "draftbillid")
                .select(Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new),
                        new String[]{"id as tradeId"})
                .finish();
        // A payoffed bill is kept only if some later pay trade exists, while bills in any other
        // status are always kept. For example, a payoffed bill with two later trades yields two
        // joined rows that become identical once tradeId is removed, and distinct then leaves one
        // row. A payoffed bill with no later trade is dropped.
        draftBillDataSet = draftBillDataSet
                .filter("case when draftbillstatus = 'payoffed' then tradeId is not null else true end")
                .removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid")
                .distinct();
        // The trade set is consumed by the join, and the caller only receives the draft bill
        // result.
        ReportCommonHelper.closeDataSet(tradeBillDataSet);
        return draftBillDataSet;
    }

    private static DataSet processReceiveBillDataSet(Map<String, Object> transQueryParam, DataSet draftBillDataSet, DataSet tradeBillDataSet) {
        // The flag is pasted into filter expressions as the literal !statPledge. With statPledge
        // true, the clause reads tradetype = 'pledge' and false and never excludes pledges; with
        // false, a pledge trade excludes the bill.
        boolean statPledge = (Boolean) transQueryParam.get("filter_statpledge");
        // The draft column list is captured before any join so later results can be reshaped back
        // to draft columns plus tradeBillSelector.
        String[] draftBillSelector = Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Receivable trades are those with bizdate up to the query end date. A bill with n such
        // trades yields n rows here, and a bill without any yields one row with null trade
        // columns.
        final DataSet draftAndTradeBillDataSet = draftBillDataSet
                .leftJoin(tradeBillDataSet)
                .on("id", "draftbillid")
                .select(draftBillSelector, tradeBillSelector).finish();
        // This column order (draft columns, then tradeBillSelector) is the shape every later set
        // must have to be unioned into the result.
        String[] draftAndTradeBillSelector = Arrays.stream(draftAndTradeBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        DataSet draftAndExistTradeBillDataSet = draftAndTradeBillDataSet.filter("tradeId is not null");
        // Keeps only each bill's newest trade by grouping on draftbillid with the maximum
        // createtime and joining back on both keys. Two trades of one bill with the same
        // createtime both survive.
        DataSet draftAndLatestTradeBillDataSet = draftAndExistTradeBillDataSet
                .groupBy(new String[]{"draftbillid"})
                .max("tradeBillCreateTime").finish()
                .leftJoin(draftAndExistTradeBillDataSet)
                .on("draftbillid", "draftbillid")
                .on("tradeBillCreateTime", "tradeBillCreateTime")
                .select(new String[]{}, draftAndTradeBillSelector).finish();
        // Bills without any trade were dropped by the tradeId filter above and are added back
        // here.
        draftAndLatestTradeBillDataSet = draftAndLatestTradeBillDataSet.union(draftAndTradeBillDataSet.filter("tradeId is null"));
        ReportCommonHelper.closeDataSet(draftAndExistTradeBillDataSet);

        // Rows here are not split children and their amount equals originalsubbillamount. Such a
        // bill counts unless its latest trade is an endorsement, a pledge while pledges are not
        // counted, a discount or a collection.
        DataSet notEqualBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount = originalsubbillamount");
        notEqualBillDataSet = notEqualBillDataSet.filter("case when tradetype = 'endorse' then false" +
                " when (tradetype = 'pledge' and " + !statPledge + ") then false " +
                "when (tradetype = 'discount' or tradetype = 'collect') then false else true end");
        // Rows that are not split children but whose amount differs from originalsubbillamount;
        // the comment below treats them as parents that were split.
        DataSet equalParentBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount != originalsubbillamount");
        // Split children are reused below as the lookup side for parent trades, so this set is
        // copied before its second use.
        DataSet equalSubBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = true");

        // A parent with no trade counts as it stands; one with a trade is judged through its
        // children in the next step.
        DataSet resultDataSet = notEqualBillDataSet.union(equalParentBillDataSet.filter("tradeId is null"));
        // 拆分后的父票据，未找到交易单据时直接统计，找到交易单据时，需要根据交易单据将对应的拆分后的子票据进行判断
        equalParentBillDataSet = tradeIdFindSubDraftBillToResultSet(equalParentBillDataSet, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        resultDataSet = resultDataSet.union(equalParentBillDataSet);
        ReportCommonHelper.closeDataSet(notEqualBillDataSet, equalParentBillDataSet);

        // 拆分后的子票据，能找到当前票据的交易单据时，直接判断当前交易单据，找不到当前票据的交易单据时，根据父票据的交易单据id去找是否压票
        final DataSet equalSubBillDataSetCopy = equalSubBillDataSet.copy();
        // Children with their own trade get the same test as parents, but matched against their
        // own sub bills in equalSubBillDataSet, meaning rows whose supperbillid is this child's
        // id.
        DataSet existTradeBillDataSet = tradeIdFindSubDraftBillToResultSet(equalSubBillDataSetCopy, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        // existTradeBillDataSet has the draftAndTradeBillSelector columns, so the union lines up
        // with the earlier sets.
        resultDataSet = resultDataSet.union(existTradeBillDataSet);
        ReportCommonHelper.closeDataSet(existTradeBillDataSet);

        // 以拆分子票据自身没有找到交易单据的数据为基础，根据equaltradebillid与父票据关联交易单据
        DataSet notExistOwnTradeBillDataSet = equalSubBillDataSetCopy
                .filter("tradeId is null")
                .leftJoin(tradeBillDataSet).on("equaltradebillid", "id").on("supperbillid", "draftbillid")
                .select(draftBillSelector, tradeBillSelector).finish();
        ReportCommonHelper.closeDataSet(equalSubBillDataSetCopy);
        // The join looks for the parent's trade that produced the child, matched on
        // equaltradebillid equal to the trade id and supperbillid equal to the trade's
        // draftbillid. Such a trade that is an endorsement, an uncounted pledge, a discount or a
        // collection excludes the child. A child with no trade found but with a parent is deferred
        // to the loop, and a child with no trade and supperbillid 0 counts.
        DataSet existRelatedTradeBillDataSet = notExistOwnTradeBillDataSet.filter("case when tradetype = 'endorse' then false" +
                " when (tradetype = 'pledge' and " + !statPledge + ") then false " +
                "when (tradetype = 'discount' or tradetype = 'collect') then false " +
                "when tradeId is null and supperbillid != 0 then false " +
                "else true end");
        resultDataSet = resultDataSet.union(existRelatedTradeBillDataSet);
        ReportCommonHelper.closeDataSet(existRelatedTradeBillDataSet);

        // 筛选出既没有找到自身关联交易单据，也没有找到父级关联交易单据的票据，需要沿着父级追踪到拆分前的原始票据，根据原始票据交易单据决定是否统计所有子票据
        DataSet waitToStatisticDataSet = notExistOwnTradeBillDataSet.filter("tradeId is null and supperbillid != 0");
        // 借助循环左连接不断查找出父级的票据,左对应id为当前id,右对应id为父级id即supperbillid
        DataSet loopDataSet = waitToStatisticDataSet.copy().leftJoin(draftAndLatestTradeBillDataSet)
                .on("supperbillid", "id").select(new String[]{"id as originBillId"}, draftAndTradeBillSelector)
                .finish().filter("id is not null");
        // needToStatistic marks each waiting child: -1 is undecided, 1 counts and 0 drops. Only -1
        // is ever overwritten, so the first ancestor that settles a child decides it. The loop set
        // pairs each waiting child, kept as originBillId, with its parent row; children whose
        // parent is not in the queried bills are filtered out.
        waitToStatisticDataSet = waitToStatisticDataSet.addField("-1", "needToStatistic");
        ReportCommonHelper.closeDataSet(notExistOwnTradeBillDataSet);

        String[] waitToStatisticDataSetSelector = Arrays.stream(waitToStatisticDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] loopDataSetSelector = Arrays.stream(loopDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        List<String> draftBillSelectorList = new ArrayList<>(Arrays.asList(draftBillSelector));
        // originBillId must survive the trade join in step two so each ancestor's result can be
        // written back to the child it started from.
        draftBillSelectorList.add("originBillId");
        String[] draftBillLoopSelector = draftBillSelectorList.toArray(new String[0]);
        // A copy is tested so the check does not consume the loop set. Step one works as follows.
        // An ancestor with a trade gives statisticResult 1 if tradeIdFindSubDraftBillToResultSet
        // keeps it, otherwise 0. An ancestor without a trade gives 1 when its equaltradebillid is
        // 0, otherwise -1 (still open).
        while (!loopDataSet.copy().isEmpty()) {
            // 第一步,判断当前是否存在拆分票据的交易单据
            loopDataSet = loopDataSet.filter("tradeId is not null").leftJoin(tradeIdFindSubDraftBillToResultSet(loopDataSet.copy(), equalSubBillDataSet, loopDataSetSelector, statPledge))
                    .on("originBillId", "originBillId").select(loopDataSetSelector, new String[]{"id as statisticId"})
                    .finish().addField("case when statisticId is not null then 1 else 0 end", "statisticResult")
                    .removeFields("statisticId").union(loopDataSet.filter("tradeId is null")
                            .select(loopDataSetSelector)
                            .addField("case when equaltradebillid = 0 then 1 else -1 end", "statisticResult"));
            // 将结果依次存入waitToStatisticDataSet中
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId")
                    .select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end")
                    .removeFields("statisticResult");

            // 第二步,根据当前数据的equaltradebillid去寻找压票的情况
            loopDataSet = loopDataSet.filter("tradeId is null and equaltradebillid != 0");
            // Only ancestors still open, with no trade but created by a split trade, go on to step
            // two.
            if (loopDataSet.isEmpty()) {
                // 没有数据直接跳出循环
                break;
            }
            // 关联交易单据后依次判断statisticResult状态
            loopDataSet = loopDataSet.leftJoin(tradeBillDataSet)
                    .on("equaltradebillid", "id")
                    .on("supperbillid", "draftbillid")
                    .select(draftBillLoopSelector, tradeBillSelector).finish();
            // Same exclusion rule as for direct children. A found trade of another type counts, a
            // top-level ancestor without a trade counts, and anything else stays -1 for step
            // three.
            loopDataSet = loopDataSet.addField("case when tradetype = 'endorse' then 0" +
                            " when (tradetype = 'pledge' and " + !statPledge + ") then 0 " +
                            "when (tradetype = 'discount' or tradetype = 'collect') then 0 " +
                            "when tradeId is not null then 1 " +
                            "when tradeId is null and supperbillid = 0 then 1 " +
                            "else -1 " +
                            "end",
                    "statisticResult");
            // Writes step two's results back by originBillId, again without overwriting a child
            // already decided.
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId")
                    .select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end")
                    .removeFields("statisticResult");

            // 第三步,仍未找到交易单据且存在父票据时继续向上查找，否则跳出
            loopDataSet = loopDataSet.filter("tradeId is null and supperbillid != 0");
            // Climbing stops when no ancestor is both undecided and split from another bill.
            // Otherwise the next join replaces each row with its own parent while keeping
            // originBillId.
            if (loopDataSet.isEmpty()) {
                break;
            }
            // 继续查找上一级父票据
            loopDataSet = loopDataSet.leftJoin(draftAndLatestTradeBillDataSet)
                    .on("supperbillid", "id").select(new String[]{"originBillId"}, draftAndTradeBillSelector)
                    .finish();
        }
        ReportCommonHelper.closeDataSet(loopDataSet);
        // Only waiting children settled to 1 are added; those left at 0, -1 or with no result are
        // not counted.
        resultDataSet = resultDataSet.union(waitToStatisticDataSet.filter("needToStatistic = 1")
                .removeFields("needToStatistic"));

        // These helper columns are removed, as on the payable path, so both paths return the draft
        // bill columns.
        resultDataSet = resultDataSet.removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid");
        // Bills whose own status is splited are dropped from the output, whatever the rules above
        // decided for them.
        resultDataSet = resultDataSet.filter("draftbillstatus!='splited'");
        return resultDataSet;
    }

    /**
     * 根据tradeId查找对应的拆分子票据，并据此判断是否统计
     *
     * @param dataSet             需要进行结果查找的结果集,必须存在tradeId字段
     * @param equalSubBillDataSet 拆分子票据结果集
     * @param selector            查询结果字段，必须不为空
     * @param statPledge          记录是否统计质押
     */
    private static DataSet tradeIdFindSubDraftBillToResultSet(DataSet dataSet, DataSet equalSubBillDataSet, String[] selector, boolean statPledge) {
        // Only rows with a trade are tested. A child whose equaltradebillid is that trade and
        // whose supperbillid is the row's id rescues an endorsement or an uncounted pledge. A
        // discount or collection always excludes the row, and other types always keep it. For
        // example, a parent whose latest trade is an endorsement is kept only if one of its split
        // children refers to that trade. Several matching children give duplicate rows that
        // distinct collapses once subBillId is removed. The selector must match the input columns,
        // since it reshapes the joined rows.
        return dataSet.filter("tradeId is not null")
                .leftJoin(equalSubBillDataSet).on("tradeId", "equaltradebillid").on("id", "supperbillid")
                .select(selector, new String[]{"id as subBillId"}).finish()
                .filter("case when (tradetype = 'endorse' and subBillId is null) then false " +
                        "when (tradetype = 'pledge' and " + !statPledge + " and subBillId is null) then false " +
                        "when (tradetype = 'discount' or tradetype = 'collect') then false " +
                        "else true " +
                        "end")
                .removeFields("subBillId")
                .distinct();
    }

    private static DataSet queryTradeBillDataSet(QFilter tradeBillFilter) {
        // Entry fields are selected, so a trade bill yields one row per draft bill in its entries,
        // each carrying the same trade id and createtime.
        return QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_TradeBillData",
                "cdm_drafttradebill",
                "id,entrys.draftbill.id draftbillid,tradetype,createtime,entrys.billamt billamt", // 避免与票据清单字段重复
                tradeBillFilter.toArray(), null);
    }

    private static DataSet queryDraftBillDataSet(Map<String, Object> transQueryParam, QFilter draftBillFilter) {
        // The first-column text is appended directly after equaltradebillid in each selector,
        // ahead of the constant sumlevel column.
        String firstColumnText = ReportCommonHelper.getFirstColumnText(transQueryParam, "name");
        String rpType = (String) transQueryParam.get("filter_rptype");
        if ("receivebill".equals(rpType)) {
            // isequalbill, supperbillid, equaltradebillid, amount and originalsubbillamount feed
            // the split-bill logic and are stripped before the result is returned.
            return QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_ReceivableBillData",
                    "cdm_receivablebill",
                    "id,company,company.name,rptype,claimnoticebillno,billno,billstatus," +
                            "bizdate,draftbilltype,draftbilltype.name,draftbillstatus," +
                            "bizfinishdate,draftbilltranstatus,eledraftstatus," +
                            "eledraftstatusnew,elccirculatestatus,electag," +
                            "draftbillno,issuedate,acceptdate," +
                            "amount as amount,currency,currency.name," +
                            "description,draftbillexpiredate,drawername," +
                            "draweraccountname,drawerbank,drawerbank.name as drawerbankname," +
                            "drawerbankno,receivername,receiveraccount," +
                            "receiverbank,receiverbank.name,receiverbankno," +
                            "acceptername,accepteraccount,isrefund," +
                            "accepterbank.name as accepterbankname,refunddesc,accepterbankno," +
                            "ispayinterest,istransfer,acceptno," +
                            "source,delivername,recbody," +
                            "beendorsor,use,creator," +
                            "creator.name,billpool,billpool.name," +
                            "poollockorg,poollockorg.name,createtime," +
                            "modifier,modifier.name,modifytime," +
                            "isvoucher,vouchernum,lockbilltime," +
                            "predictunlocktime,lockbilluser,lockbilluser.name," +
                            "returnnotetag,subbillquantity,subbillrange," +
                            "issplit,billidentitycode,originalsubbillrang," +
                            "originalsubbillamount as originalsubbillamount,sourcebillid,sourcebilltype," +
                            "lockedamount as lockedamount,isendorsepay,locksourcebilltype," +
                            "availableamount as availableamount,locksourcebillid,billpool.number,poollockstatus," +
                            "isequalbill,supperbillid,equaltradebillid" +
                            firstColumnText + ",0 as sumlevel",
                    draftBillFilter.toArray(), null);
        }
        // Any rpType other than receivebill reads payable bills, whose column list lacks several
        // receivable-only fields such as claimnoticebillno and the lock fields.
        return QueryServiceHelper.queryDataSet("BillDynamicQueryDetailDataListPlugin_PayableBillData",
                "cdm_payablebill",
                "id,company,company.name,rptype,billno,billstatus," +
                        "bizdate,draftbilltype,draftbilltype.name,draftbillstatus," +
                        "bizfinishdate,draftbilltranstatus,eledraftstatus," +
                        "eledraftstatusnew,elccirculatestatus,electag," +
                        "draftbillno,issuedate,acceptdate," +
                        "amount as amount,currency,currency.name," +
                        "description,draftbillexpiredate,drawername," +
                        "draweraccountname,drawerbankname,drawerbankno," +
                        "receivername,receiveraccount,receiverbank," +
                        "receiverbank.name,receiverbankno,acceptername," +
                        "accepteraccount,isrefund,accepterbankname," +
                        "refunddesc,accepterbankno,ispayinterest," +
                        "istransfer,acceptno," +
                        "source,recbody,beendorsor," +
                        "use,creator,creator.name," +
                        "createtime,modifier,modifier.name," +
                        "modifytime,isvoucher,vouchernum," +
                        "subbillquantity,subbillrange," +
                        "issplit,billidentitycode,originalsubbillrang," +
                        "originalsubbillamount as originalsubbillamount,sourcebillid," +
                        "lockedamount as lockedamount,isendorsepay,locksourcebilltype," +
                        "availableamount as availableamount,locksourcebillid," +
                        "isequalbill,supperbillid,equaltradebillid" +
                        firstColumnText + ",0 as sumlevel",
                draftBillFilter.toArray(), null);
    }

    private static Map<String, QFilter> getFilter(Map<String, Object> transQueryParam, boolean isFromInventory) {
        // Returns exactly two entries, draftBillFilter and tradeBillFilter, the keys
        // queryDataSetAndProcessResult reads.
        Map<String, QFilter> filterMap = new HashMap<>(4);
        Date queryEndDate = (Date) transQueryParam.get("filter_queryenddate");
        String rpType = (String) transQueryParam.get("filter_rptype");
        String billType = (String) transQueryParam.get("filter_billtype");
        DynamicObjectCollection billTypeBase = (DynamicObjectCollection) transQueryParam.get("filter_billtypebase");
        DynamicObjectCollection currency = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        // 币种
        Long currencyId = (Long) transQueryParam.get("currencyId");
        // 托收付款行账户
        Long bankAccountId = (Long) transQueryParam.get("bankAccountId");
        // 交易单据查询条件
        QFilter tradeBillFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only audited trade bills whose transaction succeeded count as trades.
        tradeBillFilter.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
        // 票据清单查询条件
        QFilter draftBillFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Draft bills match on the same rpType string that selects the receivable or payable
        // branch.
        draftBillFilter.and("rptype", "=", rpType);
        // 法人组织
        List<Long> orgIds = (List<Long>) transQueryParam.get("orgIdList");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // The same organisation list restricts both draft bills and trade bills.
            draftBillFilter.and("company", "in", orgIds);
            tradeBillFilter.and("company", "in", orgIds);
        } else {
            // 未指定组织时按 0 过滤
            draftBillFilter.and("company", "=", 0L);
            tradeBillFilter.and("company", "=", 0L);
        }
        // 基准日期
        QFilter bizDateFilter = new QFilter("bizdate", "<=", DateUtils.getDataFormat(queryEndDate, false));
        // Draft bills are limited to those whose business date is on or before the query end date,
        // on both paths.
        draftBillFilter.and(bizDateFilter);
        // 票据类型
        Set<Object> billTypeIdSet = null;
        // Explicitly chosen bill types take precedence over the bill category string, which is
        // then ignored.
        if (EmptyUtil.isNoEmpty(billTypeBase)) {
            billTypeIdSet = billTypeBase.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        } else {
            // 票据大类
            if (EmptyUtil.isNoEmpty(billType)) {
                // split with limit -1 keeps trailing empty pieces, and the filter then drops every
                // empty piece; a string like "a,,b," gives {a, b}.
                Set<String> billTypeSet = Arrays.stream(billType.split(",", -1)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
                DynamicObjectCollection billTypeList = QueryServiceHelper.query("cdm_billtype", "id",
                        new QFilter[]{new QFilter("settlementtype", "in", billTypeSet).and("enable", "=", "1")});
                // Only enabled bill types of the given settlement types are used; if none match,
                // the set is empty and no bill type condition is added unless the inventory
                // fallback applies.
                billTypeIdSet = billTypeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            }

            // The fallback runs only when neither explicit types nor the category produced ids,
            // and only on the inventory path.
            if (EmptyUtil.isEmpty(billTypeIdSet) && isFromInventory) {
                // 这里如果没取到票据类型的话，判断是否是从存货表中查询的
                Set<String> set = new HashSet<>(2);
                set.add("5");
                set.add("6");
                DynamicObjectCollection billTypeList = QueryServiceHelper.query("cdm_billtype", "id",
                        new QFilter[]{new QFilter("settlementtype", "in", set).and("enable", "=", "1")});
                billTypeIdSet = billTypeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            }
        }
        if (EmptyUtil.isNoEmpty(billTypeIdSet)) {
            // On trade bills the same ids are matched against drafttype rather than draftbilltype.
            draftBillFilter.and("draftbilltype", "in", billTypeIdSet);
            tradeBillFilter.and("drafttype", "in", billTypeIdSet);
        }
        // 币种
        if (EmptyUtil.isNoEmpty(currency)) {
            // The collection filter and the single currencyId below can both apply, and they are
            // ANDed.
            Set<Object> currencyIdSet = currency.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            draftBillFilter.and("currency", "in", currencyIdSet);
            tradeBillFilter.and("currency", "in", currencyIdSet);
        }
        // 币种ID
        if (EmptyUtil.isNoEmpty(currencyId)) {
            draftBillFilter.and("currency.id", "=", currencyId);
            tradeBillFilter.and("currency.id", "=", currencyId);
        }
        if ("receivebill".equals(rpType)) {
            // Receivable and payable bills use different status sets and different account fields
            // for the bank account filter.
            draftBillFilter.and(new QFilter("draftbillstatus", "in", BillDynamicQueryDetailProp.RECEIVE_BILL_STAT_STATUS));
            // 加载银行账户过滤
            if (EmptyUtil.isNoEmpty(bankAccountId)) {
                draftBillFilter.and("bankaccount.id", "=", bankAccountId);
            }
        } else {
            draftBillFilter.and(new QFilter("draftbillstatus", "in", BillDynamicQueryDetailProp.PAY_BILL_STAT_STATUS));
            if (EmptyUtil.isNoEmpty(bankAccountId)) {
                draftBillFilter.and("draweraccount.id", "=", bankAccountId);
            }
        }
        if ("receivebill".equals(rpType)) {
            // Trades up to the end date describe a receivable bill's state on that date, which the
            // latest-trade logic then reads.
            tradeBillFilter.and("bizdate", "<=", DateUtils.getDataFormat(queryEndDate, false));
            // 收款单，不考虑付款单据的交易
            tradeBillFilter.and("tradetype", "not in", BillDynamicQueryDetailProp.PAY_BILL_TRADE_TYPE);
        } else {
            // Pay trades after the end date show a bill that was still outstanding on that date,
            // which processPayBillDataSet relies on.
            tradeBillFilter.and("bizdate", ">", DateUtils.getDataFormat(queryEndDate, false));
            // 付款单，只考虑付款单据的交易
            tradeBillFilter.and("tradetype", "in", BillDynamicQueryDetailProp.PAY_BILL_TRADE_TYPE);
        }

        filterMap.put("draftBillFilter", draftBillFilter);
        filterMap.put("tradeBillFilter", tradeBillFilter);
        return filterMap;
    }

    private static List<Long> getQueryOrgIds(ReportQueryParam queryParam, String orgField, String orgViewField) {
        // orgField and orgViewField name the filter items that hold the selected organisations and
        // the organisation view.
        log.info("getQueryOrgIds is start");
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        String queryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        // When querying by organisation view, the ids are the user's authorised organisations in
        // that view together with their subordinates. If no view is chosen, the list stays empty
        // and getFilter falls back to company 0.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"),
                        userId, appId, formId, "47150e89000000ac", true, true);
            }
        } else {
            // The selected organisations are read from the filter item and used as they are,
            // without a permission check here.
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
            // 过滤条件中未选择组织，取权限内且参数设置中的组织信息
            if (EmptyUtil.isEmpty(orgIds)) {
                // With nothing selected, the user's authorised bank organisations are narrowed to
                // those with a finished cash-management initialisation. If no organisation has
                // finished initialisation, the authorised list is returned unnarrowed.
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId,
                        "47150e89000000ac");
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit",
                        "cas_cashmgtinit", "org as id", new QFilter[]{
                                new QFilter("isfinishinit", "=", "1")
                        }, null);
                if (EmptyUtil.isNoEmpty(coll)) {
                    orgIds.retainAll(OrgHelper.getIdList(coll));
                }
            }
        }
        return orgIds;
    }
}
