/*
 * Checks the two cost comparison report forms by driving a ReportClient session: MORG compares
 * production orgs and ORG compares accounting orgs and cost accounts. Each test sets fields one by
 * one, runs a query or an F7 list, and flattens the rows or data entity into space- and
 * slash-separated text that is compared with an expected string. open() starts a session on either
 * form, and ready() fills the fields a query refuses to run without, so each test changes only
 * what it checks. Besides the figures, the tests cover defaults on open, cascading clears, F7
 * limits, required-field errors, the query log and the notQuery flag.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.FilterInfo;
import kd.bos.host.ReportClient;

/** 成本对比表：按生产组织（O3 下 P3 对 P4）与按核算组织（O3/CA3 对 O4/CA4） */
class CostAnalyzeByOrgRptTest {
    static final String MORG = "sca_costanalyzebymorgrpt";
    static final String ORG = "sca_costanalyzebyorgrpt";
    /**
     * Column order of the expected strings in the figure test; each empty value adds one more
     * space, so a blank compare side shows as a run of spaces.
     */
    static final String COLS = "entryperiod,productnum,level,material,curqty,curunitamt,cursumqty,curqty1,curunitamt1,cursumqty1,"
            + "qtydif,unitamtdif,unitamtdifrate,unitamtdifratio,affectdif";

    static ReportClient.Session open(String formId) {
        return ReportTestSupport.open(formId, "costcompare");
    }

    /** Opens the form and fills what a query needs: P3 against P4 (production-org form) or O4/CA4 as compare side. */
    static ReportClient.Session ready(String formId) {
        ReportClient.Session s = open(formId);
        // Only the production-org form needs both production orgs and an earlier start. With start
        // 2024001 its query spans 2024001 to 2024002, while the account form keeps the opening
        // default of 2024002 for both ends and so reports one period.
        if (MORG.equals(formId)) {
            s.set("prodorg", "121");
            s.set("compareprodorg", "122");
            s.set("startperiod", "2024001");
        } else {
            // The account form keeps its base org and account from the defaults on open and only
            // needs a compare account, CA4 (230).
            s.set("comparecostaccount", "230");
        }
        s.set("mulproduct", "1001");
        s.set("materialgrpstd", "1");
        // Level 2 keeps the level-2 material lines; level 1 drops them, as the row-shape test
        // shows.
        s.set("displaylevel", "2");
        return s;
    }

    /**
     * 2024001 has no compare data, so the compare columns stay empty and each difference equals
     * the base figure: 90 / 90 = 100%. In 2024002, M2 costs 60 against 72, giving a difference of
     * -12, a rate of -12 / 100 = -12%, a ratio of 60 / 100 = 60% and an impact of -7.2%. The grand
     * total adds the period totals, 90 + 100 = 190 against 120, giving 70 and 70 / 190 = 36.84%.
     * The replace removes the ten-zero fraction so whole numbers compare as integers.
     */
    @Test
    void productionOrgsSideBySideWithDifferencesTotalsAndUnitPrecision() {
        // 单位成本差异率 = 差异 / 产品单位成本；影响率 = 差异率 * 占比；M3（千克，精度 2）用量 5.555 -> 5.56
        assertEquals("2024001 1001 0 1001 1 90 10    1 90 100.00% 100.00% 100.00%/"
                + "2024001 1001 1 1003 2.00 90 20    2.00 90 100.00% 100.00% 100.00%/"
                + "2024001 0 合计 0  90 10     90 100.00% 100.00% 100.00%/"
                + "2024002 1001 0 1001 1 100 10 1 120 5  -20 -20.00% 100.00% -20.00%/"
                + "2024002 1001 1 1002 1 60 10 1 72 4  -12 -12.00% 60.00% -7.20%/"
                + "2024002 1001 2 1003 0.56 40 5.56 0.60 48 3 -0.04 -8 -8.00% 40.00% -3.20%/"
                + "2024002 0 合计 0  100 10  120 5  -20 -20.00% 100.00% -20.00%/"
                + "0 0 合计 0  190 20  120 5  70 36.84% 100.00% 36.84%",
                rows(ready(MORG), COLS).replace(".0000000000", ""));
    }

