/*
 * Exercises the 成本还原查询（分项） report form through a scripted ReportClient session. It covers product
 * and sub-item rows per period with unit precision, year-to-date figures, subtotals and a total,
 * and the optional transfer-in and purchase figures. It also covers roll-up by material type, the
 * sum-row layout, the query filter the plugin builds, filter-panel defaults and cascades, picker
 * limits, required fields and export permission. Tests start from open() or from ready(), which
 * selects periods 2024-01 and 2024-02, group standard 1 and product 1001 on the default org.
 * hidden() pulls the latest columns line from the session output so tests can check which columns
 * a query hid.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static kd.macc.sca.report.ReportTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.host.ReportClient;

/** 成本还原查询（分项）：产品行与子项行、本年累计、按物料类型汇总、过滤界面、引出权限 */
class CostReductionItemRptTest {
    static final String FORM = "sca_costreditemrpt";
    // 当前组织为 O2（成本账簿 CA2，还原计算维度 B，无引出权限）
    static final String ORG110 = "org110";

    static ReportClient.Session open(String... sub) {
        return ReportTestSupport.open(FORM, "costreditem", sub);
    }

    /** O1 / CA1，2024 年 1、2 期，产品 M1，物料分类标准 1 */
    static ReportClient.Session ready() {
        ReportClient.Session s = open();
        s.set("mulperiod", "2024001,2024002");
        s.set("materialgrpstd", "1");
        s.set("mulproduct", "1001");
        return s;
    }

    static String hidden(ReportClient.Session s) {
        // Takes the text from the last "columns:" marker, so it reflects the most recent query.
        // The output must hold such a marker followed by a newline, or substring throws
        // StringIndexOutOfBoundsException.
        String columns = s.output().substring(s.output().lastIndexOf("columns:"));
        return columns.substring(0, columns.indexOf('\n'));
    }

    @Test
    void productAndComponentRowsPerPeriodWithYearToDateSubtotalAndTotal() {
        // Subtotal and total quantities carry ten decimals while row quantities keep unit
        // precision. The 1004 year-to-date quantity in 2024-02 is 7.51 = 5.01 + 2.50, and its
        // amount is 60 = 40 + 20.
        ReportClient.Session s = ready();
        // 数量按单位精度（KG 2 位：20.004 -> 20.00），本年累计到所在期间，每期小计，合计在末
        assertEquals("2024001 1001 产品级 1001 1 1 10 10 100 1 10 100/"
                + "2024001 1001 原材料 1003 2 2.00 20.00 6 60 2.00 20.00 60/"
                + "2024001 1001 原材料 1004 2 0.50 5.01 4 40 0.50 5.01 40/"
                + "2024001 0  0 0  10.0000000000 0 100  10.0000000000 100/"
                + "2024002 1001 产品级 1001 1 1 5 11 55 1 15 155/"
                + "2024002 1001 原材料 1003 2 2.00 10.00 7 35 2.00 30.00 95/"
                + "2024002 1001 原材料 1004 2 0.50 2.50 4 20 0.50 7.51 60/"
                + "2024002 0  0 0  5.0000000000 0 55  15.0000000000 155/"
                + "0 0  0 0  15.0000000000 0 155  15.0000000000 155",
                rows(s, "entryperiod,productnum,subelement,material,materialbaseunit,perqty,curqty,curunitamt,curamt,sumperqty,sumqty,sumamt"));
        // By default the material and unit columns stay visible while transfer-in and purchase
        // columns are hidden; the surrounding spaces stop a key from matching inside a longer one.
        assertFalse(hidden(s).contains(" material(hidden) ") || hidden(s).contains(" materialbaseunit(hidden) "), hidden(s));
        assertTrue(hidden(s).contains(" transinperqty(hidden) ") && hidden(s).contains(" puramt(hidden) "), hidden(s));
        // The operation log is the last line the query prints.
        assertTrue(s.output().endsWith("  log: [sca_costreditemrpt] 查询: 成本还原查询（分项） (user 1, org 100)\n"));
    }

    @Test
    void transferInAndPurchaseFiguresShowWithTheirViewOptions() {
        ReportClient.Session s = ready();
        s.set("viewtransincost", "true");
        s.set("viewpurcost", "true");
        // In 2024-01 only purchase figures occur and in 2024-02 only transfer-in figures. The
        // total sums each across periods: transfer-in 4 / 40 and purchase 2 / 18.
        assertEquals("2024001 1001  0 2 18/2024001 1003  0 4.00 12/2024001 1004  0 1.00 6/2024001 0  0 2.0000000000 18/"
                + "2024002 1001 4 40  0/2024002 1003 8.00 24  0/2024002 1004 2.00 16  0/2024002 0 4.0000000000 40  0/"
                + "0 0 4.0000000000 40 2.0000000000 18",
                rows(s, "entryperiod,material,transinqty,transinamt,purqty,puramt"));
        assertFalse(hidden(s).contains("(hidden) transin") || hidden(s).contains("(hidden) pur"), hidden(s));
    }

