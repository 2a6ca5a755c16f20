/*
 * Expands a cost center group into the distinct cost center ids on its entry rows.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心组
 * 读取：cad_costcentergroup: id, entryentity.costcenter
 */
public class CostCenterHelper {

    /**
     * 成本中心组包含的成本中心 id
     */
    public static List<Long> getCostCenterByCCGroup(Long costCenterGroupId) {
        // The query returns one row per entry. Ids of 0 are dropped and repeats are removed, so an
        // unknown group id gives an empty list.
        return QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter costcenter",
                new QFilter("id", "=", costCenterGroupId).toArray()).stream()
                .map(group -> group.getLong("costcenter")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }
}