    @Test
    void accountingOrgsTakeAllProductionOrgsAndMaterialTypesLimitTheLines() {
        ReportClient.Session s = ready(ORG);
        // Only 2024002 is queried. 1600 / 15 = 106.6666666667 against 110 gives -3.3333333333 and
        // a rate shown as -3.12%. Type 12 removes the level-1 lines of other types but keeps the
        // product line, its level-2 M3 line and the totals.
        s.set("mulmaterialtype", "12");
        // 基准 O3 含 P3、P4 两张还原单：数量 15、金额 1600；物料分类 G2 只留 M3 行
        assertEquals("2024002 1001 0 1001 1 106.6666666667 15 1 110 20  -3.3333333333 -3.12% 100.00% -3.12%/"
                + "2024002 1001 2 1003 0.57 42.6666666667 8.56 0.63 40 12.5 -0.05 2.6666666667 2.50% 40.00% 1.00%/"
                + "2024002 0 合计 0  106.6666666667 15  110 20  -3.3333333333 -3.12% 100.00% -3.12%/"
                + "0 0 合计 0  106.6666666667 15  110 20  -3.3333333333 -3.12% 100.00% -3.12%", rows(s, COLS));
    }

    @Test
    void sumByPeriodAddsUpThePeriodRangeOnBothForms() {
        ReportClient.Session s = ready(MORG);
        // Summing by period drops the period grouping and averages the base product by quantity:
        // (90 * 10 + 100 * 10) / 20 = 95 on 20. The compare side has only 2024002, so it stays 120
        // on 5. M3 keeps two lines because it sits at level 1 in one period and at level 2 in the
        // other.
        s.set("sumbyperiod", "true");
        assertEquals("1001 0 1001 1 95 20 1 120 5/1001 1 1002 1 60 10 1 72 4/1001 2 1003 0.56 40 5.56 0.60 48 3/"
                + "1001 1 1003 2.00 90 20   /0 合计 0  95 20  120 5", rows(s, "productnum,level,material,curqty,curunitamt,cursumqty,"
                + "curqty1,curunitamt1,cursumqty1"));
        s = ready(ORG);
        s.set("startperiod", "2023012");
        s.set("sumbyperiod", "true");
        // 2023-12 至 2024-02：基准 3 张还原单（数量 25、金额 2500），比较 1 张
        assertEquals("1001 0 100 110/1001 1 64 70/1001 2 42.6666666667 40/1001 1 90 /0 合计 100 110",
                rows(s, "productnum,level,curunitamt,curunitamt1"));
    }

    @Test
    void onlySumRowOnlyMaterialTypeAndDisplayLevelShapeTheRows() {
        ReportClient.Session s = ready(MORG);
        // Only the level-0 product line, each period total and the grand total remain.
        s.set("onlysumrow", "true");
        assertEquals("2024001 0 90/2024001 合计 90/2024002 0 100/2024002 合计 100/0 合计 190", rows(s, "entryperiod,level,curunitamt"));
        s.set("onlysumrow", "false");
        // Level 1 drops the level-2 M3 line of 2024002, while the level-1 M3 line of 2024001
        // stays.
        s.set("displaylevel", "1");
        assertEquals("0 1001/1 1003/合计 0/0 1001/1 1002/合计 0/合计 0", rows(s, "level,material"));
        s.set("displaylevel", "2");
        s.set("onlymaterialtype", "true");
        // 子物料换成所属分类：M2 -> G1，M3 -> G2，行上不再有物料
        assertEquals("0 11 1001/1 12 0/合计 0 0/0 11 1001/1 11 0/2 12 0/合计 0 0/合计 0 0",
                rows(s, "level,entrymaterialtype,material"));
    }

