/*
 * Runs the work-in-process update-difference report through a ReportClient session. It checks the
 * joined cost-update rows, the deviation figures, the filters, the filter-form defaults and the
 * bill picker. Every test opens sca_updatediffrpt fresh, changes fields, then compares query rows
 * or command output with literal strings. Rows are written as space-joined field values separated
 * by /.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ReportClient;

/** 在制品更新差异报表：更新成本确认单关联生产订单、过滤界面 */
class WipUpdateDiffRptTest {
    /**
     * The extra arguments choose the opening context, as "prodorgctx" does below.
     */
    static ReportClient.Session open(String... sub) {
        return ReportTestSupport.open("sca_updatediffrpt", "wip", sub);
    }

    @Test
    void costUpdatesJoinProductionOrdersOrderedByBillAndBookdateDesc() {
        // Rows order by bill descending and then bookdate descending, so MO-001's 2024-02-25 row
        // comes first. For CE-002, updatedcost is 220+11=231 and deviation is 11/220*100=5. For
        // CE-001 on MO-001 they are 200+20=220 and 20/200*100=10.
        ReportClient.Session s = open();
        // 差额为 0 的行不取；偏差率 = 差额 / 当前成本 * 100，当前成本为 0 时为 0
        assertEquals("MO-002 CE-001 CUN-001 2024-02-05 702 -5 0 0 0 401 602/"
                + "MO-001 CE-002  2024-02-25 701 11 220 231 5 401 601/MO-001 CE-001 CUN-001 2024-02-05 701 20 200 220 10 401 601",
                rows(s, "manubill,tradebillno,applybillno,bookdate,subelement,amount,productcost,updatedcost,deviation,costcenter,costobject"));
        // getRows returns the rows of the query that rows() just ran.
        List<DynamicObject> rows = s.form().getRows();
        // The first row, MO-002, gets its joined production-order fields and trade type GX.
        assertEquals("100 2024002 103 1 1002 50 0 GX 1", row(rows.get(0),
                "settleorg,settleperiod,prodorg,manuentryseq,material,qty,surplusqty,tradetype,entrycurrency"));
    }

    @Test
    void queryWritesOperationLog() {
        assertTrue(open().run("query").contains("log: [sca_updatediffrpt] 在制品更新差异报表查询: 在制品更新差异报表查询成功! (user 1, org 100)"));
    }

    @Test
    void productionOrderAndMaterialLimitTheRows() {
        ReportClient.Session s = open();
        // Bill number MO-002 keeps its single CE-001 row.
        s.set("pombillno", "MO-002");
        assertEquals("MO-002 CE-001", rows(s, "manubill,tradebillno"));
        s.set("pombillno", "");
        // Material 1001 keeps only MO-001's two rows.
        s.set("querymaterial", "1001");
        assertEquals("MO-001 CE-002/MO-001 CE-001", rows(s, "manubill,tradebillno"));
    }

    @Test
    void defaultsOnOpenFromTheCurrentAccountingOrg() {
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002]", row(open().form().getDataEntity(), "org,costaccount,currency,period"));
        // Opening from a non-accounting org leaves org, cost account, currency and period empty.
        ReportClient.Session s = open("prodorgctx");
        assertEquals("   ", row(s.form().getDataEntity(), "org,costaccount,currency,period"));
    }

    @Test
    void changingOrgOrCostAccountRederivesTheRest() {
        ReportClient.Session s = open();
        s.set("pombillno", "MO-001");
        // Switching org to 110 re-derives the cost account, currency and period, and clears the
        // bill number set before.
        s.set("org", "110");
        assertEquals("CA2[210] CNY[1] 2024-02[2024002] ", row(s.form().getDataEntity(), "costaccount,currency,period,pombillno"));
        // Unlike the amount report, clearing the cost account empties the period as well as the
        // currency.
        s.set("costaccount", "");
        assertEquals(" ", row(s.form().getDataEntity(), "currency,period"));
        s.set("costaccount", "210");
        assertEquals("CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "currency,period"));
        // Org 101 leaves everything empty, and the query then errors on the cost account.
        s.set("org", "101");
        assertEquals("  ", row(s.form().getDataEntity(), "costaccount,currency,period"));
        assertTrue(s.run("query").contains("error: 请先选择成本账簿"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheirPrerequisites() {
        ReportClient.Session s = open();
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200", ids(s.f7("costaccount")));
        assertEquals("2023001,2023002,2023012,2024001,2024002,2024003", ids(s.f7("period")));
        s.set("costaccount", "");
        // A missing cost account cancels the period list, and a missing org cancels the
        // cost-account list.
        assertTrue(s.run("f7 period").contains("tip: 请先选择成本账簿。\n  f7 period cancelled"));
        s.set("org", "");
        assertTrue(s.run("f7 costaccount").contains("tip: 请先选择核算组织。\n  f7 costaccount cancelled"));
    }

    @Test
    void productionOrderPickerFillsBillNumbersThatLimitTheQuery() {
        ReportClient.Session s = open();
        assertTrue(s.run("click pombillno").contains("opened: pom_mftorder list\n    5001 MO-001\n    5002 MO-002\n"));
        // Picked ids become bill numbers joined with ; in pick order: 5001,5002 gives
        // MO-001;MO-002.
        s.pick("5001,5002");
        assertEquals("MO-001;MO-002", s.value("pombillno"));
        // Picking again replaces the value, so only MO-002's row remains.
        s.click("pombillno");
        s.pick("5002");
        assertEquals("MO-002 CE-001", rows(s, "manubill,tradebillno"));
        s.set("org", "");
        assertTrue(s.run("click pombillno").contains("tip: 请先选择核算组织。"));
    }

    @Test
    void requiredFieldsAreCheckedBeforeTheQuery() {
        ReportClient.Session s = open();
        s.set("period", "");
        String out = s.run("query");
        // A missing period yields an error with no rows and no log.
        assertTrue(out.contains("error: 请先选择期间") && !out.contains("rows:") && !out.contains("log:"), out);
    }
}
