/*
 * Checks the cost analysis report, which lists a product's actual cost for the current period,
 * previous period, same period last year and year-to-date beside its exploded standard cost. It
 * runs on the sca form, which uses a query date, and on the aca form, whose standard cost comes
 * from a chosen cost type. open() passes optional sub names (treepaths, prodorgs, nopolicy) on to
 * ReportTestSupport.open, and ready() adds the products and group standard a query needs. rows()
 * rounds decimals, state() reads form state such as visibility and required flags, and lastLine()
 * returns the last output line, where errors and the query log appear.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.hidden;
import static kd.macc.sca.report.ReportTestSupport.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.ReportClient;
import kd.bos.host.ReportForm;

/** 成本分析表：实际成本（当期、上期、去年同期、本年累计、上年累计）与标准成本对比，过滤界面 */
class CostAnalyzeRptTest {
    /**
     * Column order of the expected strings in the figure test; a blank value adds one more space.
     */
    static final String COLS = "productnum,level,element,material,stdqty,stdprice,stdunitamt,curqty,curprice,curunitamt,cursumamt,"
            + "preunitamt,preyearunitamt,curyearavgqty,curyearavgunitamt,curyearsumamt,preyearallavgqty,preyearallavgunitamt";
    /**
     * Standard-side columns compared by the standard-cost tests.
     */
    static final String STD = "level,material,stdqty,stdunitamt";

    static ReportClient.Session open(String formId, String... sub) {
        return ReportTestSupport.open(formId, "costanalyze", sub);
    }

    /** Opens on org 100 / account 200 with products M1 (actual and standard) and M2 (standard only) and the group standard. */
    static ReportClient.Session ready(String formId) {
        ReportClient.Session s = open(formId);
        s.set("mulproduct", "1001,1002");
        s.set("materialgrpstd", "1");
        return s;
    }

    /** Rows with amounts rounded to 2 decimals. */
    static String rows(ReportClient.Session s, String keys) {
        // Only BigDecimal values are rounded, to 2 places half-up, so 950 / 15 shows as 63.33; all
        // other values go to ReportForm.text unchanged.
        return ReportTestSupport.rows(s.query(), keys,
                v -> ReportForm.text(v instanceof BigDecimal ? ((BigDecimal) v).setScale(2, BigDecimal.ROUND_HALF_UP) : v));
    }

    static String state(ReportClient.Session s, String keys) {
        // A key may carry an attribute after a space, as in "prodorg visible". A key absent from
        // the state prints "=null", as in "prodorg mustinput=null".
        Map<String, String> st = s.form().state();
        StringJoiner b = new StringJoiner(" ");
        for (String k : keys.split(",")) {
            b.add(k + "=" + st.get(k));
        }
        return b.toString();
    }

    static String lastLine(ReportClient.Session s) {
        // The output is trimmed before splitting so a trailing newline leaves no empty last
        // element; the line itself is trimmed because output lines can be indented.
        String[] lines = s.output().trim().split("\n");
        return lines[lines.length - 1].trim();
    }

