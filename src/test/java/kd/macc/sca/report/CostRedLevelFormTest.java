/*
 * Checks the actual cost restore level-query report on sca_costredlevelrptnew. Each test sets
 * filter fields, queries, and compares the rows, the column layout or the built CostRedLevelParam
 * with expected text. ready() picks two 2024 periods, standard 1 and product M1, and columns()
 * prints the column tree, marking hidden columns with (h) and listing group children in brackets.
 * Rows hold a per-period block and a year-to-date block, both checked together with subtotal and
 * total rows, material-type merging, filters, cascades between filter fields, F7 limits and
 * required fields.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static kd.macc.sca.report.ReportTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.ReportClient;
import kd.macc.sca.report.cost.CostRedLevelParam;

/** 实际成本还原（分级查询）：scmc 报表框架取数、小计/合计、物料分类汇总、过滤界面 */
class CostRedLevelFormTest {
    static final String FORM = "sca_costredlevelrptnew";
    /**
     * Per-period figures from perqty to amount, then year-to-date figures from sumperqty to
     * sumamt.
     */
    static final String FIGURES = "period,level,entrymaterialtype,submaterial,perqty,qty,curprice,curunitamt,amount,sumperqty,sumqty,sumprice,sumunitamt,sumamt";

    static ReportClient.Session open() {
        return ReportTestSupport.open(FORM, "costredlevelnew");
    }

    /** Opens with two periods of 2024, the standard and product M1 chosen. */
    static ReportClient.Session ready() {
        ReportClient.Session s = open();
        s.set("mulperiodf", "2024001,2024002");
        s.set("materialgrpstd", "1");
        s.set("mulproductf", "1001");
        return s;
    }

    static String columns(List<AbstractReportColumn> cols) {
        StringJoiner b = new StringJoiner(" ");
        for (AbstractReportColumn c : cols) {
            // Groups recurse, so a group prints as key[children] with its children's own (h)
            // marks.
            b.add(c.getFieldKey() + (c.isHide() ? "(h)" : "")
                    + (c instanceof ReportColumnGroup ? "[" + columns(((ReportColumnGroup) c).getChildren()) + "]" : ""));
        }
        return b.toString();
    }

    @Test
    void twoPeriodsGiveLevelRowsPerUnitFiguresYearToDateSubtotalsAndTotal() {
        // Year-to-date adds the earlier periods of the year. In 2024-02 the product has 10 + 5 =
        // 15 at 100 + 55 = 155, so 155 / 15 = 10.3333333333. M3 has 20 + 8 = 28 at 60 + 30 = 90, a
        // price of 90 / 28 = 3.2142857143 and 28 / 15 = 1.8666666667 per unit. Subtotals carry
        // only the product-level quantity and amount; the total adds them to 15 and 155.
        ReportClient.Session s = ready();
        String out = s.run("query");
        // 2024-01 has no product-level row: one is made from the head figures; level is a text column, so that
        // row ("0") and the stored level-0 row of 2024-02 add up in the year-to-date figures (15 / 155)
        assertEquals("2024001 0 成品类 1001 1 10 10 10 100 1 10 10 10 100/"
                + "2024001 1 成品类 1002 1 10 4 4 40 1 10 4 4 40/"
                + "2024001 1 原料类 1003 2 20 3 6 60 2 20 3 6 60/"
                + "2024001 小计  0 0 10 0 0 100 0 10 0 0 100/"
                + "2024002 0 成品类 1001 1 5 11 11 55 1 15 10.3333333333 10.3333333333 155/"
                + "2024002 1 原料类 1003 1.6 8 3.75 6 30 1.8666666667 28 3.2142857143 6 90/"
                + "2024002 1 原料类 1004 0.5 2.5 10 5 25 0.5 2.5 10 5 25/"
                + "2024002 小计  0 0 5 0 0 55 0 15 0 0 155/"
                + "0 总计    15   155  15   155", rows(s.form().getRows(), FIGURES));
        assertTrue(out.contains("log: [sca_costredlevelrpt] 查询: 实际成本还原（分级查询） (user 1, org 100)"), out);
    }

    @Test
    void columnsAreOrderedHiddenAndGroupedTransferInOnlyWhenAsked() {
        ReportClient.Session s = ready();
        s.query();
        String fixed = "period periodyear(h) materialver(h) currency(h) headqty(h) headtotalamt(h) headtransinqty(h) headtransinamt(h) "
                + "headpurqty(h) headpuramt(h) material productname productmodelnum baseunit auxprop level element(h) elementname "
                + "subelement(h) subelementname entrymaterialtype submaterial submaterialname submaterialauxprop subbaseunit "
                + "completeGroupContent[perqty qty curprice curunitamt amount] ";
        String sum = "sumGroupContent[sumperqty sumqty sumprice sumunitamt sumamt]";
        // Without the transfer-in option, the complete group is followed directly by the sum
        // group.
        assertEquals(fixed + sum, columns(s.form().getColumns()));
        s.set("viewtransincost", "true");
        s.query();
        // The transfer-in group is placed between the complete and sum groups.
        assertEquals(fixed + "transGroupContent[transinperqty transinqty transinprice transinunitamt transinamount] " + sum,
                columns(s.form().getColumns()));
        // Index 4 skips the three 2024-01 rows and their subtotal to reach the 2024-02 product
        // line and its M3 line.
        assertEquals("2024002 0 1 1 11 11 11/2024002 1 2 2 3 6 6",
                rows(s.form().getRows().subList(4, 6), "period,level,transinperqty,transinqty,transinprice,transinunitamt,transinamount"));
    }

