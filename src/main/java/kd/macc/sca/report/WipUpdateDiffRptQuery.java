/*
 * Builds the row data of the WIP update difference report. Cost update confirmation bills matching
 * the filter are read first, and update application bill numbers are left-joined onto them by
 * update bill id. If any of those rows names a manufacturing bill, the matching manufacturing
 * orders are read and the trade rows are left-joined onto them by manubill and manuentryseq. The
 * filter's org, period and currency are added as constant columns at that step. An operation log
 * is written, and the rows are returned sorted by manubill and then bookdate, both descending.
 */
package kd.macc.sca.report;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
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
 * @Description 在制品更新差异报表
 */
public class WipUpdateDiffRptQuery extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(WipRptQuery.class);
    /**
     * Taken once from ServiceFactory in the constructor and used for the operation log on every
     * query.
     */
    private ILogService logService;

    public WipUpdateDiffRptQuery() {
        super();
        this.logService = ServiceFactory.getService(ILogService.class);
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extParam) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        DataSet costChangeBillResult = queryCosChangeBill(filterInfo);

        DataSet updateApplyBillResult = queryUpdateApplyBill();

        // With the left join, every confirmation bill stays even when no application bill shares
        // its update bill id, and applybillno is then null.
        DataSet tradeBillResult = costChangeBillResult.join(updateApplyBillResult, JoinType.LEFT).on("id", "updatebillid")
                .select(costChangeBillResult.getRowMeta().getFieldNames(), updateApplyBillResult.getRowMeta().getFieldNames())
                .finish();

        if (tradeBillResult != null) {
            // The manubill scan runs on a copy, so tradeBillResult is still unread for the join
            // below.
            DataSet copyTradebill = tradeBillResult.copy();

            Set<String> manuIds = new HashSet<>();
            while (copyTradebill.hasNext()) {
                Row bill = copyTradebill.next();
                String manubill = bill.getString("manubill");
                if (StringUtils.isNotEmpty(manubill)) {
                    manuIds.add(manubill);
                }
            }
            // If no row has a manubill, the result stays the confirmation-bill join, without order
            // fields or the settleorg, settleperiod and entrycurrency columns.
            if (manuIds.size() > 0) {
                String manuFactureFields = ScaRptHelper.getManuFactureFields();
                // 获取生产订单数据
                QFilter filter = new QFilter("billno", "in", manuIds);
                DataSet pom_manufacturebill = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_manufacturebill", "pom_mftorder",
                        manuFactureFields, new QFilter[]{filter}, null);

                // 交易单据带核算组织、期间、本位币
                String[] tradeFields = {"'" + filterInfo.getDynamicObject("org").getPkValue() + "' as settleorg",
                        "'" + filterInfo.getDynamicObject("period").getPkValue() + "' as settleperiod", "tradetype", "tradebillno", "applybillno",
                        "bookdate", "trademateriel", "resource", "tradeqty", "tradebaseunit", "subelement", "amount", "productcost", "updatedcost",
                        "deviation", "costcenter", "costobject",
                        "'" + filterInfo.getDynamicObject("currency").getPkValue() + "' as entrycurrency"};
                // The manufacturing orders drive the join, so each order read appears, with trade
                // fields only where both manubill and manuentryseq match.
                tradeBillResult = pom_manufacturebill.join(tradeBillResult, JoinType.LEFT).on("manubill", "manubill")
                        .on("manuentryseq", "manuentryseq")
                        .select(pom_manufacturebill.getRowMeta().getFieldNames(), tradeFields).finish();
            }
        }

        String opName = ResManager.loadResFormat(ResManager.loadKDString("在制品更新差异报表查询", "WipUpdateDiffRptQuery_0", "macc-sca-report", new Object[0]), "WipUpdateDiffRptQuery_0",
                "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("在制品更新差异报表查询成功!", "WipUpdateDiffRptQuery_1",
                "macc-sca-report", new Object[0]), "WipUpdateDiffRptQuery_2",
                "macc-sca-report", new Object[0]);
        // The log entry is written before the return, including when the result is null.
        WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_updatediffrpt");

        if (tradeBillResult == null) {
            return tradeBillResult;
        }
        // Newest manufacturing bill number first, and within one bill, the latest booking date
        // first.
        return tradeBillResult.orderBy(new String[]{"manubill desc", "bookdate desc"});
    }

    /**
     * 查询更新申请单数据
     */
    private DataSet queryUpdateApplyBill() {
        // No filter is applied, so all application bills are read, and the later left join keeps
        // only those whose updatebillid matches.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costupdatenew",
                "billno as applybillno ,updatebillid as updatebillid", null, null);
    }

    /**
     * 执行更新成本确认单查询
     */
    private DataSet queryCosChangeBill(FilterInfo filterInfo) {
        logger.info("wip发生额报表查询更新成本确认单");
        // Filters built from the report filter and field list both come from ScaRptHelper.
        QFilter[] filters = ScaRptHelper.getCosChangeBillFilters(filterInfo);
        String fields = ScaRptHelper.getUpdateDiffCosChangeFields();
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryCosChangeBill"
                , "cad_costupdateestablished",
                fields, filters, null);
    }


}