    /**
     * Current-year averages divide the year sums by the year's output of 15: 950 / 15 = 63.33 for
     * the product and 170 / 15 = 11.33 for overhead. A line with actual cost but no standard, M4
     * at level 1, still appears with blank standard columns. The total row repeats only the
     * product-level figures, 60 and 650.
     */
    @Test
    void actualPeriodsBesideExplodedStandardCostWithProductMaterialExpenseAndTotalRows() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        // 本年产量 15（2024-01 5 + 2024-02 10），上年产量 10：本年平均按 15 除，上年平均按 10 除；M2 只有标准成本，不显示
        assertEquals("1001 0 物料 1001 1 60 60 1 65 65 650 60 50 1 63.33 950 1 53/"
                + "1001 1 制造费用 1001 1 10 10  0 12 120 10 5  11.33 170  5/"
                + "1001 1 物料 1002 2 15 30 2 16 32 320 30 25 2 31.33 470 2 28/"
                + "1001 2 制造费用 1002 2 3 6  0 7 70    4.67 70  /"
                + "1001 2 物料 1004 6.00 4 24 6.00 4.17 25 250   4.00 16.67 250  /"
                + "1001 1 物料 1003 1.00 20 20 1.00 19 19 190 20 20 1.00 19.33 290 1.00 20/"
                + "1001 1 物料 1004    0.50 4 2 20   0.33 1.33 20  /"
                + "0 合计  0  0 60  0 65 650 60 50  63.33 950  53", rows(s, COLS));
    }

    @Test
    void onlySumRowShowsProductAndTotalOnlyAndOnlyMaterialTypeSumsMaterialsOfAType() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        s.set("onlysumrow", "true");
        // Only the product line and the total remain.
        assertEquals("0 1001 60 650/合计 0 60 650", rows(s, "level,material,stdunitamt,cursumamt"));
        s.set("onlysumrow", "false");
        s.set("onlymaterialtype", "true");
        // M3 与 M4 同属 G2，第 1 层合为一行
        assertEquals("0 11 60 650/1 11 10 120/1 11 30 320/2 11 6 70/2 12 24 250/1 12 20 210/合计 0 60 650",
                rows(s, "level,entrymaterialtype,stdunitamt,cursumamt"));
        // The material column is hidden because a type row names no single material.
        assertTrue(hidden(s).contains("material,"));
    }

    @Test
    void lastYearFiguresMatchTheRowsOfTheirOwnTreePathAndProductionOrg() {
        // M3 第 2 层的 M4 分属 M1、M2 两条路径
        ReportClient.Session s = open("sca_costanalyzerpt", "treepaths");
        s.set("mulproduct", "1003");
        s.set("materialgrpstd", "1");
        // Each M4 line keeps its own path and its own last-year figures: 8/4 under M1 against 12/6
        // under M2.
        assertEquals("0 1003  100 50 50/1 1001 1003@1001 40 20 20/2 1004 1003@1001@1004 8 4 4/"
                + "1 1002 1003@1002 40 20 20/2 1004 1003@1002@1004 12 6 6/合计 0  100 50 50",
                rows(s, "level,material,treepath,cursumamt,preyearsumamt,preyearallsumamt"));
        // 未选生产组织：M4 由 101、103 两个生产组织生产，104 只在上年生产；本年、上年平均按各自产量计算
        s = open("sca_costanalyzerpt", "prodorgs");
        s.set("mulproduct", "1004");
        s.set("materialgrpstd", "1");
        // The total adds 40 + 90 = 130 this year and 25 + 60 + 20 = 105 last year. Org 104 has
        // last-year figures only, so its current columns stay blank.
        assertEquals("101 0 40 1.00 20 1.00 25 25/103 0 90 1.00 30 1.00 30 60/104 0    1.00 20 20/"
                + "101 1 40 2.00 20 2.00 25 25/103 1 90 2.00 30 2.00 30 60/104 1    2.00 20 20/0 合计 130  50  75 105",
                rows(s, "entryprodorg,level,cursumamt,curyearavgqty,curyearavgunitamt,preyearallavgqty,preyearallavgunitamt,preyearallsumamt"));
    }

    @Test
    void standardCostIsTheCalculationEffectiveAtTheQueryDate() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        s.set("querydate", "2024-01-15");
        // 2024-02-01 前生效的计算结果只有 M3
        assertEquals("0 1001 1 18/1 1001  /1 1002  /2 1002  /2 1004  /1 1003 1.00 18/1 1004  /合计 0  18", rows(s, STD));
    }

    @Test
    void actualCostAppTakesTheSimulationResultOfTheChosenCostType() {
        ReportClient.Session s = ready("aca_costanalyzerpt");
        // The aca form hides the query date and query period, shows the cost type and starts with
        // no query date.
        assertEquals("querydate visible=false queryperiod visible=false costtype visible=true querydate=",
                state(s, "querydate visible,queryperiod visible,costtype visible,querydate"));
        s.query();
        // The query stops until a cost type is chosen.
        assertEquals("error: 请选择成本类型", lastLine(s));
        s.set("costtype", "500");
        // With cost type 500, the product's standard is 55, made of M1 at 30 and M3 at 25.
        assertEquals("0 1001 1 55/1 1001 1 30/1 1002  /2 1002  /2 1004  /1 1003 1.00 25/1 1004  /合计 0  55", rows(s, STD));
    }

    @Test
    void defaultsOnOpen() {
        ReportClient.Session s = open("sca_costanalyzerpt");
        // The org is fixed to the current one, the query date is required, and neither the query
        // period nor the production org is shown.
        assertEquals("org=O1[100] org enabled=false costaccount=CA1[200] currency=CNY[1] period=2024-02[2024002] "
                        + "querydate=2024-02-15 10:00:00 querydate mustinput=true queryperiod visible=false prodorg visible=false",
                state(s, "org,org enabled,costaccount,currency,period,querydate,querydate mustinput,queryperiod visible,prodorg visible"));
    }

    @Test
    void prodOrgShownRequiredAndReportedOnlyForRestoreDimensionB() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        s.query();
        // Under account 200, the entry production-org column is hidden.
        assertTrue(hidden(s).contains("entryprodorg"));
        s.set("costaccount", "210");
        // Account 210 makes the production org visible and required.
        assertEquals("prodorg visible=true prodorg mustinput=true", state(s, "prodorg visible,prodorg mustinput"));
        s.query();
        assertEquals("error: 请选择生产组织", lastLine(s));
        s.set("prodorg", "112");
        s.query();
        // Org 112 passes the required check but fails on the missing cost-type mapping.
        assertEquals("error: 该核算组织未维护成本类型与组织对应表，请维护后再查询", lastLine(s));
        s.set("prodorg", "111");
        s.set("onlysumrow", "true");
        // Org 111 gives rows with settlement org 110 and production org 111, and the column is now
        // shown.
        assertEquals("110 111 0 60 120/110 0 合计 60 120", rows(s, "settleorg,entryprodorg,level,stdunitamt,cursumamt"));
        assertTrue(!hidden(s).contains("entryprodorg"));
        s.set("costaccount", "200");
        // Going back to 200 hides the production org, clears it and drops its required flag.
        assertEquals("prodorg visible=false prodorg mustinput=null prodorg=", state(s, "prodorg visible,prodorg mustinput,prodorg"));
    }

    @Test
    void updateByPeriodAsksForTheQueryPeriodWhoseEndPicksTheStandardCost() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        // Under account 200 the query date is required.
        s.set("querydate", null);
        s.query();
        assertEquals("error: 请选择查询时间", lastLine(s));
        s.set("costaccount", "210");
        s.set("prodorg", "111");
        // Account 210 switches to period mode: the query date is cleared and hidden, and the query
        // period is defaulted and required.
        assertEquals("queryperiod=2024-02[2024002] queryperiod mustinput=true querydate= querydate visible=false",
                state(s, "queryperiod,queryperiod mustinput,querydate,querydate visible"));
        assertEquals("0 1001 1 60/1 1001 1 10/1 1002 2 30/2 1002 2 6/2 1004 6.00 24/1 1003 1.00 20/合计 0  60", rows(s, STD));
        s.set("queryperiod", "2024001");
        // The end of 2024001 picks the older standard, only M3's 18, and the level-2 lines drop
        // out altogether.
        assertEquals("0 1001 1 18/1 1001  /1 1002  /1 1003 1.00 18/合计 0  18", rows(s, STD));
        s.set("queryperiod", null);
        s.query();
        assertEquals("error: 请选择查询期间", lastLine(s));
    }

    @Test
    void changingTheCostAccountRederivesOrgCurrencyPeriodProdOrgAndQueryPeriod() {
        ReportClient.Session s = open("sca_costanalyzerpt");
        s.set("costaccount", "210");
        // Account 210 brings org O2, CNY, 2024-02, a visible production org and a query period.
        assertEquals("org=O2[110] currency=CNY[1] period=2024-02[2024002] prodorg visible=true queryperiod=2024-02[2024002]",
                state(s, "org,currency,period,prodorg visible,queryperiod"));
        s.set("costaccount", null);
        // Clearing the account blanks org and currency and returns to query-date mode.
        assertEquals("org= currency= queryperiod= queryperiod visible=false querydate visible=true",
                state(s, "org,currency,queryperiod,queryperiod visible,querydate visible"));
    }

    @Test
    void f7ListsAreLimited() {
        ReportClient.Session s = open("sca_costanalyzerpt");
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200,210", ids(s.f7("costaccount")));
        assertEquals("2024001,2024002", ids(s.f7("period")));
        assertEquals("2024001,2024002", ids(s.f7("queryperiod")));
        assertEquals("1", ids(s.f7("materialgrpstd")));
        assertEquals("1001,1002,1003,1004", ids(s.f7("mulproduct")));
        assertEquals("500", ids(s.f7("costtype")));
        s.set("costaccount", "210");
        // 核算组织委托的生产组织中有查看权的（113 无权）
        assertEquals("111,112", ids(s.f7("prodorg")));
        s.set("costaccount", null);
        for (String key : new String[]{"period", "queryperiod", "costtype", "prodorg", "mulproduct"}) {
            // A null result means the list was not opened at all.
            assertNull(s.f7(key), key);
        }
        assertTrue(s.output().contains("tip: 请先选择成本账簿。\n  f7 prodorg cancelled"));
    }

    @Test
    void costTypeListIsNotOpenedForACostAccountWithoutCurrency() {
        // CA4 未设核算策略，带不出币别
        ReportClient.Session s = open("aca_costanalyzerpt", "nopolicy");
        // Account 230 under the nopolicy data yields no currency, so the cost-type list is
        // cancelled with a tip.
        s.set("costaccount", "230");
        assertEquals("currency=", state(s, "currency"));
        assertNull(s.f7("costtype"));
        assertTrue(s.output().contains("tip: 成本账簿未维护币别\n  f7 costtype cancelled"));
    }

    @ParameterizedTest
    @CsvSource({"mulproduct,请先选择产品", "materialgrpstd,请选择物料分类标准", "period,请先选择期间", "costaccount,请先选择成本账簿"})
    void aMissingRequiredFieldStopsTheQuery(String key, String message) {
        // Each case clears one field of a query-ready session; the error must be the last output
        // line, so nothing follows it.
        ReportClient.Session s = ready("sca_costanalyzerpt");
        s.set(key, null);
        s.query();
        assertEquals("error: " + message, lastLine(s));
    }

    @Test
    void queryCarriesTheAppAndNotQueryForAnAccountNotStartedAndIsLogged() {
        ReportClient.Session s = ready("sca_costanalyzerpt");
        s.query();
        assertEquals("sca", s.form().getPlugin().getQueryParam().getFilter().getString("appnum"));
        // A successful query ends with the log line naming form, user and org.
        assertEquals("log: [sca_costanalyzerpt] 查询: 成本分析表 (user 1, org 100)", lastLine(s));
        s.set("costaccount", "220");
        // Account 220 returns no rows, and its filter carries the notQuery flag.
        assertEquals(0, s.query().size());
        assertTrue(s.form().getPlugin().getQueryParam().getFilter().containProp("notQuery"));
    }
}
