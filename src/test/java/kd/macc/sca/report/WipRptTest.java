/*
 * Runs the work-in-process amount report through a ReportClient session for each business type and
 * checks its rows, joined production-order fields, filters, filter-form defaults and the bill
 * picker. Each test opens the sca_wipaccumamtrpt form fresh. It changes fields with set, click and
 * pick, then compares query rows or command output with literal strings. Rows render as
 * space-joined field values separated by /.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ReportClient;

/** 在制品发生额报表：按交易类型查询、关联生产订单、过滤界面 */
class WipRptTest {
    /**
     * The extra arguments select a different opening context; "prodorgctx" opens from an org that
     * is not an accounting org.
     */
    static ReportClient.Session open(String formId, String... sub) {
        return ReportTestSupport.open(formId, "wip", sub);
    }

    @Test
    void allJoinsProductionOrdersOrderedByBillDescAndTradeTypeDesc() {
        // With bustype ALL, rows are ordered by bill number descending (MO-002 before MO-001) and
        // then by trade type descending (GX, GB, BG and WG, TL, GX).
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        List<DynamicObject> rows = s.query();
        assertEquals("MO-002 GX CUN-001 CE-001 702 -5/MO-002 GB  FD-001 701 -12.5/MO-002 BG  RA-001 702 160/"
                + "MO-001 WG  FO-001 701 200/MO-001 WG  FO-001 702 80/MO-001 TL  MA-001 701 150/MO-001 TL  MA-001 702 30/"
                + "MO-001 GX CUN-001 CE-001 701 20/MO-001 GX  CE-002 701 11",
                rows.stream().map(r -> row(r, "manubill,tradetype,applybillno,tradebillno,subelement,amount")).collect(Collectors.joining("/")));
        // Production-order fields come from the join. Here surplusqty is qty minus inbillqty:
        // 50-50=0.
        assertEquals("100 2024002 103 1 C 50 50 0 2024-02-26 1",
                row(rows.get(0), "settleorg,settleperiod,prodorg,manuentryseq,billstatus,qty,inbillqty,surplusqty,endworktime,entrycurrency"));
        // The fourth row, MO-001 WG, gets prodorg 101 and surplusqty 100-40=60.
        assertEquals("101 100 40 60", row(rows.get(3), "prodorg,qty,inbillqty,surplusqty"));
    }

