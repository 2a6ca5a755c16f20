/*
 * Runs the work-in-process difference summary report through a ReportClient session and checks its
 * rows, subtotals, filters, filter-form defaults, pickers and columns. Every test opens its own
 * session on the same form with open(). It then sets fields with set, click and pick, and runs a
 * query, f7 or picker command. The test compares either the rendered output or the rows with
 * literal strings. In those strings the requested field values are joined with spaces and rows
 * with /, so an empty value shows as a doubled space.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.ReportClient;

/** 在制品差异汇总报表：汇总/明细查询、小计、单位与更新差异、过滤界面与列 */
class WipDiffSumRptTest {
    static final String FORM = "sca_wipdiffsumrpt";
    /**
     * Field keys printed for summary-mode rows, in this order. They include the unit and both
     * update-difference columns.
     */
    static final String SUM = "entrycostobjectname,entrybizstatus,manubill,qty,subelement,unit,pdcurramount,totalamount,stdamount,diff,totalupdatediff,curupdatediff";
    /**
     * Field keys printed for rows once isshowdetail is true. Material-level quantities replace the
     * order-level ones.
     */
    static final String DETAIL = "entrycostobjectname,subelement,material,unit,totalqty,stdqty,diffqty,diffamount,curupdatediff";

    /**
     * Hands initial parameters to the form, which is how the bizstatus default is overridden.
     */
    static ReportClient.Session open(Map<String, Object> params) {
        return ReportTestSupport.open(FORM, params, "wipdiff");
    }

    static ReportClient.Session open() {
        return ReportTestSupport.open(FORM, "wipdiff");
    }

    /** Columns after the column events: key, (caption) of renamed ones, * for hidden ones, groups in brackets. */
    static String columns(List<AbstractReportColumn> cols) {
        // Renders the column tree as one line so a whole layout can be compared with a single
        // assertEquals.
        StringJoiner b = new StringJoiner(" ");
        for (AbstractReportColumn c : cols) {
            // Hidden columns carry a trailing *, as stdqty* does in summary mode.
            String key = c.getFieldKey() + (c.isHide() ? "*" : "");
            if (c instanceof ReportColumnGroup) {
                // Groups recurse, so children appear inside brackets after the group key, as in
                // total[totalqty totalamount stdqty* stdamount].
                b.add(key + "[" + columns(((ReportColumnGroup) c).getChildren()) + "]");
            } else {
                // Only a caption equal to 实际用量 is printed. Every other caption change is invisible
                // to the tests.
                b.add("实际用量".equals(c.getCaption().toString()) ? key + "(实际用量)" : key);
            }
        }
        return b.toString();
    }

    /**
     * Each subtotal row sums its sub-element rows. For 产品A: pdcurramount 60+233=293, totalamount
     * 100+350=450, stdamount 80+330=410, diff 20+20=40 and totalupdatediff 6+8=14. Each diff is
     * totalamount minus stdamount, for example 100-80=20.
     */
    @Test
    void summaryFormSumsSubElementsWithSubtotalPerCostObject() {
        // 资源类要素单位：按 001 计算基础 9，否则 11；小计行取成本对象物料单位；更新差异来自 difftype 3 行
        assertEquals("半成品B工单 B MO-12 50 小计 1 70 70 66 4  /半成品B工单 B MO-12 50 制造费用 11 40 40 36 4  /"
                + "半成品B工单 B MO-12 50 直接材料  30 30 30 0  /"
                + "产品A工单 A MO-11 100 小计 1 293 450 410 40 14 8/产品A工单 A MO-11 100 直接人工 9 60 100 80 20 6 /"
                + "产品A工单 A MO-11 100 直接材料  233 350 330 20 8 8", rows(open(), SUM));
    }