    @Test
    void onlyMaterialTypeSumsEachClassAndHidesTheSubMaterialColumns() {
        ReportClient.Session s = ready();
        s.set("onlymaterialtype", "true");
        List<DynamicObject> rows = s.query();
        // 2024-02: M3 and M4 (原料类) make one row; the product-level row stays alone
        assertEquals("2024002 0 成品类 1 5 11 11 55 1 15 10.3333333333 10.3333333333 155/"
                + "2024002 1 原料类 2.1 10.5 5.2380952381 11 55 2.3666666667 30.5 3.7704918033 23 115",
                rows(rows.subList(3, 5), FIGURES.replace("submaterial,", "")));
        // The count includes both subtotals and the total.
        assertEquals(7, rows.size());
        assertTrue(columns(s.form().getColumns()).contains("submaterial(h) submaterialname(h) submaterialauxprop(h) subbaseunit(h)"));
    }

    @Test
    void onlySumRowKeepsSubtotalsAndTotalTheTotalOnTopWhenAsked() {
        ReportClient.Session s = ready();
        s.set("onlysumrow", "true");
        // Only subtotals and the total remain, in period order with the total last.
        assertEquals("2024001 小计 10 100/2024002 小计 5 55/0 总计 15 155", rows(s.query(), "period,level,qty,amount"));
        s.set("topsumrow", "true");
        // The top option moves the total first without changing the figures.
        assertEquals("0 总计 15 155/2024001 小计 10 100/2024002 小计 5 55", rows(s.query(), "period,level,qty,amount"));
    }

    @Test
    void emptyAmountOrTransferInFiguresCountAsZero() {
        // M3 of 2024-02: the product-level row has no amount, its sub-material no transfer-in figures
        ReportClient.Session s = open();
        s.set("materialgrpstd", "1");
        s.set("mulproductf", "1003");
        s.set("viewtransincost", "true");
        String keys = "level,submaterial,perqty,qty,curunitamt,amount,transinperqty,transinqty,transinunitamt,sumamt";
        assertEquals("0 1003 1 2 0  1 1 5 /1 1004 2 4 5 10 0  0 10/小计 0 0 2 0 0 0 1 0 0/总计   2  0  1  0",
                rows(s.query(), keys));
        s.set("onlymaterialtype", "true");
        // In the type view the product and M4 share one row: 1 + 2 = 3, 2 + 4 = 6 and 0 + 10 = 10,
        // the empty amount counting as zero.
        assertEquals("0 3 6 10/小计 0 2 0/总计  2 0", rows(s.query(), "level,perqty,qty,amount"));
    }

    @Test
    void levelMaterialProductOrgAndPeriodFiltersLimitTheRecords() {
        ReportClient.Session s = ready();
        s.set("displaylevel", "2");
        s.set("mulmaterialf", "1004");
        // Material 1004 is kept at level 2 in 2024-01 and at level 1 in 2024-02. The product
        // lines, subtotals and total still show the unfiltered 10/100 and 5/55.
        assertEquals("2024001 0 1001 10 100/2024001 2 1004 5 25/2024001 小计 0 10 100/"
                + "2024002 0 1001 5 55/2024002 1 1004 2.5 25/2024002 小计 0 5 55/0 总计  15 155",
                rows(s.query(), "period,level,submaterial,qty,amount"));
        s.set("mulmaterialf", "");
        s.set("displaylevel", "1");
        s.set("mulproductf", "1002");
        // Product 1002 has records only in 2024-02, so only that period appears.
        assertEquals("2024002 0 1002 4 20/2024002 1 1004 4 20/2024002 小计 0 4 20/0 总计  4 20",
                rows(s.query(), "period,level,submaterial,qty,amount"));
        // one chosen period still adds the earlier periods of its year into the year-to-date figures
        s.set("mulproductf", "1001");
        s.set("mulperiodf", "2024002");
        // With only 2024-02 chosen, the year-to-date quantity is still 10 + 5 = 15.
        assertEquals("2024002 0 5 15/2024002 1 8 28/2024002 1 2.5 2.5/2024002 小计 5 15/0 总计 5 15",
                rows(s.query(), "period,level,qty,sumqty"));
        s.set("prdorgf", "110");
        // Production org 110 leaves no records, not even subtotal or total rows.
        assertEquals(0, s.query().size());
    }

