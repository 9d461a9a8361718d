/*
 * Runs the 应付票据汇总表 for org 200 over a chosen date range and checks rows printed as '|'-joined
 * field texts, one row per line including subtotal (小计) and total (合计) rows. Most tests use the
 * fourth quarter of 2026 and vary the grouping or filters. dateRangesSetThePeriod instead loads
 * six bills dated relative to today and checks how each preset range splits them between the
 * opening and issued columns. Filters set on the form stay set across queries, so later queries in
 * a test inherit earlier choices.
 */
package kd.tmc.cdm.report.plugin;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Form;
import host.Store;
import kd.tmc.cdm.report.ReportFormTestBase;

/** 应付票据汇总表 on org 200's payable bills. */
public class PayableBillSumTest extends ReportFormTestBase {

    /**
     * Columns in print order: bill type, pay bill type, currency, then amount/surety/pure triples
     * for opening, issued, accepted (with returnamount) and closing. After these come the
     * converted issued and closing amounts.
     */
    private static final String[] AMOUNTS = {"draftbilltype", "paybilltype", "currency", "amount", "suretyamount", "pureamount",
            "amount2", "suretyamount2", "pureamount2", "amount3", "returnamount", "suretyamount3", "pureamount3",
            "amount4", "suretyamount4", "pureamount4", "reportamount2", "reportamount4"};

    private static Form openFourthQuarter() {
        Form form = open("cdm_report_payablebillsum");
        form.set("filter_org", new Object[]{200L});
        form.set("filter_querydate_start", "2026-10-01");
        form.set("filter_querydate_end", "2026-12-31");
        return form;
    }

    /** Opening, issued, accepted (paid off less refunds) and closing per currency, converted, with subtotals and total. */
    @Test
    public void queryGivesAmountsPerCurrency() {
        Form form = openFourthQuarter();
        form.query();
        // In each currency row, closing equals opening plus issued less pureamount3; for currency
        // 1 that is 170000 + 110000 − 80000 = 200000. Currency 2 converts 10000 to 71000, so the
        // total row is 110000 + 71000 = 181000 issued and 200000 + 71000 = 271000 closing.
        assertEquals(Arrays.asList(
                "银行承兑汇票||1|170000|10000|160000|110000|8000|102000|60000|20000|0|80000|200000|18000|182000|110000|200000",
                "小计||1|170000|10000|160000|110000|8000|102000|60000|20000|0|80000|200000|18000|182000|110000|200000",
                "银行承兑汇票||2|0|0|0|10000|0|10000|0|0|0|0|10000|0|10000|71000|71000",
                "小计||2|0|0|0|10000|0|10000|0|0|0|0|10000|0|10000|71000|71000",
                "合计||||||||||||||||181000|271000"), rows(form, AMOUNTS));
        form.set("filter_currencyunit", "10000");
        form.query();
        // The 10000 unit divides every amount, so 170000 shows as 17 and 8000 as 0.8.
        assertEquals("银行承兑汇票||1|17|1|16|11|0.8|10.2|6|2|0|8|20|1.8|18.2|11|20", rows(form, AMOUNTS).get(0));
    }

