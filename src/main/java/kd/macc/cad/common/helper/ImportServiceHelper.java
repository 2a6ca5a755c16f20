/*
 * Narrows the production orgs linked to an accounting org down to those the current user may view
 * on a form.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织下用户有权的生产组织（权限数据见 PermissionHelper，组织关系由组织服务给出）
 */
public class ImportServiceHelper {

    /**
     * 核算组织委托的生产组织中当前用户在表单上有查看权的（权限数据不限组织时即全部）
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appNum) {
        // The result is copied into a mutable list because retainAll below changes it. The two
        // code arguments are passed to the org service as they stand.
        List<Long> prodOrgIds = new ArrayList<>(OrgUnitServiceHelper.getAllToOrg("10", "04", accountOrgId, true));
        List<Long> permOrgIds = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), entityId,
                PermissionHelper.PERMITEM_VIEW);
        // null means the permission covers all orgs, so the list is left whole. An empty list
        // instead leaves no production orgs.
        if (permOrgIds != null) {
            prodOrgIds.retainAll(permOrgIds);
        }
        return prodOrgIds;
    }
}
