/*
 * Tests the purchase price variance report on the ppv data. february() fixes cost account 220,
 * February 2024 and inventory orgs 102 and 103, and each query is compared against the expected
 * lines ROW1 and ROW2 joined by '/'. Variants narrow the query by purchase order, inventory org,
 * material and a one-day range. Further tests cover opening defaults, the org cascade, F7 limits
 * and the required-field errors.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static kd.macc.sca.report.ReportTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.ReportClient;

/** 采购价差报表：成本调整单关联核算成本记录、采购入库单、采购订单，过滤界面 */
class PurchasePriceVarianceRptTest {
    static final String FORM = "sca_purpricevariancerpt";
    static final String KEYS = "billno,invorgnum,purinbillno,bizdate,materialnum,materialtype,invunit,invqty,price,stdprice,"
            + "purdiffamt,diffrate,supplier,innerorg,pobillno,poentryseq,poprice,conmbillno";

    static ReportClient.Session open() {
        return ReportTestSupport.open(FORM, "ppv");
    }

    /** Org O1, cost account CA3 (cost type 400), February 2024, both inventory orgs. */
    static ReportClient.Session february() {
        ReportClient.Session s = open();
        s.set("costaccount", "220");
        s.set("startdate", "2024-02-01");
        s.set("enddate", "2024-02-29");
        s.set("invorg", "102,103");
        return s;
    }

    /**
     * Variance worked through: price 11 against standard 10 on qty 10 gives purdiffamt (11 - 10) ×
     * 10 = 10, and diffrate (11 - 10) / 10 = 10 percent. bizdate renders as a date and time, and
     * innerorg is empty.
     */
    static final String ROW1 = "CA001 102 RK001 2024-02-10 10:00:00 1003 A 2 10 11 10 10 10 800  PO001 2 11 HT001";
    /**
     * Qty 5 at 9 against 10 gives -5 and -10 percent. Inner org is 110, and the empty contract
     * number leaves a trailing space.
     */
    static final String ROW2 = "CA002 103 RK002 2024-02-20 09:00:00 1004 B 2 5 9 10 -5 -10 801 110 PO002 1 9 ";

    @Test
    void queryJoinsAdjustmentsToCostRecordsReceiptsBomSettingsAndOrders() {
        // CA003 is booked in March; the SE002 line of RK001 is no purchase difference;
        // M4 is type B: its approved BOM setting starts 2024-02-21, the one in force is not approved
        assertEquals(ROW1 + "/" + ROW2, rows(february(), KEYS));
    }

    @Test
    void queryLimitedToChosenPurchaseOrders() {
        ReportClient.Session s = february();
        s.set("purorder", "9001");
        assertEquals(ROW1, rows(s, KEYS));
        // 订单在该核算组织下没有分录：无数据
        s.set("purorder", "9004");
        assertEquals("", rows(s, KEYS));
    }

    @Test
    void queryLimitedToChosenInventoryOrgsAndMaterials() {
        ReportClient.Session s = february();
        s.set("invorg", "103");
        assertEquals(ROW2, rows(s, KEYS));
        s.set("invorg", "102,103");
        s.set("material", "1003");
        assertEquals(ROW1, rows(s, KEYS));
    }

    @Test
    void oneDayRangeRunsFromStartToEndOfDay() {
        ReportClient.Session s = february();
        s.set("startdate", "2024-02-10");
        s.set("enddate", "2024-02-10");
        // The end date covers the whole day, so the receipt dated the tenth at 10:00 still falls
        // in range.
        assertEquals(ROW1, rows(s, KEYS));
    }

    @Test
    void defaultsOnOpen() {
        ReportClient.Session s = open();
        // Both dates default to today. Only the date part, the first ten characters, is compared.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today + " " + today + " O1[100] CA1[200]", text(s, "startdate").substring(0, 10) + " "
                + text(s, "enddate").substring(0, 10) + " " + text(s, "org") + " "
                + text(s, "costaccount"));
    }

    @Test
    void changingOrgPicksItsCostAccountAndClearsInventoryOrgs() {
        ReportClient.Session s = february();
        s.set("org", "110");
        // Org 110 brings account CA2 and empties invorg, so nothing follows the '|'.
        assertEquals("CA2[210]|", text(s, "costaccount") + "|" + text(s, "invorg"));
    }

    @Test
    void f7LimitsAndMissingOrgTip() {
        ReportClient.Session s = open();
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200,220", ids(s.f7("costaccount")));
        assertEquals("102,103", ids(s.f7("invorg")));
        assertEquals("9001,9002", ids(s.f7("purorder")));
        s.set("org", null);
        // Without an org, each of these three lists cancels with the same tip.
        for (String key : new String[]{"costaccount", "invorg", "purorder"}) {
            assertNull(s.f7(key));
            assertTrue(s.output().endsWith("> f7 " + key + "\n  tip: 请先选择核算组织。\n  f7 " + key + " cancelled\n"), key);
        }
    }

    @Test
    void requiredFieldsStopTheQuery() {
        // startdate stands for the whole time range. Each case opens a fresh february() session,
        // so only one field is missing at a time.
        String[][] cases = {{"org", "请先选择核算组织"}, {"costaccount", "请先选择成本账簿"}, {"startdate", "请先选择时间范围"},
            {"invorg", "请先选择库存组织"}};
        for (String[] c : cases) {
            ReportClient.Session s = february();
            s.set(c[0], null);
            s.query();
            assertTrue(s.output().endsWith("> query\n  error: " + c[1] + "\n"), c[0]);
        }
    }
}