    @Test
    void costObjectsWithoutAFoundProductionOrderKeepTheirRows() {
        // CO-4 的生产工单 MO-14 不存在，CO-5 无来源单据：行照常列出，生产订单列为空
        ReportClient.Session s = open();
        // Org 110 brings in two cost objects whose order column stays empty.
        s.set("org", "110");
        String keys = "entrycostobjectname,manubill,qty,subelement,totalamount,diff";
        assertEquals("无单工单   小计 7 1/无单工单   直接材料 7 1/组织B工单 MO-14  小计 12 2/组织B工单 MO-14  直接材料 12 2", rows(s, keys));
        // Narrowing to cost object 625 keeps only 无单工单 and its subtotal.
        s.set("costobject", "625");
        assertEquals("无单工单   小计 7 1/无单工单   直接材料 7 1", rows(s, keys));
    }

    @Test
    void detailFormKeepsMaterialRows() {
        ReportClient.Session s = open();
        // Detail mode must be switched on before the query, and cost object 621 limits the rows to
        // 产品A.
        s.set("isshowdetail", "true");
        s.set("costobject", "621");
        assertEquals("产品A工单 小计 1001 1 0 0 0 40 8/产品A工单 直接人工  9 5 4 1 20 /产品A工单 直接材料 1003 1 30 28 2 20 8/"
                + "产品A工单 直接材料 1004 1 10 10 0 0 ", rows(s, DETAIL));
    }

