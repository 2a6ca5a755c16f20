/** Stand-in for the Kingdee Cosmic platform's base-data service IMasterDataStandardService (material groups). */
package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** Standards are records of bd_materialgroupstandard, groups of bd_materialgroup (field "standard" = its standard). */
public class MasterDataStandardService {
    /** Ids of the group standards the orgs may use. */
    public static Set<Long> getGroupStandardByOrgs(String entityName, List<Long> orgIds) {
        Set<Long> ids = new HashSet<Long>();
        for (Object id : BaseDataServiceHelper.usableIds("bd_materialgroupstandard", orgIds, null)) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }

    /** Filter on bd_materialgroup: the groups of the standard that the orgs may use. */
    public static QFilter getGroupByOrgs(String entityName, List<Long> orgIds, Object standardId) {
        return new QFilter("id", "in", BaseDataServiceHelper.usableIds("bd_materialgroup", orgIds,
                new QFilter("standard", "=", standardId)));
    }
}
