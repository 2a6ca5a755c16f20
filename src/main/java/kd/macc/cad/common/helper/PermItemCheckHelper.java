/*
 * Tells whether the current user holds a permission item on a form for one org.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;

/**
 * 权限项校验（权限数据见 PermissionHelper）
 */
public class PermItemCheckHelper {

    /**
     * 当前用户在组织上是否有表单的该权限项
     */
    public static boolean isPerm(String entityId, String permItemId, String appId, Long orgId) {
        List<Long> orgIds = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), entityId, permItemId);
        // null means every org is permitted. appId is not used.
        return orgIds == null || orgIds.contains(orgId);
    }
}
