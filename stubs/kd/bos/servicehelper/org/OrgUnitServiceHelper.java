/** Stand-in for the Kingdee Cosmic platform: org functions and org business relations, read from the data folder. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.impl.Conv;
import kd.bos.orm.impl.EntityStore;

/**
 * Data: {@code bos_org.json} records carry "functions", the org's function codes, e.g. "10,04,05"
 * (10 accounting, 04 production, 05 inventory). {@code bos_org_biz_relation.json} records link two orgs:
 * {"fromorg": {"id":..}, "fromtype": "10", "toorg": {"id":..}, "totype": "05"}; a relation serves both directions.
 */
public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String functionType) {
        Map<String, Object> org = EntityStore.get().record("bos_org", orgId);
        Object functions = org == null ? null : org.get("functions");
        return functions != null && Arrays.asList(functions.toString().split("[^0-9A-Za-z]+")).contains(functionType);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, true);
    }

    /** The orgs of type toViewType related to the org (of type fromViewType); the org itself too when it has that function and includeSelf. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        TreeSet<Long> result = new TreeSet<Long>();
        for (Map<String, Object> r : EntityStore.get().records("bos_org_biz_relation")) {
            Long from = id(r.get("fromorg"));
            Long to = id(r.get("toorg"));
            String ft = Conv.toStr(r.get("fromtype"));
            String tt = Conv.toStr(r.get("totype"));
            if (fromViewType.equals(ft) && toViewType.equals(tt) && orgId.equals(from)) {
                result.add(to);
            } else if (fromViewType.equals(tt) && toViewType.equals(ft) && orgId.equals(to)) {
                result.add(from);
            }
        }
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            result.add(orgId);
        }
        return new ArrayList<Long>(result);
    }

    private static Long id(Object ref) {
        return Conv.toLong(ref instanceof Map ? ((Map<?, ?>) ref).get("id") : ref);
    }
}
