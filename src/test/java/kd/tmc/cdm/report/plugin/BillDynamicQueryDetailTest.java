package kd.tmc.cdm.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import host.Form;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cdm.report.ReportFormTestBase;

/** 票据动态查询明细. */
public class BillDynamicQueryDetailTest extends ReportFormTestBase {

    /**
     * Only the end date is set; the other filters keep the defaults the form fills on opening.
     */
    private static Form openAtEndOfFebruary() {
        Form form = open("cdm_report_bill_dy_detail");
        form.set("filter_queryenddate", "2026-02-28");
        return form;
    }

    private static List<String> billNos(Form form) {
        form.query();
        // A TreeSet sorts the numbers and drops repeats, so checks rest neither on row order nor
        // on a bill showing in several rows.
        return new ArrayList<>(new TreeSet<>(rows(form, "billno")));
    }

    /** Receivable bills held on the end date; the latest trade up to it decides, split bills never shown. */
    @Test
    public void queryGivesReceivableBillsHeld() {
        assertEquals(Arrays.asList("YS-1101", "YS-1103", "YS-1104", "YS-1109", "YS-1110", "YS-1112", "YS-1113"),
                billNos(openAtEndOfFebruary()));
    }

    /** statPledge: pledged bills, and a split child whose making trade is a pledge, count only when pledges count. */
    @Test
    public void pledgedBillsCountOnlyWithStatPledge() {
        Form form = openAtEndOfFebruary();
        form.set("filter_statpledge", false);
        // Compared with the full list, YS-1104 and YS-1110 drop out.
        assertEquals(Arrays.asList("YS-1101", "YS-1103", "YS-1109", "YS-1112", "YS-1113"), billNos(form));
    }

    /** Filters: bill type, currency and business date range. */
    @Test
    public void filtersNarrowTheBills() {
        Form form = openAtEndOfFebruary();
        // Bill type is a comma-wrapped code list; ",6," keeps commercial acceptance bills only.
        form.set("filter_billtype", ",6,");
        assertEquals(Collections.singletonList("YS-1113"), billNos(form));
        form.set("filter_billtype", ",5,6,");
        // Currency takes an array of ids and is and-ed with the bill type.
        form.set("filter_currency", new Object[]{2L});
        assertEquals(Collections.singletonList("YS-1112"), billNos(form));
        // Null clears the currency, so the date check below is not narrowed by it.
        form.set("filter_currency", null);
        form.set("bizdate_startdate", "2026-01-01");
        // Business dates from 1 to 7 January keep only YS-1101 and YS-1103.
        form.set("bizdate_enddate", "2026-01-07");
        assertEquals(Arrays.asList("YS-1101", "YS-1103"), billNos(form));
    }

    /** Payable bills outstanding: a paid-off bill stays only when paid after the end date. */
    @Test
    public void queryGivesPayableBillsOutstanding() {
        Form form = openAtEndOfFebruary();
        form.set("filter_rptype", "paybill");
        assertEquals(Arrays.asList("YF-2101", "YF-2102"), billNos(form));
    }

    /** The signed-in bank org with a finished cash init, else the first such authorized org; none without rights. */
    @Test
    public void openingSetsOrgRateTableAndCurrency() {
        Form form = open("cdm_report_bill_dy_detail");
        // On opening, org 100, rate table 1 and currency 1 are filled; each renders as id and
        // name.
        assertEquals("[100 总部]|1 基准汇率表|1 人民币", Form.text(form.getValue("filter_org")) + "|"
                + Form.text(form.getValue("filter_exratetable")) + "|" + Form.text(form.getValue("filter_reportcurrency")));
        RequestContext.signIn(1, 400);
        // Signed in at org 400, the form still picks org 100, the first authorized org with a
        // finished init.
        assertEquals("[100 总部]", Form.text(open("cdm_report_bill_dy_detail").getValue("filter_org")));
        RequestContext.signIn(9, 300);
        // User 9 has no rights, so the org list stays empty.
        assertEquals("[]", Form.text(open("cdm_report_bill_dy_detail").getValue("filter_org")));
    }

    /** End date, bill type, exchange rate table and report currency are required. */
    @Test
    public void queryChecksRequiredFilters() {
        Form form = open("cdm_report_bill_dy_detail");
        // Drains what opening wrote, so only the query's message is compared.
        out();
        form.query();
        assertEquals("error: 查询截止日期不能为空。", out());
        form.set("filter_queryenddate", "2026-02-28");
        // Each row holds a field, the value that restores it and the expected error. One field is
        // cleared at a time and then restored, so each query fails on that field only.
        String[][] checks = {{"filter_billtype", ",5,", "error: 业务类别不能为空。"},
                {"filter_exratetable", "1", "error: 汇率表不能为空。"}, {"filter_reportcurrency", "1", "error: 报告币不能为空。"}};
        for (String[] check : checks) {
            form.set(check[0], null);
            out();
            form.query();
            assertEquals(check[2], out());
            form.set(check[0], check[1]);
        }
    }