    @Test
    void defaultsOnOpenFromTheCurrentOrgAndItsOnlyStandardCostAccount() {
        String keys = "org,costaccount,compareorg,comparecostaccount,currency,startperiod,endperiod";
        // Both forms open with the compare org and compare account equal to the base ones, and
        // with start and end on 2024002.
        String expected = "O3[120] CA3[220] O3[120] CA3[220] CNY[1] 2024-02[2024002] 2024-02[2024002]";
        assertEquals(expected, row(open(MORG).form().getDataEntity(), keys));
        assertEquals(expected, row(open(ORG).form().getDataEntity(), keys));
    }

    @Test
    void changingAccountsAndFlagsCascades() {
        for (String formId : new String[]{MORG, ORG}) {
            ReportClient.Session s = ready(formId);
            // Currency is cleared first so the assertion shows that the new account refills it.
            // Moving to 230 also moves org, compare account and compare org to O4/CA4.
            s.set("currency", "");
            s.set("costaccount", "230");
            assertEquals("O4[130] CNY[1] CA4[230] O4[130]", row(s.form().getDataEntity(), "org,currency,comparecostaccount,compareorg"));
            // Clearing the start period before switching the compare account back to 220 shows two
            // things: the compare org follows to O3, and the emptied start period comes back as
            // 2024002.
            s.set("startperiod", "");
            s.set("comparecostaccount", "220");
            assertEquals("O3[120] 2024-02[2024002] 2024-02[2024002]", row(s.form().getDataEntity(), "compareorg,startperiod,endperiod"));
            // An end before the start is not taken, so the end stays 2024002.
            s.set("endperiod", "2024001");
            assertEquals("2024-02[2024002]", row(s.form().getDataEntity(), "endperiod"));
            // A start after the end pushes the end up to it: end 2024001, then start 2024002,
            // leaves the end on 2024002.
            s.set("startperiod", "2024001");
            s.set("endperiod", "2024001");
            s.set("startperiod", "2024002");
            assertEquals("2024-02[2024002]", row(s.form().getDataEntity(), "endperiod"));
            // Sum-by-period and only-sum-rows exclude each other; turning one on turns the other
            // off, in either order.
            s.set("sumbyperiod", "true");
            s.set("onlysumrow", "true");
            assertEquals("false", row(s.form().getDataEntity(), "sumbyperiod"));
            s.set("sumbyperiod", "true");
            assertEquals("false", row(s.form().getDataEntity(), "onlysumrow"));
            // Choosing type 11 clears 1003, a material of type 12. Changing the group standard
            // then clears both the type and the material.
            s.set("mulmaterialtype", "12");
            s.set("mulmaterial", "1003");
            s.set("mulmaterialtype", "11");
            assertEquals("G1[11] ", row(s.form().getDataEntity(), "mulmaterialtype,mulmaterial"));
            s.set("materialgrpstd", "2");
            assertEquals(" ", row(s.form().getDataEntity(), "mulmaterialtype,mulmaterial"));
        }
        // 生产组织对比表：换账簿清生产组织，换比较账簿清比较生产组织
        ReportClient.Session s = ready(MORG);
        // Changing the compare account clears only the compare production org; changing the base
        // account then clears the base one too.
        s.set("comparecostaccount", "230");
        assertEquals("P3[121] ", row(s.form().getDataEntity(), "prodorg,compareprodorg"));
        s.set("costaccount", "230");
        assertEquals(" ", row(s.form().getDataEntity(), "prodorg,compareprodorg"));
    }

