/*
 * Checks the 成本还原查询（分级） report form through a scripted ReportClient session. It covers level-0
 * product rows and level-1 and deeper sub-item rows per period, year-to-date figures, period
 * subtotals and a grand total, tree paths, and roll-up by material group. It also covers the
 * display-level, sum-row and view options, the settle org on rows, and the notQuery filter for an
 * account outside the picker list. The filter panel's defaults, cascades, picker limits and
 * required fields are checked as well. CUR and SUM name the current-period and year-to-date
 * columns compared by rows() and row(). ready() fills periods, group standard and the given
 * products on the default org, and shownColumns flattens the visible column tree for order checks.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.ReportClient;

/** 成本还原查询（分级）：产品级与各层子项行、期间小计与合计、按物料分类汇总、过滤界面 */
class CostReductionLevelRptTest {
    static final String FORM = "sca_costredlevelrpt";
    /**
     * Both lists share the same leading keys, so each line shows period, product, level and
     * material before the figures.
     */
    static final String CUR = "entryperiod,productnum,level,material,perqty,curqty,curprice,curunitamt,curamt";
    static final String SUM = "entryperiod,productnum,level,material,sumperqty,sumqty,sumprice,sumunitamt,sumamt";

    static ReportClient.Session open(String... sub) {
        return ReportTestSupport.open(FORM, "costredlevel", sub);
    }

    /** Opened on org 100 / CA1, both periods of 2024, material group standard 1, the given products. */
    static ReportClient.Session ready(String products) {
        ReportClient.Session s = open();
        s.set("mulperiod", "2024001,2024002");
        s.set("materialgrpstd", "1");
        s.set("mulproduct", products);
        return s;
    }

