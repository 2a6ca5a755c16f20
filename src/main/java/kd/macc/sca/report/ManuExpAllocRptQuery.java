/*
 * Builds the data for a report of allocation bills of entity sca_mfgfeealloccc, with detail rows
 * plus two levels of subtotal rows. query reads the filter and then calls queryAllocData, whose
 * QFilters come from getFilters. It sums amounts per bill, expense item and one side's cost
 * centre, then calls sumByGroupFields twice, unions all three sets and sorts them. The currencyId
 * field is set in query before sumByGroupFields reads it, so query must run first.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 制造费用分配查询（成本中心间）
 */
public class ManuExpAllocRptQuery extends AbstractReportListDataPlugin {
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Written into the currency column of every subtotal row; stays 0 when no currency is chosen
     * in the filter.
     */
    private Long currencyId = 0L;

    /**
     * Only entries whose field name (the text before the space) exists in the row meta are used.
     * With side "1", costcenter2 is grouped away and is therefore dropped from the sort.
     */
    private static String[] orderByFields = new String[] {"orgnum desc", "costaccountnum desc", "periodnum desc", "costcenter1 desc", "costcenter2 desc", "expenseitemnum desc", "billno desc", "amount desc"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        if (currency != null) {
            currencyId = (Long) currency.getPkValue();
        }
        // 汇总方式：0 按转出成本中心，1 按转入成本中心
        String side = "1".equals(filterInfo.getString("summaryway")) ? "2" : "1";
        DataSet allocData = queryAllocData(filterInfo, side);
        RowMeta rowMeta = allocData.getRowMeta();
        // A copy is passed so that allocData can still be read by the union below.
        DataSet sum1 = sumByGroupFields(allocData.copy(), new String[] {"orgnum", "costaccountnum", "periodnum", "costcenter" + side}, rowMeta, side);
        // Sums the subtotals again to give one total per org, account and period. For example,
        // centre A rows of 100 and 50 give a subtotal of 150; with centre B at 30, the total is
        // 180.
        DataSet sum2 = sumByGroupFields(sum1.copy(), new String[] {"orgnum", "costaccountnum", "periodnum"}, rowMeta, side);
        // The union works because each subtotal set is built with allocData's own rowMeta.
        DataSet sumData = allocData.union(sum1.union(sum2)).orderBy(Arrays.stream(orderByFields).filter(f -> Arrays.asList(rowMeta.getFieldNames()).contains(f.split(" ")[0])).toArray(String[]::new));
        // 记录操作日志
        String opName = ResManager.loadKDString("制造费用分配查询（成本中心间）", "ManuExpAllocRptQuery_0", "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadKDString("制造费用分配查询（成本中心间）查询成功", "ManuExpAllocRptQuery_1", "macc-sca-report", new Object[0]);
        // Runs only after the data set is built, so a failing query writes no log.
        WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_faccostdistributerpt");
        return sumData;
    }

    /**
     * 查询成本中心间分配单并按汇总方式的成本中心汇总
     */
    private DataSet queryAllocData(FilterInfo info, String side) {
        String fields = "srcbillno AS billno, org AS orgnum, costaccount AS costaccountnum, period AS periodnum, expenseitem AS expenseitemnum, currency AS currencys, " +
                "costcenter AS costcenter1, costcenter.name AS costcentername1, entryentity.costcenter AS costcenter2, entryentity.costcenter.name AS costcentername2, entryentity.amount AS amount";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".queryAllocData", "sca_mfgfeealloccc", fields, getFilters(info).toArray(new QFilter[]{}), null);
        String groupfields = "orgnum,costaccountnum,periodnum,billno,expenseitemnum,currencys,costcenter" + side + ",costcentername" + side;
        // Collapses a bill's entries that share an expense item and the chosen cost centre, and
        // drops the other side's columns. For example, with side "1", entries of 40 and 60 to two
        // receiving centres become one row of 100.
        return dataSet.groupBy(groupfields.split(",")).sum("amount").finish();
    }

    /**
     * 分配单过滤条件
     */
    private List<QFilter> getFilters(FilterInfo info) {
        List<QFilter> filters = new ArrayList<>();
        // Each key is used both as the filter key and as the queried field name; a key left empty
        // in the filter adds no condition.
        for (String key : new String[] {"org", "costaccount", "currency", "expenseitem"}) {
            DynamicObject value = info.getDynamicObject(key);
            if (value != null) {
                filters.add(new QFilter(key, "=", value.getPkValue()));
            }
        }
        DynamicObject beginperiod = info.getDynamicObject("beginperiod");
        if (beginperiod != null) {
            // Period bounds are compared as period record ids, taken from each chosen period's id.
            filters.add(new QFilter("period", ">=", beginperiod.getLong("id")));
        }
        DynamicObject endperiod = info.getDynamicObject("endperiod");
        if (endperiod != null) {
            filters.add(new QFilter("period", "<=", endperiod.getLong("id")));
        }
        DynamicObjectCollection costcenter = info.getDynamicObjectCollection("costcenter");
        // An empty or missing selection adds no condition, so all header cost centres are
        // included.
        if (costcenter != null && costcenter.size() > 0) {
            filters.add(new QFilter("costcenter", "in", costcenter.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet())));
        }
        DynamicObject profitcostcenter = info.getDynamicObject("profitcostcenter");
        if (profitcostcenter != null) {
            // Filters on the entry (receiving) cost centre, while costcenter above filters on the
            // header.
            filters.add(new QFilter("entryentity.costcenter", "=", profitcostcenter.getPkValue()));
        }
        // Bills in any other allocation status are left out.
        filters.add(new QFilter("allocstatus", "in", new String[] {
                ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(),
                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()
        }));
        return filters;
    }

    /**
     * 按分组字段合计，成本中心名称列标记小计
     */
    private DataSet sumByGroupFields(DataSet data, String[] fields, RowMeta rowMeta, String side) {
        // The result holds only the group fields and amount.
        DataSet sumRows = data.groupBy(fields).sum("amount").finish();
        String[] sumFields = sumRows.getRowMeta().getFieldNames();
        List<Object[]> sumResult = new ArrayList<>(10);
        while (sumRows.hasNext()) {
            Row row = sumRows.next();
            // Sized to the full detail layout so the row fits the union; positions for billno,
            // expense item and similar fields stay null.
            Object[] objects = new Object[rowMeta.getFieldNames().length];
            for (String field : sumFields) {
                objects[rowMeta.getFieldIndex(field)] = row.get(field);
            }
            // The label goes in the name column of the side that is being summarised.
            objects[rowMeta.getFieldIndex("costcentername" + side)] = ResManager.loadKDString("小计", "ManuExpAllocRptQuery_2", "macc-sca-report", new Object[0]);
            objects[rowMeta.getFieldIndex("currencys")] = currencyId;
            sumResult.add(objects);
        }
        // Builds an in-memory data set with the detail row meta.
        return Algo.create("sum").createDataSet(sumResult, rowMeta);
    }
}