    /**
     * Each bustype code returns only its own trade type. BG and GB rows carry no trade material or
     * unit.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // 材料耗用分配：按成本要素汇总，其他期间的单据不取
        "TL | MO-001 TL MA-001  701 150 1003 20 2/MO-001 TL MA-001  702 30 1003 20 2",
        // 完工入库：业务日期在期间内，金额 = 标准单价 * 完工数量
        "WG | MO-001 WG FO-001  701 200 1001 40 1/MO-001 WG FO-001  702 80 1001 40 1",
        "BG | MO-002 BG RA-001  702 160 0 8 0",
        "GB | MO-002 GB FD-001  701 -12.5 0 0 0",
        // 更新成本确认单：差额为 0 的行不取，更新申请单号左关联
        "GX | MO-002 GX CE-001 CUN-001 702 -5 1002 0 0/MO-001 GX CE-001 CUN-001 701 20 1001 0 0/MO-001 GX CE-002  701 11 1001 0 0"})
    void eachBusinessTypeQueriesItsOwnBills(String bustype, String expected) {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        s.set("bustype", bustype);
        // Tradebillno precedes applybillno here, unlike the all-types test.
        assertEquals(expected, rows(s, "manubill,tradetype,tradebillno,applybillno,subelement,amount,trademateriel,tradeqty,tradebaseunit"));
    }

    @Test
    void queryWritesOperationLog() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        assertTrue(s.run("query").contains("log: [sca_wipaccumamtrpt] 在制品发生额报表查询: 在制品发生额报表查询成功! (user 1, org 100)"));
    }

    @Test
    void productionOrderProdOrgAndMaterialLimitTheRows() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        // Bill number MO-001 keeps its six rows across trade types.
        s.set("pombillno", "MO-001");
        assertEquals("MO-001 WG/MO-001 WG/MO-001 TL/MO-001 TL/MO-001 GX/MO-001 GX", rows(s, "manubill,tradetype"));
        s.set("pombillno", "");
        // Production org 103 keeps only MO-002's three rows.
        s.set("prodorg", "103");
        assertEquals("MO-002 GX/MO-002 GB/MO-002 BG", rows(s, "manubill,tradetype"));
        s.set("prodorg", "");
        // Material 1001 gives six rows, and it stays set when MO-999 is added.
        s.set("querymaterial", "1001");
        assertEquals(6, s.query().size());
        // An unknown bill number, combined with the material filter, leaves no rows.
        s.set("pombillno", "MO-999");
        assertEquals(0, s.query().size());
    }

    @Test
    void defaultsOnOpenFromTheCurrentAccountingOrg() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        // Defaults use name[id] rendering, and bustype starts at ALL.
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] ALL", row(s.form().getDataEntity(), "org,costaccount,currency,period,bustype"));
        // 当前组织不是核算组织：不带默认值
        s = open("sca_wipaccumamtrpt", "prodorgctx");
        assertEquals("   ", row(s.form().getDataEntity(), "org,costaccount,currency,period"));
    }

    @Test
    void changingOrgOrCostAccountRederivesTheRest() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        // Org 110 re-derives cost account CA2[210], currency and period.
        s.set("org", "110");
        assertEquals("CA2[210] CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "costaccount,currency,period"));
        // Clearing the cost account empties only the currency; the period stays 2024-02.
        s.set("costaccount", "");
        assertEquals(" 2024-02[2024002]", row(s.form().getDataEntity(), "currency,period"));
        s.set("costaccount", "210");
        assertEquals("CNY[1]", row(s.form().getDataEntity(), "currency"));
        // 没有启用成本核算账簿的组织
        s.set("org", "101");
        // Org 101 leaves all three fields empty.
        assertEquals("  ", row(s.form().getDataEntity(), "costaccount,currency,period"));
        // The query then fails on the missing cost account with an error rather than a tip.
        assertTrue(s.run("query").contains("error: 请先选择成本账簿"));
    }

    @Test
    void f7ListsAreLimitedAndNeedTheirPrerequisites() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200", ids(s.f7("costaccount")));
        assertEquals("2023001,2023002,2023012,2024001,2024002,2024003", ids(s.f7("period")));
        s.set("costaccount", "");
        // A missing cost account cancels the period list, and a missing org cancels both lists.
        assertTrue(s.run("f7 period").contains("tip: 请先选择成本账簿。\n  f7 period cancelled"));
        s.set("org", "");
        assertTrue(s.run("f7 costaccount").contains("tip: 请先选择核算组织。\n  f7 costaccount cancelled"));
        assertTrue(s.run("f7 period").contains("tip: 请先选择核算组织。\n  f7 period cancelled"));
    }

    @Test
    void productionOrderPickerFillsBillNumbersThatLimitTheQuery() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        String out = s.run("click pombillno");
        assertTrue(out.contains("opened: pom_mftorder list\n    5001 MO-001\n    5002 MO-002\n"), out);
        // Picked ids become bill numbers joined with ; in pick order.
        s.pick("5002,5001");
        assertEquals("MO-002;MO-001", s.value("pombillno"));
        // A second click and pick replaces the earlier value, so only MO-002 rows remain.
        s.click("pombillno");
        s.pick("5002");
        assertEquals("MO-002 GX/MO-002 GB/MO-002 BG", rows(s, "manubill,tradetype"));
        s.set("org", "110");
        // Org 110 lists its own order MO-004.
        assertTrue(s.run("click pombillno").contains("    5004 MO-004\n"));
        s.set("org", "");
        assertTrue(s.run("click pombillno").contains("tip: 请先选择核算组织。"));
    }

    @Test
    void requiredFieldsAreCheckedBeforeTheQuery() {
        ReportClient.Session s = open("sca_wipaccumamtrpt");
        s.set("period", "");
        String out = s.run("query");
        // A missing period stops the query before any rows or log are produced.
        assertTrue(out.contains("error: 请先选择期间") && !out.contains("rows:") && !out.contains("log:"), out);
        s.set("org", "");
        // With org also cleared, the output names the missing org.
        assertTrue(s.run("query").contains("error: 请先选择核算组织"));
    }
}
