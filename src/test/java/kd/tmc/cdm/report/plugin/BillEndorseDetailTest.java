package kd.tmc.cdm.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import host.Form;
import kd.tmc.cdm.report.ReportFormTestBase;

/** 票据背书明细表. */
public class BillEndorseDetailTest extends ReportFormTestBase {

    private static Form openForMarchToMay() {
        Form form = open("cdm_report_billendorse");
        form.set("filter_querydate_start", "2026-03-01");
        form.set("filter_querydate_end", "2026-05-31");
        return form;
    }

    /**
     * Columns joined for each row comparison.
     */
    private static String[] row = {"draftbillno", "bizdate", "endortype", "endorsor", "beendorsor"};

    /**
     * Issue row from the earliest payable bill, a receipt row per receivable bill, and an endorsement row
     * from the last entry of each receipt, also one with more entries than its place (230100000007); none for
     * an acceptance entry (230100000001's first receipt) or a repeat of the receipt (230100000002).
     */
    @Test
    public void queryGivesOneGroupPerBill() {
        Form form = openForMarchToMay();
        form.query();
        // Only a bill's first row carries its number. Within a group, rows run issue, receipts,
        // then endorsement, not by date: the endorsement on 5 March comes after the receipt on 2
        // April.
        assertEquals(Arrays.asList(
                "230100000001|2026-03-01|出票登记|总部|甲公司",
                "|2026-03-10|收票登记|甲公司|总部",
                "|2026-04-02|收票登记|乙公司|总部",
                "|2026-03-05|背书|甲公司|乙公司",
                "230100000002|2026-03-15|收票登记|丙公司|总部",
                "230100000003|2026-04-10|收票登记|丁公司|总部",
                "|2026-04-20|贴现|总部|工商银行",
                "230100000007|2026-05-10|收票登记|辛公司|总部",
                "|2026-05-02|背书|壬公司|辛公司"), rows(form, row));
        // First row: drawer, receiver, acceptor, currency id, amount and settlement type name.
        assertEquals("总部|甲公司|工商银行|1|50000|银行承兑汇票",
                rows(form, "drawer", "receiver", "accepter", "currency", "amount", "settlementtype").get(0));
    }

    /** Filters: expired bills, bill numbers, medium, company, bill type and settlement types. */
    @Test
    public void filtersNarrowTheBills() {
        Form form = openForMarchToMay();
        // 230100000004 shows only when expired bills are included.
        form.set("filter_expiredbills", true);
        form.query();
        assertTrue(rows(form, "draftbillno").contains("230100000004"));
        form.set("filter_expiredbills", false);
        // Numbers are separated by a space; 230100000003 keeps its discount row, whose number is
        // blank.
        form.set("filter_draftbillno", "230100000002 230100000003");
        form.query();
        assertEquals(Arrays.asList("230100000002", "230100000003", ""), rows(form, "draftbillno"));
        form.set("filter_draftbillno", "");
        form.set("filter_billmedium", "1");
        form.query();
        assertEquals(Collections.singletonList("230100000002"), rows(form, "draftbillno"));
        form.set("filter_billmedium", "");
        form.set("filter_company", new Object[]{200L});
        form.query();
        // Company 200 holds none of these bills.
        assertEquals(Collections.emptyList(), rows(form, "draftbillno"));
        form.set("filter_company", null);
        form.set("filter_billtypebase", new Object[]{2L});
        form.query();
        assertEquals(Collections.singletonList("230100000002"), rows(form, "draftbillno"));
        // Setting the settlement type clears the bill type base, so all settlement type 5 bills
        // come back and 230100000002 drops out.
        form.set("filter_settlementtype", ",5,");
        form.query();
        assertEquals(Arrays.asList("230100000001", "", "", "", "230100000003", "", "230100000007", ""),
                rows(form, "draftbillno"));
    }

    /** No settlement type, a missing date, or more than 180 days stop the query with a tip. */
    @Test
    public void queryChecksSettlementTypeAndDateRange() {
        Form form = open("cdm_report_billendorse");
        form.set("filter_settlementtype", "");
        out();
        form.query();
        assertEquals("tip: 业务类别不能为空", out());
        form.set("filter_settlementtype", ",5,6,");
        // A start date with no end date gets the same tip as a range that is too long.
        form.set("filter_querydate_start", "2026-01-01");
        out();
        form.query();
        assertEquals("tip: 请选择登记日期的范围，不能超过6个月。", out());
        // 1 January to 1 July is 181 days, over the 180 limit; 1 January to 30 June below is 180
        // days and runs.
        form.set("filter_querydate_end", "2026-07-01");
        out();
        form.query();
        assertEquals("tip: 请选择登记日期的范围，不能超过6个月。", out());
        form.set("filter_querydate_end", "2026-06-30");
        out();
        form.query();
        assertTrue(out().startsWith("columns "));
    }

    /** The bill type picker lists settlement types 5 and 6 by default, else the chosen ones. */
    @Test
    public void billTypePickerFollowsSettlementTypes() {
        Form form = open("cdm_report_billendorse");
        form.set("filter_settlementtype", "");
        // An empty settlement type lists the bill types for both 5 and 6.
        assertEquals(Arrays.asList(1L, 2L), picked(form, "filter_billtypebase"));
        form.set("filter_settlementtype", ",6,");
        assertEquals(Collections.singletonList(2L), picked(form, "filter_billtypebase"));
    }

    /** A changed settlement type clears the bill type. */
    @Test
    public void changedSettlementTypeClearsBillType() {
        Form form = open("cdm_report_billendorse");
        form.set("filter_billtypebase", new Object[]{1L});
        form.set("filter_settlementtype", ",5,");
        assertEquals("[]", Form.text(form.getValue("filter_billtypebase")));
    }
}
