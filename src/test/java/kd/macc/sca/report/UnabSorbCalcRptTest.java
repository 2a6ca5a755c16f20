/*
 * Tests the unabsorbed-expense calculation report on the unabsorb data. open(String) opens on the
 * defaults and chooses a group standard, while open(Map) passes open parameters instead. columns()
 * renders the column tree, with group captions wrapping their children in brackets and quantity
 * fields marked ':qty'. Tests cover per-cost-object rows with element details, group-only
 * subtotals, and rolling groups up by level. They also cover fixed filters (including the
 * production org of a multi-factory org), defaults and cascades, F7 limits, the query parameter
 * handed to the plugin, export permission, and opening from a link that fills the filter and
 * searches.
 */
package kd.macc.sca.report;

import static kd.macc.sca.report.ReportTestSupport.ids;
import static kd.macc.sca.report.ReportTestSupport.row;
import static kd.macc.sca.report.ReportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.ReportClient;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/** 未吸收费用计算单：按成本对象明细、只按物料分类小计、分类级次、过滤界面与联查 */
class UnabSorbCalcRptTest {
    static final String FORM = "sca_unabsorbrptnew";
    /**
     * Id of the standard whose groups C1, C101 and C102 are used by the level tests. It displays
     * as SYSFLBZ.
     */
    static final String STD = "730148448254487552";
    static final String KEYS = "period,materialgroupnumber,costcenter,costobject,bizstatus,mfgmaterial,mfgmodelnum,mfgunit,"
            + "mfgsubelementname,mfgpdstartamt,mfgpdcurrqty,mfgpdcurramt,mfgpdendamt,mfgpddiffamt";

    static ReportClient.Session open(Map<String, Object> params) {
        // No standard is set here beyond what the parameters bring.
        return ReportTestSupport.open(FORM, params, "unabsorb");
    }

    /** Opens on the defaults with a group standard chosen. */
    static ReportClient.Session open(String std) {
        ReportClient.Session s = ReportTestSupport.open(FORM, "unabsorb");
        s.set("materialgrpstd", std);
        return s;
    }

    static String columns(List<AbstractReportColumn> cols) {
        StringJoiner b = new StringJoiner(" ");
        for (AbstractReportColumn c : cols) {
            // A group adds its caption and its children, rendered recursively, without checking
            // isHide. Only leaf columns are skipped when hidden.
            if (c instanceof ReportColumnGroup) {
                b.add(c.getCaption().getLocaleValue() + "[" + columns(((ReportColumnGroup) c).getChildren()) + "]");
            } else if (!c.isHide()) {
                // Every non-group column is cast to ReportColumn to read its field type.
                b.add(c.getFieldKey() + ("qty".equals(((ReportColumn) c).getFieldType()) ? ":qty" : ""));
            }
        }
        return b.toString();
    }

    @Test
    void detailRowsPerCostObjectWithTotalUnderFiveHeadings() {
        ReportClient.Session s = open("1");
        // 成本对象行在前、要素明细在后；同组首行外的维度与物料清空；合计取成本对象行
        assertEquals("2024002 G1 501 701 A 1001 A-1 1  100 20 200 50 250/        材料费 60  120 30 150/"
                + "        人工费 40  80 20 100/2024002 G1 501 702 A 1002 B-1 1   8 80  80/        材料费   80  80/"
                + "2024002 G1 502 703 B     30    30/2024002 合计 0 0  0    130 28 280 50 360", rows(s, KEYS));
        // Each amount heading groups its quantity and amount columns, and hidden columns are left
        // out.
        assertEquals("period materialgroup materialgroupnumber costcenter costobject bizstatus productgroup productgroupnum producttype "
                + "mfgmaterial mfgmaterialname mfgmodelnum mfgunit mfgelementname mfgsubelementname "
                + "期初在产品[mfgpdstartqty:qty mfgpdstartamt] 本期投产[mfgpdcurrqty:qty mfgpdcurramt] 期末在产品[mfgpdendqty:qty mfgpdendamt] "
                + "本期差异转出[mfgpddiffqty:qty mfgpddiffamt] 累计差异转出[mfgtotaldiffamt]", columns(s.form().getColumns()));
        assertTrue(s.output().contains("log: [sca_unabsorbrptnew] 查询: 未吸收费用计算单查询 (user 1, org 100)"));
    }

