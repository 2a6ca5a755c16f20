/*
 * Lists the accounting orgs a user may view on a form and the materials given orgs may use, and
 * checks whether an org's cost parameters enable multiple factories.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织
 * 读取：bos_org: id；perm_userorg（见 PermissionHelper）；bd_material: id（按组织的基础资料控制）；
 * cad_sysparam: org, enablemulfactory
 */
public class OrgHelper {

    /**
     * 当前用户在表单上有查看权的核算组织
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        List<Long> permOrgIds = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), entityId,
                PermissionHelper.PERMITEM_VIEW);
        // null from PermissionHelper means all orgs are permitted, so every bos_org id is loaded
        // instead.
        if (permOrgIds == null) {
            permOrgIds = QueryServiceHelper.query("bos_org", "id", new QFilter[0]).stream()
                    .map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        // Repeats are removed, then an org is kept only where the org service confirms function
        // code "10" for it. appId is not used.
        return permOrgIds.stream().distinct().filter(orgId -> OrgUnitServiceHelper.checkOrgFunction(orgId, "10"))
                .collect(Collectors.toList());
    }

    /**
     * Same result as getHasPermAccountOrgIds.
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        return getHasPermAccountOrgIds(entityId, appId);
    }

    /**
     * 核算组织可使用的物料
     */
    public static Set<Long> getMaterialByCalOrgId(Set<Long> orgIds) {
        // Runs one query per org, each filtered by the platform's base-data control for
        // bd_material, and returns the union; an empty orgIds gives an empty set.
        Set<Long> materialIds = new HashSet<>(16);
        for (Long orgId : orgIds) {
            QueryServiceHelper.query("bd_material", "id", BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId).toArray())
                    .forEach(material -> materialIds.add(material.getLong("id")));
        }
        return materialIds;
    }

    /**
     * 核算组织的成本核算参数是否启用多工厂
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        // Keyed by org, unlike CostAccountHelper.isEnableMulFactory, which is keyed by cost
        // account. Any matching row gives true.
        return !QueryServiceHelper.query("cad_sysparam", "id", filter.toArray()).isEmpty();
    }
}
