/*
 * Drives the 票据交易明细表 form the way a user would, using Form and the base class's helpers, and
 * checks the lines the form prints. The helpers open the form, optionally fill in a date range,
 * and optionally load one report row, because this report's rows are supplied from outside rather
 * than by a query. Each action is preceded by out(), which drains what was printed so far. The
 * next out() then holds only that action's output, and exact comparisons depend on this.
 */
package kd.tmc.cdm.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Form;
import kd.bos.context.RequestContext;
import kd.tmc.cdm.report.ReportFormTestBase;

/** 票据交易明细表; its rows come from outside this code. */
public class BillTradeReportTest extends ReportFormTestBase {

    /**
     * Joins the display text of five filter fields, each followed by '|'. A multi-select field
     * reads as "[id name]" and a single basedata field as "id name", so each expected string in
     * openingSetsDefaults ends with '|'.
     */
    private static String defaults(Form form) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[]{"filter_org", "filter_exratetable", "filter_startperiod", "filter_endperiod", "filter_statcurrency"}) {
            s.append(Form.text(form.getValue(key))).append('|');
        }
        return s.toString();
    }

    /**
     * The range 2026-02-01 to 2026-03-31 is valid on its own. queryChecksFilters breaks one field
     * at a time against it, and the bill detail link later carries these same dates.
     */
    private static Form openWithDates() {
        Form form = open("cdm_report_billstrade");
        form.set("filter_startdate", "2026-02-01");
        form.set("filter_enddate", "2026-03-31");
        return form;
    }

    /**
     * Querying first builds the columns. The single-quoted JSON is turned into double quotes so
     * the literal stays readable in Java. out() then discards the query and row printout, so a
     * later click's output can be compared line by line.
     */
    private static Form openWithRow() {
        Form form = openWithDates();
        form.query();
        form.setRows(JSON.parseArray("[{'company':100,'billtype':'银行承兑汇票','orginalcurrency':'bd_currency:1',"
                + "'originalamount':150000,'oriamountrecbill':80000,'oriamountenddate':160000}]".replace('\'', '"')));
        out();
        return form;
    }

    /** Org, rate table, periods and statistics currency; the accounting system base when the org has no base currency. */
    @Test
    public void openingSetsDefaults() {
        assertEquals("[100 总部]|1 基准汇率表|202612 2026年12期|202612 2026年12期|1 人民币|", defaults(open("cdm_report_billstrade")));
        // Signing in with 300 still yields org 100 and the first rate table and currency. Signing
        // in with 200 yields that org's own rate table and currency.
        RequestContext.signIn(1, 300);
        assertEquals("[100 总部]|1 基准汇率表|202612 2026年12期|202612 2026年12期|1 人民币|", defaults(open("cdm_report_billstrade")));
        RequestContext.signIn(1, 200);
        assertEquals("[200 华东公司]|2 美元汇率表|202612 2026年12期|202612 2026年12期|2 美元|", defaults(open("cdm_report_billstrade")));
    }

    /** Each check stops the query with its tip; the org is required only when querying by org. */
    @Test
    public void queryChecksFilters() {
        Form form = openWithDates();
        // Each entry is {field, value that fails, value that passes, expected tip}.
        Object[][] checks = {{"filter_billtype", "", ",5,6,", "tip: 业务类别不能为空。"},
                {"filter_datatype", "", "A", "tip: 数据分类不能为空！"},
                {"filter_exratetable", null, 1L, "tip: 汇率表条件不能为空！"},
                {"filter_statcurrency", null, 1L, "tip: 统计币种不能为空！"},
                {"filter_rangequeryway", "", "A", "tip: 查询方式不能为空。"},
                {"filter_enddate", "2026-01-31", "2026-03-31", "tip: 开始日期不能晚于结束日期！"},
                {"filter_rangequeryway", "B", "A", "tip: 开始期间的开始日期不能晚于结束期间的结束日期！"},
                {"filter_org", null, new Object[]{100L}, "tip: 请填写必录项：filter_org"}};
        // The default start period is 202612, as openingSetsDefaults shows. Ending at 202611 makes
        // the by-period check (query way B) fail: the start period begins after the end period
        // ends.
        form.set("filter_endperiod", 202611L);
        // Each pass restores the passing value before moving on. That way exactly one field is
        // wrong per query, and the checks can run in any order.
        for (Object[] check : checks) {
            form.set((String) check[0], check[1]);
            out();
            form.query();
            assertEquals(check[3], out());
            // The last entry trips Form.search's required-field loop, which runs before
            // verifyQuery and prints "请填写必录项：" plus the key.
            form.set((String) check[0], check[2]);
        }
        form.set("filter_org", null);
        // Under the orgview query way the empty org no longer stops the query. With no data
        // plug-in, Form prints a "query " line listing the non-null filter items.
        form.set("filter_queryway", "orgview");
        out();
        form.query();
        assertTrue(out().startsWith("query "));
    }

    /** The query carries the statistics currency and the currency unit. */
    @Test
    public void queryCarriesStatisticsCurrencyAndUnit() {
        Form form = openWithDates();
        form.set("filter_currencyunit", "10000");
        out();
        form.query();
        // The first output line is the "query " line. Its items follow the metadata's field order,
        // so the statistics currency (id 1, name 人民币) and the unit 10000 come last.
        assertTrue(out().split("\n")[0].endsWith("filter_statcurrency=1 人民币 filter_currencyunit=10000"));
    }

    /** Pickers by authorization, business category and period type; dependent fields cleared; a tip without category. */
    @Test
    public void pickersAndDependentFields() {
        Form form = open("cdm_report_billstrade");
        // picked comes from the base class; it is compared with the ids offered by the field's
        // picker.
        assertEquals(Arrays.asList(100L, 200L), picked(form, "filter_org"));
        assertEquals(Arrays.asList(202611L, 202612L), picked(form, "filter_startperiod"));
        form.set("filter_billtype", ",5,");
        assertEquals(Collections.singletonList(1L), picked(form, "filter_billtypebase"));
        form.set("filter_billtypebase", new Object[]{1L});
        // Switching to ",5,6," empties the chosen base bill type. An empty collection reads as
        // "[]".
        form.set("filter_billtype", ",5,6,");
        assertEquals("[]", Form.text(form.getValue("filter_billtypebase")));
        form.set("filter_org", new Object[]{200L});
        // Changing the org clears both periods, so each reads as "" and the pair prints as "|".
        assertEquals("|", Form.text(form.getValue("filter_startperiod")) + "|" + Form.text(form.getValue("filter_endperiod")));
        form.set("filter_billtype", "");
        // Drains the field-change lines so that endsWith checks only what choosing a base bill
        // type prints without a category.
        out();
        form.set("filter_billtypebase", new Object[]{1L});
        assertTrue(out().endsWith("tip: 请先选择业务类别！"));
    }

    /** Data type A shows the receivable column groups, any other the payable ones. */
    @Test
    public void dataTypeChoosesColumnGroups() {
        Form form = openWithDates();
        out();
        form.query();
        // Only visible leaf columns are printed. Form gives each group child its own key as
        // caption, so keys repeat after the colons, and the payable columns hidden here leave no
        // trace.
        assertTrue(out().endsWith("orginalcurrency:原币币种 | originalamount:originalamount | oriamountrecbill:oriamountrecbill | "
                + "oriamountendorse:oriamountendorse | oriamountdiscount:oriamountdiscount | oriamountcollect:oriamountcollect | "
                + "oriamountpledge:oriamountpledge | oriamountrlspledge:oriamountrlspledge | oriamountenterpool:oriamountenterpool | "
                + "oriamountoutpool:oriamountoutpool | oriamountenddate:oriamountenddate"));
        form.set("filter_datatype", "B");
        out();
        form.query();
        // With B, the receivable groups are hidden and only billing and payoff columns remain
        // between the currency and the balances.
        assertTrue(out().endsWith("orginalcurrency:原币币种 | originalamount:originalamount | oriamountbilling:oriamountbilling | "
                + "oriamountpayoff:oriamountpayoff | oriamountenddate:oriamountenddate"));
    }

    /** An amount link opens the bill detail list filtered by the row and the dates. */
    @Test
    public void amountLinkOpensBillDetailList() {
        Form form = openWithRow();
        form.click("oriamountrecbill", 0);
        String[] shown = out().split("\n");
        // There are two lines: the "shown bos_list" record, then one bill from cdm_billdetail that
        // matches its filters.
        assertEquals(2, shown.length);
        assertTrue(shown[0], shown[0].startsWith("shown bos_list of cdm_billdetail") && shown[0].endsWith("{filterMap={rptype=receivebill, "
                + "company=[100], bizdatee=[2026-02-01, 2026-03-31], bizdate=[2026-02-01, 2026-03-31], bizdates=2026-02-01}}"));
        // A bill row without a name reads as its id and billno.
        assertEquals("  5001 PJ-5001", shown[1]);
    }

    /** The opening and closing balance links open 票据动态查询明细, which queries at once. */
    @Test
    public void balanceLinksOpenBillsHeld() {
        Form form = openWithRow();
        // The balance links open another report form of this project, so Form.current() becomes
        // that form and its rows can be read directly.
        form.click("originalamount", 0);
        assertEquals(Arrays.asList("YS-1101", "YS-1102", "YS-1103", "YS-1104", "YS-1105"),
                new ArrayList<>(new TreeSet<>(rows(Form.current(), "billno"))));
        form.click("oriamountenddate", 0);
        // The closing balance set differs from the opening one: YS-1102, 1103 and 1105 drop out,
        // while YS-1001, 1005, 1109 and 1110 appear.
        assertEquals(Arrays.asList("YS-1001", "YS-1005", "YS-1101", "YS-1104", "YS-1109", "YS-1110"),
                new ArrayList<>(new TreeSet<>(rows(Form.current(), "billno"))));
    }
}
