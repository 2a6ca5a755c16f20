/*
 * Finds the cost account of an accounting org through StartCostHelper, and checks cad_sysparam for
 * whether a cost account enables multiple factories.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿
 * 读取：sca_startstdcost（见 StartCostHelper）；cad_sysparam: costaccount, enablemulfactory
 */
public class CostAccountHelper {

    /**
     * 核算组织已启用的主成本账簿，只有一个账簿时取它，否则为 0
     */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        // Unlike StartCostHelper.getCostAccountByAccoutOrg, the accounts only need to be enabled,
        // not initialised. When no single main account can be chosen the result is 0, not null.
        Long costAccountId = StartCostHelper.getMainCostAccount(StartCostHelper.getStartCostAccounts(orgId, appId, false));
        return costAccountId == null ? 0L : costAccountId;
    }

    /**
     * 成本账簿的成本核算参数是否启用多工厂
     */
    public static boolean isEnableMulFactory(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        // Any matching parameter row gives true.
        return !QueryServiceHelper.query("cad_sysparam", "id", filter.toArray()).isEmpty();
    }
}