    /** The query way shows the org or the org view field; a query by org view covers the view's orgs. */
    @Test
    public void queryWayTogglesOrgAndOrgView() {
        Form form = openAtEndOfFebruary();
        assertTrue(form.isVisible("filter_org") && !form.isVisible("filter_orgview"));
        form.set("filter_queryway", "orgview");
        assertTrue(!form.isVisible("filter_org") && form.isVisible("filter_orgview"));
        // Org view 1 reaches YS-1111, which the org 100 query does not list.
        form.set("filter_orgview", 1L);
        assertTrue(billNos(form).contains("YS-1111"));
        form.set("filter_queryway", "org");
        assertTrue(form.isVisible("filter_org") && !form.isVisible("filter_orgview"));
    }

    /** Org picker limited to authorized bank orgs with a cash init, id 0 without rights; bill type base by bill types. */
    @Test
    public void pickersAreLimited() {
        Form form = open("cdm_report_bill_dy_detail");
        // Only orgs 100 and 200 are offered to user 1.
        assertEquals(Arrays.asList(100L, 200L), picked(form, "filter_org"));
        form.set("filter_billtype", ",5,");
        assertEquals(Collections.singletonList(1L), picked(form, "filter_billtypebase"));
        form.set("filter_billtypebase", new Object[]{1L});
        form.set("filter_billtype", ",5,6,");
        // Changing the bill type clears the chosen bill type base.
        assertEquals("[]", Form.text(form.getValue("filter_billtypebase")));
        RequestContext.signIn(9, 100);
        out();
        assertEquals(Collections.emptyList(), picked(form, "filter_org"));
        // Without rights the picker filters on id 0, so it lists nothing.
        assertTrue(out().startsWith("picker bos_org [(id = [0])]"));
    }

    /** The statistic dimension's own column is hidden and its caption moves to statcoltext. */
    @Test
    public void statisticDimensionTakesTheFirstColumn() {
        Form form = openAtEndOfFebruary();
        form.set("filter_statdim", "draftbilltype");
        out();
        form.query();
        // The first output line of a query lists the columns.
        String columns = out().split("\n")[0];
        assertTrue(columns, columns.startsWith("columns statcoltext:票据类型 | company:资金组织 | currency:币种"));
        assertTrue(rows(form, "statcoltext").contains("商业承兑汇票"));
    }

    /** The bill number link opens the receivable or payable bill read-only in a new tab. */
    @Test
    public void billNoLinkOpensTheBill() {
        Form form = openAtEndOfFebruary();
        form.query();
        // Taken from the first row to check the pk of the bill that opens.
        String id = rows(form, "id").get(0);
        out();
        form.click("billno", 0);
        assertTrue(out().startsWith("shown cdm_receivablebill pk " + id + " VIEW MainNewTabPage {sourceBill=cdm_report_bill_dy_detail}"));
        form.set("filter_rptype", "paybill");
        form.query();
        out();
        form.click("billno", 0);
        assertTrue(out().startsWith("shown cdm_payablebill pk 2101 VIEW"));
    }

    /** Opened with a serialized filter and queryDetail, the filters are filled and the query runs at once. */
    @Test
    public void openedWithAFilterQueriesAtOnce() throws Exception {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("filter_queryenddate", Store.value("2026-01-31"));
        filter.addFilterItem("filter_billtypebase", new Object[]{1L});
        // An unknown field in the filter does not stop the form from opening.
        filter.addFilterItem("unknown_field", "x");
        ReportShowParameter parameter = new ReportShowParameter();
        // The filter arrives base64-serialized in a custom param.
        parameter.setCustomParam("filter", SerializationUtils.serializeToBase64(filter));
        parameter.setCustomParam("queryDetail", "true");
        Form form = Form.open("cdm_report_bill_dy_detail", parameter);
        // End date 31 January gives YS-1101 to YS-1105.
        assertEquals(Arrays.asList("YS-1101", "YS-1102", "YS-1103", "YS-1104", "YS-1105"), new ArrayList<>(new TreeSet<>(rows(form, "billno"))));
        parameter.getCustomParams().remove("queryDetail");
        out();
        // Without queryDetail the last output is the empty end date error, so the serialized end
        // date is not used here.
        Form.open("cdm_report_bill_dy_detail", parameter);
        assertTrue(out().endsWith("\nerror: 查询截止日期不能为空。"));
    }
}
