/*
 * Tests two manufacturing-expense allocation reports opened on the mfgfee data: the cost-object
 * report (CO) and the cost-center-to-cost-center report (CC). The local rows() prints empty cells
 * as '-' so blank key columns stay visible, and columns() lists the visible field keys in order.
 * Tests cover grouping and subtotals by bill and display type, filters, opening defaults, cascades
 * between org, account and periods, F7 limits, and the required-field stop. They also cover which
 * columns show, and drill-through from a CC row to the fee bill and the allocation bills that
 * follow.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.host.ReportClient;
import kd.bos.host.ReportForm;

/** 制造费用分配查询：成本对象（sca_mfgfeealloccorpt）与成本中心间（sca_faccostdistributerpt） */
class ManuExpAllocRptTest {
    static final String CO = "sca_mfgfeealloccorpt";
    static final String CC = "sca_faccostdistributerpt";
    /**
     * Common row layout for the CO report. Subtotal rows carry 小计 in subelement and '-' in the key
     * columns they roll over.
     */
    static final String KEYS = "benefcostcenternum,expenseitemnum,allocbillno,material,costobject,subelement,amount,allocamt";

    static ReportClient.Session open(String formId) {
        return ReportTestSupport.open(formId, "mfgfee");
    }

    /** Queries and renders each row by the given columns ('-' for empty), rows joined by '/'. */
    static String rows(ReportClient.Session s, String keys) {
        // ReportForm.text is applied twice, once to test for empty and once for output. An empty
        // result prints '-'.
        return ReportTestSupport.rows(s.query(), keys, v -> ReportForm.text(v).isEmpty() ? "-" : ReportForm.text(v));
    }