    @Test
    void onlyMaterialTypeSubtotalsEachGroupWithElementDetails() {
        ReportClient.Session s = open("1");
        s.set("onlymaterialtype", "true");
        // Group A merges both objects: current 200 + 80 = 280 and difference 250 + 80 = 330. Its
        // material element is 150 + 80 = 230.
        assertEquals("2024002 G1 501 A 小计 100 28 280 50 330/    材料费 60  200 30 230/    人工费 40  80 20 100/"
                        + "2024002 G1 502 B 小计 30    30/2024002 合计 0   130 28 280 50 360",
                rows(s, "period,materialgroupnumber,costcenter,bizstatus,mfgsubelementname,mfgpdstartamt,mfgpdcurrqty,mfgpdcurramt,mfgpdendamt,mfgpddiffamt"));
        // In this mode the cost object and material columns drop out of the visible list.
        assertTrue(columns(s.form().getColumns()).startsWith("period materialgroup materialgroupnumber costcenter bizstatus productgroup "
                + "productgroupnum producttype mfgunit mfgelementname"));
    }

    @Test
    void levelMapsMaterialGroupsUpTheTree() {
        ReportClient.Session s = open(STD);
        s.set("level", "2");
        // Level 2 maps each material's group to its ancestor at that depth, C101 or C102. Level 1
        // maps them all to C1. Element rows keep both columns empty.
        assertEquals("22 C101/ / /23 C102/ /23 C102/0 合计", rows(s, "materialgroup,materialgroupnumber"));
        s.set("level", "1");
        assertEquals("21 C1/ / /21 C1/ /21 C1/0 合计", rows(s, "materialgroup,materialgroupnumber"));
        // 级次 0 不上卷，取物料所在的分类；选了分类时只取该分类下的物料
        s.set("mulmaterialgroup", "22");
        s.set("level", "0");
        assertEquals("22 C101/ / /0 合计", rows(s, "materialgroup,materialgroupnumber"));
    }

    @Test
    void levelKeepsASiblingGroupWhoseNumberStartsTheOther() {
        // C1!C10 与 C1!C101 同级：C101 的行不归到 C10
        ReportClient.Session s = ReportTestSupport.open(FORM, "unabsorb", "siblinggroup");
        s.set("materialgrpstd", STD);
        s.set("level", "2");
        assertEquals("22 C101/ / /23 C102/ /23 C102/0 合计", rows(s, "materialgroup,materialgroupnumber"));
    }

    @Test
    void fixedFiltersNarrowTheCalcResults() {
        ReportClient.Session s = open("1");
        s.set("mulperiod", "2024001,2024002");
        s.set("mulmaterial", "1002");
        // Material 1002 keeps objects 702 and 703 in 2024002. Each period present gets its own
        // total row.
        assertEquals("2024002 702/ /2024002 703/2024002 0", rows(s, "period,costobject"));
        s.set("mulmaterial", null);
        s.set("mulcostobject", "701");
        // Object 701 has rows in both periods, each followed by its total.
        assertEquals("2024001 701/2024001 0/2024002 701/ / /2024002 0", rows(s, "period,costobject"));
        s.set("mulcostobject", null);
        s.set("costcentergroup", "601");
        s.set("bizstatus", "A");
        // Group 601 with status A keeps center 501's objects in both periods. Status B then leaves
        // no row at all, not even a total.
        assertEquals("501 701/0 0/501 701/ / /501 702/ /0 0", rows(s, "costcenter,costobject"));
        s.set("bizstatus", "B");
        assertEquals(0, s.query().size());
        s.set("costcentergroup", null);
        s.set("mulcostcenter", "502");
        // Center 502 leaves object 703 with status B. Its total row has an empty status.
        assertEquals("2024002 703 B/2024002 0 ", rows(s, "period,costobject,bizstatus"));
        // 多工厂组织：生产组织可见并参与过滤
        s.set("bizstatus", "ALL");
        s.set("org", "110");
        assertEquals("true", s.form().state().get("mulmanuorg visible"));
        s.set("mulmanuorg", "101");
        // Org 110 shows the production org field, puts manuorg right after period, and choosing
        // 101 leaves object 704 with difference 33.
        assertEquals("101 704 33/0 0 33", rows(s, "manuorg,costobject,mfgpddiffamt"));
        assertTrue(columns(s.form().getColumns()).startsWith("period manuorg"));
    }

