/*
 * Supplies the standard-cost update mode and the period filters that cost reports use. It tells
 * whether cost is updated by period, which periods can be chosen (start to current, through
 * StartCostHelper), and a date window that picks the costs in effect at period end.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准成本更新点：按期间更新或按日期更新
 * 读取：cad_sysparam: org, costaccount, updatebyperiod；bd_period（见 StartCostHelper.getUsePeriodFilter）
 */
public class CostUpdateHelper {

    /**
     * 成本核算参数是否按期间更新标准成本
     */
    public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "updatebyperiod", filter.toArray());
        // When the org and account have no parameter row, cost is treated as not updated by
        // period.
        return sysParam != null && sysParam.getBoolean("updatebyperiod");
    }

    /**
     * 查询期间可选的期间：启用期间至当前期间
     */
    public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
        return StartCostHelper.getUsePeriodFilter(orgId, costAccountId);
    }

    /**
     * 可选的期间 id，当前期间在前
     */
    public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
        // Reuses the start-to-current period filter. Sorting year then number, both descending,
        // puts the latest period first.
        return QueryServiceHelper.query("bd_period", "id", getRptPeriodQFilter(orgId, costAccountId).toArray(),
                "periodyear desc,periodnumber desc").stream().map(period -> period.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 期间结束时生效的成本：effectdate <= 期末 < expdate
     */
    public static List<QFilter> getPeriodQFilter(List<QFilter> qFilters, Date[] periodTime) {
        // periodTime holds the begin and end dates, as from PeriodHelper.getPeriodStartAndEndTime,
        // and only index 1, the end date, is used. A cost effective from the first day and
        // expiring the day after period end matches; one expiring on the end day itself does not.
        // The passed list is changed in place and then returned.
        qFilters.add(new QFilter("effectdate", "<=", periodTime[1]));
        qFilters.add(new QFilter("expdate", ">", periodTime[1]));
        return qFilters;
    }
}
