/*
 * Builds the material filter for the F7 picker from the base-data control of several orgs.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料 F7 的基础资料控制过滤
 */
public class MatBaseDataFilterHelper {

    /**
     * 任一组织可使用的物料
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            // ORs together each org's base-data control filter, so a material usable by any one
            // org matches.
            filter = filter == null ? orgFilter : filter.or(orgFilter);
        }
        // With an empty org list, it falls back to an id-in filter on that empty list, which
        // matches no material.
        return filter == null ? new QFilter("id", "in", orgIds) : filter;
    }
}
