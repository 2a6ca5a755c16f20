/*
 * Reads accounting periods: a period's date range, the period before it within the same period
 * type, and a cost account's current period from cal_sysctrlentity. Every single-period lookup
 * goes through getPeriod with the shared field list.
 */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间
 * 读取：bd_period: id, number, name, periodtype, periodyear, periodnumber, begindate, enddate；
 * cal_sysctrlentity: entry.costaccount, entry.currentperiod
 */
public class PeriodHelper {

    /**
     * Shared by every period query so that the returned rows carry the same fields.
     */
    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate";

    /**
     * 期间的开始、结束日期
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        // Index 0 is the begin date and index 1 the end date; an unknown period id gives null.
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 同一期间类型中的上一期间，没有时为 null
     */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null) {
            return null;
        }
        // Loads all periods of the same type, ordered by year then number, and takes the row just
        // before the given one. For the first period of a year, that is the last period of the
        // year before, if one exists.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", PERIOD_FIELDS,
                new QFilter("periodtype", "=", period.getLong("periodtype")).toArray(), "periodyear,periodnumber");
        // Starting at 1 means the first period in the list has no predecessor. It gives null, as
        // does an id that is not found.
        for (int i = 1; i < periods.size(); i++) {
            if (periods.get(i).getLong("id") == periodId) {
                return periods.get(i - 1);
            }
        }
        return null;
    }

    /**
     * 成本账簿的当前期间
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        // No control row gives null.
        return sysCtrl == null ? null : getPeriod(sysCtrl.getLong("currentperiod"));
    }

    private static DynamicObject getPeriod(Long periodId) {
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS, new QFilter("id", "=", periodId).toArray());
    }
}