    @Test
    void defaultsAndCascades() {
        ReportClient.Session s = open(STD);
        assertEquals("O1[100] CA1[200] CNY[1] 2024-02[2024002] 1 ALL false",
                row(s.form().getDataEntity(), "org,costaccount,currency,mulperiod,level,bizstatus,onlymaterialtype"));
        assertEquals("false", s.form().state().get("mulmanuorg visible"));
        s.set("costaccount", null);
        // Clearing the account clears the currency and the periods.
        assertEquals(" ", row(s.form().getDataEntity(), "currency,mulperiod"));
        s.set("org", "110");
        assertEquals("CA2[210] CNY[1] 2024-02[2024002]", row(s.form().getDataEntity(), "costaccount,currency,mulperiod"));
        s.set("mulmaterialgroup", "22,23");
        // Choosing several groups resets the level to 0 and disables it. Setting it then prints a
        // tip and leaves 0.
        assertEquals("0 false", row(s.form().getDataEntity(), "level") + " " + s.form().state().get("level enabled"));
        assertTrue(s.run("set level 2").contains("tip: 物料分类多选时，不允许录入分类级次。"));
        assertEquals(0, s.value("level"));
        s.set("mulmaterial", "1001");
        s.set("mulmaterialgroup", "21");
        // Going back to one group clears the chosen material and enables the level again.
        assertEquals(" true", row(s.form().getDataEntity(), "mulmaterial") + " " + s.form().state().get("level enabled"));
        s.set("materialgrpstd", "1");
        // Changing the standard clears the chosen groups.
        assertEquals("", row(s.form().getDataEntity(), "mulmaterialgroup"));
    }

    @Test
    void f7ListsAreLimited() {
        ReportClient.Session s = open(STD);
        assertEquals("100,110", ids(s.f7("org")));
        assertEquals("200", ids(s.f7("costaccount")));
        assertEquals("2023001,2023002,2023012,2024001,2024002,2024003", ids(s.f7("mulperiod")));
        assertEquals("101", ids(s.f7("mulmanuorg")));
        assertEquals("601", ids(s.f7("costcentergroup")));
        assertEquals("501,502", ids(s.f7("mulcostcenter")));
        assertEquals("701,702,703", ids(s.f7("mulcostobject")));
        assertEquals("1," + STD, ids(s.f7("materialgrpstd")));
        assertEquals("21,22,23", ids(s.f7("mulmaterialgroup")));
        s.set("mulcostcenter", "501");
        s.set("mulmaterialgroup", "22");
        // Center 501 narrows the objects to 701 and 702, and group 22 narrows the materials to
        // 1001.
        assertEquals("701,702 1001", ids(s.f7("mulcostobject")) + " " + ids(s.f7("mulmaterial")));
        s.set("materialgrpstd", null);
        assertTrue(s.run("f7 mulmaterial").contains("tip: 请先选择物料分类标准。\n  f7 mulmaterial cancelled"));
        s.set("org", null);
        assertTrue(s.run("f7 mulperiod").contains("tip: 请先选择核算组织。\n  f7 mulperiod cancelled"));
    }

    @Test
    void requiredFieldsAndExportPermission() {
        ReportClient.Session s = open(Collections.<String, Object>emptyMap());
        // Opened without a standard, the query stops with the required-field tip.
        assertTrue(s.run("query").contains("tip: 有必填内容未填写。\n  query stopped by verifyQuery"));
        s.set("materialgrpstd", "1");
        s.query();
        UnabSorbCalcParam p = (UnabSorbCalcParam) s.form().getPlugin().getQueryParam().getCustomParam().get(UnabSorbCalcParam.class.getName());
        // The filter reaches the plugin as a custom parameter keyed by the class name. Status ALL
        // is passed as null.
        assertEquals("100 200 1 [2024002] 1 null", p.getOrgId() + " " + p.getCostAccountId() + " " + p.getCurrencyId() + " "
                + p.getPeriodIds() + " " + p.getLevel() + " " + p.getBizStatus());
        assertFalse(s.run("op exportexcel").contains("refused"));
        s.set("org", "110");
        // Export passes on org 100 and is refused with an error on org 110.
        assertTrue(s.run("op exportexcel").contains("error: 无“未吸收费用计算单”的“引出”权限，请联系管理员。\n  op exportexcel refused"));
    }

    @Test
    void openingFromALinkSetsTheFiltersAndSearches() {
        ReportClient.Session s = open(Collections.<String, Object>singletonMap(UnabSorbCalcParam.class.getName(),
                "{\"orgId\":100,\"costAccountId\":200,\"currencyId\":1,\"periodIds\":[2024001,2024002],\"level\":2}"));
        assertEquals("SYSFLBZ[" + STD + "] 2024-01[2024001],2024-02[2024002] 2", row(s.form().getDataEntity(), "materialgrpstd,mulperiod,level"));
        // In 2024001, object 701's difference of 40 is also its period total. In 2024002, C101 and
        // C102 give 250 + 80 + 30 = 360.
        assertEquals("2024001 C101 701 40/2024001 合计 0 40/2024002 C101 701 250/   150/   100/2024002 C102 702 80/   80/"
                + "2024002 C102 703 30/2024002 合计 0 360", s.form().getRows().stream().map(r -> row(r, "period,materialgroupnumber,costobject,mfgpddiffamt"))
                .collect(Collectors.joining("/")));
    }
}
