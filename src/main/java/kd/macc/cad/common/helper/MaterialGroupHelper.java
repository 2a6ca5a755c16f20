/*
 * Resolves which materials fall under chosen material groups within a grouping standard, either as
 * a set of material ids or as a DataSet carrying group details. Both public paths build the same
 * filters in getDetailFilters, which expands each chosen group to its descendants unless
 * excludeChildren is set. Descendants are found by long-number prefix, using a separator that
 * getLongNumberDLM infers from existing group rows. The three-argument overloads treat groups as
 * multi-select rows whose group sits in fbasedataid.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料分类：分类标准下物料所属的分类
 * 读取：bd_materialgroupdetail: material, group, standard；
 * bd_materialgroup: id, number, name, longnumber, standard, parent.longnumber
 * 分类集合的元素：来自过滤条件（isFromFilterInfo）时就是分类本身，来自界面多选字段时分类在 fbasedataid 上
 */
public class MaterialGroupHelper {

    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean excludeChildren, DynamicObject groupStd) {
        return getClassifiedMaterialId(groups, excludeChildren, groupStd, false);
    }

    /**
     * 分类标准下属于所选分类（含下级分类）的物料；未选分类时为该标准下已分类的全部物料
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean excludeChildren, DynamicObject groupStd,
                                                    boolean isFromFilterInfo) {
        // With neither a standard nor groups, no filter applies and the material of every detail
        // row is returned. Duplicates collapse in the set.
        return QueryServiceHelper.query("bd_materialgroupdetail", "material",
                getDetailFilters(groups, excludeChildren, groupStd, isFromFilterInfo)).stream()
                .map(detail -> detail.getLong("material")).collect(Collectors.toSet());
    }

    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean excludeChildren, DynamicObject groupStd) {
        return getClassifiedMaterialDataSet(groups, excludeChildren, groupStd, false);
    }

    /**
     * 物料及其分类：material, materialgroup, materialgroupnumber, materialgroupname, longnumber
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean excludeChildren, DynamicObject groupStd,
                                                       boolean isFromFilterInfo) {
        // The algo key is this class name, and the rows come in no set order. A material in
        // several matching groups appears once per group.
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material,group materialgroup,group.number materialgroupnumber,group.name materialgroupname,group.longnumber longnumber",
                getDetailFilters(groups, excludeChildren, groupStd, isFromFilterInfo), null);
    }

    /**
     * 分类长编码的分隔符：由分类的长编码 = 上级长编码 + 分隔符 + 编码 得出
     */
    public static String getLongNumberDLM() {
        // Scans every group with no filter and returns at the first one whose long number is
        // parent long number + separator + number. For example, parent 01, number 0101 and long
        // number 01.0101 give ".".
        for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "number,longnumber,parent.longnumber parentlongnumber", new QFilter[0])) {
            String longNumber = group.getString("longnumber");
            String parentLongNumber = group.getString("parentlongnumber");
            String number = group.getString("number");
            // The length test ensures the separator is non-empty and that parent and number do not
            // overlap. Top-level groups have no parent long number and are skipped.
            if (!CadEmptyUtils.isEmpty(parentLongNumber) && longNumber != null && longNumber.startsWith(parentLongNumber)
                    && longNumber.endsWith(number) && longNumber.length() > parentLongNumber.length() + number.length()) {
                return longNumber.substring(parentLongNumber.length(), longNumber.length() - number.length());
            }
        }
        // Used when no group yields a separator, for example when only top-level groups exist.
        return "!";
    }

    private static QFilter[] getDetailFilters(DynamicObjectCollection groups, boolean excludeChildren, DynamicObject groupStd,
                                              boolean isFromFilterInfo) {
        // At most two filters, for standard and group; the array is empty when neither is given.
        List<QFilter> filters = new ArrayList<>(2);
        if (groupStd != null) {
            filters.add(new QFilter("standard", "=", groupStd.getLong("id")));
        }
        if (!CadEmptyUtils.isEmpty(groups)) {
            // Collecting into a Set removes duplicate selections.
            Set<Long> groupIds = groups.stream()
                    .map(group -> (isFromFilterInfo ? group : group.getDynamicObject("fbasedataid")).getLong("id"))
                    .collect(Collectors.toSet());
            // excludeChildren keeps only the chosen groups; otherwise their descendants are added.
            filters.add(new QFilter("group", "in", excludeChildren ? groupIds : getGroupIdsWithChildren(groupIds)));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Returns the chosen ids plus every group whose long number begins with a chosen long number
     * followed by the separator. For example, chosen 01 with separator "." adds 01.02 and 01.02.03
     * but not 010.
     */
    private static Set<Long> getGroupIdsWithChildren(Set<Long> groupIds) {
        String dlm = getLongNumberDLM();
        Set<String> longNumbers = QueryServiceHelper.query("bd_materialgroup", "longnumber", new QFilter("id", "in", groupIds).toArray())
                .stream().map(group -> group.getString("longnumber")).collect(Collectors.toSet());
        // Starting from the chosen ids keeps them even when their own long numbers are missing.
        Set<Long> ids = new HashSet<>(groupIds);
        for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id,longnumber", new QFilter[0])) {
            String longNumber = group.getString("longnumber");
            // Appending the separator stops a group that only shares leading characters, such as
            // 010 under 01, from matching.
            if (longNumber != null && longNumbers.stream().anyMatch(parent -> longNumber.startsWith(parent + dlm))) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }
}
