/*
 * Builds the data set for a manufacturing-expense allocation report by benefiting cost center.
 * query reads the filter panel, loads allocation bill rows that match it, and groups them into
 * rows with summed allocated and bill amounts. It then appends three levels of subtotal rows,
 * sorts everything and writes an operation log entry. query stores the chosen currency id in a
 * field before subtotals are built, because sumByGroupFields writes that id into every subtotal
 * row.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

public class ManuExpAllocBetweenRptQuery extends AbstractReportListDataPlugin {
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final Log logger = LogFactory.getLog(ManuExpAllocBetweenRptQuery.class);
    /**
     * Stays 0 when the filter has no currency, so subtotal rows then carry 0 in their currency
     * column.
     */
    private Long currencyId = 0L;

    /**
     * Subtotal keys for the three levels: each level drops the last key of the one above, giving
     * totals per expense item, then per benefiting cost center, then per period.
     */
    private static String[] sum1Fields = new String[] {"orgnum", "costaccountnum", "periodnum", "benefcostcenternum", "expenseitemnum"};
    private static String[] sum2Fields = new String[] {"orgnum", "costaccountnum", "periodnum", "benefcostcenternum"};
    private static String[] sum3Fields = new String[] {"orgnum", "costaccountnum", "periodnum"};

    /**
     * Sorting on these keys places subtotal rows among the detail rows that share their keys; only
     * names that exist as columns are used when sorting.
     */
    private static String[] orderByFields = new String[] {"orgnum desc", "costaccountnum desc", "periodnum desc", "benefcostcenternum desc", "expenseitemnum desc", "allocbillno desc", "amount desc"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        if (currency != null) {
            // The cast requires the currency primary key to be a Long.
            currencyId = (Long) currency.getPkValue();
        }
        DataSet allocData = queryAllocData(filterInfo);
        // Passes the grouped row meta so subtotal rows get exactly the same columns and can be
        // unioned with the detail rows.
        DataSet sumData = sumRowData(allocData, allocData.getRowMeta());
        // 记录操作日志
        String opName = ResManager.loadResFormat(ResManager.loadKDString("制造费用分配查询（成本中心）", "ManuExpAllocBetweenRptQuery_0", "macc-sca-report", new Object[0]), "ManuExpAllocBetweenRptQuery_1", "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("制造费用分配查询（成本中心）查询成功", "ManuExpAllocBetweenRptQuery_1", "macc-sca-report", new Object[0]), "ManuExpAllocBetweenRptQuery_1", "macc-sca-report", new Object[0]);
        // The entity name is used by addLog to resolve the business application id.
        addLog(logService, RequestContext.get(), opName, opDescription, "sca_mfgfeealloccorpt", ResManager.loadKDString("制造费用分配查询（成本中心）", "ManuExpAllocBetweenRptQuery_0", "macc-sca-report", new Object[0]));
        return sumData;
    }

    /**
     * 按不同格式合计
     * @param query
     * @param rowMeta
     * @return
     */
    private DataSet sumRowData(DataSet query, RowMeta rowMeta) {
        Date start = new Date();
        // Each level groups a copy, so query, sum1 and sum2 are still available for the final
        // union.
        DataSet sum1 = this.sumByGroupFields(query.copy(), sum1Fields, rowMeta);
        // Level 2 sums the level 1 subtotals rather than detail rows; the result is the same
        // because the amounts are plain sums.
        DataSet sum2 = this.sumByGroupFields(sum1.copy(), sum2Fields, rowMeta);
        DataSet sum3 = this.sumByGroupFields(sum2.copy(), sum3Fields, rowMeta);
        Date end = new Date();
        logger.info("制造费用分配查询（成本中心）合计行耗时：" + (end.getTime() - start.getTime() + "毫秒"));
        // The sort keeps only fields whose name before the space is a column. For example,
        // "allocbillno desc" is dropped when the report is not by bill, because allocbillno was
        // not grouped.
        return query.union(sum1.union(sum2).union(sum3)).orderBy(Arrays.stream(orderByFields).filter(f -> Arrays.asList(rowMeta.getFieldNames()).contains(f.split(" ")[0])).toArray(String[]::new));
    }

    /**
     * 查询制造费用分配数据并按维度汇总
     * @param info
     * @return
     */
    private DataSet queryAllocData(FilterInfo info) {
        Date start = new Date();
        // 查询字段
        StringBuilder fields = new StringBuilder();
        // The header amount repeats on every entry row, so it is kept only on the first entry. A
        // bill with amount 100 and three entries yields 100, 0, 0, which sums back to 100.
        String baseField = "billno AS allocbillno, org AS orgnum, costaccount AS costaccountnum, period AS periodnum, bizdate AS bizdate, case when entryentity.seq = 1 then amount else 0 end amount," +
		"expenseitem AS expenseitemnum, benefcostcenter AS benefcostcenternum, currency AS currencys, costdriver AS costdriver, ";
	    String fieldEntry = "entryentity.allocamt AS allocamt, entryentity.allocvalue AS allocvalue, entryentity.costobject AS costobject, entryentity.costobject.material AS material, entryentity.subelement.name AS subelement,entryentity.element AS element";
        fields.append(baseField);
        fields.append(fieldEntry);
        // 查询条件
        List<QFilter> filters = this.getMfgCoFilters(info);

        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("queryAllocData"), "sca_mfgfeeallocco", fields.toString(), filters.toArray(new QFilter[]{}), null/*orderBy*/);
        // allocvalue, element and subelement are grouping keys, so rows that differ in any of them
        // stay separate.
        String groupfields = "orgnum,costaccountnum,periodnum,expenseitemnum,benefcostcenternum,currencys,costdriver,allocvalue,element,subelement";
        // Adding bill number and business date splits rows per bill.
        if (info.getBoolean("isbill")) {
            //按单据
            groupfields += ",allocbillno,bizdate";
        }
        // Display type "0" groups by material only; any other value, including null, also groups
        // by cost object.
        if ("0".equals(info.getString("displaytype"))) {
            // 查询维度--按物料
            groupfields += ",material";
        } else {
            groupfields += ",material,costobject";
        }
        // The grouped result has only the grouping fields plus allocamt and amount, and its row
        // meta becomes the column layout for the whole report.
        GroupbyDataSet set = dataSet.groupBy(groupfields.split(","))
                                    .sum("allocamt").sum("amount");

        Date end = new Date();
        logger.info("制造费用分配查询（成本中心）查询耗时：" + (end.getTime() - start.getTime() + "毫秒"));
        return set.finish();
    }

    /**
     * 获取制造费用分配表条件过滤
     * @param info
     * @return
     */
    private List<QFilter> getMfgCoFilters(FilterInfo info) {
        // Each filter is added only when its value is present; every filter returned must hold
        // together for a row to be read.
        DynamicObject org = info.getDynamicObject("org");
        DynamicObject costaccount = info.getDynamicObject("costaccount");
        DynamicObject currency = info.getDynamicObject("currency");
        DynamicObject beginperiod = info.getDynamicObject("beginperiod");
        DynamicObject endperiod = info.getDynamicObject("endperiod");
        DynamicObject expenseitem = info.getDynamicObject("expenseitem");
        DynamicObject benefcostcenter = info.getDynamicObject("benefcostcenter");
        String displaytype = info.getString("displaytype");
        DynamicObjectCollection product = info.getDynamicObjectCollection("product");
        DynamicObjectCollection costobjs = info.getDynamicObjectCollection("costobjs");
        boolean unallocate = info.getBoolean("unallocate");
        String appnum = info.getString("appnum");
        List<QFilter> filters = new ArrayList<>();
        if (org != null) {
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        if (costaccount != null) {
            filters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        }
        if (currency != null) {
            filters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        if (expenseitem != null) {
            filters.add(new QFilter("expenseitem", "=", expenseitem.getPkValue()));
        }
		if (benefcostcenter != null) {
            filters.add(new QFilter("benefcostcenter", "=", benefcostcenter.getPkValue()));
        }
        // Both period bounds are inclusive and compare period ids, so the range relies on the
        // ordering of those ids.
        if (beginperiod != null) {
            Long beginperiodId = beginperiod.getLong("id");
            filters.add(new QFilter("period", ">=", beginperiodId));
        }
        if (endperiod != null) {
            Long endperiodId = endperiod.getLong("id");
            filters.add(new QFilter("period", "<=", endperiodId));
        }
        // 分配状态过滤
        if (unallocate) {
            filters.add(new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()));
        } else {
            filters.add(new QFilter("allocstatus", "in", new String[] {
                    ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                    ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(),
                    ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()
            }));

        }
        // The product filter applies only for display type "0" and the cost-object filter only for
        // "1", each only when the selection is non-empty. Repeated selections collapse in the Set.
        if ("0".equals(displaytype) && product != null && product.size() > 0) {
            Set<Object> productIds = product.stream().map((a) -> a.getPkValue()).collect(Collectors.toSet());
            filters.add(new QFilter("entryentity.costobject.material", "in", productIds));
        } else if ("1".equals(displaytype) && costobjs != null && costobjs.size() > 0) {
            Set<Object> costobjIds = costobjs.stream().map(a -> a.getPkValue()).collect(Collectors.toSet());
            filters.add(new QFilter("entryentity.costobject", "in", costobjIds));
        }
        return filters;
    }


    /**
     * 按分组字段合计
     * @param data 数据集
     * @param fields 分组字段
     * @param rowMeta parent DataSet rowMeta
     * @return sum result
     */
    private DataSet sumByGroupFields(DataSet data, String[] fields, RowMeta rowMeta) {
        // Subtotal rows are built against the parent layout, so columns that are neither grouped
        // nor summed stay null.
        String[] fieldNames = rowMeta.getFieldNames();
        DataSet sumRows = data.groupBy(fields)
                .sum("allocamt")
                .sum("amount")
                .finish();
        String[] sumFields = sumRows.getRowMeta().getFieldNames();
        List<Object[]> sumResult = new ArrayList(10);
        // mapping row
        Row row;
        while (sumRows.hasNext()) {
            row = sumRows.next();
            Object[] objects = new Object[fieldNames.length];
            // extract original value
            for (String field : sumFields) {
                // Copies each grouped or summed value into the position that field has in the
                // parent layout.
                objects[rowMeta.getFieldIndex(field)] = row.get(field);
            }
            // The subtotal label goes into the subelement column, which marks the row as a
            // subtotal in the report.
            objects[rowMeta.getFieldIndex("subelement")] = ResManager.loadKDString("小计", "ManuExpAllocBetweenRptQuery_2", "macc-sca-report", new Object[0]);
            // currencys is not a subtotal key, so the currency is taken from the filter instead.
            objects[rowMeta.getFieldIndex("currencys")] = currencyId;
            sumResult.add(objects);
        }
        // Creates an in-memory data set with the parent row meta so it can be unioned with the
        // detail rows.
        return Algo.create("sum").createDataSet(sumResult, rowMeta);
    }

    /**
     * Example key: "kd.macc.sca.report.ManuExpAllocBetweenRptQuery.queryAllocData".
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    /**
     *
     * @param logService 日志服务接口
     * @param requestContext 请求上下文
     * @param opName 操作的名称
     * @param opDescription 描述操作的内容
     * @param entityName 实体名称
     * @param modelName 报表，列表或者其它名称
     */
    private void addLog(ILogService logService, RequestContext requestContext, String opName, String opDescription, String entityName, String modelName) {
        // Resolves the entity's metadata only to find the application id that owns it.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        AppLogInfo logInfo = new AppLogInfo();
        // The user id from the request context is converted to a Long.
        logInfo.setUserID(Long.valueOf(requestContext.getUserId()));
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(dataEntityType.getAppId()).getId());
        logInfo.setBizObjID(modelName);
        logInfo.setOrgID(requestContext.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(requestContext.getClient());
        logInfo.setClientIP(requestContext.getLoginIP());
        // The client value from the request context fills both the client type and the client
        // name.
        logInfo.setClientName(requestContext.getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logService.addLog(logInfo);
    }

}
