/*
 * Drives the half-finished product structure report through a scripted session and compares
 * results as text. Each test opens the form on the base data plus the halfprd folder, sets filter
 * fields, then queries. Rows render as space-joined column values, and rows are joined by '/'.
 * ready() builds the usual filter, and tests then vary the display level, the roll-up flag, the
 * query kind or one filter. Other tests read filter-form cascades through state(), check the F7
 * pick lists, and check that a missing required field stops the query with an error and no log
 * line.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.hidden;
import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.ReportClient;

/** 期初半成品结构查询：产品及其下级物料、按物料分类汇总、小计合计、过滤界面 */
class HalfPrdStructureRptTest {
    static final String FORM = "sca_halfprdstructurerpt";
    /**
     * Columns for the full-row comparison. In subtotal and total rows the product, type, material
     * and qty render as 0, while level and element render empty, e.g. '小计 0   0 0 0 100'.
     */
    static final String COLS = "periodname,product,level,elementname,entrymaterialtype,entrymaterial,qty,amount";

    /**
     * Every session here opens with no parameters on the base data overlaid by the halfprd folder.
     */
    static ReportClient.Session open() {
        return ReportTestSupport.open(FORM, "halfprd");
    }

    /** Opens on org 100 with both products, the standard and both periods of its data chosen. */
    static ReportClient.Session ready() {
        ReportClient.Session s = open();
        s.set("mulproduct", "1001,1002");
        s.set("materialgrpstd", "1");
        // Only the begin period is set. The end keeps its opened default of 2024002, which is why
        // both periods appear in the results.
        s.set("beginperiod", "2024001");
        return s;
    }

    /**
     * Reads each key from the form state map and joins the values with single spaces. A cleared
     * field holds an empty value and adds only its separator, so seven cleared fields give six
     * spaces.
     */
    static String state(ReportClient.Session s, String keys) {
        Map<String, String> st = s.form().state();
        StringJoiner b = new StringJoiner(" ");
        for (String k : keys.split(",")) {
            b.add(st.get(k));
        }
        return b.toString();
    }

    @Test
    void productsAndComponentsDownToLevelWithSubtotalPerPeriodAndTotal() {
        ReportClient.Session s = ready();
        s.set("displaylevel", "2");
        // Rows come period by period: each product line, then its components down to level 2
        // marked by dashes, then a subtotal per period and one grand total. The subtotals follow
        // the product lines, not the component sums: 2024001 gives 100, 2024002 gives 90 + 42 =
        // 132, and the total is 100 + 132 = 232.
        assertEquals("2024年1期 1001 产品级 物料 11 1001 1 100/2024年1期 1001 -1 材料 11 1002 1 60/"
                + "2024年1期 1001 --2 人工 11 1002 1 5/2024年1期 1001 --2 材料 12 1003 2 40/"
                + "2024年1期 1001 --2 材料 12 1004 0.5 15/2024年1期 1001 -1 材料 12 1003 2 40/小计 0   0 0 0 100/"
                + "2024年2期 1001 产品级 物料 11 1001 1 90/2024年2期 1001 -1 材料 12 1003 3 90/"
                + "2024年2期 1002 产品级 物料 11 1002 1 42/2024年2期 1002 -1 材料 12 1003 2 30/"
                + "2024年2期 1002 -1 材料 12 1004 1 12/小计 0   0 0 0 132/合计 0   0 0 0 232", rows(s, COLS));
        // prdorg and inveorg stay hidden while the head org fields are invisible. The cost-account
        // test below shows both columns once those fields are visible.
        assertEquals("prdorg,inveorg,period,entrycurrency,treepath,colour,sort", hidden(s));
        // The fourth row is checked for fields outside COLS: org, base unit, currency and head
        // quantity.
        assertEquals("100 2 1 1", row(s.form().getRows().get(3), "org,baseunit,entrycurrency,headqty"));
        // A successful query writes a log line naming the user and the org.
        assertTrue(s.output().contains("log: [sca_halfprdstructurerpt] 查询: 期初半成品结构查询 (user 1, org 100)"));
    }

