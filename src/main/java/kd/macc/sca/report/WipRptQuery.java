/*
 * Builds the data set for a report of work-in-process transaction amounts. query reads the
 * "bustype" filter and runs one of five source-bill queries, or all five through
 * queryAllTradeBill, which unions their rows. It then writes an operation log entry. When the rows
 * carry manufacturing order numbers, it left-joins production orders from pom_mftorder onto them
 * by order number and entry sequence, and adds the settle org, period and currency as constant
 * columns. Finally it sorts by manubill and then tradetype, both descending.
 */
package kd.macc.sca.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.report.helper.ScaRptHelper;

/**
 * 在制品发生额报表查询
 *
 */
public class WipRptQuery extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(WipRptQuery.class);
    /**
     * Used only in query, to record one log entry for each report run.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        logger.info("wip发生额报表查询");
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // A null value throws NullPointerException at the switch. A code matching none of the
        // cases leaves tradeBillResult null, so query returns null.
        String bustype = filterInfo.getString("bustype");
        DataSet tradeBillResult = null;
        //按业务类型查询
        switch (bustype) {
            case "ALL":
                tradeBillResult = queryAllTradeBill(filterInfo);
                break;
            case "TL":
                tradeBillResult = queryMatAlloc(filterInfo);
                break;
            case "WG":
                tradeBillResult = queryFactnedOutPut(filterInfo);
                break;
            case "BG":
                tradeBillResult = queryResAbsorbBill(filterInfo);
                break;
            case "GB":
                tradeBillResult = queryFinishDiffBill(filterInfo);
                break;
            case "GX":
                tradeBillResult = queryCosChangeBill(filterInfo);
                break;
        }

        // The log entry is written before the order enrichment. It is written even when no branch
        // matched and the result is null.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("在制品发生额报表查询", "WipRptQuery_0", "macc-sca-report", new Object[0]), "WipRptQuery_0", "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("在制品发生额报表查询成功!", "WipRptQuery_1", "macc-sca-report", new Object[0]), "WipRptQuery_2", "macc-sca-report", new Object[0]);
        WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_wipaccumamtrpt");

        //补充生产订单的基础信息
        if (tradeBillResult != null) {
            // Iterating a DataSet consumes its rows, so the order numbers are read from a copy and
            // tradeBillResult stays usable for the join below.
            DataSet copyTradebill = tradeBillResult.copy();
            Set<String> manuIds = new HashSet<>();
            while (copyTradebill.hasNext()) {
                Row bill = copyTradebill.next();
                String manubill = bill.getString("manubill");
                if (StringUtils.isNotEmpty(manubill)) {
                    manuIds.add(manubill);
                }
            }
            // If no row has a non-empty manubill, the join is skipped and rows keep only their
            // transaction columns, without the order fields.
            if (manuIds.size() > 0) {
                String manuFactureFields = ScaRptHelper.getManuFactureFields();
                DynamicObject prodOrg = filterInfo.getDynamicObject("prodorg");
                // Only orders whose billno was collected above are loaded, narrowed to the chosen
                // production org when one is set.
                QFilter filter = new QFilter("billno", "in", manuIds);
                if (prodOrg != null) {
                    filter.and(new QFilter("org", "=", prodOrg.getPkValue()));
                }
                DataSet pom_manufacturebill = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_manufacturebill", "pom_mftorder", manuFactureFields, new QFilter[]{filter}, null);
                //获取左表 生产订单信息
                String[] manuSelectFields = {"'" + filterInfo.getDynamicObject("org").getPkValue() + "' as settleorg", "'" + filterInfo.getDynamicObject("period").getPkValue() + "' as settleperiod",
                        "prodorg", "manubill", "manuentryseq", "transactiontype", "billstatus",
                        "material", "unit", "qty", "planstatus", "entrytaskstatus", "bizstatus", "inbillqty",
                        "surplusqty", "transmittime", "startworktime", "endworktime", "closetime"};
                //获取右表 发生额字段
                String[] tradeFields = {"tradetype", "applybillno", "tradebillno", "bookdate",
                        "trademateriel", "resource", "tradeqty", "tradebaseunit", "subelement", "amount",
                        "productcost", "updatedcost", "difftype", "'" + filterInfo.getDynamicObject("currency").getPkValue() + "' as entrycurrency"};
                // The order set is the left side, so a transaction row whose order is not returned
                // (for example, one outside the chosen production org) is dropped. Each order row
                // is repeated once per matching transaction. The org, period and currency filters
                // must be set, because their getPkValue calls above are not null-guarded.
                tradeBillResult = pom_manufacturebill.join(tradeBillResult, JoinType.LEFT).on("manubill", "manubill").on("manuentryseq", "manuentryseq")
                        .select(manuSelectFields, tradeFields).finish();
            }
        }
        // Reached only when bustype matched no case.
        if (tradeBillResult == null) {
            return tradeBillResult;
        }
        return tradeBillResult.orderBy(new String[]{"manubill desc", "tradetype desc"});
    }

    /**
     * 查询所有单据
     */
    private DataSet queryAllTradeBill(FilterInfo filterInfo) {
        // All five queries run for every call, each with the same filterInfo.
        logger.info("wip发生额报表查询所有单据");
        //查询材料耗用分配信息
        DataSet matAllocResult = queryMatAlloc(filterInfo);
        //查询完工入库数量归集单
        DataSet factnedOutPutResult = queryFactnedOutPut(filterInfo);
        //查询资源费用吸收成本单
        DataSet resAbsorbResult = queryResAbsorbBill(filterInfo);
        //查询完工结算差异单
        DataSet finishDiffResult = queryFinishDiffBill(filterInfo);
        //查询更新成本确认单
        DataSet cosChangeResult = queryCosChangeBill(filterInfo);
        // union combines the sets by column position, so each branch must return the same columns
        // in the same order. The three selects shown here all end with applybillno.
        return matAllocResult.union(factnedOutPutResult).union(resAbsorbResult).union(finishDiffResult).union(cosChangeResult);
    }

    /**
     * 查询完工入库数量归集单
     */
    private DataSet queryFactnedOutPut(FilterInfo filterInfo) {
        // Reads the same bill twice: once for entry rows and once for cost-entry rows, then joins
        // them on tradebillno.
        logger.info("wip发生额报表查询完工入库数量归集单");
        //构造filter
        List<QFilter> factnedOutPutFilters = ScaRptHelper.getFactnedOutPutFilters(filterInfo);

        //拼接查询字段
        String entryentityFields = ScaRptHelper.getFactnedOutPutEntryentityFields();
        // pombillno holds order numbers separated by semicolons. For example, "MO001;MO002" yields
        // {MO001, MO002}.
        String pombillno = filterInfo.getString("pombillno");
        Set<String> billnos = new HashSet<>();
        if (StringUtils.isNotEmpty(pombillno)) {
            String[] split = pombillno.split(";");
            for (String s : split) {
                billnos.add(s);
            }
        }
        // This query uses the filter list before the cost-account condition is added, so that
        // condition narrows only the cost-entry query below.
        DataSet entryentity = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryFactnedOutPut_1", "cad_factnedoutputbill", entryentityFields, factnedOutPutFilters.toArray(new QFilter[factnedOutPutFilters.size()]), null);
        // 如果成本账簿不为空，补充成本账簿过滤
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null) {
            // This adds to the list returned by the helper, after the entry query has already been
            // built from it.
            factnedOutPutFilters.add(new QFilter("entrycost.costaccount", "=", costaccount.getPkValue()));
        }
        //拼接查询字段
        String entryCostFields = ScaRptHelper.getFactnedOutPutEntryCostFields();

        //查询单据数据集
        DataSet factnedOutPutResult = QueryServiceHelper.queryDataSet(this.getClass().getName() + "__queryFactnedOutPut_2", "cad_factnedoutputbill", entryCostFields,
                factnedOutPutFilters.toArray(new QFilter[factnedOutPutFilters.size()]), null);
        //数据集归并
        factnedOutPutResult = factnedOutPutResult.join(entryentity, JoinType.LEFT).on("tradebillno", "tradebillno").
                select(new String[]{"tradetype", "manubill", "manuentryseq", "tradebillno", "bookdate",
                "trademateriel", "resource", "tradeqty", "tradebaseunit", "subelement", "stdprice*qty as amount",
                "productcost", "updatedcost", "difftype", "'' as applybillno"}).finish();
        // The order-number filter runs in memory, after the join. The joined rows take their
        // amount from stdprice*qty on the entry side and an empty applybillno, so they line up
        // with the other branches for the union.
        if (!billnos.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put("billnos", billnos);
            factnedOutPutResult = factnedOutPutResult.filter("manubill in billnos", params);
        }
        return factnedOutPutResult;
    }

    /**
     * 查询材料耗用分配信息
     *
     * @param filterInfo 报表查询过滤条件
     * @return 材料耗用分配信息数据集
     */
    private DataSet queryMatAlloc(FilterInfo filterInfo) {
        // Rows for one document can differ only in amount, so they are grouped and summed into one
        // row.
        logger.info("wip发生额报表查询材料耗用分配信息");
        //构造filter
        List<QFilter> filters = ScaRptHelper.getMatAllocFilters(filterInfo);
        //拼接查询字段
        String matAllocFields = ScaRptHelper.getMatAllocFields();
        //查询单据数据集
        DataSet matAlloc = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryMatAlloc", "sca_matalloc", matAllocFields, filters.toArray(new QFilter[filters.size()]), null);
        // Every descriptive column, tradeqty included, is a group key. For example, two rows alike
        // in all keys with amounts 10 and 5 become one row with 15. The select then puts the
        // columns in the order the union expects.
        return matAlloc.groupBy(new String[]{"tradetype", "manubill", "manuentryseq", "applybillno", "tradebillno", "bookdate",
                "trademateriel", "resource", "productcost", "updatedcost", "difftype", "tradeqty", "tradebaseunit", "subelement"}).sum("amount")
                .finish()
                .select(new String[]{"tradetype", "manubill", "manuentryseq", "tradebillno", "bookdate",
                        "trademateriel", "resource", "tradeqty", "tradebaseunit", "subelement", "amount",
                        "productcost", "updatedcost", "difftype", "applybillno"});
    }

    /**
     * 查询资源费用吸收成本单
     */
    private DataSet queryResAbsorbBill(FilterInfo filterInfo) {
        // Returns the helper's field list unchanged, so those fields decide whether this set lines
        // up with the other branches in a union.
        logger.info("wip发生额报表查询资源费用吸收成本单");
        //构造filter
        QFilter[] filters = ScaRptHelper.getResAbsorbBillFilters(filterInfo);
        //拼接查询字段
        String fields = ScaRptHelper.getResAbsorbBillFields();
        //查询单据数据集
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryResAbsorbBill", "sca_resourceabsorb", fields, filters, null);
    }

    /**
     * 查询更新成本确认单
     */
    private DataSet queryCosChangeBill(FilterInfo filterInfo) {
        // Cost update confirmation rows get their applybillno from the update application bills.
        logger.info("wip发生额报表查询更新成本确认单");
        //构造filter
        QFilter[] filters = ScaRptHelper.getCosChangeBillFilters(filterInfo);
        //拼接查询字段
        String fields = ScaRptHelper.getCosChangeBillFields();
        //查询单据数据集
        DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryCosChangeBill", "cad_costupdateestablished", fields, filters, null);
        // The application bills are loaded without any filter.
        DataSet updateApplyBillResult = queryUpdateApplyBill();
        // The left join keeps confirmation rows that have no application bill, with applybillno
        // left empty. A confirmation row matched by several application bills appears once per
        // match.
        return dataset.join(updateApplyBillResult, JoinType.LEFT).on("id", "updatebillid")
                .select(new String[]{"tradetype", "manubill", "manuentryseq",
                        "tradebillno", "bookdate", "trademateriel", "resource", "tradeqty", "tradebaseunit", "subelement", "amount",
                        "productcost", "updatedcost", "difftype"}, new String[]{"applybillno"})
                .finish();
    }

    /**
     * 查询更新申请单
     */
    private DataSet queryUpdateApplyBill() {
        // Unlike the other queries, this one uses the bare class name as its query key. It returns
        // only the two columns needed for the join.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costupdatenew", "billno as applybillno ,updatebillid as updatebillid", null, null);
    }

    /**
     * 查询完工结算差异单
     */
    private DataSet queryFinishDiffBill(FilterInfo filterInfo) {
        // Like the resource absorption query, the result goes straight to the caller, so its
        // helper fields must match the shared column layout used by the union.
        logger.info("wip发生额报表查询完工结算差异单");
        //构造filter
        QFilter[] filters = ScaRptHelper.getFinishDiffBillFilters(filterInfo);
        //拼接查询字段
        String fields = ScaRptHelper.getFinishDiffBillFields();
        //查询单据数据集
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryFinishDiffBill", "sca_finishdiffbill", fields, filters, null);
    }

}