    @Test
    void onlyMaterialTypeRollsComponentsUpToTheirGroup() {
        ReportClient.Session s = ready();
        // Sub-items 1003 and 1004 merge into group 12, so the 2024-01 quantity is 25.01 = 20.00 +
        // 5.01 and the amount 100 = 60 + 40; the product level becomes group 11.
        s.set("onlymaterialtype", "true");
        // M3、M4 同属 G2：一行汇总，物料与单位列隐藏
        assertEquals("2024001 产品级 11 10.0000000000 100 100/2024001 原材料 12 25.0100000000 100 100/2024001  0 10.0000000000 100 100/"
                + "2024002 产品级 11 5.0000000000 55 155/2024002 原材料 12 12.5000000000 55 155/2024002  0 5.0000000000 55 155/"
                + "0  0 15.0000000000 155 155",
                rows(s, "entryperiod,subelement,entrymaterialtype,curqty,curamt,sumamt"));
        assertTrue(hidden(s).contains(" material(hidden) ") && hidden(s).contains(" materialbaseunit(hidden) "), hidden(s));
    }

    @Test
    void topSumRowPutsTheTotalFirstAndOnlySumRowKeepsTheSums() {
        ReportClient.Session s = ready();
        s.set("topsumrow", "true");
        List<DynamicObject> rows = s.query();
        // With the total on top, the count stays 9 (the same rows reordered), and the first row is
        // the total with amount 155.
        assertEquals("合计 155 9", row(rows.get(0), "element,curamt") + " " + rows.size());
        s.set("onlysumrow", "true");
        // Adding onlysumrow keeps just the total and the two subtotals; the total's period is 0
        // and each subtotal's sumamt runs up to its own period.
        assertEquals("合计 0 155 155/小计 2024001 100 100/小计 2024002 55 155", rows(s, "element,entryperiod,curamt,sumamt"));
    }

    @Test
    void beforeQueryAddsTheAppAndNotQueryGivesAnEmptyResult() {
        ReportClient.Session s = ready();
        s.query();
        FilterInfo filter = s.form().getPlugin().getQueryParam().getFilter();
        // After a normal query, the plugin's filter carries appnum sca and has no notQuery
        // property.
        assertEquals("sca false", filter.getString("appnum") + " " + filter.containProp("notQuery"));
        // CA3 未在本应用启用：有成本还原数据也不查
        s.set("costaccount", "220");
        // Product is set again after switching to CA3 because changing the cost account leaves the
        // product field empty.
        s.set("mulproduct", "1001");
        assertEquals(0, s.query().size());
        filter = s.form().getPlugin().getQueryParam().getFilter();
        // With CA3 the query returns no rows and the filter gains notQuery true.
        assertEquals("sca true", filter.getString("appnum") + " " + filter.getBoolean("notQuery"));
    }

