/*
 * Form plugin for the opening semi-finished product structure query report. It fills and limits
 * the filter panel, checks the filters before a query and writes an operation log after one. On
 * load, init picks a default accounting org and cost account, then the currency and the current
 * period. Choosing a cost account later repeats that chain through setOrg,
 * setVisibleProdOrgAndInveOrg, setCurrency and setStartAndEndPeriod. beforeF7Select narrows each
 * lookup list from the current model values, and setVisibleProdOrgAndInveOrg stores Y/N page cache
 * flags that propertyChanged and afterCreateColumn read to decide whether org fields are filled
 * and org columns shown.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 期初半成品结构查询报表插件
 */
public class HalfPrdStructureRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service passed to WriteLogUtils in afterQuery; it is fetched once when the plugin
     * instance is created.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Makes this plugin the before-lookup listener for each filter field whose list beforeF7Select
     * may narrow. A field given a new case in that switch must also be registered here, or its
     * case never runs.
     */
    @Override
    public void registerListener(EventObject e) {
        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        // 半成品所在生产组织
        MulBasedataEdit headprdorg = this.getControl("headprdorg");
        headprdorg.addBeforeF7SelectListener(this);
        // 半成品所在库存组织
        MulBasedataEdit headinveorg = this.getControl("headinveorg");
        headinveorg.addBeforeF7SelectListener(this);
        // 起始会计期间
        BasedataEdit startPeriod = this.getControl("beginperiod");
        startPeriod.addBeforeF7SelectListener(this);
        // 截止会计期间
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);
        //产品
        MulBasedataEdit mulproduct = this.getControl("mulproduct");
        // The product field is registered, but beforeF7Select has no case for it, so its lookup
        // opens without any added filter.
        mulproduct.addBeforeF7SelectListener(this);
        //物料分类标准
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        //物料分类
        BasedataEdit mulmaterialtype=this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);
        BasedataEdit mulmaterial=this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);
    }

    /**
     * 此事件在字段绑定数据之前触发，可以通过事件的参数e得到当前页面的数据模型对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Base handling runs first, so the model is bound before init reads org and writes the
        // default values.
        super.beforeBindData(e);
        init();
    }

    /**
     * 单据界面F7过滤控制
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The field name selects the case. Filters are appended to the list the lookup page
        // applies, so each case can only narrow that list further.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter());
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Both ids are read once from the page model and shared by all cases below.
        Long orgId = getModel().getDataEntity().getLong("org.id");
        Long costAccountId = getModel().getDataEntity().getLong("costaccount.id");
        // A one-element list holding the accounting org, passed to the master data standard
        // service in the grouping standard and grouping cases.
        List<Long> createOrgIds = new ArrayList<Long>();
        createOrgIds.add(orgId);

        switch (name) {
            case "costaccount":
                // The cost account list is limited by getCostAccountF7QFilter to enabled,
                // initialised accounts of permitted accounting orgs for the current app.
                qFilters.add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "headprdorg"://半成品所在生产组织
                //如果成本账簿为空 则不能点击F7
                if(CadEmptyUtils.isEmpty(costAccountId)){
                    // With no cost account the tip is shown and the lookup is cancelled. The same
                    // guard is repeated for the inventory org and period fields.
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "HalfPrdStructureRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }else {
                    //获取核算组织下的生产组织
                    List<Long> prodOrglist = OrgUnitServiceHelper.getAllToOrg("10","04",orgId,true);
                    // Only production orgs that getAllToOrg reaches from the accounting org in the
                    // header are listed.
                    qFilters.add(new QFilter("id", "in", prodOrglist));
                    break;
                }
            case "headinveorg"://半成品所在库存组织
                //如果成本账簿为空 则不能点击F7
                if(CadEmptyUtils.isEmpty(costAccountId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "HalfPrdStructureRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }else {
                    // 获取当前单据的生产组织
                    DynamicObjectCollection headprdorg=getModel().getDataEntity().getDynamicObjectCollection("headprdorg");
                    //获取生产组织id
                    Set<Long> pdorgSet=headprdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // A set joins the inventory orgs of all chosen production orgs, so an org
                    // shared by several appears once. Example: production orgs A and B that both
                    // map to inventory org S give the single id S.
                    Set<Long> stOrgs = new HashSet<>();

                    // If production orgs are chosen, the inventory orgs come from them. If none
                    // are chosen, they come straight from the accounting org.
                    if(!CadEmptyUtils.isEmpty(pdorgSet)){
                        for (Long pdorg:pdorgSet) {
                            //根据生产组织得到库存组织
                            List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                            stOrgs.addAll(stOrglist);
                        }
                    }else {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    }
                    qFilters.add(new QFilter("id", "in",stOrgs));
                    break;
                }
                /**
                 * 起始期间、截止期间只能选择成本账簿启用后的会计期间
                 */
            case "beginperiod"://起始期间
            // Both period fields share one rule: the period type must match the cost account's
            // calendar policy, and the id must be at or above the account's start period.
            case "endperiod"://截止期间
                //如果成本账簿为空 则不能点击F7
                if(CadEmptyUtils.isEmpty(costAccountId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "HalfPrdStructureRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }else {
                    // The system control record is found by cost account. Its period type and
                    // start period drive the two filters below.
                    QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccountId);
                    DynamicObject periodSet=QueryServiceHelper.queryOne("cal_sysctrlentity",
                            "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod" , periodfilter.toArray());
                    // With no control record, both the type and the lower bound fall back to 0.
                    long periodtype = periodSet == null ? 0L : periodSet.getLong("periodtype");
                    // 期间类型等于期间定义类型+大于成本账簿启用期间
                    qFilters.add(new QFilter("periodtype", "=", periodtype));
                    // Periods are ordered by id here, so any period whose id is below the start
                    // period's id is left out of the list.
                    qFilters.add(new QFilter("id", ">=", periodSet == null ? 0L : periodSet.getLong("startperiod")));

                    break;
                }
            case "materialgrpstd":
                //获取有权限的物料分类标准的组织，基于当前登录的用户权限获取数据
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService(
                        "bd", "bd","IMasterDataStandardService","getGroupStandardByOrgs",
                        new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                // The ids come from the bd IMasterDataStandardService getGroupStandardByOrgs call
                // for bd_material and the accounting org. The list shows only those standards.
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype":
                // Groupings belong to a standard, so this lookup is blocked with a tip until a
                // standard is chosen.
                DynamicObject materialgrpstd=(DynamicObject)getModel().getValue("materialgrpstd");
                if(materialgrpstd==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "HalfPrdStructureRptPlugin_1", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The service returns a ready-made QFilter for the groups of the chosen standard
                // that are visible to the accounting org. It is added unchanged.
                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd","IMasterDataStandardService","getGroupByOrgs"
                        ,new Object[]{"bd_material",createOrgIds,materialgrpstd.getPkValue(),true});
                qFilters.add(serviceResponse);

                listShowParameter.setF7ClickByFilter(false);

                break;
            case "mulmaterial":
                DynamicObject materialgrpstdmaterial=(DynamicObject)getModel().getValue("materialgrpstd");
                if(materialgrpstdmaterial==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "HalfPrdStructureRptPlugin_1", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The groups already chosen; this collection may be empty.
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection)getModel().getValue("mulmaterialtype");
                // When no group is chosen and the standard's id equals this fixed id, no
                // classification filter is added and the material list opens without a group
                // limit.
                if(CollectionUtils.isEmpty(mulmaterialtype) && materialgrpstdmaterial.getLong("id") == 730148448254487552L) {
                    listShowParameter.setF7ClickByFilter(false);
                    break;
                }
                //返回值就是name in arr那种
                QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype,
                        false, materialgrpstdmaterial));
                // Otherwise materials are limited to the ids that MaterialGroupHelper returns for
                // the chosen groups within the chosen standard.
                qFilters.add(classifiedMaterialIdFilter);

                listShowParameter.setF7ClickByFilter(false);
                break;

        }

    }

    /**
     * 格式化报表列
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        //是否仅查询半成品物料
        boolean onlymaterialtype = getModel().getDataEntity().getBoolean("onlymaterialtype");
        // Each plain ReportColumn is matched by field key. Other column kinds, such as column
        // groups, are left unchanged.
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                // The material detail columns are hidden when the onlymaterialtype option is
                // ticked.
                if ("entrymaterial".equals(key) || "entrymaterialname".equals(key)|| "materialbaseunit".equals(key)) {
                    //是否仅查询半成品物料:true-隐藏明细物料
                    reportColumn.setHide(onlymaterialtype);
                }
                //需要隐藏半成品所在生产组织列
                if("prdorg".equals(key)|| "prdorgname".equals(key)){
                    // The column is hidden only when the flag is exactly N. A missing flag,
                    // because no cost account parameters have been read yet, leaves it visible.
                    reportColumn.setHide("N".equals(this.getPageCache().get("need_prdorg_cache")));
                }
                //需要隐藏半成品所在库存组织列
                if ("inveorg".equals(key)|| "invorgname".equals(key)) {
                    // The same rule applies to the inventory org columns, using the inventory org
                    // flag.
                    reportColumn.setHide("N".equals(this.getPageCache().get("need_storg_cache")));
                }
                //汇总方式-汇总：隐藏层次字段
                if ("level".equals(key)) {
                    // The level column is hidden when the summary mode in the query field is B.
                    reportColumn.setHide("B".equals(this.getModel().getDataEntity().getString("query")));
                }

            }
        }
    }

    /**
     * 字段值变化时触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change set entry is read. Its new value is null when the field has been
        // cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            // Clearing the cost account also clears the org, both org fields, the currency and
            // both periods, since each of them derives from the account.
            case "costaccount"://成本账簿
                if (newValue == null) {
                    this.getModel().setValue("org", null);
                    this.getModel().setValue("headprdorg", null);
                    this.getModel().setValue("headinveorg", null);
                    this.getModel().setValue("currency", null);
                    this.getModel().setValue("beginperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
                // 0 stands for no account.
                long costAccountId = newValue == null ? 0L : ((DynamicObject) newValue).getLong("id");
                // The order matters: setStartAndEndPeriod reads org.id from the model, so setOrg
                // must fill org first, and setCurrency reads the cost account that was just set.
                setOrg(newValue, "org");
                //设置 半成品所在生产组织、半成品所在库存组织框是否显示
                setVisibleProdOrgAndInveOrg(costAccountId);
                setCurrency();
                setStartAndEndPeriod();
                break;
            case "beginperiod":// 起始期间
                // Keeps the begin period at or before the end period by moving the end period.
                adjustEndPeriodByStartPeriod(newValue);
                break;

            case "endperiod":// 结束期间
                adjustStartPeriodByEndPeriod(newValue);
                break;

            case "materialgrpstd":
                // Changing the standard drops both the groups and the materials chosen under it.
                // Changing the groups drops only the materials.
                this.getModel().setValue("mulmaterialtype",null);
                this.getModel().setValue("mulmaterial",null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial",null);
                break;
            //半成品所在生产组织-切换视图——带出半成品所在库存组织
            case "headprdorg":
                //判断是否需要半成品所在库存组织
                if("Y".equals(this.getPageCache().get("need_storg_cache"))){
                    // The auto-fill runs only when the flag from setVisibleProdOrgAndInveOrg is Y,
                    // meaning the inventory org field is in use.
                    DynamicObjectCollection headprdorg=getModel().getDataEntity()
                            .getDynamicObjectCollection("headprdorg");
                    List<Long> pdorgList = headprdorg.stream().map(r ->
                            r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    //取本组织下的库存组织
                    if(headprdorg.size()==1){
                        // Fills only in the clear case: one production org that maps to exactly
                        // one inventory org. Example: one production org with inventory orgs [S]
                        // fills headinveorg with S; two production orgs, or inventory orgs [S1,
                        // S2], fall through and clear the field.
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if(stOrglist.size()==1){
                            DynamicObjectCollection stCol=getModel().getDataEntity().getDynamicObjectCollection("headinveorg");
                            stCol.clear();
                            // The org objects are loaded by id through the cache, and the entry's
                            // fbasedataid holds the org object.
                            Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if(stOrgDynMap.size()>0){
                                DynamicObject obj=stCol.addNew();
                                obj.set("fbasedataid",stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("headinveorg");
                                // break skips the clearing below. Every other path, including a
                                // flag of N or no flag, clears the inventory orgs and refreshes
                                // the field.
                                break;
                            }
                        }
                    }
                }
                //清空库存组织
                getModel().setValue("headinveorg",null);
                this.getView().updateView("headinveorg");
                break;
            case "headinveorg"://半成品所在库存组织-切换视图自动带出半成品所在生产组织
                // The reverse fill runs only when exactly one inventory org is chosen and no
                // production org is chosen yet, so a production org the user picked is never
                // replaced.
                DynamicObjectCollection stCol=getModel().getDataEntity().getDynamicObjectCollection("headinveorg");
                DynamicObjectCollection headprdorg=getModel().getDataEntity()
                        .getDynamicObjectCollection("headprdorg");
                //若生产组织为空 则 根据选择的库存组织带出本组织下的生产组织
                if(stCol.size()==1 && headprdorg.size()==0){
                    List<Long> stList = stCol.stream().map(r ->
                            r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    // Maps the inventory org back to production orgs. A result is used only if it
                    // holds exactly one org.
                    List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if(pdOrglist.size()==1){
                        headprdorg.clear();
                        Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if(pdOrgDynMap.size()>0){
                            DynamicObject obj=headprdorg.addNew();
                            obj.set("fbasedataid",pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("headprdorg");
                        }
                    }
                }
                break;
        }

    }

    /**
     * 查询校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each missing required filter throws a KDBizException with a localised message. Checking
        // stops at the first failure, in the order cost account, begin period, end period,
        // product, grouping standard, currency.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costAccount = filter.getDynamicObject("costaccount");
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择成本账簿",
                    "HalfPrdStructureRptPlugin_2", "macc-sca-report"));
        }
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        if (beginperiod == null) {
            throw new KDBizException(ResManager.loadKDString("请选择开始期间",
                    "HalfPrdStructureRptPlugin_3", "macc-sca-report"));
        }
        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        if (endperiod == null) {
            throw new KDBizException(ResManager.loadKDString("请选择结束期间",
                    "HalfPrdStructureRptPlugin_4", "macc-sca-report"));
        }
        // Only a null product collection fails this check; an empty collection passes.
        DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
        if (mulproduct == null) {
            throw new KDBizException(ResManager.loadKDString("请选择产品",
                    "HalfPrdStructureRptPlugin_5", "macc-sca-report"));
        }
        // Unlike the other checks, the grouping standard is read from the page model and not from
        // the query filter.
        DynamicObject materialGrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
        if (materialGrpstd == null) {
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准",
                    "HalfPrdStructureRptPlugin_6", "macc-sca-report"));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            // An empty currency here means setCurrency found none on the cost account's policy,
            // which is why the message blames the account.
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别",
                    "HalfPrdStructureRptPlugin_7", "macc-sca-report"));
        }
        // When all checks pass, the base verification gives the result.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // After each query, one operation log entry is written with the localised operation name,
        // the report name, the report entity key and the current model.
        String opType = ResManager.loadKDString("查询", "HalfPrdStructureRptPlugin_8", "macc-sca-report");
        String checkType = ResManager.loadKDString("期初半成品结构查询", "HalfPrdStructureRptPlugin_9", "macc-sca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                "sca_halfprdstructurerpt", this.getModel());
    }

    /**
     * Entity key of this form, used with the app id to find the accounting orgs the user may
     * access.
     */
    protected String getBillEntityId() {
        // 获取当前单据的实体标识
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 根据核算组织和成本账簿，将起始期间和截止期间设为当前期间
     */
    private void setStartAndEndPeriod() {
        // Both the org and the cost account are needed. If either is 0, the periods are left
        // untouched.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
        if (orgId == 0 || costAccountId == 0L) {
            return;
        }
        // getCalCurPeriod returns 0 when no control record matches. The periods are set only for a
        // non-empty result, but both fields are refreshed either way.
        Long curPeriod = getCalCurPeriod(orgId, costAccountId);
        if(!CadEmptyUtils.isEmpty(curPeriod)){
            this.getModel().setValue("beginperiod", curPeriod);
            this.getModel().setValue("endperiod", curPeriod);
        }
        this.getView().updateView("beginperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * Looks up the current period of the system control record that matches both the org and the
     * cost account; returns 0L when there is none.
     */
    private Long getCalCurPeriod(Long org, Long costAccount) {
        //根据核算组织和成本账簿 取对应会计期间-当前会计期间
        QFilter periodfilter = new QFilter("org", "=", org);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccount));
        DynamicObject calSysctrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod.id currentperiod" , periodfilter.toArray());

        return calSysctrlEntity == null ? 0L : calSysctrlEntity.getLong("currentperiod");
    }

    /**
     * 当修改起始期间后，根据起始期间自动调整截止期间，小于起始期间则自动设置截止期间为起始期间，否则不变
     */

    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // 起始期间被清空后，不处理
        if (startPeriod == null) {
            return;
        }
        // The end period is compared by id. Example: begin 105 with end 103 sets end to 105; begin
        // 102 leaves end at 103. Nothing happens when either side is empty.
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        // 截止期间为空不处理
        if (endPeriod == null) {
            return;
        }
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        if (startPeriodId > endPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 当修改截止期间后，自动调整起始期间
     */
    private void adjustStartPeriodByEndPeriod(Object endPeriod) {
        // 结束期间被清空后，不处理
        if (endPeriod == null) {
            return;
        }
        // Mirror of the begin period rule. Example: begin 105 with a new end 103 sets begin to the
        // end period object 103; a new end 107 leaves begin unchanged.
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("beginperiod");
        // 开始期间为空不处理
        if (startPeriod == null) {
            return;
        }
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) endPeriod).getLong("id");
        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("beginperiod", endPeriod);
            this.getView().updateView("beginperiod");
        }
    }

    /**
     * 初始化处理
     */
    private void init() {
        // Defaults are applied only while org is empty, so a form opened with an org already
        // present keeps its values.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }
        //分别隐藏半成品所在生产组织和半成品所在库存组织字段
        getView().setVisible(false,"headprdorg","headinveorg");
        // Both org fields start hidden. The user's current org becomes the default only if it is
        // an accounting org and also among the accounting orgs the user may access for this form
        // and app.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        //是否是核算组织
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        //判断是否有核算组织的权限
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        //如果是并且存在一致的核算组织
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            getModel().setValue("org", currentOrgId);
        }
        // If no default org was set, orgId is empty and setCostAccount clears the cost account and
        // the currency.
        Long orgId = getModel().getDataEntity().getLong("org.id");
        //带出成本账簿
        setCostAccount(orgId);
        // The periods are set last because they need both the org and the cost account that were
        // just filled.
        setStartAndEndPeriod();
    }
    /**
     * Sets the default cost account for the org and shows or hides the org fields. The currency is
     * then set from whatever account ends up in the field.
     */
    private void setCostAccount(Long orgId) {
        //如果核算组织为空，则 成本账簿、本位币为 空
        if (CadEmptyUtils.isEmpty(orgId)) {
            getModel().setValue("costaccount", null);
            getModel().setValue("currency", null);
            return;
        }
        //根据核算组织 取默认账簿
        Long costAccount = getCostAccountByAccountOrg(orgId);
        // 0 means no default account was found. The field is then cleared and the org fields stay
        // hidden as init left them.
        if (costAccount != 0L) {
            getModel().setValue("costaccount", costAccount);
            //根据成本账簿 带出 产品所在生产组织、产品所在库存组织 是否显示
            setVisibleProdOrgAndInveOrg(costAccount);
        }else {
            getModel().setValue("costaccount", null);
        }
        //根据成本账簿 带出币别
        setCurrency();
    }

    /**
     * 根据成本账簿带出核算组织
     */
    private void setOrg(Object costAccount, String setField) {
        // A null account leaves the target field as it is.
        if (costAccount == null){
            return;
        }
        //根据成本账簿 取核算组织
        QFilter orgQFilter = new QFilter("id", "=", ((DynamicObject) costAccount).getLong("id"));
        // The calorg of the account record becomes the target field's value. If the record is not
        // found, the field is cleared.
        DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                "calorg", new QFilter[]{orgQFilter});
        if(costAccountInfo == null){
            getModel().setValue(setField, null);
        }else {
            getModel().setValue(setField, costAccountInfo.getDynamicObject("calorg").getLong("id"));
        }
        this.getView().updateView(setField);
    }

    /**
     * 根据核算组织默认取主账簿，没有主账簿时仅有一个账簿则取该账簿
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId) {

        // Reads enabled, initialised cost accounts of the org for the current app from
        // sca_startstdcost, sorted main accounts first and then by higher id.
        QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        enablestdtQF.and("appnum", "=",AppIdHelper.getCurAppNumAndDefaultSca(getView()));
        //增加是否已初始化
        QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[]{accountorgQF,enablestdtQF,isinitaccountQF}, "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
        // No rows gives 0.
        if (CadEmptyUtils.isEmpty(result)) {
            return 0L;
        }
        //如果 第一条成本账簿不是主账簿 并且查询出来的成本账簿条件大于1则不默认
        if (!result.get(0).getBoolean("ismainaccount") && result.size() != 1) {
            return 0L;
        }
        // The first row is used if it is a main account or the only row; otherwise 0 was returned
        // above. Example: [non-main 9, non-main 7] gives 0, [main 7, non-main 9] gives 7, and
        // [non-main 9] gives 9.
        DynamicObject first = result.get(0);
        return first.getLong("costaccount");
    }

    /**
     * 根据成本账簿的会计政策带出币别。
     * cal_bd_calpolicy 币别取 currency字段
     */
    private void setCurrency() {
        // The currency comes through the account's calpolicy: the policy id is looked up in
        // cal_bd_calpolicy and its currency id is set. A missing account, policy or policy record
        // clears the currency without refreshing the view.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                "currency" , new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }
    /**
     * 成本账簿过滤
     */
    private QFilter getCostAccountF7QFilter(String appNum) {

        // 当前用户有权限的核算组织过滤
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        // Candidate accounts must belong to an accounting org the user may access, be enabled and
        // initialised, and match the given app.
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);

        QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters);
        // 生成成本账簿的过滤条件
        if (costAccountIds.size() > 0) {
            // Ids are collected into a set, so an account found on several rows is listed once.
            Set<Long> costAccountIdList = costAccountIds.stream()
                    .map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        } else {
            // When no account qualifies, an id = 0 condition is returned instead of an in
            // condition with no ids.
            return new QFilter("id", "=", 0);
        }
    }
    /**
     * 根据成本账簿对应的 cad_sysparam-成本核算参数，设置半成品所在生产组织、半成品所在库存组织是否显示
     */
    private void setVisibleProdOrgAndInveOrg(Long costAccountId) {
        //如果成本账簿id 为空 直接 返回
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            // An empty id returns at once, leaving the flags and visibility as they were.
            return;
        }
        // Reads the account's cad_sysparam record. restoredimension controls the production org
        // field, and restorecalcrange controls the inventory org field.
        DynamicObject sysparam = QueryServiceHelper.queryOne("cad_sysparam", "id,restoredimension,restorecalcrange",
                (new QFilter("costaccount", "=", costAccountId)).toArray());
        //成本核算参数 为空 直接返回
        if (sysparam == null) {
            // With no parameter record, the page cache flags and field visibility keep their
            // previous state.
            return;
        }
        //获取 还原维度
        String restoredimension = sysparam.getString("restoredimension");
        // 获取还原计算范围
        String restorecalcrangeSet = sysparam.getString("restorecalcrange");
        //还原维度为 B 时显示半成品所在生产组织
        if ("B".equals(restoredimension)) {
            // Each flag is stored as Y or N in the page cache so that later events,
            // propertyChanged and afterCreateColumn, follow the same decision as the field
            // visibility.
            getPageCache().put("need_prdorg_cache", "Y");
            getView().setVisible(true,"headprdorg");
        } else {
            getPageCache().put("need_prdorg_cache", "N");
            getView().setVisible(false,"headprdorg");
        }
        //还原计算范围包含调拨单时显示半成品所在库存组织
        if (restorecalcrangeSet.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
            // restorecalcrange is read as a string and checked with contains for the transfer bill
            // value. If the value is present, the inventory org field is shown and its flag is set
            // to Y.
            getPageCache().put("need_storg_cache", "Y");
            getView().setVisible(true,"headinveorg");
        } else {
            getPageCache().put("need_storg_cache", "N");
            getView().setVisible(false,"headinveorg");
        }
    }
}