    @Test
    void levelZeroGivesProductsOnly() {
        ReportClient.Session s = ready();
        s.set("displaylevel", "0");
        // Level 0 keeps only the product lines, but the subtotals and the total keep the same
        // amounts.
        assertEquals("2024年1期 1001 产品级 100/小计 0  100/2024年2期 1001 产品级 90/2024年2期 1002 产品级 42/小计 0  132/合计 0  232",
                rows(s, "periodname,product,level,amount"));
    }

    @Test
    void onlyMaterialTypeRollsComponentsUpToTheirTypes() {
        ReportClient.Session s = ready();
        s.set("displaylevel", "2");
        s.set("onlymaterialtype", "true");
        // Under one parent, components of the same type merge. The two level-2 lines of type 12
        // (qty 2 + 0.5, amount 40 + 15) become a single line with 2.5 and 55. Only the first five
        // rows are compared.
        assertEquals("1001 产品级 物料 11 1 100/1001 -1 材料 11 1 60/1001 --2 人工 11 1 5/1001 --2 材料 12 2.5 55/1001 -1 材料 12 2 40",
                s.query().stream().limit(5).map(r -> row(r, "product,level,elementname,entrymaterialtype,qty,amount"))
                        .collect(Collectors.joining("/")));
        // Once rows are grouped by type, the material column itself is hidden.
        assertTrue(hidden(s).startsWith("prdorg,inveorg,period,entrymaterial,"));
    }

