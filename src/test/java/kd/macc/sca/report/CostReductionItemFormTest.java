/*
 * Drives the 实际成本还原（分项查询） report form through a scripted ReportClient session and compares the
 * results as joined text. The checks cover rows with per-unit, year-to-date, subtotal and total
 * figures, material and material-type filters, and the sum-row layout options. They also cover
 * column captions and grouping, filter-panel defaults and cascades, picker limits, required-field
 * errors, export permission and the operation log. Each test starts from open(), on the default
 * fixture or a named sub-fixture, or from ready(), which also fills the fields the query needs.
 * Later set calls change that same session, so each assertion sees the filter state built up
 * before it.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.ReportClient;

/** 实际成本还原（分项查询）：报表框架取数（单耗、本年累计、小计、合计）与过滤界面 */
class CostReductionItemFormTest {
    static final String FORM = "sca_costreditemrptnew";
    /**
     * Field keys read by rows() in this order: the current-period figures perqty through amount,
     * then the year-to-date figures sumperqty through sumamt.
     */
    static final String FIGURES = "period,material,elementname,subelementname,submaterial,perqty,qty,curprice,curunitamt,amount,"
            + "sumperqty,sumqty,sumprice,sumunitamt,sumamt";

    static ReportClient.Session open(String... sub) {
        return ReportTestSupport.open(FORM, "costreditemnew", sub);
    }

    /** Opened with the required fields filled: group standard, both products, periods 2024-01 and 2024-02. */
    static ReportClient.Session ready() {
        ReportClient.Session s = open();
        s.set("materialgrpstd", "1");
        s.set("mulproduct", "1001,1002");
        s.set("mulperiod", "2024001,2024002");
        return s;
    }

    /**
     * Renders the columns as space-separated key:caption, adding (hidden) for hidden ones. It
     * recurses into a ReportColumnGroup so the group's children appear in brackets after it, and
     * one string can then check caption, order, visibility and grouping together.
     */
    static String columns(List<AbstractReportColumn> cols) {
        List<String> out = new ArrayList<>();
        for (AbstractReportColumn c : cols) {
            String text = c.getFieldKey() + ":" + c.getCaption().getLocaleValue() + (c.isHide() ? "(hidden)" : "");
            out.add(c instanceof ReportColumnGroup ? text + "[" + columns(((ReportColumnGroup) c).getChildren()) + "]" : text);
        }
        return String.join(" ", out);
    }

    /**
     * Current unit price is amount over quantity, and unit amount is amount over the product's
     * quantity: sub-item 1003 in 2024-01 has 60 / 20 = 3 and 60 / 10 = 6.
     */
    @Test
    void twoPeriodsGivePerUnitFiguresYearToDateSubtotalsAndTotal() {
        // Year-to-date price and unit amount come from the cumulative figures. For 1001 in
        // 2024-02, sumqty is 15 = 10 + 5 and sumamt is 155 = 100 + 55, so both are 155 / 15 =
        // 10.3333333333. For sub-item 1003, sumqty 30 and sumamt 95 give 95 / 30 = 3.1666666667
        // and 95 / 15 = 6.3333333333. The 2024-02 subtotal adds the two product-level rows, 9 = 5
        // + 4 and 75 = 55 + 20, and the total 19 / 175 sums both periods.
        ReportClient.Session s = ready();
        // 2024-02 的本年累计含 2024-01（2023-12 不计），合计的本年累计取最近期间的累计；M2 没有零级行，按表头数量金额补出产品级行
        assertEquals("2024001 1001 物料 产品级 1001 1 10 10 10 100 1 10 10 10 100/"
                + "2024001 1001 物料 原材料 1003 2 20 3 6 60 2 20 3 6 60/"
                + "2024001 1001 物料 原材料 1004 0.5 5 8 4 40 0.5 5 8 4 40/"
                + "2024001 0 小计  0 0 10 0 0 100 0 10 0 0 100/"
                + "2024002 1001 物料 产品级 1001 1 5 11 11 55 1 15 10.3333333333 10.3333333333 155/"
                + "2024002 1002 物料 产品级 1002 1 4 5 5 20 1 4 5 5 20/"
                + "2024002 1001 物料 原材料 1003 2 10 3.5 7 35 2 30 3.1666666667 6.3333333333 95/"
                + "2024002 1001 物料 原材料 1004 0.5 2.5 8 4 20 0.5 7.5 8 4 60/"
                + "2024002 1002 物料 原材料 1004 1 4 5 5 20 1 4 5 5 20/"
                + "2024002 0 小计  0 0 9 0 0 75 0 19 0 0 175/"
                + "0  合计    19   175  19   175", rows(s, FIGURES));
        // 只选 2024-02：本年累计仍取 2024-01
        s.set("mulperiod", "2024002");
        // With only 2024-02 selected, the product row still reports sumqty 15 and sumamt 155, so
        // year-to-date figures include 2024-01 even when it is not among the chosen periods.
        assertEquals("2024002 1001 物料 产品级 1 5 55 1 15 155", row(s.query().get(0), "period,material,elementname,subelementname,perqty,qty,amount,sumperqty,sumqty,sumamt"));
    }

