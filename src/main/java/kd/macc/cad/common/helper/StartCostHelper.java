/*
 * Finds the cost accounts an accounting org has started under an app, and the periods those
 * accounts may use. getStartCostAccounts reads sca_startstdcost rows with main accounts first,
 * either all enabled ones or only those also initialised; the other methods reduce that list to
 * one main account or to an id filter. The period filters combine the account's period type from
 * cal_bd_costaccount with the start and current periods from cal_sysctrlentity.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang.StringUtils;

/**
 * 启用成本核算的成本账簿及其期间
 * 读取：
 * sca_startstdcost: org, appnum, entryentity.costaccount, entryentity.costaccount.ismainaccount,
 *                   entryentity.isenabled, entryentity.isinit
 * cal_sysctrlentity: org, entry.costaccount, entry.startperiod, entry.currentperiod
 * cal_bd_costaccount: calpolicy.periodtype
 */
public class StartCostHelper {

    /**
     * 核算组织已结束初始化的主成本账簿，只有一个账簿时取它，否则为 null
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        // Requires initialised accounts. When no main account can be chosen it gives null, not 0
        // as CostAccountHelper does.
        return getMainCostAccount(getStartCostAccounts(orgId, appId, true));
    }

    /**
     * 核算组织已启用且结束初始化的成本账簿
     */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        // An org with no such accounts gives an in-filter over an empty list.
        return new QFilter("id", "in", getCostAccountIds(getStartCostAccounts(orgId, appNum, true)));
    }

    /**
     * 核算组织已启用的成本账簿
     */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in", getCostAccountIds(getStartCostAccounts(orgId, appId, false)));
    }

    /**
     * 成本账簿核算政策的期间类型（过滤 bd_period）
     */
    public static QFilter getPeriodTypeFilter(String appNum, Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account row puts a period type of 0 into the filter.
        return new QFilter("periodtype", "=", costAccount == null ? 0L : costAccount.getLong("periodtype"));
    }

    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        // orgId is not used; the result equals the two-argument form.
        return getPeriodTypeFilter(appId, costAccountId);
    }

    /**
     * 可用期间：id >= 启用期间，and 期间类型，and id <= 当前期间（第二个嵌套条件为结束期间）
     */
    public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter sysCtrlFilter = new QFilter("org", "=", orgId);
        sysCtrlFilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.startperiod startperiod,entry.currentperiod currentperiod", sysCtrlFilter.toArray());
        // Both period ids fall back to 0 when no control row exists, which narrows the range to id
        // 0.
        long startPeriod = sysCtrl == null ? 0L : sysCtrl.getLong("startperiod");
        long endPeriod = sysCtrl == null ? 0L : sysCtrl.getLong("currentperiod");
        // The bounds compare period ids, not year and number, so the range follows the period
        // order only when ids increase along it.
        QFilter filter = new QFilter("id", ">=", startPeriod);
        // appNum is null here because getPeriodTypeFilter does not read it.
        filter.and(getPeriodTypeFilter(null, costAccountId));
        filter.and(new QFilter("id", "<=", endPeriod));
        return filter;
    }

    /**
     * 核算组织在应用下启用的成本账簿，主账簿在前
     */
    static DynamicObjectCollection getStartCostAccounts(Long orgId, String appNum, boolean onlyInit) {
        QFilter filter = new QFilter("org", "=", orgId);
        // A blank app code falls back to sca, the same default as AppIdHelper.
        filter.and(new QFilter("appnum", "=", StringUtils.isEmpty(appNum) ? "sca" : appNum));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        if (onlyInit) {
            filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        }
        // getMainCostAccount relies on this order, main accounts first and then higher ids: row 0
        // is a main account whenever one exists. There is one row per entry, so an account can
        // appear more than once.
        return QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount", filter.toArray(),
                "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
    }

    /**
     * Returns the account in row 0 when it is a main account or the only row; two non-main
     * accounts give null. The list must come sorted from getStartCostAccounts.
     */
    static Long getMainCostAccount(DynamicObjectCollection costAccounts) {
        if (costAccounts.isEmpty()) {
            return null;
        }
        DynamicObject first = costAccounts.get(0);
        return first.getBoolean("ismainaccount") || costAccounts.size() == 1 ? first.getLong("costaccount") : null;
    }

    private static List<Long> getCostAccountIds(DynamicObjectCollection costAccounts) {
        // distinct is needed because the query returns one row per entry.
        return costAccounts.stream().map(costAccount -> costAccount.getLong("costaccount")).distinct().collect(Collectors.toList());
    }
}