    /**
     * With delimiter | an empty value or expected column reaches the method as null, so bizstatus
     * is set to null there. Cost center 422 and period 2024001 expect no rows at all.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // 业务状态 ALL = A 或 B，其余按所选状态，空则不限
        "bizstatus | C | 关闭工单 小计/关闭工单 直接材料",
        "bizstatus |   | 关闭工单 小计/关闭工单 直接材料/半成品B工单 小计/半成品B工单 制造费用/半成品B工单 直接材料/产品A工单 小计/产品A工单 直接人工/产品A工单 直接材料",
        "costcenter | 422 | ",
        "headsubelement | 712 | 产品A工单 直接人工",
        "pombillno | MO-12;MO-99 | 半成品B工单 小计/半成品B工单 制造费用/半成品B工单 直接材料",
        "period | 2024001 | "})
    void filtersNarrowTheRows(String key, String value, String expected) {
        ReportClient.Session s = open();
        s.set(key, value);
        // A null expected value stands for an empty result, which rows renders as "".
        assertEquals(expected == null ? "" : expected, rows(s, "entrycostobjectname,subelement"));
    }

    @Test
    void defaultsOnOpenTakeTheBusinessStatusHandedIn() {
        String keys = "org,costaccount,currency,period,bizstatus,isshowdetail";
        // Base-data fields render as name[id]. Bizstatus defaults to ALL and detail mode to false.
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] ALL false", row(open().form().getDataEntity(), keys));
        // A bizstatus handed in on open replaces the ALL default.
        assertEquals("C", open(Collections.<String, Object>singletonMap("bizstatus", "C")).value("bizstatus"));
    }

    @Test
    void changingOrgOrCostAccountRederivesTheRest() {
        ReportClient.Session s = open();
        s.set("costcenter", "421");
        s.set("costobject", "621");
        s.set("pombillno", "MO-11");
        s.set("headsubelement", "711");
        // Switching org to 110 re-derives cost account CA2[210], currency and period. It also
        // clears the four fields set above, which are the trailing blanks.
        s.set("org", "110");
        String keys = "costaccount,currency,period,costcenter,costobject,pombillno,headsubelement";
        assertEquals("CA2[210] CNY[1] 2024-02[2024002]    ", row(s.form().getDataEntity(), keys));
        s.set("period", "2024001");
        // Clearing the cost account empties currency but keeps the period 2024-01 chosen just
        // before.
        s.set("costaccount", "");
        assertEquals(" 2024-01[2024001]", row(s.form().getDataEntity(), "currency,period"));
        // Choosing cost account 210 again restores the currency and resets the period to 2024-02.
        s.set("costaccount", "210");
        assertEquals("CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "currency,period"));
        // With no org, cost account, currency and period are all empty.
        s.set("org", "");
        assertEquals("  ", row(s.form().getDataEntity(), "costaccount,currency,period"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheOrg() {
        ReportClient.Session s = open();
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200", ids(s.f7("costaccount")));
        assertEquals("2023001,2023002,2023012,2024001,2024002,2024003", ids(s.f7("period")));
        // 成本中心：本核算组织、职能 4
        assertEquals("421", ids(s.f7("costcenter")));
        assertEquals("621,622,623", ids(s.f7("costobject")));
        // Cost center 422 limits the cost-object list to 623.
        s.set("costcenter", "422");
        assertEquals("623", ids(s.f7("costobject")));
        s.set("costcenter", "");
        // Bill numbers MO-11;MO-12 limit the cost objects to those two orders' 621 and 622.
        s.set("pombillno", "MO-11;MO-12");
        assertEquals("621,622", ids(s.f7("costobject")));
        s.set("costaccount", "");
        // Without a cost account the period list is cancelled with a tip instead of opening.
        assertTrue(s.run("f7 period").contains("tip: 请先选择成本账簿。\n  f7 period cancelled"));
        s.set("org", "");
        // Without an org, cost account and period ask for the org, while cost center and cost
        // object use a different tip.
        assertTrue(s.run("f7 costaccount").contains("tip: 请先选择核算组织。\n  f7 costaccount cancelled"));
        assertTrue(s.run("f7 period").contains("tip: 请先选择核算组织。\n  f7 period cancelled"));
        assertTrue(s.run("f7 costcenter").contains("tip: 请先确认核算组织后再选择。\n  f7 costcenter cancelled"));
        assertTrue(s.run("f7 costobject").contains("tip: 请先确认核算组织后再选择。\n  f7 costobject cancelled"));
    }

    @Test
    void productionOrderPickerOffersAuditedOrdersOfTheCostObjects() {
        ReportClient.Session s = open();
        // MO-13 未审核，不列出
        assertTrue(s.run("click pombillno").contains("opened: pom_mftorder list\n    5201 MO-11\n    5202 MO-12\n"));
        // Picked ids become bill numbers joined with ; in pick order: 5202,5201 gives MO-12;MO-11.
        s.pick("5202,5201");
        assertEquals("MO-12;MO-11", s.value("pombillno"));
        // Cost object 622 limits the picker to MO-12.
        s.set("costobject", "622");
        String out = s.run("click pombillno");
        assertTrue(out.contains("list\n    5202 MO-12\n") && !out.contains("5201"), out);
        s.set("org", "");
        assertTrue(s.run("click pombillno").contains("tip: 请先选择核算组织。"));
    }

    @Test
    void missingRequiredFieldStopsTheQuery() {
        ReportClient.Session s = open();
        // A successful query logs the user and org 100.
        assertTrue(s.run("query").contains("log: [sca_wipdiffsumrpt] 在制品差异汇总报表查询: 在制品差异汇总报表查询成功! (user 1, org 100)"));
        s.set("period", "");
        // An empty required period makes verifyQuery stop the query with a tip, so nothing is
        // logged.
        String out = s.run("query");
        assertTrue(out.contains("tip: 有必填内容未填写。\n  query stopped by verifyQuery") && !out.contains("log:"), out);
    }

    @Test
    void columnsFollowTheDetailSwitch() {
        ReportClient.Session s = open();
        s.query();
        // Summary mode shows these columns around a total group whose stdqty is hidden, followed
        // by a single diff column.
        String fixed = "entryperiod entrycostcentername entrycostobjectname entrybizstatus prodorg manubill manumaterial qty element "
                + "subelement material unit pdstart[pdstartqty pdstartamount] pdcurr[pdcurrqty pdcurramount] "
                + "pdcomp[pdcompqty pdcompanount] pdend[pdendqty pdendamount] ";
        String tail = " totalupdatediff curupdatediff entrycurrency";
        assertEquals(fixed + "total[totalqty totalamount stdqty* stdamount] diff" + tail, columns(s.form().getColumns()));
        // Detail mode unhides stdqty, renames totalqty and replaces diff with the multdiff group.
        // The query must be rerun before the columns change.
        s.set("isshowdetail", "true");
        s.query();
        assertEquals(fixed + "total[totalqty(实际用量) totalamount stdqty stdamount] multdiff[diffqty diffamount]" + tail,
                columns(s.form().getColumns()));
    }
}