    /** Shown leaf columns, column groups expanded. */
    static String shownColumns(List<AbstractReportColumn> cols) {
        // Flattens the column tree into the keys of visible leaf columns. A group contributes only
        // its visible children, and an empty group adds nothing, so no empty entries appear
        // between commas. A group's own hide flag is not consulted.
        StringJoiner b = new StringJoiner(",");
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                String sub = shownColumns(((ReportColumnGroup) c).getChildren());
                if (!sub.isEmpty()) {
                    b.add(sub);
                }
            } else if (!c.isHide()) {
                b.add(c.getFieldKey());
            }
        }
        return b.toString();
    }

    @Test
    void levelOneRowsPerPeriodWithYearToDateSubtotalsAndTotal() {
        // Row indexes used below: 0–3 are 2024-01's rows, 4 its subtotal, 5–10 are 2024-02's rows,
        // 11 its subtotal and 12 the total. The 2024-02 subtotal quantity is 9 = 5 + 4 from the
        // product-level rows, and the total amount is 225 = 150 + 75.
        List<DynamicObject> rows = ready("1001,1002").query();
        // 数量按物料基本单位精度（M3 千克 2 位）；全零行（半成品子要素）不显示
        assertEquals("2024001 1001 0 1001 1 10 15 15 150/2024001 1001 1 1002 1 10 6 6 60/"
                + "2024001 1001 1 1003 2.00 20.00 1.49970006 3 30/2024001 1001 1 1004 0.50 5.00 2 1 10/"
                + "2024001 0 小计 0  10.0000000000 0 0 150/"
                + "2024002 1001 0 1001 1 5 11 11 55/2024002 1001 1 1002 1 5 6 6 30/"
                + "2024002 1001 1 1003 2.00 10.00 1.5 3 15/2024002 1001 1 1004 0.50 2.50 4 2 10/"
                + "2024002 1002 0 1002 1 4 5 5 20/2024002 1002 1 1004 1.00 4.00 5 5 20/"
                + "2024002 0 小计 0  9.0000000000 0 0 75/0 0 合计 0  19.0000000000 0 0 225", rows(rows, CUR));
        // 本年累计：2024-02 累计 2024-01 与 2024-02
        assertEquals("2024002 1001 0 1001 1 15 13.6666666667 13.6666666667 205", row(rows.get(5), SUM));
        // For 1001's product row, sumqty 15 = 10 + 5, sumamt 205 = 150 + 55 and sumprice 205 / 15
        // = 13.6666666667. For 1003, sumqty 30.00 = 20.00 + 10.00 and sumamt 45 = 30 + 15.
        assertEquals("2024002 1001 1 1003 2.00 30.00 1.4998000267 3 45", row(rows.get(7), SUM));
        // In the year-to-date view the 2024-02 subtotal already equals the total, 19 / 225, since
        // it accumulates both periods.
        assertEquals("2024002 0 小计 0  19.0000000000 0 0 225/0 0 合计 0  19.0000000000 0 0 225",
                rows(rows.subList(11, 13), SUM));
        // Each sub-item row carries its material group name.
        assertEquals("成品类 原料类", row(rows.get(1), "entrymaterialtype") + " " + row(rows.get(2), "entrymaterialtype"));
    }

    @Test
    void rowsCarryTheChosenOrgAsSettleOrg() {
        List<DynamicObject> rows = ready("1001").query();
        // Both the first product row and the closing total carry settle org 100, the org chosen on
        // the filter.
        assertEquals("100 100", row(rows.get(0), "settleorg") + " " + row(rows.get(rows.size() - 1), "settleorg"));
    }

    @Test
    void deeperLevelAddsSubLevelRowsInTreeOrderAndYearToDateOnlyRows() {
        ReportClient.Session s = ready("1001");
        // Display level 2 adds children below each level-1 item. The tree path joins material ids
        // with @, and each subtree follows its parent before the next sibling, so 1002's children
        // come before 1003.
        s.set("displaylevel", "2");
        // Current unit amount divides by the product's period quantity: level-2 1004 in 2024-02
        // has 30 / 5 = 6, and its price is 30 / 2.00 = 15.
        List<DynamicObject> rows = s.query();
        assertEquals("1001@1002 1 1002/1001@1002@1003 2 1003/1001@1002@1004 2 1004/1001@1003 1 1003/1001@1004 1 1004",
                rows(rows.subList(1, 6), "treepath,level,material"));
        // 2024-02 没有发生的 M3 二级行只带本年累计
        assertEquals("2024002 1001 2 1003     /2024002 1001 2 1004 0.40 2.00 15 6 30", rows(rows.subList(9, 11), CUR));
        // The level-2 1003 row in 2024-02 has blank current figures yet year-to-date sumqty 8.00
        // and sumamt 24. For 1004, sumprice is 66 / 6.00 = 11 and sumunitamt is 66 / 15 = 4.4,
        // where 15 is the product's year-to-date quantity.
        assertEquals("2024002 1001 2 1003 0.53 8.00 3 1.6 24/2024002 1001 2 1004 0.40 6.00 11 4.4 66",
                rows(rows.subList(9, 11), SUM));
    }

    @Test
    void onlyMaterialTypeSumsTreePathsByMaterialGroupAndHidesMaterialColumns() {
        ReportClient.Session s = ready("1001");
        s.set("displaylevel", "2");
        s.set("onlymaterialtype", "true");
        // With onlymaterialtype the tree path swaps material ids for group ids under a 0 root, so
        // group 12 under group 11 reads 0@11@12.
        List<DynamicObject> rows = s.query();
        assertEquals("2024001 0@11 1 成品类 10.0000000000 60/2024001 0@11@12 2 原料类 12.0000000000 60/"
                + "2024001 0@12 1 原料类 25.0040000000 40", rows(rows.subList(1, 4), "entryperiod,treepath,level,entrymaterialtype,curqty,curamt"));
        // Row 8 is 2024-02's level-1 group-12 row: sumqty 37.504 = 25.004 + 12.5 and sumamt 65 =
        // 40 + 25.
        assertEquals("2024002 0@12 1 原料类 12.5000000000 25 37.5040000000 65",
                row(rows.get(8), "entryperiod,treepath,level,entrymaterialtype,curqty,curamt,sumqty,sumamt"));
        // Rolling up by group leaves 11 rows in all.
        assertEquals(11, rows.size());
        // Only the prefix of the visible keys is checked; no material column appears between the
        // leading keys and entrycurrency.
        assertTrue(shownColumns(s.form().getColumns()).startsWith("entryperiod,productnum,level,element,subelement,entrymaterialtype,entrycurrency,"));
    }

    @Test
    void productLevelOnlySumRowsOnlyAndTotalOnTop() {
        ReportClient.Session s = ready("1001");
        s.set("displaylevel", "0");
        // Display level 0 keeps only product-level rows, and the total, 205 = 150 + 55, comes
        // first.
        s.set("topsumrow", "true");
        assertEquals("0 0 合计 205/2024001 1001 0 150/2024001 0 小计 150/2024002 1001 0 55/2024002 0 小计 55",
                rows(s.query(), "entryperiod,productnum,level,curamt"));
        s.set("onlysumrow", "true");
        // With onlysumrow the subtotals keep their own sumamt, 150 then 205, and the total's
        // equals the latest.
        assertEquals("0 合计 205 205/2024001 小计 150 150/2024002 小计 55 205", rows(s.query(), "entryperiod,level,curamt,sumamt"));
    }

    @Test
    void viewOptionsShowTransferInAndPurchaseFigures() {
        ReportClient.Session s = ready("1001");
        s.query();
        // Without view options, the visible columns end with the year-to-date amount.
        assertTrue(shownColumns(s.form().getColumns()).endsWith(",sumunitamt,sumamt"));
        s.set("viewtransincost", "true");
        s.set("viewpurcost", "true");
        List<DynamicObject> rows = s.query();
        String keys = "entryperiod,material,transinperqty,transinqty,transinprice,transinunitamt,transinamt,"
                + "purperqty,purqty,purprice,purunitamt,puramt";
        // In 2024-01 the rows carry transfer-in figures and zero purchase amounts; in 2024-02 it
        // is the reverse.
        assertEquals("2024001 1001 1 2 15 15 30   0 0 0/2024001 1002 1 2 6 6 12   0 0 0", rows(rows.subList(0, 2), keys));
        assertEquals("2024002 1001   0 0 0 1 5 2.4 2.4 12/2024002 1003   0 0 0 0.80 4.00 3 2.4 12",
                row(rows.get(5), keys) + "/" + row(rows.get(7), keys));
        // Row 10 is the total: transfer-in 2 / 30 and purchase 5 / 12.
        assertEquals("合计 2.0000000000 30 5.0000000000 12", row(rows.get(10), "level,transinqty,transinamt,purqty,puramt"));
        // The transfer-in columns, then the purchase columns, are appended after the year-to-date
        // ones.
        assertTrue(shownColumns(s.form().getColumns()).endsWith(",sumamt,transinperqty,transinqty,transinprice,transinunitamt,transinamt,"
                + "purperqty,purqty,purprice,purunitamt,puramt"));
    }

    @Test
    void costAccountOutsideThePermittedOnesQueriesNothing() {
        ReportClient.Session s = open();
        s.set("costaccount", "250");
        s.set("materialgrpstd", "1");
        s.set("mulproduct", "1001");
        // Account 250 is not in the cost-account picker's list; querying with it returns nothing
        // and the filter gains notQuery.
        assertEquals(0, s.query().size());
        assertEquals("sca true", s.form().getPlugin().getQueryParam().getFilter().getString("appnum") + " "
                + s.form().getPlugin().getQueryParam().getFilter().containProp("notQuery"));
        s.set("costaccount", "200");
        // Product is set again because changing the cost account empties it; the count 6 is taken
        // with CA1 restored.
        s.set("mulproduct", "1001");
        assertEquals(6, s.query().size());
    }

    @Test
    void defaultsOnOpenAndVisibilityFromRestoreDimensionAndCalcRange() {
        ReportClient.Session s = open();
        // Defaults also set display level 1, and under CA1 the production org, storage org and
        // both view options are hidden.
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] 1", row(s.form().getDataEntity(), "org,costaccount,currency,mulperiod,displaylevel"));
        assertTrue(s.output().contains("prdorg visible = false\n  storageorgunit visible = false\n  viewtransincost visible = false\n  viewpurcost visible = false"));
        // 还原维度 B，计算范围含调拨与采购：生产组织、库存组织、两个查看选项都显示
        assertTrue(s.run("set costaccount 210").endsWith("prdorg visible = true\n  storageorgunit visible = true\n"
                + "  viewtransincost visible = true\n  viewpurcost visible = true\n"));
        // 计算范围只有采购：库存组织与调拨选项隐藏
        assertTrue(s.run("set costaccount 250").endsWith("storageorgunit visible = false\n  viewtransincost visible = false\n"));
        // 当前组织不是核算组织：不带默认值
        s = open("prdorgctx");
        // All four fields are empty, so row() yields three spaces.
        assertEquals("   ", row(s.form().getDataEntity(), "org,costaccount,currency,mulperiod"));
    }

    @Test
    void changingCostAccountChecksCurrencyPeriodTypeAndDimension() {
        ReportClient.Session s = ready("1001");
        // Three pairs each trip one check: 230,250 currency, 240,250 period type, 200,210 restore
        // dimension. Each time CA1 stays selected and the product field ends up empty.
        assertTrue(s.run("set costaccount 230,250").contains("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。\n"));
        assertEquals("CA1[200] ", row(s.form().getDataEntity(), "costaccount,mulproduct"));
        assertTrue(s.run("set costaccount 240,250").contains("tip: 核算期间类型不一致，请选择相同核算期间类型的成本账簿。\n"));
        assertTrue(s.run("set costaccount 200,210").contains("tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。\n"));
        assertEquals("O1[100] CA1[200] CNY[1]", row(s.form().getDataEntity(), "org,costaccount,currency"));
        // 换到不相交的账簿：清期间、生产组织、库存组织，带出核算组织、币别和当前期间
        s.set("costaccount", "210");
        s.set("prdorg", "101");
        s.set("mulproduct", "1001");
        s.set("costaccount", "230");
        // Moving from CA2 to account 230 clears period, production org, storage org and product,
        // then fills O1, USD and 230's period 2024-01.
        assertEquals("O1[100] USD[2] 2024-01[2024001]   ", row(s.form().getDataEntity(), "org,currency,mulperiod,prdorg,storageorgunit,mulproduct"));
    }

    @Test
    void groupStandardTypesAndProductionInventoryOrgsFillOrClearEachOther() {
        ReportClient.Session s = open();
        s.set("materialgrpstd", "1");
        s.set("mulmaterialtype", "12");
        s.set("mulmaterial", "1003");
        s.set("mulmaterialtype", "11");
        assertEquals("G1[11] ", row(s.form().getDataEntity(), "mulmaterialtype,mulmaterial"));
        s.set("mulmaterial", "1003");
        s.set("materialgrpstd", "");
        // Clearing the group standard with an empty string also empties type and material; row()
        // reads three fields here, hence two spaces.
        assertEquals("  ", row(s.form().getDataEntity(), "materialgrpstd,mulmaterialtype,mulmaterial"));
        s.set("costaccount", "210");
        s.set("prdorg", "101");
        // With CA2 selected, production org 101 fills storage org 102, clearing it clears the
        // storage org, and storage org 102 fills production org 101.
        assertEquals("I1[102]", row(s.form().getDataEntity(), "storageorgunit"));
        s.set("prdorg", "");
        assertEquals("", row(s.form().getDataEntity(), "storageorgunit"));
        s.set("storageorgunit", "102");
        assertEquals("P1[101]", row(s.form().getDataEntity(), "prdorg"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheirPrerequisites() {
        ReportClient.Session s = open();
        assertEquals("200,210", ids(s.f7("costaccount")));
        assertEquals("1", ids(s.f7("materialgrpstd")));
        assertEquals("1001,1002,1003,1004", ids(s.f7("mulproduct")));
        assertTrue(s.run("f7 mulmaterialtype").contains("tip: 请先选择物料分类标准。\n  f7 mulmaterialtype cancelled"));
        assertTrue(s.run("f7 mulmaterial").contains("tip: 请先选择物料分类标准。\n  f7 mulmaterial cancelled"));
        s.set("materialgrpstd", "1");
        assertEquals("11,12", ids(s.f7("mulmaterialtype")));
        s.set("mulmaterialtype", "12");
        assertEquals("1003,1004", ids(s.f7("mulmaterial")));
        s.set("costaccount", "250");
        // Account 250 offers three periods, 2024001 to 2024003.
        assertEquals("2024001,2024002,2024003", ids(s.f7("mulperiod")));
        s.set("costaccount", "210");
        assertEquals("101", ids(s.f7("prdorg")));
        assertEquals("102", ids(s.f7("storageorgunit")));
        // Under CA2 the product list also offers 1005.
        assertEquals("1001,1002,1003,1004,1005", ids(s.f7("mulproduct")));
        s.set("costaccount", "");
        for (String key : new String[]{"prdorg", "storageorgunit", "mulperiod", "mulproduct"}) {
            // After the cost account is cleared, each of these pickers cancels with the same tip.
            assertTrue(s.run("f7 " + key).contains("tip: 请先选择成本账簿。\n  f7 " + key + " cancelled"));
        }
    }

    @Test
    void requiredFieldsAreCheckedAndQueryWritesLog() {
        ReportClient.Session s = open();
        assertTrue(s.run("query").contains("error: 请先选择产品"));
        s.set("mulproduct", "1001");
        assertTrue(s.run("query").contains("error: 请选择物料分类标准"));
        s.set("mulperiod", "");
        assertTrue(s.run("query").contains("error: 请先选择期间"));
        s.set("costaccount", "");
        // Errors surface one at a time. With several gaps open, the cost account is reported
        // before the period, and the period before the group standard.
        assertTrue(s.run("query").contains("error: 请先选择成本账簿"));
        // Only a ready session logs the query, under this form's own key.
        assertTrue(ready("1001").run("query").contains("log: [sca_costredlevelrpt] 查询: 成本还原查询（分级） (user 1, org 100)"));
    }
}