    /**
     * Each date range sets the period that splits opening from issued amounts; the last bill is issued on the
     * quarter's first day, which is in this month only in the quarter's first month.
     */
    @Test
    public void dateRangesSetThePeriod() {
        LocalDate today = LocalDate.now();
        // Steps back to the first day of the current quarter. For example, on 2026-05-14 the month
        // index is (5 − 1) % 3 = 1, giving 2026-05-01 minus one month, which is 2026-04-01.
        LocalDate quarterStart = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3);
        StringBuilder bills = new StringBuilder();
        int[] monthsAgo = {0, 4, 8, 18, 30};
        // The loop runs one pass past the array, creating six bills with ids 1 to 6. The last one
        // is issued on quarterStart.
        for (int i = 0; i <= monthsAgo.length; i++) {
            // Bill i has amount 10^i. Any sum of amounts therefore shows, digit by digit, which
            // bills it contains.
            bills.append(i == 0 ? "" : ",").append("{'id':").append(i + 1).append(",'company':'bos_org:200','rptype':'paybill',")
                    .append("'draftbilltranstatus':'success','draftbillstatus':'registered','draftbilltype':'cdm_billtype:1',")
                    .append("'currency':'bd_currency:1','amount':").append((int) Math.pow(10, i)).append(",'issuedate':'")
                    .append(i < monthsAgo.length ? today.minusMonths(monthsAgo[i]) : quarterStart).append("'}");
        }
        Store.load(JSON.parseObject(("{'bos_org':[{'id':200}],'bd_currency':[{'id':1,'enable':true}],'bd_exratetable':[{'id':1}],"
                + "'cdm_billtype':[{'id':1,'name':'银行承兑汇票'}],'cdm_payablebill':[" + bills + "]}").replace('\'', '"')));
        Form form = open("cdm_report_payablebillsum");
        form.set("filter_org", new Object[]{200L});
        // For thismonth in a quarter's first month, issued is 100001 (the bills of today and
        // quarterStart) and opening is 11110. Otherwise quarterStart lies before this month,
        // giving opening 111110 and issued 1.
        String thisMonth = quarterStart.getMonth() == today.getMonth() ? "11110|100001" : "111110|1";
        for (String[] range : new String[][]{{"thismonth", thisMonth}, {"sixmonth", "11100|100011"},
                {"oneyear", "11000|100111"}, {"twoyear", "10000|101111"}, {"thisquarter", "11110|100001"}}) {
            form.set("filter_dateranges", range[0]);
            form.query();
            assertEquals(range[0], range[1], rows(form, "amount", "amount2").get(0));
        }
    }

    /** Split by pay bill type: guarantee by linkgen surety, then codes 4, 5 and 2; credit; other. */
    @Test
    public void payBillTypeSplitsGuarantees() {
        Form form = openFourthQuarter();
        form.set("filter_sumtype", "paybilltype");
        form.query();
        // Currency 1 opening amounts add up to 50000 + 100000 + 20000 = 170000 and issued to 80000
        // + 30000 = 110000, matching its subtotal row and queryGivesAmountsPerCurrency.
        assertEquals(Arrays.asList("银行承兑汇票|other|1|50000|0", "小计|other|1|50000|0", "银行承兑汇票|5|1|100000|0",
                "小计|5|1|100000|0", "银行承兑汇票|2|1|20000|0", "小计|2|1|20000|0", "银行承兑汇票|linkgen|1|0|80000",
                "小计|linkgen|1|0|80000", "银行承兑汇票|credit|1|0|30000", "小计|credit|1|0|30000", "小计||1|170000|110000",
                "银行承兑汇票|credit|2|0|10000", "小计|credit|2|0|10000", "小计||2|0|10000", "合计||||"),
                rows(form, "draftbilltype", "paybilltype", "currency", "amount", "amount2"));
    }

    /** D filters: acceptor by financial org or by name, medium, currency. */
    @Test
    public void filtersNarrowTheBills() {
        Form form = openFourthQuarter();
        form.set("filter_acceptortype", "finorg");
        form.set("filter_acceptororg", new Object[]{2L});
        form.query();
        assertEquals("1|50000|30000", rows(form, "currency", "amount", "amount2").get(0));
        form.set("filter_acceptortype", "nonfinorginfo");
        form.set("filter_acceptortext", "工商银行");
        form.query();
        assertEquals("1|120000|80000", rows(form, "currency", "amount", "amount2").get(0));
        // An empty acceptor type lifts the acceptor filter, so only the currency filter narrows
        // this query.
        form.set("filter_acceptortype", "");
        form.set("filter_currency", new Object[]{2L});
        form.query();
        assertEquals("2|0|10000", rows(form, "currency", "amount", "amount2").get(0));
        // The medium filter adds to currency 2, and together they match nothing: no rows are
        // printed, not even subtotal or total rows.
        form.set("filter_draftmedium", "1");
        form.query();
        assertEquals(0, rows(form, "currency").size());
    }
}