    @Test
    void defaultsOnOpenFromTheCurrentOrgAndItsMainAccount() {
        ReportClient.Session s = open();
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] 1 false",
                row(s.form().getDataEntity(), "orgf,costaccountf,currency,mulperiodf,displaylevel,onlysumrow"));
        String out = s.output();
        // Under account 200 the production and inventory orgs are hidden, and the transfer-in
        // option is shown.
        assertTrue(out.contains("prdorgf visible = false\n  storageorgunitf visible = false\n  viewtransincost visible = true\n"), out);
    }

    @Test
    void costAccountChangeIsCheckedAndCascadesOrgPeriodAndOrgFields() {
        ReportClient.Session s = open();
        s.set("mulperiodf", "2024001,2024002");
        String out = s.run("set costaccountf 200,210");
        // Accounts 200 and 210 differ in restore dimension, so both are refused together and the
        // field keeps CA1.
        assertTrue(out.contains("tip: 成本账簿的实际成本还原计算维度不一致，请重新选择。"), out);
        assertEquals("O1[100] CA1[200] 2024-02[2024002]", row(s.form().getDataEntity(), "orgf,costaccountf,mulperiodf"));
        out = s.run("set costaccountf 210");
        // Account 210 moves the org to O2 and shows the inventory org.
        assertEquals("O2[110] CA2[210] CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "orgf,costaccountf,currency,mulperiodf"));
        assertTrue(out.contains("storageorgunitf visible = true"), out);
        s.set("costaccountf", "");
        // Clearing the account also clears currency and periods.
        assertEquals(" ", row(s.form().getDataEntity(), "currency,mulperiodf"));
    }

    @Test
    void groupStandardAndTypesClearWhatHangsOnThem() {
        ReportClient.Session s = open();
        s.set("materialgrpstd", "1");
        s.set("mulmaterialtypef", "12");
        s.set("mulmaterialf", "1003");
        // Clearing the type clears the material chosen under it.
        s.set("mulmaterialtypef", "");
        assertEquals("", text(s, "mulmaterialf"));
        s.set("mulmaterialtypef", "12");
        s.set("mulmaterialf", "1003");
        // Clearing the group standard clears both the type and the material.
        s.set("materialgrpstd", "");
        assertEquals(" ", row(s.form().getDataEntity(), "mulmaterialtypef,mulmaterialf"));
    }

    @Test
    void productionAndInventoryOrgFillEachOther() {
        ReportClient.Session s = open();
        s.set("costaccountf", "210");
        // Choosing production org 101 fills inventory org 102, and choosing 102 fills 101 back;
        // clearing the production org clears the inventory org too.
        s.set("prdorgf", "101");
        assertEquals("I1[102]", text(s, "storageorgunitf"));
        s.set("prdorgf", "");
        assertEquals("", text(s, "storageorgunitf"));
        s.set("storageorgunitf", "102");
        assertEquals("P1[101]", text(s, "prdorgf"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheirPrerequisites() {
        ReportClient.Session s = open();
        assertEquals("200,210", ids(s.f7("costaccountf")));
        assertEquals("2024001,2024002", ids(s.f7("mulperiodf")));
        assertEquals("1", ids(s.f7("materialgrpstd")));
        assertTrue(s.run("f7 mulmaterialtypef").contains("tip: 请先选择物料分类标准。\n  f7 mulmaterialtypef cancelled"));
        s.set("materialgrpstd", "1");
        s.set("mulmaterialtypef", "12");
        assertEquals("1003,1004", ids(s.f7("mulmaterialf")));
        s.set("costaccountf", "210");
        // Only under account 210 is production org 101 offered.
        assertEquals("101", ids(s.f7("prdorgf")));
        s.set("costaccountf", "");
        assertTrue(s.run("f7 mulperiodf").contains("tip: 请先选择成本账簿。\n  f7 mulperiodf cancelled"));
    }

    @Test
    void requiredFieldsAreCheckedThenTheParameterIsBuilt() {
        ReportClient.Session s = open();
        String out = s.run("query");
        // The first missing field stops the query before any rows or log are written.
        assertTrue(out.contains("error: 请先选择产品") && !out.contains("rows:") && !out.contains("log:"), out);
        s.set("mulproductf", "1001");
        // Checks run in order: product, then group standard, then period.
        assertTrue(s.run("query").contains("error: 请选择物料分类标准"));
        s.set("materialgrpstd", "1");
        s.set("mulperiodf", "");
        assertTrue(s.run("query").contains("error: 请先选择期间"));
        s.set("mulperiodf", "2024002");
        s.set("onlysumrow", "true");
        s.query();
        // The parameter is stored in the custom params under the class name. It carries org [100],
        // account [200], currency 1, product [1001], level 1, standard 1 and only-sum-rows true.
        CostRedLevelParam p = (CostRedLevelParam) s.form().getPlugin().getQueryParam().getCustomParam().get(CostRedLevelParam.class.getName());
        assertEquals("[100] [200] 1 [1001] 1 1 true false", p.getOrgIds() + " " + p.getCostAccountIds() + " " + p.getCurrencyId() + " "
                + p.getProductIds() + " " + p.getDisPlayLevel() + " " + p.getMaterialGroupStd().getLong("id") + " " + p.isOnlySumRow()
                + " " + p.isOnlyMaterialType());
    }
}
