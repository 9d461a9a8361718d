/*
 * Builds a payable-draft summary report. For the chosen companies and date range it computes, per
 * draft bill type, currency and an optional extra dimension, four figures: the opening balance,
 * the amounts issued in the period, the amounts settled in the period (with refunds), and the
 * closing balance. Each figure is split into gross, surety and net. queryDataSet turns the query
 * parameters into a map and calls getPayDataSet, which resolves the date range, queries
 * cdm_payablebill left-joined to fbd_suretybill entries in several stages, unions the stages into
 * one column layout, groups and sums them, and passes the result to ReportDataHelper.exchangeRate.
 * getPayDataSet stores the summary dimension in sumType and the result columns in rowMetaFields,
 * and groupFields and subAmountFields read these, so they rely on a query having run first.
 */
package kd.tmc.cdm.report.plugin;

import java.sql.Timestamp;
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
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class PayableBillSumReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(PayableBillSumReportListDataPlugin.class);

    /**
     * Summary dimension prefix written by getPayDataSet: empty when the user picks currency,
     * because currency is already a fixed column; otherwise the dimension name plus a trailing
     * comma, e.g. "paybilltype,", so it can be pasted in front of select lists. groupFields and
     * the groupBy key strip the comma again.
     */
    private String sumType;

    /**
     * Columns of the final result set, captured in getPayDataSet; subAmountFields iterates them,
     * so they stay null until a query has run in this instance.
     */
    private Field[] rowMetaFields;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> transQueryParam = this.transQueryParam(queryParam);
        return getPayDataSet(transQueryParam);
    }


    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // A null or empty result is returned unchanged, so the extra column is only added when
        // rows exist.
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        // addField takes the expression first and the alias second: this adds a reportcurrency
        // column holding the value of statcurrency, which must already be present in the set.
        return dataSet.addField("statcurrency", "reportcurrency");
    }

    /**
     * Runs the report in stages. Each stage yields rows with the same money columns, where only
     * that stage's own columns carry values and the rest are literal 0: opening balance in
     * amount/suretyamount, issued in amount2/suretyamount2, settled in
     * amount3/returnamount/suretyamount3. amount4/suretyamount4 are placeholders recomputed at the
     * end. Union needs identical layouts, which is why every stage lists the columns in the same
     * order.
     */
    private DataSet getPayDataSet(Map<String, Object> transQueryParam) {
        // 设置默认时间
        this.setDefaultDateInit(transQueryParam);

        // The date defaults must already be written into the map at this point, since each of
        // these builders reads filter_querydate_start and filter_querydate_end from it.
        QFilter[] periodBeginQFilter = this.getPeriodBeginQFilter(transQueryParam);
        QFilter[] periodOutQFilter = this.getPeriodOutQFilter(transQueryParam);
        QFilter[] periodCashQFilter = this.getPeriodCashQFilter(transQueryParam);
        // sumtype 汇总分析维度
        sumType = (String)transQueryParam.get("filter_sumtype");
        // Example: "currency" becomes "", "paybilltype" becomes "paybilltype,". A non-empty value
        // is later selected and grouped as its own column.
        if ("currency".equals(sumType)) {
            sumType = "";
        }else{
            sumType += ",";
        }
        // 金额单位
        String calUnits = "1";
        // calUnits is the divisor applied to every sum at the end; e.g. "10000" turns 25000 into
        // 2.5, while the default "1" leaves amounts unchanged.
        if (!ObjectUtils.isEmpty(transQueryParam.get("filter_currencyunit"))) {
            calUnits = (String) transQueryParam.get("filter_currencyunit");
        }
        DataSet payableBillDataSet;
        List<Long> companyIds = this.getQueryOrgIds(getQueryParam());
        // 查询开始日期
        Date filterStartDate = (Date)transQueryParam.get("filter_querydate_start");
        // 查询结束日期
        Date filterEndDate = (Date)transQueryParam.get("filter_querydate_end");

        // Inclusive bounds on the trade bill's bizdate, used for the refund trade bills and for
        // the in-period payoff trade bills below.
        QFilter startDateQFilter = new QFilter("bizdate", ">=", filterStartDate);
        QFilter endDateQFilter = new QFilter("bizdate", "<=", filterEndDate);

        // 交易类型-结转 状态 生效 交易成功
        QFilter payOffFilter = new QFilter("tradetype", "=", "payoff");
        // and() attaches the condition to payOffFilter itself, so this object carries type,
        // status, success and company when it is reused for the in-period payoff load further
        // down.
        payOffFilter.and(new QFilter("billstatus", "=", "C"));
        payOffFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        payOffFilter.and(new QFilter("company", "in", companyIds));
        // Payoffs finished on or after the start date, i.e. drafts that were still outstanding at
        // the start even though they are payoffed now.
        QFilter bizFinishDateFilter = new QFilter("bizfinishdate", ">=", filterStartDate);

        DynamicObject[] payOffTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,entrys.draftbill", new QFilter[] { payOffFilter, bizFinishDateFilter });
        Set<Long> payOffBillIds = new HashSet<>(4);
        if (payOffTradeBills.length > 0) {
            for (DynamicObject payOffTradeBill : payOffTradeBills) {
                DynamicObjectCollection dynamicObjects = payOffTradeBill.getDynamicObjectCollection("entrys");
                // Trade bills without entries reference no drafts and are skipped.
                if (dynamicObjects == null || dynamicObjects.size() == 0) {
                    continue;
                }
                // 票据出票日 在 查询时间开始日期前 的结转单据
                Set<Long>payOffBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill") != null).filter(o -> o.getDynamicObject("draftbill").getDate("issuedate").before(filterStartDate)).map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                // The stream above keeps only entries with a draft issued before the start date,
                // because drafts issued later belong to the issued-in-period stage. The set merges
                // drafts referenced by several trade bills.
                payOffBillIds.addAll(payOffBillId00);
            }
        }

        // 结转票据计入期初
        DataSet payableBillDataSet00;
        // Copies the base conditions into a new list so adding to it leaves periodBeginQFilter
        // untouched, since the registered-bill query below reuses that array.
        List<QFilter> periodBeginQFilterPlus00 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        // Restricting to the collected payoff drafts with status payoffed makes drafts issued
        // before the start, but paid off on or after it, count toward the opening balance.
        periodBeginQFilterPlus00.add(new QFilter("id", "in", payOffBillIds));
        periodBeginQFilterPlus00.add(new QFilter("draftbillstatus", "=", "payoffed"));
        // Only the paybilltype dimension selects guarantee and suretysource, because the case
        // expression applied after the union regroups paybilltype using those two columns.
        if (sumType.contains("paybilltype")) {
            // Opening-stage layout: amount carries the bill amount and every other stage column is
            // 0. suretyamount is not listed here because it comes from the joined surety entries.
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype,id,guarantee,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus00.toArray(new QFilter[] {}), null);
            // Surety entries whose debt type is one of the two payable-bill entity names;
            // suretysource is reduced to 'linkgen' or an empty string.
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount,case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            // Collects every column alias on both sides so the join output keeps all of them,
            // adding debtbillid, suretyamount and, in this branch, suretysource.
            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            // A left join keeps bills that have no surety entry; their suretyamount is null until
            // dealDataSetNull turns it into 0.
            payableBillDataSet00 = payableBillDataSet001.leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            // Same opening-stage query without guarantee and suretysource, since no regrouping of
            // paybilltype follows in this branch.
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype,id,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus00.toArray(new QFilter[] {}), null);
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet00 = payableBillDataSet001.leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 期初金额(开立时间小于查询起始时间的已登记票据的金额之和)
        DataSet payableBillDataSet01;
        // Registered drafts issued before the start date: the part of the opening balance that is
        // still open.
        List<QFilter> periodBeginQFilterPlus01 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        periodBeginQFilterPlus01.add(new QFilter("draftbillstatus", "=", "registered"));
        if (sumType.contains("paybilltype")) {
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus01.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount,case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet01 = payableBillDataSet010.leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodBeginQFilterPlus01.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet01 = payableBillDataSet010.leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }
        // 合并01、00结果集
        if (sumType.contains("paybilltype")) {
            // For paybilltype values containing 'guarantee', the value becomes 'linkgen' when the
            // surety source is linkgen, otherwise '4', '5' or '2' when guarantee contains that
            // character, checked in that order. Values containing 'credit' or 'other' collapse to
            // those words, and anything else keeps its value. The select also drops id, guarantee
            // and suretysource, leaving the layout shared by every stage.
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01).
                    select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        } else {
            // Drops id and the join key so the union with the later stages lines up column for
            // column.
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01).select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }

        DataSet payableBillDataSet2;
        // 本期开立(开立日期位于查询区间内的已登记、已结转票据的金额之和)
        if (sumType.contains("paybilltype")) {
            // Issued-stage layout: the bill amount goes to amount2, and the surety side is aliased
            // suretyamount2 so it fills the issued surety column.
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,amount amount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodOutQFilter, null);
            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount2,case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            DataSet payableBillDataSet202 = payableBillDataSet200.leftJoin(payableBillDataSet201).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
            // Applies the same paybilltype regrouping as the opening stage, so the unions after
            // this one group under identical keys.
            payableBillDataSet2 = payableBillDataSet202.select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                    "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                    "when contains(paybilltype, 'credit') then 'credit'" +
                    "when contains(paybilltype, 'credit') then 'credit'" +
                    "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        } else {
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,amount amount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4", periodOutQFilter, null);
            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount2", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            DataSet payableBillDataSet202 = payableBillDataSet200.leftJoin(payableBillDataSet201).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
            payableBillDataSet2 = payableBillDataSet202.select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }

        // 查询区间内交易成功的退票交易单
        QFilter refundFilter = new QFilter("tradetype", "=", "refund");
        // Refund trade bills that are approved (billstatus C), successful, belong to the queried
        // companies and have a bizdate inside the inclusive range.
        refundFilter.and(new QFilter("billstatus", "=", "C"));
        refundFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        refundFilter.and(new QFilter("company", "in", companyIds));
        DynamicObject[] refundTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,entrys.draftbill", new QFilter[] { refundFilter, startDateQFilter, endDateQFilter });
        logger.info("PayableBillSumReportListDataPlugin refundFilter = {},refundTradeBills.length = {}", refundFilter.toString() , refundTradeBills.length);
        Set<Long> refundBillIds = new HashSet<>(4);
        if (refundTradeBills.length > 0) {
            for (DynamicObject refundTradeBill : refundTradeBills) {
                DynamicObjectCollection dynamicObjects = refundTradeBill.getDynamicObjectCollection("entrys");
                if (dynamicObjects == null || dynamicObjects.size() == 0) {
                    continue;
                }
                // Unlike the opening payoff set, every referenced draft is taken here, whatever
                // its issue date.
                Set<Long>refundBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill") != null).map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                refundBillIds.addAll(refundBillId00);
            }
            logger.info("PayableBillSumReportListDataPlugin refundBillIds = {}", refundBillIds);
        }
        DataSet payableBillDataSet30;
        // periodCashQFilter holds only the common conditions, with no date or status, so the
        // collected id set alone decides which drafts count as refunded.
        List<QFilter> periodCashRefundQFilter = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        // 退票的票据
        periodCashRefundQFilter.add(new QFilter("id", "in", refundBillIds));
        logger.info("PayableBillSumReportListDataPlugin periodCashRefundQFilter = {}", periodCashRefundQFilter.toString());
        // 退票金额
        if (sumType.contains("paybilltype")) {
            // Refund-stage layout: the bill amount goes to returnamount, and amount3 stays 0 until
            // the update after the union.
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4", periodCashRefundQFilter.toArray(new QFilter[]{}), null);
            // In this branch suretyamount3 is read from the surety bill header's surplusamount,
            // while the other branch reads the entry's suretyamount.
            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill", "entry.debtbillid debtbillid,surplusamount suretyamount3,case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet30 = payableBillDataSet300.leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4", periodCashRefundQFilter.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount3", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet30 = payableBillDataSet300.leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 查询区间内的结转票据计入本期承兑
        Set<Long> payOffCashBillIds = new HashSet<>(4);
        // Loads payoff trade bills whose bizdate falls inside the range, rather than filtering on
        // bizfinishdate; their drafts count as settled in the period whatever their issue date.
        DynamicObject[] payOffQueryDateRangeTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,entrys.draftbill", new QFilter[] { payOffFilter, startDateQFilter, endDateQFilter });
        if (payOffQueryDateRangeTradeBills.length > 0) {
            for (DynamicObject payOffTradeBill : payOffQueryDateRangeTradeBills) {
                DynamicObjectCollection dynamicObjects = payOffTradeBill.getDynamicObjectCollection("entrys");
                if (dynamicObjects == null || dynamicObjects.size() == 0) {
                    continue;
                }
                Set<Long>payOffCashBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill") != null).map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                payOffCashBillIds.addAll(payOffCashBillId00);
            }
        }
        DataSet payableBillDataSet31;
        // As with refunds, only the common conditions plus the collected payoff draft ids select
        // the settled drafts.
        List<QFilter> periodCashQFilterPlus = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        // 结转的票据
        periodCashQFilterPlus.add(new QFilter("id", "in", payOffCashBillIds));
        if (sumType.contains("paybilltype")) {
            // Payoff-stage layout: the bill amount goes to amount3, with returnamount 0.
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,guarantee,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4", periodCashQFilterPlus.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount3,case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet31 = payableBillDataSet310.leftJoin(payableBillDataSet311).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310", "cdm_payablebill", sumType + "draftbilltype.name draftbilltype, id,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4", periodCashQFilterPlus.toArray(new QFilter[]{}), null);
            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311", "fbd_suretybill", "entry.debtbillid debtbillid,entry.suretyamount suretyamount3", new QFilter[]{
                    new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null);
            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            payableBillDataSet31 = payableBillDataSet310.leftJoin(payableBillDataSet311).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        //退票负数抵减本期承兑
        DataSet payableBillDataSet3;
        if (sumType.contains("paybilltype")) {
            // After the union, amount3 = amount3 - returnamount. A refund row with amount 1000 has
            // amount3 0 and returnamount 1000, so it ends with amount3 -1000. A payoff row with
            // amount 5000 keeps amount3 5000 because its returnamount is 0.
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31).
                    select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'" +
                            "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'credit') then 'credit'" +
                            "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,draftbilltype,currency,amount," +
                        "suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4").updateField("amount3", "amount3 - returnamount");
        } else {
            // Same refund offset for the layout without the paybilltype regrouping.
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31)
                    .select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4").updateField("amount3", "amount3 - returnamount");
        }

        // 处理 null值
        payableBillDataSet = dealDataSetNull(payableBillDataSet);
        // Each stage is cleaned of nulls before the final union, because a null in any operand of
        // the derived-column arithmetic would make that column null for the row.
        payableBillDataSet2 = dealDataSetNull(payableBillDataSet2);
        payableBillDataSet3 = dealDataSetNull(payableBillDataSet3);

        // 汇总期初、本期开立、本期承兑结果集
        DataSet payableBillDataSetSum =
            payableBillDataSet.union(payableBillDataSet2).union(payableBillDataSet3)
                .select(sumType + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3")
                .addField("amount - suretyamount", "pureamount")
                .addField("amount2 - suretyamount2", "pureamount2")
                .addField("amount3 + returnamount - suretyamount3", "pureamount3")
                .addField("amount + amount2 - amount3 - returnamount", "amount4")
                .addField("suretyamount+suretyamount2-suretyamount3", "suretyamount4")
                .addField("amount + amount2 - amount3 - returnamount - suretyamount - suretyamount2 + suretyamount3", "pureamount4")
                .groupBy(getGroupByArray(new String[] {sumType.replace(",","") , "draftbilltype", "currency"}))
                .sum("amount / " + calUnits, "amount")
                .sum("suretyamount / " + calUnits, "suretyamount")
                .sum("pureamount / " + calUnits, "pureamount")
                .sum("amount2 / " + calUnits, "amount2")
                .sum("suretyamount2 / " + calUnits, "suretyamount2")
                .sum("pureamount2 / " + calUnits, "pureamount2")
                .sum("amount3 / " + calUnits, "amount3")
                .sum("returnamount / " + calUnits, "returnamount")
                .sum("suretyamount3 / " + calUnits, "suretyamount3")
                .sum("pureamount3 / " + calUnits, "pureamount3")
                .sum("amount4 / " + calUnits, "amount4")
                .sum("suretyamount4 / " + calUnits, "suretyamount4")
                .sum("pureamount4 / " + calUnits, "pureamount4")
                .finish();

        // The chain above unions the three stages and derives amount4 = amount + amount2 - amount3
        // - returnamount. Because refund rows already hold amount3 = -returnamount, refunds cancel
        // out. Example: opening 100, issued 50, payoff 30 and refund 10 give amount3 20,
        // returnamount 10 and amount4 120. suretyamount4 = suretyamount + suretyamount2 -
        // suretyamount3, and each pure column is gross minus surety. The result is grouped on the
        // getGroupByArray keys, with each sum divided by calUnits. This select fixes the column
        // order and sorts by draftbilltype, then currency.
        DataSet returnDataSet =
            payableBillDataSetSum.select(sumType + "draftbilltype,currency,amount,suretyamount,pureamount,amount2,suretyamount2,pureamount2,amount3,returnamount,suretyamount3,pureamount3,amount4,suretyamount4,pureamount4")
                .orderBy(new String[]{"draftbilltype", "currency"});

        // Captured for subAmountFields, sumAmountFields and the currency mapping below.
        rowMetaFields = returnDataSet.getRowMeta().getFields();

        /* 汇率转换 */
        Map<String, String> fieldsMap = new HashMap<>(10);
        // Each BigDecimal column is mapped to a report-prefixed name, e.g. amount to reportamount.
        // The map tells exchangeRate which columns to convert and under which names.
        for (Field field : rowMetaFields) {
            if (field.getDataType() instanceof BigDecimalType) {
                fieldsMap.put(field.getName(), "report" + field.getName());
            }
        }
        DynamicObjectCollection filterCurrencies;
        // Without a currency filter, every enabled currency in bd_currency (enable = 1) is passed
        // instead.
        if (!EmptyUtil.isEmpty(transQueryParam.get("filter_currency"))) {
            filterCurrencies = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id", new QFilter[] { new QFilter("enable", "=", "1") });
        }
        DynamicObject reportCurrency = (DynamicObject) transQueryParam.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject)transQueryParam.get("filter_exratetable");
        // Returns whatever ReportDataHelper.exchangeRate builds from the sorted set, the
        // currencies, the statistics currency, the rate table and the column map.
        return ReportDataHelper.exchangeRate(returnDataSet, filterCurrencies, reportCurrency, rateTable, fieldsMap);

    }

    // 处理null
    private DataSet dealDataSetNull(DataSet dataSet){
        // Replaces null with 0 in the nine money columns, covering the surety columns left null by
        // bills with no matching surety entry. It must run before the arithmetic in getPayDataSet.
        return dataSet.updateFields(new String[]{"returnamount", "suretyamount", "suretyamount2", "suretyamount3", "suretyamount4", "amount", "amount2", "amount3", "amount4"},
                new String[]{"case when returnamount is null then 0 else returnamount end", "case when suretyamount is null then 0 else suretyamount end", "case when suretyamount2 is null then 0 else suretyamount2 end",
                        "case when suretyamount3 is null then 0 else suretyamount3 end", "case when suretyamount4 is null then 0 else suretyamount4 end", "case when amount is null then 0 else amount end",
                        "case when amount2 is null then 0 else amount2 end", "case when amount3 is null then 0 else amount3 end", "case when amount4 is null then 0 else amount4 end"});
    }


    @Override
    protected boolean isNeedCurrencyUnit() {
        // The amount unit is applied in getPayDataSet by dividing every sum by calUnits.
        return false;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    public String sumNameField() {
        // Bill type is the column used as the row name, matching the first sort key of the result.
        return "draftbilltype";
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFields;
        // Reads sumType as left by the last getPayDataSet run. When it is null or empty, grouping
        // is by currency only; "paybilltype," yields [currency, paybilltype].
        if (StringUtils.isEmpty(sumType)) {
            groupFields = Collections.singletonList("currency");
        } else {
            groupFields = Arrays.asList("currency", sumType.replace(",",""));
        }
        // Wrapped in an ArrayList because singletonList and asList give fixed-size lists.
        return new ArrayList<>(groupFields);
    }

    @Override
    public List<String> subAmountFields() {
        List<String> sumFields = new ArrayList<>(10);
        // Each BigDecimal result column is listed twice, as itself and with the report prefix,
        // e.g. amount and reportamount, matching the names used in the exchange-rate map. This
        // requires rowMetaFields to be set by a prior query.
        for (Field field : rowMetaFields) {
            if (field.getDataType() instanceof BigDecimalType) {
                sumFields.add(field.getName());
                sumFields.add("report" + field.getName());
            }
        }
        return sumFields;
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> sumFields = this.subAmountFields();
        // Keeps only names containing "report", i.e. the converted columns, from the list built by
        // subAmountFields.
        return sumFields.stream().filter(o -> o.contains("report")).collect(Collectors.toList());
    }

    //拼接 期初金额 过滤条件
    private QFilter[] getPeriodBeginQFilter(Map<String,Object> transQueryParam ){
        // Opening balance: the common conditions plus an issue date strictly before the start
        // date. Each caller adds its own status condition.
        List<QFilter> commonFilterList = this.commonFilter(transQueryParam);
        // 出票日早于查询开始日期
        Date startDate = (Date)transQueryParam.get("filter_querydate_start");
        QFilter startDateQFilter = new QFilter("issuedate", "<",startDate);
        commonFilterList.add(startDateQFilter);
        return commonFilterList.toArray(new QFilter[]{});
    }

    //拼接 本期开立 过滤条件
    private QFilter[] getPeriodOutQFilter(Map<String,Object> transQueryParam ) {
        List<QFilter> commonFilterList = this.commonFilter(transQueryParam);
        // 出票日位于查询区间内
        Date filterStartDate = (Date)transQueryParam.get("filter_querydate_start");
        Date filterEndDate = (Date)transQueryParam.get("filter_querydate_end");
        // Both bounds are inclusive, so a draft issued on the start or end date counts as issued
        // in the period.
        QFilter startDateQFilter = new QFilter("issuedate", ">=",filterStartDate);
        QFilter endDateQFilter = new QFilter("issuedate", "<=",filterEndDate);
        // Registered and payoffed drafts both count as issued, whichever state they are in now.
        QFilter draftBillStatusQFilter = new QFilter("draftbillstatus", "in", Arrays.asList("registered","payoffed"));
        commonFilterList.add(startDateQFilter);
        commonFilterList.add(endDateQFilter);
        commonFilterList.add(draftBillStatusQFilter);
        return commonFilterList.toArray(new QFilter[]{});
    }

    //拼接 本期承兑 过滤条件
    private QFilter[] getPeriodCashQFilter(Map<String,Object> transQueryParam){
        // Only the common conditions; callers narrow the query by adding the draft ids collected
        // from refund or payoff trade bills.
        List<QFilter> commonFilterList = this.commonFilter(transQueryParam);
        return commonFilterList.toArray(new QFilter[]{});
    }

    private List<QFilter> commonFilter(Map<String,Object> transQueryParam){
        // A new list is built on each call, so callers can append to it without affecting one
        // another.
        List<QFilter> resList = new ArrayList<>(4);
        // 公司
        QFilter companyQFilter =new QFilter("company","in",this.getQueryOrgIds(getQueryParam()));
        resList.add(companyQFilter);
        // 承兑人类型
        String acceptorType =(String) transQueryParam.get("filter_acceptortype");
        // "finorg" filters on acceptor organisation ids, "nonfinorginfo" on acceptor names; any
        // other value adds no acceptor condition.
        if ("finorg".equals(acceptorType)) {
            //acceptorType =="finorg" 根据承兑人id过滤
            DynamicObjectCollection filterAcceptorOrg = (DynamicObjectCollection) transQueryParam.get("filter_acceptororg");
            // An empty or absent selection adds no condition, leaving every acceptor organisation
            // included.
            if (null != filterAcceptorOrg && filterAcceptorOrg.size() > 0) {
                Set<Long> filterAcceptorOrgIdSet = filterAcceptorOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                QFilter acceptorQFilter = new QFilter("accepterfinorg","in",filterAcceptorOrgIdSet);
                resList.add(acceptorQFilter);
            }
        } else if ("nonfinorginfo".equals(acceptorType)) {
            //acceptorType =="nonfinorginfo" 根据承兑人名称过滤
            String acceptorText = (String) transQueryParam.get("filter_acceptortext");
            // The text is split on commas and matched exactly against acceptername, e.g. "A,B"
            // gives {"A","B"}. The pieces are not trimmed.
            Set<String> filterAcceptorTextSet = Arrays.stream(acceptorText.split(",")).collect(Collectors.toSet());
            QFilter acceptorQFilter = new QFilter("acceptername","in",filterAcceptorTextSet);
            resList.add(acceptorQFilter);
        }
        // 票据种类
        DynamicObjectCollection filterDraftBillType = (DynamicObjectCollection) transQueryParam.get("filter_draftbilltype");
        // Restricts by bill type ids only when at least one type is chosen.
        if (null != filterDraftBillType && filterDraftBillType.size() > 0) {
            Set<Long> filterDraftBillTypeIdSet = filterDraftBillType.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter draftBillTypeQFilter = new QFilter("draftbilltype", "in",filterDraftBillTypeIdSet);
            resList.add(draftBillTypeQFilter);
        }
        // 票据币种
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        // The same currency selection is used again in getPayDataSet to choose the currencies
        // passed to exchangeRate.
        if (null != filterCurrency && filterCurrency.size() > 0) {
            Set<Long> filterCurrencyIdSet = filterCurrency.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter currencyQFilter = new QFilter("currency", "in", filterCurrencyIdSet);
            resList.add(currencyQFilter);
        }
        // 票据介质
        String draftMedium = (String) transQueryParam.get("filter_draftmedium");
        // "1" = 1 is an always-true seed that the medium condition is and-ed onto. The filter is
        // added only for medium "1" or "2"; any other value leaves the medium unrestricted.
        QFilter draftMediumQFilter = new QFilter("1","=", 1);
        if ("1".equals(draftMedium)) {
            // 纸质
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium", "=", "1"));
            resList.add(draftMediumQFilter);
        } else if ("2".equals(draftMedium)) {
            // 电票
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium", "=", "2"));
            resList.add(draftMediumQFilter);
        }
        // 交易成功 且 业务类型为付款
        QFilter draftBillTranStatusQFilter = new QFilter("draftbilltranstatus", "=", "success");
        QFilter rpTypeQFilter = new QFilter("rptype", "=", "paybill");

        // Every bill query therefore requires a successful transaction status and rptype paybill.
        resList.add(draftBillTranStatusQFilter);
        resList.add(rpTypeQFilter);
        return resList;
    }

    //返回没有空值的去重数组
    private String[] getGroupByArray(String[] sumArray) {

        // Empty entries and duplicates are dropped, e.g. ["", "draftbilltype", "currency"] gives
        // two keys. The HashSet does not preserve the input order.
        Set<String> set = new HashSet<>();
        for (String s:sumArray) {
            if(StringUtils.isEmpty(s)){
                continue;
            }
            set.add(s);
        }
        return set.toArray(new String[] {});
    }

    //设置默认起始日期
    private void setDefaultDateInit(Map<String,Object> transQueryParam){
        // 查询日期 区间 dateranges
        String filterDateRanges = (String) transQueryParam.get("filter_dateranges");
        // 开始时间
        transQueryParam.put("filter_querydate_start", explainStartDate(filterDateRanges,transQueryParam));
        // 结束时间
        transQueryParam.put("filter_querydate_end", explainEndDate(filterDateRanges,transQueryParam));
    }

    /**
     * dateStr must not be null, since switching on a null String throws NullPointerException. Any
     * unlisted value leaves the start at the current moment.
     */
    private static Date explainStartDate(String dateStr,Map<String,Object> transQueryParam) {
        Date startDate =new Date();
        Timestamp currentTime = DateUtils.getCurrentTime();
        // Each range key computes its start from the current date through a DateUtils helper.
        switch (dateStr) {
            // 本月
            case "thismonth":
                startDate = DateUtils.getMinMonthDate(new Date());
                break;
            // 本季度
            case "thisquarter":
                startDate = DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate());
                break;
            // 前6个月
            case "sixmonth":
                startDate = DateUtils.getLastMonth(currentTime, 6);
                break;
            // 前12个月
            case "oneyear":
                startDate = DateUtils.getLastYear(currentTime, 1);
                break;
            // 前24个月
            case "twoyear":
                startDate = DateUtils.getLastYear(currentTime, 2);
                break;
            // 自定义
            case "custom" :
            case "" :
                // For custom or empty ranges, the user's start date is kept when given, otherwise
                // the current moment is used. Falling through into default has no further effect.
                Object filterStartDate =transQueryParam.get("filter_querydate_start");
                if (!ObjectUtils.isEmpty(filterStartDate)) {
                    startDate =(Date) transQueryParam.get("filter_querydate_start");
                }
            default:
                break;
        }
        // Whatever date was chosen passes through DateUtils.getDataFormat with true before it is
        // stored in the map.
        return DateUtils.getDataFormat(startDate,true);
    }

    private static Date explainEndDate(String dateStr,Map<String,Object> transQueryParam) {
        Date endDate=new Date();
        // Only thismonth, thisquarter and custom/empty are handled here. sixmonth, oneyear,
        // twoyear and unknown keys end the range at the current moment.
        switch (dateStr) {
            // 本月
            case "thismonth":
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            // 本季度
            case "thisquarter":
                endDate = DateUtils.getLastSeasonDate(DateUtils.getCurrentDate());
                break;
            // 自定义
            case "custom" :
            case "" :
                // For custom or empty ranges, the user's end date is kept when given, otherwise
                // the current moment is used.
                Object filterEndDate = transQueryParam.get("filter_querydate_end");
                if (!ObjectUtils.isEmpty(filterEndDate)) {
                    endDate = (Date) transQueryParam.get("filter_querydate_end");
                }
            default:
                break;
        }
        return DateUtils.getDataFormat(endDate,true);
    }
}