    @Test
    void materialFilterOnTheBlockKeepsItsLinesAndAddsTheProductLevel() {
        ReportClient.Session s = ready();
        // Filtering on sub-item 1003 drops product 1002's block entirely, because it has no 1003
        // line, but keeps 1001's product-level row. The 2024-02 subtotal therefore falls to 5 / 55
        // and the total to 15 / 155.
        s.set("mulmaterial", "1003");
        assertEquals("2024001 1001 物料 产品级 1001 1 10 10 10 100 1 10 10 10 100/"
                + "2024001 1001 物料 原材料 1003 2 20 3 6 60 2 20 3 6 60/"
                + "2024001 0 小计  0 0 10 0 0 100 0 10 0 0 100/"
                + "2024002 1001 物料 产品级 1001 1 5 11 11 55 1 15 10.3333333333 10.3333333333 155/"
                + "2024002 1001 物料 原材料 1003 2 10 3.5 7 35 2 30 3.1666666667 6.3333333333 95/"
                + "2024002 0 小计  0 0 5 0 0 55 0 15 0 0 155/"
                + "0  合计    15   155  15   155", rows(s, FIGURES));
        // 按物料分类过滤：原料类
        s.set("mulmaterial", "");
        // The material field is cleared first so only type filter 12 applies; 1004 appears twice
        // in 2024-02, once under each product.
        s.set("mulmaterialtype", "12");
        assertEquals("2024001 1003/2024001 1004/2024002 1003/2024002 1004/2024002 1004",
                s.query().stream().filter(r -> "原材料".equals(r.get("subelementname"))).map(r -> row(r, "period,submaterial"))
                        .collect(Collectors.joining("/")));
    }

    @Test
    void onlySumRowsWithTheTotalOnTop() {
        ReportClient.Session s = ready();
        // Both sum options together leave only the subtotal and total rows, with the total moved
        // first. Each subtotal keeps its own period's year-to-date figures, so 2024-02 shows 19 /
        // 175.
        s.set("onlysumrow", "true");
        s.set("topsumrow", "true");
        assertEquals("0 合计 19 175 19 175/2024001 小计 10 100 10 100/2024002 小计 9 75 19 175",
                rows(s, "period,elementname,qty,amount,sumqty,sumamt"));
    }

