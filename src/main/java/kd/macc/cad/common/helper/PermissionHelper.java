/*
 * Reads the perm_userorg rows for a user and permission item, and reduces them to the org ids that
 * the grant covers for one form.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang.StringUtils;

/**
 * 用户的组织功能权限
 * 读取：perm_userorg: user, org（空：全部组织）, entity（表单标识，空：全部表单）,
 * permitem（权限项 id：47150e89000000ac 查看，4730fc9f000004ae 引出）
 */
public class PermissionHelper {

    /**
     * The view permission item id, used by OrgHelper and ImportServiceHelper.
     */
    static final String PERMITEM_VIEW = "47150e89000000ac";

    /**
     * 用户在表单上有该权限项的组织 id；有全部组织的权限时为 null
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityId, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and(new QFilter("permitem", "=", permItemId));
        List<Long> orgIds = new ArrayList<>(16);
        for (DynamicObject perm : QueryServiceHelper.query("perm_userorg", "org,entity", filter.toArray())) {
            String entity = perm.getString("entity");
            // A row for a different form is skipped; a row with no form applies to all forms.
            if (StringUtils.isNotEmpty(entity) && !entity.equals(entityId)) {
                continue;
            }
            // An org of 0 marks a grant over all orgs, so null is returned at once and later rows
            // are not read.
            if (perm.getLong("org") == 0L) {
                return null;
            }
            orgIds.add(perm.getLong("org"));
        }
        // Empty when no row applies, meaning no org at all. Repeated org ids are kept as they
        // come.
        return orgIds;
    }
}
