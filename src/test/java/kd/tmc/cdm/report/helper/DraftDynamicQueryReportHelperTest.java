/*
 * Tests which receivable bill ids DraftDynamicQueryReportHelper.queryDraftBillIds keeps for an end
 * date, using small in-memory data. Each test builds bills and trades as single-quoted JSON text,
 * loads them into the store, and then passes the query as a JSON string.
 */
package kd.tmc.cdm.report.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Store;

public class DraftDynamicQueryReportHelperTest {

    /**
     * The JSON object is left open, so callers append either "}" or an extra statPledge key
     * followed by the closing brace.
     */
    private static final String QUERY = "{\"queryEndDate\":\"2026-02-28\",\"rpType\":\"receivebill\",\"orgId\":100";

    private static String bill(int id, String status, int amount, boolean child, int parent, int tradeId, int type) {
        // Every bill belongs to org 100 and currency 1. The day of its business date is the id
        // itself, so only single-digit ids give valid dates.
        return "{'id':" + id + ",'company':'bos_org:100','rptype':'receivebill','billstatus':'C','draftbillstatus':'" + status
                + "','draftbilltype':'cdm_billtype:" + type + "','currency':'bd_currency:1','amount':" + amount
                + ",'originalsubbillamount':" + ("splited".equals(status) && !child ? amount - 60 : amount)
                + ",'isequalbill':" + child + ",'supperbillid':" + parent
                + ",'equaltradebillid':" + tradeId + ",'bizdate':'2026-01-0" + id + "'}";
    }

    /**
     * Builds a successful, audited trade of the given type whose single entry points at receivable
     * bill number bill.
     */
    private static String trade(int id, String type, int bill) {
        return "{'id':" + id + ",'tradetype':'" + type + "','billstatus':'C','draftbilltranstatus':'success','company':'bos_org:100',"
                + "'drafttype':'cdm_billtype:1','currency':'bd_currency:1','bizdate':'2026-01-20','createtime':'2026-01-20 10:00:00',"
                + "'entrys':[{'draftbill':'cdm_receivablebill:" + bill + "'}]}";
    }

    private static void load(String bills, String trades) {
        // Single quotes become double quotes before parsing, so the data must not contain a quote
        // of its own. Bill type 1 has settlement type 5 and bill type 3 has settlement type 1.
        Store.load(JSON.parseObject(("{'bos_org':[{'id':100,'name':'总部'}],'bd_currency':[{'id':1}],"
                + "'cdm_billtype':[{'id':1,'settlementtype':'5','enable':true},{'id':3,'settlementtype':'1','enable':true}],"
                + "'cdm_receivablebill':[" + bills + "],'cdm_drafttradebill':[" + trades + "]}").replace('\'', '"')));
    }

    /** The bills held on the end date; a split parent's endorsed child and an endorsed bill are not. */
    @Test
    public void queryDraftBillIdsReturnsTheBillsHeld() {
        // Bill 2 is endorsed by trade 901, bill 3 uses bill type 3, bill 4 is split, and child 6
        // points at endorse trade 902. Only bill 1 and child 5 remain.
        load(bill(1, "registered", 100, false, 0, 0, 1) + "," + bill(2, "endorsed", 100, false, 0, 0, 1)
                + "," + bill(3, "registered", 100, false, 0, 0, 3) + "," + bill(4, "splited", 100, false, 0, 0, 1)
                + "," + bill(5, "registered", 60, true, 4, 0, 1) + "," + bill(6, "endorsed", 40, true, 4, 902, 1),
                trade(901, "endorse", 2) + "," + trade(902, "endorse", 4));
        assertEquals(new HashSet<>(Arrays.asList(1L, 5L)), DraftDynamicQueryReportHelper.queryDraftBillIds(QUERY + "}"));
    }

    /**
     * The split walk: a grandchild without a trade of its own climbs to its parent, a child made by a
     * trade on the original bill; that trade decides: endorsed out, pledged kept unless pledges are not counted.
     */
    @Test
    public void grandchildFollowsTheTradeThatMadeItsParent() {
        // Bill 2 is a child of bill 1 made by trade 901; bill 3 is a child of bill 2 and has no
        // trade id of its own.
        String bills = bill(1, "splited", 100, false, 0, 0, 1) + "," + bill(2, "splited", 40, true, 1, 901, 1)
                + "," + bill(3, "registered", 20, true, 2, 0, 1);
        load(bills, trade(901, "endorse", 1));
        // When trade 901 is an endorsement, the whole chain leaves and no id is returned.
        assertEquals(new HashSet<Long>(), DraftDynamicQueryReportHelper.queryDraftBillIds(QUERY + "}"));
        load(bills, trade(901, "pledge", 1));
        // When trade 901 is a pledge, grandchild 3 is kept, while bill 2, which is itself split,
        // is not.
        assertEquals(new HashSet<>(Arrays.asList(3L)), DraftDynamicQueryReportHelper.queryDraftBillIds(QUERY + "}"));
        // With the same data and statPledge set to false, the pledge no longer counts and nothing
        // is left.
        assertEquals(new HashSet<Long>(), DraftDynamicQueryReportHelper.queryDraftBillIds(QUERY + ",\"statPledge\":false}"));
    }
}