    @Test
    void columnsAreCaptionedOrderedAndGrouped() {
        ReportClient.Session s = ready();
        // Columns are read after a query, and the onlymaterialtype case below queries again before
        // reading them, so each visibility check follows a fresh query.
        s.query();
        assertEquals("period:期间 material:产品编码 subbaseunit:基本单位(hidden) material_ref_name:产品名称 material_ref_modelnum:规格型号 "
                + "material_ref_baseunit.name:基本单位 auxprop:辅助属性 elementname:成本要素 subelementname:成本子要素 "
                + "submaterial_ref_group.number:物料分类编码 submaterial_ref_group.name:物料分类名称 submaterial:物料编码 "
                + "submaterial_ref_name:物料名称 submaterial_ref_baseunit.name:基本单位 submaterialauxprop:物料辅助属性 "
                + "completeGroupContent:本期完工成本[perqty:单位用量 qty:数量 curprice:单价 curunitamt:单位金额 amount:金额] "
                + "sumGroupContent:本年累计完工成本[sumperqty:单位用量 sumqty:数量 sumprice:单价 sumunitamt:单位金额 sumamt:金额]",
                columns(s.form().getColumns()));
        // 按物料类别小计：物料列隐藏
        s.set("onlymaterialtype", "true");
        s.query();
        // Only the product code and the four sub-item material columns are checked for (hidden);
        // the rest of the column string is not compared here.
        assertTrue(columns(s.form().getColumns()).contains("material:产品编码(hidden)")
                && columns(s.form().getColumns()).contains("submaterial:物料编码(hidden) submaterial_ref_name:物料名称(hidden) submaterial_ref_baseunit.name:基本单位(hidden) submaterialauxprop:物料辅助属性(hidden)"));
    }

    @Test
    void defaultsOnOpenFromTheCurrentAccountingOrg() {
        // Without a sub-fixture the filter opens on O1 with cost account CA1, its currency CNY and
        // period 2024-02 already filled.
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002]", row(open().form().getDataEntity(), "mulorg,mulcostaccount,currency,mulperiod"));
        // 组织 110 的账簿还原维度为 B：显示生产组织
        ReportClient.Session s = open("org110");
        assertEquals("O2[110] CA2[210] CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "mulorg,mulcostaccount,currency,mulperiod"));
        // The production-org visibility is read from the session's printed output, not from the
        // form entity.
        assertTrue(s.output().contains("mulprdorg visible = true"));
    }

