/** Stand-in for the Kingdee Cosmic platform: base-data control (which records an org may use). */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.Conv;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * A base-data record may be used by an org when it has no "createorg", its "createorg" or "useorg" is that org,
 * or its "ctrlstrategy" is "5" (shared by all).
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", usableIds(entityName, Collections.singletonList(orgId), null));
    }

    /** Ids of the entity's records usable by one of the orgs that also pass the filter (null: all). */
    public static List<Object> usableIds(String entityName, Collection<Long> orgIds, QFilter filter) {
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> r : EntityStore.get().records(entityName)) {
            Object create = id(r.get("createorg"));
            Object use = id(r.get("useorg"));
            boolean usable = create == null || "5".equals(Conv.toStr(r.get("ctrlstrategy")));
            for (Long org : orgIds) {
                usable = usable || Conv.eq(org, create) || Conv.eq(org, use);
            }
            if (usable && (filter == null || EntityQuery.matches(filter, p -> EntityQuery.step(r, p)))) {
                ids.add(r.get("id"));
            }
        }
        return ids;
    }

    private static Object id(Object ref) {
        return ref instanceof Map ? ((Map<?, ?>) ref).get("id") : ref;
    }
}