    @Test
    void defaultsOnOpenShowTheProductionOrgOnlyForRestoreDimensionB() {
        ReportClient.Session s = open();
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] false", text(s, "org") + " " + text(s, "costaccount") + " "
                + text(s, "currency") + " " + text(s, "mulperiod") + " " + s.form().state().get("prdorg visible"));
        s = open(ORG110);
        assertEquals("O2[110] CA2[210] CNY[1] 2024-02[2024002] true", text(s, "org") + " " + text(s, "costaccount") + " "
                + text(s, "currency") + " " + text(s, "mulperiod") + " " + s.form().state().get("prdorg visible"));
    }

    @Test
    void costAccountChangeChecksAgreementAndSetsOrgCurrencyAndPeriod() {
        ReportClient.Session s = ready();
        String out = s.run("set costaccount 200,210");
        assertTrue(out.contains("tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。"), out);
        // The rejected pair restores CA1 and keeps period 2024-02, but leaves the product field
        // empty.
        assertEquals("CA1[200] 2024-02[2024002] ", text(s, "costaccount") + " " + text(s, "mulperiod") + " " + text(s, "mulproduct"));
        out = s.run("set costaccount 200,220");
        assertTrue(out.contains("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。")
                && out.contains("tip: 核算期间类型不一致，请选择相同核算期间类型的成本账簿。"), out);
        assertEquals("CA1[200]", text(s, "costaccount"));
        s.set("mulproduct", "1001");
        s.set("costaccount", "220");
        // Accepting CA3 fills org O2, currency USD and that account's period 2024202, and empties
        // the product again.
        assertEquals("O2[110] USD[2] 2024-W2[2024202] ", text(s, "org") + " " + text(s, "currency") + " "
                + text(s, "mulperiod") + " " + text(s, "mulproduct"));
    }

    @Test
    void groupStandardAndTypesClearWhatHangsOnThemAndOrgsFillEachOther() {
        ReportClient.Session s = ready();
        s.set("mulmaterialtype", "12");
        s.set("mulmaterial", "1003");
        s.set("mulmaterialtype", "11");
        // Switching type 12 to 11 clears the material chosen under 12; clearing the standard with
        // null later clears both type and material.
        assertEquals("G1[11] ", text(s, "mulmaterialtype") + " " + text(s, "mulmaterial"));
        s.set("mulmaterial", "1001");
        s.set("materialgrpstd", null);
        assertEquals(" ", text(s, "mulmaterialtype") + " " + text(s, "mulmaterial"));
        // CA2：还原计算维度 B，计算范围含调拨单
        s.set("costaccount", "210");
        // Once CA2 is chosen, production org and storage org fill each other.
        s.set("prdorg", "101");
        assertEquals("I1[102]", text(s, "storageorgunit"));
        s.set("prdorg", null);
        s.set("storageorgunit", "102");
        assertEquals("P1[101]", text(s, "prdorg"));
    }

    @Test
    void f7ListsAreLimitedAndAMissingPrerequisiteCancels() {
        ReportClient.Session s = open();
        assertEquals("200,210", ids(s.f7("costaccount")));
        assertEquals("101", ids(s.f7("prdorg")));
        assertEquals("102", ids(s.f7("storageorgunit")));
        assertEquals("1", ids(s.f7("materialgrpstd")));
        assertEquals("1001,1002,1003,1004", ids(s.f7("mulproduct")));
        // A missing prerequisite makes f7 return null, and the output ends with the tip and a
        // cancelled line.
        assertNull(s.f7("mulmaterialtype"));
        assertTrue(s.output().endsWith("  tip: 请先选择物料分类标准。\n  f7 mulmaterialtype cancelled\n"));
        s.set("materialgrpstd", "1");
        assertEquals("11,12", ids(s.f7("mulmaterialtype")));
        // pick selects 12 in the open type list, which limits the material picker to 1003 and
        // 1004.
        s.pick("12");
        assertEquals("1003,1004", ids(s.f7("mulmaterial")));
        // CA3：期间类型 20，启用期间到当前期间
        s.set("costaccount", "220");
        // CA3's periods run from its start period to its current one, 2024201 and 2024202.
        assertEquals("2024201,2024202", ids(s.f7("mulperiod")));
        s.set("costaccount", null);
        for (String key : new String[]{"prdorg", "storageorgunit", "mulperiod", "mulproduct"}) {
            // Without a cost account, each of the four pickers cancels with the same tip.
            assertNull(s.f7(key), key);
            assertTrue(s.output().endsWith("  tip: 请先选择成本账簿。\n  f7 " + key + " cancelled\n"), key);
        }
    }

    @ParameterizedTest
    @CsvSource({"costaccount, 请先选择成本账簿", "mulperiod, 请先选择期间", "mulproduct, 请先选择产品",
        "currency, 成本账簿未维护币别", "materialgrpstd, 请选择物料分类标准"})
    void aMissingRequiredFieldStopsTheQuery(String key, String message) {
        ReportClient.Session s = ready();
        s.set(key, null);
        String out = s.run("query");
        // Each case clears one field of an otherwise ready session. The message must end its own
        // line, and neither rows nor a log line may follow. Clearing the currency reports that the
        // account has no currency.
        assertTrue(out.contains("  error: " + message + "\n") && !out.contains("rows:") && !out.contains("log:"), out);
    }

    @Test
    void exportNeedsTheExportPermissionOnTheCurrentOrg() {
        // Exact output: on the default org only the command echo; on org110 an error and a refused
        // line.
        assertEquals("> item exportexcel\n", open().run("item exportexcel"));
        assertEquals("> item exportexcel\n  error: 很抱歉！您没有此操作的功能权限，请联系管理员。\n  item exportexcel refused\n",
                open(ORG110).run("item exportexcel"));
    }
}