    @Test
    void costAccountChangeIsCheckedAndCascades() {
        ReportClient.Session s = open();
        // 币别、期间类型不一致：退回原账簿
        String out = s.run("set mulcostaccount 200,220");
        // Picking 200 and 220 together reports both mismatches, currency and then period type, in
        // one output.
        assertTrue(out.contains("tip: 成本账簿币别不一致，请选择相同币别的成本账簿。\n  tip: 核算期间类型不一致，请选择相同核算期间类型的成本账簿。"), out);
        // 还原维度不一致：退回原账簿，核算组织不变
        assertTrue(s.run("set mulcostaccount 200,210").contains("tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。"));
        // After the rejected dimension mix, org and cost account keep their earlier values.
        assertEquals("O1[100] CA1[200]", row(s.form().getDataEntity(), "mulorg,mulcostaccount"));
        // 换账簿：核算组织、币别、期间随之带出；维度 B 显示生产组织
        assertTrue(s.run("set mulcostaccount 210").contains("mulorg = O2[110]"));
        assertEquals("O2[110] CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "mulorg,currency,mulperiod"));
        // Clearing the cost account also empties org, currency and period, so row() joins three
        // empty values into two spaces.
        s.set("mulcostaccount", "");
        assertEquals("  ", row(s.form().getDataEntity(), "mulorg,currency,mulperiod"));
    }

    @Test
    void groupStandardAndTypesClearWhatHangsOnThem() {
        ReportClient.Session s = ready();
        s.set("mulmaterialtype", "12");
        s.set("mulmaterial", "1003");
        s.set("mulmaterialtype", "11");
        // Changing the type from 12 to 11 clears material 1003, which was chosen under 12;
        // clearing the group standard then clears both type and material.
        assertEquals("G1[11] ", row(s.form().getDataEntity(), "mulmaterialtype,mulmaterial"));
        s.set("mulmaterial", "1003");
        s.set("materialgrpstd", "");
        assertEquals(" ", row(s.form().getDataEntity(), "mulmaterialtype,mulmaterial"));
    }

    @Test
    void productionAndStorageOrgFillEachOther() {
        ReportClient.Session s = open("org110");
        s.set("mulprdorg", "101");
        // Production org 101 fills storage org 102 and clearing it clears the storage org; setting
        // storage org 102 fills production org 101 in turn.
        assertEquals("I1[102]", row(s.form().getDataEntity(), "mulstorageorgunit"));
        s.set("mulprdorg", "");
        assertEquals("", row(s.form().getDataEntity(), "mulstorageorgunit"));
        s.set("mulstorageorgunit", "102");
        assertEquals("P1[101]", row(s.form().getDataEntity(), "mulprdorg"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheirPrerequisites() {
        ReportClient.Session s = open();
        assertEquals("200,210", ids(s.f7("mulcostaccount")));
        assertEquals("2024001,2024002", ids(s.f7("mulperiod")));
        assertEquals("101", ids(s.f7("mulprdorg")));
        // Before a group standard is chosen, the type and material pickers refuse with a tip; once
        // standard 1 and type 12 are set they list 11,12 and 1003,1004.
        assertTrue(s.run("f7 mulmaterialtype").contains("tip: 请先选择物料分类标准。"));
        assertTrue(s.run("f7 mulmaterial").contains("tip: 请先选择物料分类标准。"));
        s.set("materialgrpstd", "1");
        assertEquals("11,12", ids(s.f7("mulmaterialtype")));
        s.set("mulmaterialtype", "12");
        assertEquals("1003,1004", ids(s.f7("mulmaterial")));
        s.set("mulcostaccount", "");
        // With the cost account cleared, the period and production-org pickers refuse for lack of
        // an accounting org.
        assertTrue(s.run("f7 mulperiod").contains("tip: 请先选择核算组织。"));
        assertTrue(s.run("f7 mulprdorg").contains("tip: 请先选择核算组织。"));
    }

    @Test
    void periodPickerOfACostAccountWithoutControlSetupOpens() {
        ReportClient.Session s = open();
        // CA4 没有系统控制设置行：无可选期间
        s.set("mulcostaccount", "230");
        // CA4 can be selected, but its period picker then opens bd_period with no records instead
        // of refusing.
        assertEquals("O1[100] CA4[230]", row(s.form().getDataEntity(), "mulorg,mulcostaccount"));
        String out = s.run("f7 mulperiod");
        assertTrue(out.contains("f7 mulperiod: bd_period\n    (no records)"), out);
    }

    @Test
    void requiredFieldsAreCheckedBeforeTheQuery() {
        ReportClient.Session s = open();
        String out = s.run("query");
        // A failing check stops the query, so neither rows nor a log line are printed. With both
        // period and group standard empty, the period error is the one reported.
        assertTrue(out.contains("error: 请先选择产品") && !out.contains("rows:") && !out.contains("log:"), out);
        s.set("mulproduct", "1001");
        assertTrue(s.run("query").contains("error: 请选择物料分类标准"));
        s.set("mulperiod", "");
        assertTrue(s.run("query").contains("error: 请先选择核算期间"));
    }

    @Test
    void exportNeedsThePermissionOnTheCurrentOrg() {
        // On the default org, export prints nothing after the echoed command line, which
        // replaceFirst strips; on org110 the export is refused.
        assertEquals("", open().run("item exportexcel").replaceFirst("^> .*\n", ""));
        assertTrue(open("org110").run("item exportexcel")
                .contains("error: 很抱歉！您没有此操作的功能权限，请联系管理员。\n  item exportexcel refused"));
    }

    @Test
    void queryWritesOperationLog() {
        // The log line carries form key sca_costreditemrpt, not this form's key
        // sca_costreditemrptnew.
        assertTrue(ready().run("query").contains("log: [sca_costreditemrpt] 查询: 实际成本还原（分项查询） (user 1, org 100)"));
    }
}