    static String columns(ReportClient.Session s) {
        // Only columns not hidden are listed, in form order.
        return s.form().getColumns().stream().filter(c -> !c.isHide()).map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // 不按单据、按物料（默认）：同物料同分配标准的行合并，三级小计（费用项目、受益成本中心、期间）
        "false | 0 | 400 501 - 1002 - 水电 10 10/400 501 - - - 小计 10 10/400 500 - 1001 - 折旧 170 80/400 500 - - - 小计 170 120/"
                + "400 500 - 1002 - 折旧 0 40/400 - - - - 小计 180 130/- - - - - 小计 180 130",
        "true | 0 | 400 501 MFA-004 1002 - 水电 10 10/400 501 - - - 小计 10 10/400 500 MFA-003 1001 - 折旧 20 20/400 500 MFA-002 1001 - 折旧 50 0/"
                + "400 500 MFA-001 1001 - 折旧 100 60/400 500 MFA-001 1002 - 折旧 0 40/400 500 - - - 小计 170 120/400 - - - - 小计 180 130/- - - - - 小计 180 130",
        "true | 1 | 400 501 MFA-004 1002 701 水电 10 10/400 501 - - - 小计 10 10/400 500 MFA-003 1001 702 折旧 20 20/400 500 MFA-002 1001 700 折旧 50 0/"
                + "400 500 MFA-001 1001 700 折旧 100 60/400 500 MFA-001 1002 701 折旧 0 40/400 500 - - - 小计 170 120/400 - - - - 小计 180 130/- - - - - 小计 180 130",
        // 按成本对象：同物料的不同成本对象分开
        "false | 1 | 400 501 - 1002 701 水电 10 10/400 501 - - - 小计 10 10/400 500 - - - 小计 170 120/400 500 - 1001 700 折旧 150 60/"
                + "400 500 - 1001 702 折旧 20 20/400 500 - 1002 701 折旧 0 40/400 - - - - 小计 180 130/- - - - - 小计 180 130"})
    void queryGroupsByBillAndDisplayTypeWithSubtotals(String isbill, String displaytype, String expected) {
        // In the default case the three 1001 折旧 bills of item 500 merge into amount 100 + 50 + 20
        // = 170 and allocated 60 + 0 + 20 = 80. Display type 1 instead splits them by cost object:
        // 700 gets 150 and 60, 702 gets 20 and 20.
        ReportClient.Session s = open(CO);
        s.set("isbill", isbill);
        s.set("displaytype", displaytype);
        assertEquals(expected, rows(s, KEYS));
        // The log line written on a successful CO query.
        assertTrue(s.output().contains("log: [制造费用分配查询（成本中心）] 制造费用分配查询（成本中心）: 制造费用分配查询（成本中心）查询成功 (user 1, org 100)"));
    }

    @Test
    void filtersNarrowTheBills() {
        ReportClient.Session s = open(CO);
        // 成本对象只在按成本对象展示时过滤
        s.set("costobjs", "702");
        s.set("displaytype", "1");
        // Only the 702 bill (20/20) is left. The three subtotal rows repeat its amounts.
        assertEquals("702 20 20/- 20 20/- 20 20/- 20 20", rows(s, "costobject,amount,allocamt"));
        // 产品只在按物料展示时过滤，单据金额只记在第一行
        s.set("displaytype", "0");
        s.set("product", "1002");
        // The total is 10 = 10 + 0 and the allocated total is 50 = 10 + 40.
        assertEquals("501 1002 10 10/501 - 10 10/500 1002 0 40/500 - 0 40/- - 10 50/- - 10 50", rows(s, "expenseitemnum,material,amount,allocamt"));
        s.set("product", null);
        // 只查未分配
        s.set("unallocate", "true");
        // Only the unallocated bill is left, with 50 still at 0 allocated.
        assertEquals("1001 50 0/- 50 0/- 50 0/- 50 0", rows(s, "material,amount,allocamt"));
        s.set("unallocate", "false");
        // 期间范围 + 受益成本中心
        s.set("beginperiod", "2024001");
        s.set("benefcostcenter", "401");
        // From 2024001 on, cost center 401 shows only its 30 of period 2024001.
        assertEquals("2024001 401 500 1001 30 30/2024001 401 500 - 30 30/2024001 401 - - 30 30/2024001 - - - 30 30",
                rows(s, "periodnum,benefcostcenternum,expenseitemnum,material,amount,allocamt"));
        // 费用项目
        s.set("benefcostcenter", null);
        s.set("expenseitem", "501");
        // Expense item 501 keeps only the 10 of period 2024002.
        assertEquals("2024002 501 1002 10/2024002 501 - 10/2024002 - - 10/2024002 - - 10", rows(s, "periodnum,expenseitemnum,material,allocamt"));
    }

    @Test
    void defaultsOnOpen() {
        ReportClient.Session s = open(CO);
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] 2024-02[2024002]", text(s, "org") + " " + text(s, "costaccount")
                + " " + text(s, "currency") + " " + text(s, "beginperiod") + " " + text(s, "endperiod"));
    }

    @Test
    void orgAndCostAccountChangesKeepFieldsInStep() {
        ReportClient.Session s = open(CC);
        s.f7("profitcostcenter");
        // pick() chooses ids from the F7 list just opened, filling the field with them.
        s.pick("400");
        s.f7("costcenter");
        s.pick("400,401");
        // 组织的启用标准成本的主账簿被带出，成本中心清空
        s.set("org", "120");
        // Org 120's account CA3 brings CNY and 2024003. Both cost-center fields come back empty,
        // so the string ends in two spaces.
        assertEquals("CA3[220] CNY[1] 2024-03[2024003] 2024-03[2024003]  ", text(s, "costaccount") + " " + text(s, "currency")
                + " " + text(s, "beginperiod") + " " + text(s, "endperiod") + " " + text(s, "profitcostcenter") + " " + text(s, "costcenter"));
        // 没有这样的账簿：账簿、币别、期间清空
        s.set("org", "110");
        // Four empty fields leave three spaces.
        assertEquals("   ", text(s, "costaccount") + " " + text(s, "currency") + " " + text(s, "beginperiod") + " " + text(s, "endperiod"));
        // 成本账簿带出本位币和当前期间
        s.set("costaccount", "210");
        assertEquals("CNY[1] 2024-02[2024002]", text(s, "currency") + " " + text(s, "endperiod"));
        // 开始期间晚于结束期间时互相调整
        s.set("beginperiod", "2024003");
        assertEquals("2024-03[2024003]", text(s, "endperiod"));
        s.set("endperiod", "2024001");
        assertEquals("2024-01[2024001]", text(s, "beginperiod"));

        // 成本对象表没有成本中心字段：组织变化不去清它
        ReportClient.Session co = open(CO);
        co.set("org", "120");
        // On CO the org change still brings the org's account.
        assertEquals("CA3[220]", text(co, "costaccount"));
    }

    @Test
    void f7ListsAreLimitedAndNeedOrgAndCostAccount() {
        ReportClient.Session s = open(CC);
        // On CC with org 100, profit cost centers offer 400 and 401, the account list only 200,
        // and the begin period lists six periods.
        assertEquals("400,401", ids(s.f7("profitcostcenter")));
        assertEquals("400,401,402", ids(s.f7("costcenter")));
        assertEquals("200", ids(s.f7("costaccount")));
        assertEquals("2023001,2023002,2023012,2024001,2024002,2024003", ids(s.f7("beginperiod")));
        s.set("costaccount", null);
        // Without an account, the period F7 cancels with a tip. Without an org, the cost-center F7
        // cancels likewise.
        assertNull(s.f7("endperiod"));
        assertTrue(s.output().contains("tip: 请先选择成本账簿。\n  f7 endperiod cancelled"));
        s.set("org", null);
        assertNull(s.f7("costcenter"));
        assertTrue(s.output().contains("tip: 请先选择核算组织。\n  f7 costcenter cancelled"));
    }

    @Test
    void missingRequiredFieldStopsTheQuery() {
        ReportClient.Session s = open(CO);
        // Clearing the currency makes verifyQuery stop the query with the generic tip, printed
        // last.
        s.set("currency", null);
        s.query();
        assertTrue(s.output().endsWith("> query\n  tip: 有内容未按要求填写。\n  query stopped by verifyQuery\n"));
    }

    @Test
    void columnsFollowTheFilter() {
        ReportClient.Session s = open(CO);
        // Columns are built by the query, so a query runs before each check. The first visible
        // column is frozen.
        s.query();
        assertEquals("orgnum,costaccountnum,periodnum,benefcostcenternum,expenseitemnum,amount,costdriver,material,allocvalue,"
                + "element,subelement,allocamt,currencys", columns(s));
        assertTrue(((ReportColumn) s.form().getColumns().get(0)).isFreeze());
        s.set("isbill", "true");
        s.set("displaytype", "1");
        s.set("isproductgroup", "true");
        // Bill mode adds allocbillno and bizdate. Cost-object display replaces material with
        // costobject. Product grouping adds producttype.
        s.query();
        assertEquals("orgnum,costaccountnum,periodnum,allocbillno,bizdate,benefcostcenternum,expenseitemnum,amount,costdriver,"
                + "producttype,costobject,allocvalue,element,subelement,allocamt,currencys", columns(s));
    }

    @Test
    void costCenterReportSumsByTheChosenSideWithSubtotals() {
        ReportClient.Session s = open(CC);
        s.set("beginperiod", "2024001");
        // 按转出成本中心：成本中心小计、期间小计
        String keys = "periodnum,billno,costcenter1,costcentername1,costcenter2,expenseitemnum,amount";
        // Summing by source center gives each bill line, a center subtotal, then a period
        // subtotal, with periods newest first. 2024001 gives 60 + 100 = 160.
        assertEquals("2024002 FEE-002 400 一车间 - 501 30/2024002 - 400 小计 - - 30/2024002 - - 小计 - - 30/2024001 FEE-001 401 二车间 - 500 60/"
                + "2024001 - 401 小计 - - 60/2024001 FEE-001 400 一车间 - 500 100/2024001 - 400 小计 - - 100/2024001 - - 小计 - - 160", rows(s, keys));
        assertEquals("orgnum,costaccountnum,periodnum,billno,costcenter1,costcentername1,expenseitemnum,amount,currencys", columns(s));
        assertTrue(s.output().contains("log: [sca_faccostdistributerpt] 制造费用分配查询（成本中心间）: 制造费用分配查询（成本中心间）查询成功 (user 1, org 100)"));
        // 按转入成本中心：两张分配单转入 402 的金额合在一行
        s.set("summaryway", "1");
        keys = "periodnum,billno,costcenter1,costcenter2,costcentername2,amount";
        assertEquals("2024002 FEE-002 - 401 二车间 30/2024002 - - 401 小计 30/2024002 - - - 小计 30/2024001 FEE-001 - 402 管理部 100/"
                + "2024001 - - 402 小计 100/2024001 FEE-001 - 401 二车间 60/2024001 - - 401 小计 60/2024001 - - - 小计 160", rows(s, keys));
        // Only the chosen side's center code and name columns show.
        assertEquals("orgnum,costaccountnum,periodnum,billno,costcenter2,costcentername2,expenseitemnum,amount,currencys", columns(s));
        // 过滤：转入成本中心、费用项目、转出成本中心、期间
        s.set("profitcostcenter", "401");
        // Target 401 leaves 30 in 2024002 and 60 in 2024001. Each line is followed by its center
        // and period subtotals.
        assertEquals("2024002 401 30/2024002 401 30/2024002 - 30/2024001 401 60/2024001 401 60/2024001 - 60", rows(s, "periodnum,costcenter2,amount"));
        s.set("profitcostcenter", null);
        s.set("expenseitem", "500");
        // Item 500 exists only in 2024001: 100 to 402 plus 60 to 401 gives 160.
        assertEquals("2024001 402 100/2024001 402 100/2024001 401 60/2024001 401 60/2024001 - 160", rows(s, "periodnum,costcenter2,amount"));
        s.set("expenseitem", null);
        s.set("summaryway", "0");
        s.set("costcenter", "401");
        assertEquals("2024001 401 60/2024001 401 60/2024001 - 60", rows(s, "periodnum,costcenter1,amount"));
        s.set("costcenter", null);
        s.set("beginperiod", "2024002");
        // From 2024002 on, only FEE-002 from center 400 remains.
        assertEquals("2024002 400 30/2024002 400 30/2024002 - 30", rows(s, "periodnum,costcenter1,amount"));
    }

    @Test
    void drillThroughOpensTheFeeBillAndTheAllocationsThatFollow() {
        ReportClient.Session s = open(CC);
        s.set("beginperiod", "2024001");
        s.query();
        // 没有选中行、小计行没有单据编码
        s.op("donothing");
        assertTrue(s.output().endsWith("> op donothing\n  tip: 请选择一行带单据编码的数据。\n"));
        // The second row is a center subtotal with no bill number.
        s.row(1);
        s.op("donothing");
        assertTrue(s.output().endsWith("> op donothing\n  tip: 请选择一行带单据编码的数据。\n"));
        // 费用单 FEE-001，其后两步分配单 CCA-001、CCA-002
        s.row(3);
        s.op("donothing");
        // Opens the fee bill list with FEE-001, then the allocation bill list with CCA-001 and
        // CCA-002, then logs success.
        assertTrue(s.output().endsWith("> op donothing\n  opened: sca_mfgfeebill list\n    10 FEE-001\n  opened: sca_mfgfeealloccc list\n"
                + "    20 CCA-001\n    21 CCA-002\n  log: [sca_faccostdistributerpt] 制造费用分配查询（成本中心间）: 制造费用分配查询（成本中心间）联查单据成功! (user 1, org 100)\n"));
        // 成本对象表的行没有单据编码（billno）
        ReportClient.Session co = open(CO);
        co.set("isbill", "true");
        co.query();
        co.row(0);
        co.op("donothing");
        assertTrue(co.output().endsWith("> op donothing\n  tip: 请选择一行带单据编码的数据。\n"));
        // The refused row opens no form.
        assertTrue(co.form().getOpenedForms().isEmpty());
    }
}