    @Test
    void leafLinesOnlyHideTheLevel() {
        ReportClient.Session s = ready();
        s.set("displaylevel", "2");
        s.set("query", "B");
        // With query B and the range cut to 2024001, every component line is still listed. Only
        // the level column becomes hidden, and the rows carry the first period's subtotal and
        // total.
        s.set("endperiod", "2024001");
        assertEquals("1001 1001 100/1001 1002 5/1001 1003 40/1001 1004 15/1001 1003 40/0 0 100/0 0 100",
                rows(s, "product,entrymaterial,amount"));
        assertTrue(hidden(s).contains(",level,"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // 产品
        "mulproduct      | 1002 | 1002 1002 42/1002 1003 30/1002 1004 12/0 0 42/0 0 42",
        // 物料分类含其下物料：只留有该类物料的产品及其行
        "mulmaterialtype | 11   | 1001 1001 100/1001 1002 60/1001 1002 5/0 0 100/0 0 100",
        // 物料优先于分类
        "mulmaterial     | 1004 | 1001 1001 100/1001 1004 15/0 0 100/1002 1002 42/1002 1004 12/0 0 42/0 0 142"})
    void filtersByProductsMaterialTypesOrMaterials(String field, String value, String expected) {
        ReportClient.Session s = ready();
        s.set("displaylevel", "2");
        // Each case adds one filter on top of ready(). Products left with no matching line drop
        // out, and the subtotals follow the products kept: material 1004 keeps both products, so
        // the total is 100 + 42 = 142.
        s.set(field, value);
        assertEquals(expected, rows(s, "product,entrymaterial,amount"));
    }

    @Test
    void opensOnTheMainAccountOfTheUsersOrg() {
        ReportClient.Session s = open();
        // Defaults come from the user's org 100: its cost account CA1, that account's currency,
        // and its current period for both ends. The head org fields stay hidden.
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] 2024-02[2024002] false false",
                state(s, "org,costaccount,currency,beginperiod,endperiod,headprdorg visible,headinveorg visible"));
    }

    @Test
    void costAccountRederivesOrgVisibilityCurrencyAndPeriodsAndEmptyClearsThem() {
        ReportClient.Session s = open();
        // Account 220 moves the org to 120, the currency to USD and both periods to 2024003, and
        // makes both head org fields visible.
        s.set("costaccount", "220");
        assertEquals("O3[120] USD[2] 2024-03[2024003] 2024-03[2024003] true true",
                state(s, "org,currency,beginperiod,endperiod,headprdorg visible,headinveorg visible"));
        s.set("mulproduct", "1001");
        s.set("materialgrpstd", "1");
        // With the head orgs shown, prdorg and inveorg carry 121 and 122 and are no longer hidden.
        // Subtotal and total rows keep org 120, with 0 in the other key columns.
        assertEquals("120 121 122 1001 50/120 121 122 1003 50/120 0 0 0 50/120 0 0 0 50",
                rows(s, "org,prdorg,inveorg,entrymaterial,amount"));
        assertEquals("period,entrycurrency,treepath,colour,sort", hidden(s));
        s.set("headprdorg", "121");
        // Clearing the account also clears the chosen head production org and every field derived
        // from the account.
        s.set("costaccount", null);
        assertEquals("      ", state(s, "org,costaccount,headprdorg,headinveorg,currency,beginperiod,endperiod"));
    }

    @Test
    void periodsStayInOrderAndStandardClearsTypesWhichClearMaterials() {
        ReportClient.Session s = open();
        // An end set before the begin pulls the begin back to it, and a begin set after the end
        // pushes the end forward.
        s.set("endperiod", "2023012");
        assertEquals("2023-12[2023012]", state(s, "beginperiod"));
        s.set("beginperiod", "2024001");
        assertEquals("2024-01[2024001]", state(s, "endperiod"));
        s.set("materialgrpstd", "1");
        s.set("mulmaterialtype", "12");
        s.set("mulmaterial", "1003");
        // Re-choosing the type clears the material that was chosen under the previous type.
        s.set("mulmaterialtype", "11");
        assertEquals("G1[11] ", state(s, "mulmaterialtype,mulmaterial"));
        s.set("mulmaterial", "1003");
        // Clearing the standard clears both the types and the materials.
        s.set("materialgrpstd", null);
        assertEquals(" ", state(s, "mulmaterialtype,mulmaterial"));
    }

    @Test
    void oneProductionOrgFillsItsInventoryOrgAndTheOtherWayRound() {
        ReportClient.Session s = open();
        s.set("costaccount", "220");
        // Under account 220, production org 121 has the single inventory org 122, so choosing
        // either side fills the other. Clearing the production org empties the inventory org.
        s.set("headprdorg", "121");
        assertEquals("I3[122]", state(s, "headinveorg"));
        s.set("headprdorg", null);
        assertEquals("", state(s, "headinveorg"));
        s.set("headinveorg", "122");
        assertEquals("P3[121]", state(s, "headprdorg"));
    }

    @Test
    void f7ListsAreLimitedAndNeedCostAccountOrStandard() {
        ReportClient.Session s = open();
        assertEquals("200,210,220", ids(s.f7("costaccount")));
        assertEquals("1", ids(s.f7("materialgrpstd")));
        // Without a standard, the type and material lists cancel and return null, with a tip
        // asking for the standard first.
        assertNull(s.f7("mulmaterialtype"));
        assertNull(s.f7("mulmaterial"));
        assertTrue(s.output().contains("tip: 请先选择物料分类标准。"));
        s.set("materialgrpstd", "1");
        s.set("mulmaterialtype", "12");
        assertEquals("11,12", ids(s.f7("mulmaterialtype")));
        assertEquals("1003,1004", ids(s.f7("mulmaterial")));
        s.set("costaccount", "220");
        // Account 220 limits periods to 2024002 and 2024003 and the head org lists to its own
        // orgs. Choosing 121 then narrows the inventory orgs from 122,123 to 122.
        assertEquals("2024002,2024003", ids(s.f7("endperiod")));
        assertEquals("121", ids(s.f7("headprdorg")));
        assertEquals("122,123", ids(s.f7("headinveorg")));
        s.set("headprdorg", "121");
        assertEquals("122", ids(s.f7("headinveorg")));
        s.set("costaccount", null);
        // Without an account, the period and org lists cancel with a tip asking for the account
        // first.
        assertNull(s.f7("beginperiod"));
        assertNull(s.f7("headinveorg"));
        assertTrue(s.output().contains("tip: 请先选择成本账簿。"));
    }

    @ParameterizedTest
    @CsvSource({"mulproduct, 请选择产品", "materialgrpstd, 请选择物料分类标准", "costaccount, 请选择成本账簿", "endperiod, 请选择结束期间"})
    void missingRequiredFieldStopsTheQuery(String field, String message) {
        ReportClient.Session s = ready();
        // Clearing any one required field returns no rows, prints the matching error and writes no
        // log line.
        s.set(field, null);
        assertEquals(0, s.query().size());
        assertTrue(s.output().contains("error: " + message));
        assertTrue(!s.output().contains("log:"));
    }
}
