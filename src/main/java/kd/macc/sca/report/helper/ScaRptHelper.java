/*
 * Builds the select-field strings and QFilter arrays used to query cost-report sources: production
 * orders, material allocation (tagged 'TL'), completion output ('WG'), resource absorption ('BG'),
 * cost change ('GX') and finish difference ('GB'). Each field method returns one comma-separated
 * list of "source as alias" expressions. Constant literals stand in for columns a bill lacks, so
 * its rows reuse aliases such as tradetype, tradebillno, amount and difftype. Each filter method
 * reads the report FilterInfo and turns the period, organization, cost account, production order
 * numbers and materials into conditions on that bill's own field paths. No state is held, and
 * every member is static.
 */
package kd.macc.sca.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ScaRptHelper {

    /**
     * Header and treeentryentity columns are built in separate joiners; merge appends the entry
     * list after a comma, giving one flat field list.
     */
    public static String getManuFactureFields(){
        StringJoiner headField = new StringJoiner(",");
        // The header billno is exported as manubill, the same alias the trade-bill lists below
        // give to their production order number.
        headField.add("org as prodorg");//生产组织
        headField.add("billno as manubill");//生产订单单号
        headField.add("transactiontype as transactiontype");//业务类型
        headField.add("billstatus as billstatus");//单据状态
        StringJoiner entryField = new StringJoiner(",");
        entryField.add("treeentryentity.seq as manuentryseq");//生产订单单据行号
        entryField.add("treeentryentity.material as material");//产品名称
        entryField.add("treeentryentity.unit as unit");//单位
        entryField.add("treeentryentity.qty as qty");//计划投料数量
        entryField.add("treeentryentity.planstatus as planstatus");//计划状态
        entryField.add("treeentryentity.taskstatus as entrytaskstatus");//执行状态
        entryField.add("treeentryentity.bizstatus as bizstatus");//业务状态
        entryField.add("treeentryentity.stockqty as inbillqty");//其中入库数量
        // Remaining quantity is computed in the query: planned 100 with 60 stocked gives 40.
        entryField.add("treeentryentity.qty - treeentryentity.stockqty as surplusqty");//剩余未完工数量
        entryField.add("treeentryentity.beginbookdate as transmittime");//下达日期
        entryField.add("treeentryentity.startworktime as startworktime");//实际开始时间
        entryField.add("treeentryentity.endworktime as endworktime");//实际完工时间
        entryField.add("treeentryentity.closetime as closetime");//关闭时间
        return headField.merge(entryField).toString();
    }

    public static String getMatAllocFields(){
        StringJoiner headField = new StringJoiner(",");
        // The literal 'TL' marks every returned row as a material allocation. The placeholders
        // below (empty apply bill number, zero resource and costs, empty diff type) fill aliases
        // this bill has no source for.
        headField.add("'TL' as tradetype");//业务类型
        headField.add("'' as applybillno");//调拨申请单号
        headField.add("billno as tradebillno");//业务单号
        headField.add("bizdate as bookdate");//业务日期
        headField.add("material as trademateriel");//成品编码
        headField.add("0 as resource");//资源
        headField.add("0 as productcost");//产品当前成本
        headField.add("0 as updatedcost");//产品更新后成本
        headField.add("'' as difftype");//差异类型
        headField.add("useqty as tradeqty");//数量
        headField.add("unit as tradebaseunit");//单位
        StringJoiner entryField = new StringJoiner(",");
        entryField.add("entryentity.subentryentity.subelement as subelement");//材料成本要素
        entryField.add("entryentity.subentryentity.standardamt as amount");//调拨金额
        // The production order number and row come from the costobejctentry sub-entry and are
        // exported as manubill and manuentryseq, the aliases getManuFactureFields also produces.
        entryField.add("entryentity.costobejctentry.srcbillnumber as manubill");//生产工单
        entryField.add("entryentity.costobejctentry.srcbillrow as manuentryseq");//成品行号
        return headField.merge(entryField).toString();
    }

    /**
     * Completion output header fields plus a standard price for each subelement from entrycost.
     * Unlike the allocation list, it selects a price instead of an amount and has no production
     * order columns.
     */
    public static String getFactnedOutPutEntryCostFields() {
        StringJoiner headField = new StringJoiner(",");
        headField.add("'WG' as tradetype");//业务类型
        headField.add("billno as tradebillno");//业务单号
        headField.add("bizdate as bookdate");//业务日期
        headField.add("material as trademateriel");//成品编码
        headField.add("completeqty as tradeqty");//数量
        headField.add("baseunit as tradebaseunit");//单位
        headField.add("0 as resource");//资源
        headField.add("0 as productcost");//产品当前成本
        headField.add("0 as updatedcost");//产品更新后成本
        headField.add("'' as difftype");//差异类型
        StringJoiner entryField = new StringJoiner(",");
        entryField.add("entrycost.subelement as subelement");//材料成本要素
        entryField.add("entrycost.stdprice as stdprice");//标准单价
        return headField.merge(entryField).toString();
    }

    /**
     * Entry-level columns of the completion bills, identified by tradebillno, supplying the
     * quantity and the production order number and row for each entry, which the cost list above
     * lacks.
     */
    public static String getFactnedOutPutEntryentityFields() {
        StringJoiner headField = new StringJoiner(",");
        headField.add("billno as tradebillno");//业务单号
        StringJoiner entryField = new StringJoiner(",");
        entryField.add("entryentity.qty as qty");//数量
        entryField.add("entryentity.costobject.srcbillnumber as manubill");//生产工单
        entryField.add("entryentity.costobject.srcbillrow as manuentryseq");//成品行号
        return headField.merge(entryField).toString();
    }

    /**
     * Unlike the other filter builders, this one limits bizdate to the period's begin and end
     * dates, adding each bound only when it is present. Org is optional, and there is no cost
     * account condition.
     */
    public static List<QFilter> getFactnedOutPutFilters(FilterInfo filterInfo){
        List<QFilter> filters = new ArrayList<>();
        //会计期间
        DynamicObject period = filterInfo.getDynamicObject("period");
        if (period != null) {
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            if (begindate != null) {
                // Both bounds are inclusive, so bills dated on the first or last day of the period
                // match.
                filters.add(new QFilter("bizdate", ">=", begindate));
            }
            if (enddate != null) {
                filters.add(new QFilter("bizdate", "<=", enddate));
            }
        }
        //账表组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null) {
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        //物料
        DynamicObjectCollection querymaterial = filterInfo.getDynamicObjectCollection("querymaterial");
        // A null or empty material selection adds no condition, so all materials pass rather than
        // none.
        if (querymaterial != null && querymaterial.size()>0) {
            filters.add(new QFilter("material", "in", querymaterial.stream().map(dynamicObject ->
                    dynamicObject.getPkValue()).collect(Collectors.toList())));
        }
        return filters;
    }

    /**
     * Period and cost account are optional here and matched by primary key; there is no
     * organization condition.
     */
    public static List<QFilter> getMatAllocFilters(FilterInfo param){
        List<QFilter> filters = new ArrayList<>();
        //会计期间
        DynamicObject period = param.getDynamicObject("period");
        if (period != null) {
            filters.add(new QFilter("period", "=", period.getPkValue()));
        }
        //成本账簿
        DynamicObject costAccount = param.getDynamicObject("costaccount");
        if (costAccount != null) {
            filters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        }
        //生产工单号
        String pombillno = param.getString("pombillno");
        if (StringUtils.isNotEmpty(pombillno)) {
            // Order numbers are entered separated by semicolons: 'MO1;MO2' becomes an in-list of
            // MO1 and MO2. String.split drops trailing empty pieces, so 'MO1;' gives just MO1.
            filters.add(new QFilter("entryentity.costobejctentry.srcbillnumber", "in", pombillno.split(";")));
        }
        //物料
        DynamicObjectCollection querymaterial = param.getDynamicObjectCollection("querymaterial");
        if (querymaterial != null && querymaterial.size()>0) {
            filters.add(new QFilter("entryentity.costobejctentry.material", "in", querymaterial.stream().map(dynamicObject ->
                    dynamicObject.getPkValue()).collect(Collectors.toList())));
        }
        return filters;
    }

    /**
     * Organization, period and cost account must all be present, because getPkValue is called on
     * each without a null check; the order number and material conditions stay optional.
     */
    public static QFilter[] getResAbsorbBillFilters(FilterInfo param){
        List<QFilter> filters = new ArrayList<>();
        //核算组织
        DynamicObject org = param.getDynamicObject("org");
        filters.add(new QFilter("org", "=", org.getPkValue()));
        //会计期间
        DynamicObject period = param.getDynamicObject("period");
        filters.add(new QFilter("period", "=", period.getPkValue()));
        //成本账簿
        DynamicObject costaccount = param.getDynamicObject("costaccount");
        filters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        //生产工单号
        String pombillno = param.getString("pombillno");
        if (StringUtils.isNotEmpty(pombillno)) {
            filters.add(new QFilter("costobject.srcbillnumber", "in", pombillno.split(";")));
        }
        //物料
        DynamicObjectCollection querymaterial = param.getDynamicObjectCollection("querymaterial");
        if (querymaterial != null && querymaterial.size()>0) {
            filters.add(new QFilter("costobject.material", "in", querymaterial.stream().map(dynamicObject ->
                    dynamicObject.getPkValue()).collect(Collectors.toList())));
        }
        // Returned as an array rather than a list, unlike the two filter builders above.
        return filters.toArray(new QFilter[filters.size()]);
    }

    /**
     * Resource absorption rows: quantity, amount and subelement come from each entryentity row,
     * while product material and unit are zero placeholders.
     */
    public static String getResAbsorbBillFields(){
        StringJoiner fields = new StringJoiner(",");
        fields.add("'BG' as tradetype");//业务类型
        fields.add("costobject.srcbillnumber as manubill");//生产工单号
        fields.add("costobject.srcbillrow as manuentryseq");//行号
        fields.add("billno as tradebillno");//业务单号
        fields.add("bizdate as bookdate");//业务日期
        fields.add("0 as trademateriel");//成品编码
        fields.add("resource as resource");//资源
        fields.add("entryentity.qty as tradeqty");//数量
        fields.add("0 as tradebaseunit");//单位
        fields.add("entryentity.subelement as subelement");//成本要素
        fields.add("entryentity.amount as amount");//金额
        fields.add("0 as productcost");//产品当前成本
        fields.add("0 as updatedcost");//产品更新后成本
        fields.add("'' as difftype");//差异类型
        fields.add("'' as applybillno");//调拨申请单号
        return fields.toString();
    }

    /**
     * Requires the same organization, period and cost account as the absorption filter, but every
     * path goes through productentry, and the cost account field is costaccountbook.
     */
    public static QFilter[] getCosChangeBillFilters(FilterInfo param){
        List<QFilter> filters = new ArrayList<>();
        //核算组织
        DynamicObject org = param.getDynamicObject("org");
        filters.add(new QFilter("productentry.org", "=", org.getPkValue()));
        //会计期间
        DynamicObject period = param.getDynamicObject("period");
        filters.add(new QFilter("productentry.period", "=", period.getPkValue()));
        //成本账簿
        DynamicObject costaccount = param.getDynamicObject("costaccount");
        filters.add(new QFilter("productentry.costaccountbook", "=", costaccount.getPkValue()));
        //生产工单号
        String pombillno = param.getString("pombillno");
        if (StringUtils.isNotEmpty(pombillno)) {
            filters.add(new QFilter("productentry.costobject.srcbillnumber", "in", pombillno.split(";")));
        }
        //物料
        DynamicObjectCollection querymaterial = param.getDynamicObjectCollection("querymaterial");
        if (querymaterial != null && querymaterial.size()>0) {
            filters.add(new QFilter("productentry.costobject.material", "in", querymaterial.stream().map(dynamicObject ->
                    dynamicObject.getPkValue()).collect(Collectors.toList())));
        }
        // Keeps only entries with a nonzero cost change. Any negative difference passes, but
        // positive ones must exceed 0.000001, so 0.0000005 is dropped while -0.0000005 is kept.
        filters.add(new QFilter("productentry.updatediff", "<", 0).or(new QFilter("productentry.updatediff", ">", 0.000001)));
        return filters.toArray(new QFilter[filters.size()]);
    }

    /**
     * Cost change rows tagged 'GX', with the bill id included alongside the shared aliases and no
     * applybillno column.
     */
    public static String getCosChangeBillFields(){
        StringJoiner fields = new StringJoiner(",");
        fields.add("id as id");
        fields.add("'GX' as tradetype");//业务类型
        fields.add("productentry.costobject.srcbillnumber as manubill");//生产工单号
        fields.add("productentry.costobject.srcbillrow as manuentryseq");//生产工单行号
        fields.add("billno as tradebillno");//业务单号
        fields.add("effecttime as bookdate");//业务日期
        fields.add("productentry.prosubmaterial as trademateriel");//成品编码
        fields.add("productentry.resource as resource");//资源
        fields.add("0 as tradeqty");//数量
        fields.add("0 as tradebaseunit");//单位
        fields.add("productentry.procsubelement as subelement");//成本要素
        // updatediff is exported as amount so it lines up with the amount column of the other
        // trade lists.
        fields.add("productentry.updatediff as amount");//差额
        fields.add("productentry.productcost as productcost");//产品当前成本
        fields.add("productentry.updatedcost as updatedcost");//产品更新后成本
        fields.add("'' as difftype");//差异类型
        return fields.toString();
    }

    /**
     * Extends the cost change columns with a deviation percentage, cost center and cost object.
     */
    public static String getUpdateDiffCosChangeFields(){
        StringJoiner fields = new StringJoiner(",");
        fields.add("'GX' as tradetype");//业务类型
        fields.add("productentry.costobject.srcbillnumber as manubill");//生产工单号
        fields.add("productentry.costobject.srcbillrow as manuentryseq");//生产工单行号
        fields.add("billno as tradebillno");//业务单号
        fields.add("effecttime as bookdate");//业务日期
        fields.add("productentry.prosubmaterial as trademateriel");//成品编码
        fields.add("productentry.resource as resource");//资源
        fields.add("0 as tradeqty");//数量
        fields.add("0 as tradebaseunit");//单位
        fields.add("productentry.procsubelement as subelement");//成本要素
        fields.add("productentry.updatediff as amount");//差额
        fields.add("productentry.productcost as productcost");//产品当前成本
        fields.add("productentry.updatedcost as updatedcost");//产品更新后成本
        // Deviation is the difference as a percentage of current cost; a difference of 10 on a
        // cost of 200 gives 5. A zero current cost yields 0 instead of dividing by zero.
        fields.add("case when productentry.productcost=0 then 0 else (productentry.updatediff / productentry.productcost)*100 end as deviation");//偏差率
        fields.add("productentry.costcenter as costcenter");//成本中心
        fields.add("productentry.costobject as costobject");//成本对象
        fields.add("id as id");//单据ID
        return fields.toString();
    }

    /**
     * Same conditions as getResAbsorbBillFilters, applied to the finish difference bill:
     * organization, period and cost account are required, and order numbers and materials are
     * optional.
     */
    public static QFilter[] getFinishDiffBillFilters(FilterInfo param){
        List<QFilter> filters = new ArrayList<>();
        //核算组织
        DynamicObject org = param.getDynamicObject("org");
        filters.add(new QFilter("org", "=", org.getPkValue()));
        //会计期间
        DynamicObject period = param.getDynamicObject("period");
        filters.add(new QFilter("period", "=", period.getPkValue()));
        //成本账簿
        DynamicObject costaccount = param.getDynamicObject("costaccount");
        filters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        //生产工单号
        String pombillno = param.getString("pombillno");
        if (StringUtils.isNotEmpty(pombillno)) {
            filters.add(new QFilter("costobject.srcbillnumber", "in", pombillno.split(";")));
        }
        //物料
        DynamicObjectCollection querymaterial = param.getDynamicObjectCollection("querymaterial");
        if (querymaterial != null && querymaterial.size()>0) {
            filters.add(new QFilter("costobject.material", "in", querymaterial.stream().map(dynamicObject ->
                    dynamicObject.getPkValue()).collect(Collectors.toList())));
        }
        return filters.toArray(new QFilter[filters.size()]);
    }

    /**
     * Finish difference rows tagged 'GB' are dated by audit date rather than business date, and
     * this is the only list that takes difftype from the data.
     */
    public static String getFinishDiffBillFields(){
        StringJoiner fields = new StringJoiner(",");
        fields.add("'GB' as tradetype");//业务类型
        fields.add("costobject.srcbillnumber as manubill");//生产工单号
        fields.add("costobject.srcbillrow as manuentryseq");//行号
        fields.add("billno as tradebillno");//业务单号
        fields.add("auditdate as bookdate");//业务日期
        fields.add("0 as trademateriel");//成品编码
        fields.add("0 as resource");//资源
        fields.add("0 as tradeqty");//数量
        fields.add("0 as tradebaseunit");//单位
        fields.add("entryentity.subelement as subelement");//成本要素
        fields.add("entryentity.amount as amount");//差额
        fields.add("0 as productcost");//产品当前成本
        fields.add("0 as updatedcost");//产品更新后成本
        fields.add("entryentity.difftype as difftype");//差异类型
        fields.add("'' as applybillno");//调拨申请单号
        return fields.toString();
    }
}