    @Test
    void f7ListsAreLimited() {
        ReportClient.Session m = open(MORG);
        // 按生产组织：还原维度 B 的核算参数且已启用初始化的账簿
        assertEquals("220,230,231", ids(m.f7("costaccount")));
        assertEquals("121,122", ids(m.f7("prodorg")));
        m.set("comparecostaccount", "230");
        // With CA4 as the compare account, no compare production org is offered.
        assertEquals("", ids(m.f7("compareprodorg")));
        ReportClient.Session o = open(ORG);
        // The account form lists more cost accounts than the production-org form.
        assertEquals("200,210,220,230,231", ids(o.f7("costaccount")));
        for (ReportClient.Session s : new ReportClient.Session[]{m, o}) {
            // 比较账簿：期间类型、币别相同（CA5 按周）
            assertEquals("220,230", ids(s.f7("comparecostaccount")));
            s.set("comparecostaccount", "230");
            assertEquals("2023012,2024001,2024002", ids(s.f7("startperiod")));
            // 开始期间为空时按成本账簿的期间类型列出
            s.set("startperiod", "");
            assertEquals("2023012,2024001,2024002", ids(s.f7("endperiod")));
            assertEquals("1", ids(s.f7("materialgrpstd")));
            assertTrue(s.run("f7 mulmaterialtype").contains("tip: 请先选择物料分类标准。"));
            s.set("materialgrpstd", "1");
            assertEquals("11,12", ids(s.f7("mulmaterialtype")));
            s.set("mulmaterialtype", "12");
            assertEquals("1003,1004", ids(s.f7("mulmaterial")));
            assertEquals("1001,1002,1003,1004", ids(s.f7("mulproduct")));
            // With no cost account, both lists refuse to open and show a tip instead.
            s.set("costaccount", "");
            assertTrue(s.run("f7 startperiod").contains("tip: 请先选择成本账簿。"));
            assertTrue(s.run("f7 comparecostaccount").contains("tip: 请先选择成本账簿。"));
        }
    }

    @Test
    void requiredFieldsBeforeQueryHiddenColumnsAndLog() {
        ReportClient.Session m = ready(MORG);
        m.set("compareprodorg", "");
        String out = m.run("query");
        assertTrue(out.contains("error: 请先选择比较生产组织"));
        // A missing compare production org stops the query before anything is logged.
        assertFalse(out.contains("log:"));
        ReportClient.Session o = ready(ORG);
        o.set("mulproduct", "");
        assertTrue(o.run("query").contains("error: 请先选择产品"));
        o.set("mulproduct", "1001");
        o.set("onlymaterialtype", "true");
        o.set("sumbyperiod", "true");
        out = o.run("query");
        // Only-material-type hides the material column and sum-by-period hides the period column.
        assertTrue(out.contains("columns: entryperiod(hidden) productnum auxprop(hidden) level element subelement entrymaterialtype "
                + "material(hidden) "));
        assertTrue(out.contains("log: [sca_costanalyzebyorgrpt] 查询: 成本对比表（核算组织） (user 1, org 120)"));
        // The filter is read back after the query: it carries the app number and, for an
        // initialised account, no notQuery flag.
        FilterInfo filter = o.form().getPlugin().getQueryParam().getFilter();
        assertEquals("sca", filter.getString("appnum"));
        assertFalse(filter.containProp("notQuery"));
        assertTrue(ready(MORG).run("query").contains("log: [sca_costanalyzebymorgrpt] 查询: 成本对比表（生产组织） (user 1, org 120)"));
    }

    @Test
    void accountNotInitialisedGivesAnEmptyResult() {
        for (String formId : new String[]{MORG, ORG}) {
            ReportClient.Session s = ready(formId);
            // CA6 未结束初始化；比较方 O3/CA3 有数据
            s.set("costaccount", "232");
            s.set("comparecostaccount", "220");
            if (MORG.equals(formId)) {
                // The production orgs are set again because changing the cost account clears them,
                // as the cascade test shows.
                s.set("prodorg", "121");
                s.set("compareprodorg", "122");
            }
            s.set("endperiod", "2024002");
            // The query still runs but returns no rows, and the filter is marked notQuery.
            assertEquals(0, s.query().size());
            assertTrue(s.form().getPlugin().getQueryParam().getFilter().containProp("notQuery"));
        }
    }
}
