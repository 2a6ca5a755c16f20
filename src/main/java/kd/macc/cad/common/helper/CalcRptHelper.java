/*
 * Report helpers: the cost account's currency, passed on to CurrencyHelper, and a check that every
 * required filter item holds a value.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本报表公共方法
 */
public class CalcRptHelper {

    public static Long getCurrency(DynamicObject costAccount) {
        return CurrencyHelper.getCurrency(costAccount);
    }

    /**
     * 过滤条件中的必录项是否都已录入
     */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
        // An empty props list passes.
        for (String prop : props) {
            FilterItemInfo item = queryParam.getFilter().getFilterItem(prop);
            // A missing filter item fails the same way as an empty value. Emptiness follows
            // CadEmptyUtils, so a numeric 0 or a blank string also counts as not entered.
            if (item == null || CadEmptyUtils.isEmpty(item.getValue())) {
                return false;
            }
        }
        return true;
    }
}
