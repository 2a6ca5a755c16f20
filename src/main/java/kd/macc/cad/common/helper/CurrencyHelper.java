/*
 * Reads the currency of a cost account's accounting policy from cal_bd_costaccount.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿的本位币
 * 读取：cal_bd_costaccount: calpolicy.currency
 */
public class CurrencyHelper {

    /**
     * 成本账簿核算政策的币别 id，没有时为 null
     */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter("id", "=", costAccount.getLong("id")).toArray());
        // A missing account row and a currency id of 0 both give null, so callers see a single "no
        // currency" value.
        return policy == null || policy.getLong("currency") == 0L ? null : policy.getLong("currency");
    }
}
