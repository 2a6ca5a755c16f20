/*
 * Drives the filter panel of an actual cost restoration report. When the form binds, it fills in a
 * default cost center, cost account book, currency and period. It narrows each F7 selection list
 * to records that match the choices already made, and keeps dependent fields in step when a choice
 * changes. Choosing books runs three consistency checks (currency, period type, restore
 * dimension), and each can roll the choice back. The restore-dimension check also decides whether
 * production and storage org fields are shown, recording this in the page cache keys
 * need_prdorg_cache and need_storg_cache, which the prdorgf change handler reads later. Before a
 * query, verifyQuery rejects incomplete filters and packs the filter values into a
 * CostRedLevelParam; afterQuery writes an operation log.
 */
package kd.macc.sca.report.cost;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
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
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * @Description 实际成本还原（分级查询）报表插件
 */
public class CostReductionLevelRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Looked up once per plugin instance and used only by afterQuery to write the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener for each filter control below. A field gets a
        // list filter only when its key matches a case in beforeF7Select; orgf has no case there,
        // so this class adds no filter to its list.
        MulBasedataEdit org = this.getControl("orgf");
        org.addBeforeF7SelectListener(this);
        MulBasedataEdit costaccount = this.getControl("costaccountf");
        costaccount.addBeforeF7SelectListener(this);
        MulBasedataEdit prdorg = this.getControl("prdorgf");
        prdorg.addBeforeF7SelectListener(this);
        MulBasedataEdit storageorgunit = this.getControl("storageorgunitf");
        storageorgunit.addBeforeF7SelectListener(this);
        MulBasedataEdit period = this.getControl("mulperiodf");
        period.addBeforeF7SelectListener(this);
        // materialgrpstd is a single-select BasedataEdit, unlike the other multi-select fields, so
        // elsewhere its value is read as one DynamicObject.
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtypef");
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = this.getControl("mulmaterialf");
        mulmaterial.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = this.getControl("mulproductf");
        mulproduct.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filterInfo = queryParam.getFilter();
        //过滤appnum
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // Limits every report query to rows of the current app number, the same value used to
        // filter cost account books, so the books and the data come from one app.
        filterInfo.addFilterItem("appnum", appId,"=");
        queryParam.setFilter(filterInfo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Production org, storage org and the two cost-view checkboxes start hidden.
        // validateCostReductCalDimension shows them again when a default book is found through
        // init or when books change later.
        this.getView().setVisible(false, new String[]{"prdorgf", "storageorgunitf"});

        this.getView().setVisible(Boolean.FALSE, new String[]{"viewtransincost"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewpurcost"});

        // Runs after the hiding so that a default book found by init can make the fields visible
        // again.
        init();
    }

    /**
     * Applies the display checkboxes to the generated columns each time the report builds them.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // 报表列对象集合
        List<AbstractReportColumn> columns = event.getColumns();
        // 是否只显示物料分类
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        // 是否显示转移入库的成本金额
        boolean viewtransincost = this.getModel().getDataEntity().getBoolean("viewtransincost");
        // 是否显示采购入库的成本金额
        boolean viewpurcost = this.getModel().getDataEntity().getBoolean("viewpurcost");

        // Each top-level column either belongs to the sub-material set, which onlymaterialtype
        // hides, or is one of two column groups whose children follow a checkbox. A key that no
        // longer matches here is simply left as the report defines it.
        for (AbstractReportColumn col : columns) {
            // 直接列
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if ("submaterial".equals(key)
                        || "submaterialname".equals(key)
                        || "subbaseunit".equals(key)
                        || key.contains("submaterialauxprop")) {
                    reportColumn.setHide(onlymaterialtype);
                }

                //列组
            } else if (col instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;

                if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                    for (AbstractReportColumn subcol : reportColumnGroup.getChildren()) {
                        // Children of these groups are cast straight to ReportColumn, so a nested
                        // group inside them would throw ClassCastException.
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        // Hidden unless the viewtransincost checkbox is ticked; that checkbox is
                        // made visible only by validateCostReductCalDimension.
                        subcolRc.setHide(!viewtransincost);
                    }

                } else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    for (AbstractReportColumn subcol : reportColumnGroup.getChildren()) {
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewpurcost);
                    }

                }

            }
        }

        // Refreshes the report list control so the changed hide flags take effect before the base
        // class finishes creating columns.
        this.getView().updateView("reportlistap");
        super.afterCreateColumn(event);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the field key. Each case either appends to the list's QFilter list or
        // cancels the selection with a tip when a required field is empty.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

        // orgf holds the calculation orgs of the chosen books, set in propertyChanged, so the tips
        // below ask for a book even though they test orgf.
        DynamicObjectCollection org =
                this.getModel().getDataEntity().getDynamicObjectCollection("orgf");
        Set<Long> orgSet = null;
        switch (name) {
            case "costaccountf":
                qFilters.add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            // 由成本中心选择动态限制生产组织
            case "prdorgf":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Reads the org id from each multi-select row's fbasedataid reference; the Set
                // removes duplicates before the lookups.
                orgSet = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Iterator<Long> iterator = orgSet.iterator();
                Set<Long> prdOrgSet = new HashSet<>(4);
                // 调用生产中心适用组织给定权限方法，查询所有适用组织
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    // Adds the orgs that getAllToOrg returns for the pair "10" to "04" from each
                    // selected org, so the list offers their union. For orgs {A, B} mapping to
                    // {P1} and {P1, P2}, the filter becomes id in {P1, P2}.
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                    prdOrgSet.addAll(productOrgs);

                }
                qFilters.add(new QFilter("id", "in", prdOrgSet));
                break;
            // 由成本中心、生产组织 选择动态限制仓储中心
            case "storageorgunitf":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObjectCollection prdorg =
                        this.getModel().getDataEntity().getDynamicObjectCollection("prdorgf");

                orgSet = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Set<Long> pdorgSet =
                        prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // 非空：调用生产中心适用组织给定权限方法，查询成本中心的所有全局共享的生产中心适用组织，然后
                // 再调用仓储中心适用组织给定权限方法,查询所有对应的仓储中心
                // 空：调用成本中心适用组织给定权限方法，查询成本中心的全局共享的仓储中心适用组织
                Set<Long> stOrgs = new HashSet<>();
                // Chosen production orgs take priority: storage orgs are then mapped from them
                // with the pair "04" to "05". Without production orgs they are mapped from the
                // cost centers with "10" to "05".
                if (!CadEmptyUtils.isEmpty(pdorgSet))
                {
                    for (Long pdorg : pdorgSet) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                else
                {
                    for (Long orgId : orgSet) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            // 期间多选动态限制
            case "mulperiodf":
                DynamicObjectCollection costaccount =
                        this.getModel().getDataEntity().getDynamicObjectCollection("costaccountf");

                if (CadEmptyUtils.isEmpty(costaccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Collects the period type, start period and current period of every selected book
                // through getUsePeriodFilter, which fills the three sets in place.
                Iterator<DynamicObject> ite = costaccount.iterator();
                TreeSet<Long> minSet = new TreeSet<>();
                TreeSet<Long> maxSet = new TreeSet<>();
                Set<Long> periodTypeSet = new HashSet<>();
                while (ite.hasNext()) {
                    DynamicObject costAccountEntry = ite.next();
                    getUsePeriodFilter(costAccountEntry.getDynamicObject("fbasedataid").getLong("id"),
                            periodTypeSet, minSet, maxSet);
                }
                // More than one period type means the books cannot share one period list, so
                // selection is refused. This repeats the check made when the books were chosen.
                if (periodTypeSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionLevelRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Allowed periods are those of the single period type whose id lies between the
                // smallest start period and the largest current period. For starts {100, 120} and
                // currents {150, 180}, the filter is id >= 100 and id <= 180.
                QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
                // A book with no cal_sysctrlentity row adds nothing to the sets, so the bounds are
                // dropped only when no book has a row.
                if (!minSet.isEmpty()) {
                    filters.and(new QFilter("id", ">=", minSet.first()));
                }
                if (!maxSet.isEmpty()) {
                    filters.and(new QFilter("id", "<=", maxSet.last()));
                }
                qFilters.add(filters);
                break;
            case "materialgrpstd":
                // Passes the selected cost center ids to the basedata dispatch service, which
                // returns the ids of material group standards for those orgs; the list is then
                // limited to these ids.
                List<Long> createOrgIds = org.stream()
                        .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                Set<Long> ids = (Set<Long>) DispatchServiceHelper
                        .invokeBizService("bd", "bd", "IMasterDataStandardService",
                                "getGroupStandardByOrgs",
                                new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            // 由物料分类标准联动
            case "mulmaterialtypef":
                DynamicObject materialgrpstd =
                        (DynamicObject) this.getModel().getValue("materialgrpstd");

                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionLevelRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                List<Long> createOrgIds1 = org.stream()
                        .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                // The service builds the complete QFilter for groups of the chosen standard and
                // the selected orgs, so it is appended unchanged.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService",
                        "getGroupByOrgs",
                        new Object[]{"bd_material", createOrgIds1, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);

                // The list form receives the selected orgs as useOrgs and the chosen standard's
                // primary key as groupStandard.
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", createOrgIds1);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulproductf":
                List<Long> orgIds = org.stream()
                        .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                // Unlike the other cases, this tests the mapped id list rather than orgf, with the
                // same result: no cost centers means no product list.
                if (orgIds.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                // MatBaseDataFilterHelper supplies the material base-data filter for the selected
                // orgs.
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgIds);
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;

            case "mulmaterialf":
                DynamicObject materialgrpstd1 =
                        (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionLevelRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // useOrgs is passed to the material list the same way as for material groups.
                List<Long> createOrgIds3 = org.stream()
                        .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());

                Map<String, Object> params2 = new HashMap<>(2);
                params2.put("useOrgs", createOrgIds3);
                listShowParameter.setCustomParams(params2);

                DynamicObjectCollection mulmaterialtype =
                        (DynamicObjectCollection) this.getModel().getValue("mulmaterialtypef");
                // 已选物料分类或非该特定分类标准时，按分类限制物料
                if (!CollectionUtils.isEmpty(mulmaterialtype)
                        || materialgrpstd1 != null && materialgrpstd1.getLong("id") != 730148448254487552L) {
                    // getClassifiedMaterialId receives the chosen groups, which may be empty when
                    // only the standard condition held, and the standard itself.
                    QFilter classifiedMaterialIdFilter = new QFilter("id", "in",
                            MaterialGroupHelper.getClassifiedMaterialId(
                                    mulmaterialtype,
                                    false,
                                    materialgrpstd1));
                    qFilters.add(classifiedMaterialIdFilter);
                }

                listShowParameter.setF7ClickByFilter(false);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read, so for a multi-row change the old and new
        // values come from its first row.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyname) {
            // 成本账簿变更，动态变更成本中心，并且期间重新过滤
            case "costaccountf":
                // Clearing the books also clears the periods; orgf itself is not cleared in this
                // branch.
                if (newValue == null) {
                    this.getModel().setValue("mulperiodf", null);
                }
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol =
                            (DynamicObjectCollection) newValue;
                    // costAccIdSet holds the book ids and orgIdSet each book's calculation org;
                    // orgIdSet becomes the new orgf value when all checks pass.
                    Set<Long> costAccIdSet = costAccountCol.stream().map(r ->
                            r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    Set<Long> orgIdSet = costAccountCol.stream().map(r ->
                            r.getDynamicObject("fbasedataid").getLong("calorg.id")).collect(Collectors.toSet());
                    // All three checks always run. Any that fails shows a tip and resets
                    // costaccountf to oldValue, and orgf and the dependent fields are updated only
                    // when none fails.
                    boolean currencyChanged = this.validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean periodTypeChanged = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean dimensionChanged = this.validateCostReductCalDimension(costAccIdSet, oldValue);
                    if (!currencyChanged && !periodTypeChanged && !dimensionChanged) {
                        // Dependent fields are cleared only when the new books share no id with
                        // the old ones. Old {A, B} to new {B, C} keeps period, production and
                        // storage orgs; old {A} to new {C} clears them.
                        if (oldValue instanceof DynamicObjectCollection) {
                            Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream().map(r ->
                                    r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {
                                this.getModel().setValue("mulperiodf", null);
                                this.getModel().setValue("prdorgf", null);
                                this.getModel().setValue("storageorgunitf", null);
                            }
                        }
                        // orgf is replaced by the books' calculation orgs, given as an id array.
                        this.getModel().setValue("orgf", orgIdSet.toArray());
                        this.getView().updateView("orgf");
                    }
                }
                // Currency and default period are recomputed on every costaccountf change,
                // including a cleared or rolled-back one.
                setCurrency();
                setPeriod();
                break;
            case "materialgrpstd":
                // A new standard invalidates both the chosen groups and the materials picked under
                // them.
                this.getModel().setValue("mulmaterialtypef", null);
                this.getModel().setValue("mulmaterialf",null);
                break;
            case "mulmaterialtypef":
                this.getModel().setValue("mulmaterialf",null);
                break;
            case "prdorgf":
                // validateCostReductCalDimension sets need_storg_cache to Y only when it shows
                // storage orgs. Otherwise this branch is skipped and storage orgs are cleared
                // below.
                if ("Y".equals(getPageCache().get("need_storg_cache"))) {
                    // 当制造中心值只有一个并且仓储中心只有唯一匹配时，自动带出该仓储中心值
                    DynamicObjectCollection prdorg =
                            this.getModel().getDataEntity().getDynamicObjectCollection("prdorgf");
                    List<Long> pdorgList =
                            prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());
                    // Auto-fill needs exactly one production org that maps to exactly one storage
                    // org. For example, P1 mapping to {S1} sets storage to S1, while P1 mapping to
                    // {S1, S2} clears it.
                    if (prdorg.size() == 1) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if (stOrglist.size() == 1) {
                            DynamicObjectCollection stCol =
                                    this.getModel().getDataEntity().getDynamicObjectCollection("storageorgunitf");
                            // The row collection is edited directly and the view refreshed,
                            // instead of going through setValue.
                            stCol.clear();
                            Map<Object, DynamicObject> stOrgDynMap =
                                    BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                DynamicObject obj = stCol.addNew();
                                obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("storageorgunitf");
                                // This break leaves the switch and skips the clearing below. It is
                                // the only path that keeps a storage value after a production org
                                // change.
                                break;
                            }
                        }
                    }
                }
                // Reached when auto-fill is off or gives no single match, including when the
                // loaded org map is empty.
                this.getModel().setValue("storageorgunitf", null);
                this.getView().updateView("storageorgunitf");
                break;
            case "storageorgunitf":
                // 当仓储中心值只有一个并且制造中心值为空，自动带出该制造中心值
                DynamicObjectCollection stCol =
                        this.getModel().getDataEntity().getDynamicObjectCollection("storageorgunitf");
                DynamicObjectCollection prdorg =
                        this.getModel().getDataEntity().getDynamicObjectCollection("prdorgf");
                // Reverse fill runs only when exactly one storage org and no production org are
                // chosen. It maps with the pair "05" to "04" and fills the production org when
                // that gives exactly one org.
                if (stCol.size() == 1 && prdorg.size() == 0) {
                    List<Long> stList = stCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                    List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if (pdOrglist.size() == 1) {
                        prdorg.clear();
                        Map<Object, DynamicObject> pdOrgDynMap =
                                BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if (pdOrgDynMap.size() > 0) {
                            DynamicObject obj = prdorg.addNew();
                            obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("prdorgf");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in this order, and the first missing value stops the query with a
        // KDBizException: books, periods, products, currency, then material group standard.
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection costAccount = filter.getDynamicObjectCollection("costaccountf");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CostReductionLevelRptPlugin_3", "macc-sca-report", new Object[0]));
        }
        DynamicObjectCollection period = filter.getDynamicObjectCollection("mulperiodf");
        if (CadEmptyUtils.isEmpty(period)) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "CostReductionLevelRptPlugin_4", "macc-sca-report", new Object[0]));
        }
        DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproductf");
        if (CadEmptyUtils.isEmpty(mulproduct)) {
            throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostReductionLevelRptPlugin_5", "macc-sca-report", new Object[0]));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "CostReductionLevelRptPlugin_6", "macc-sca-report", new Object[0]));
        }

        // The standard is read from the form model, not from the FilterInfo used by the other
        // checks.
        DynamicObject materialgrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
        if (materialgrpstd == null) {
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准", "CostReductionLevelRptPlugin_7", "macc-sca-report", new Object[0]));
        }

        // The built parameter is stored under the class's full name in the plugin's query custom
        // params before the base class verification runs.
        CostRedLevelParam costRedLevelParam = buildCostRedLevelParam(filter);
        this.getQueryParam().getCustomParam().put(CostRedLevelParam.class.getName(), costRedLevelParam);

        return super.verifyQuery(queryParam);
    }

    /**
     * Each selection is copied only when non-empty; an empty field leaves that CostRedLevelParam
     * property as it was after construction. The display flags are always copied.
     */
    private CostRedLevelParam buildCostRedLevelParam(FilterInfo filter) {
        CostRedLevelParam costRedLevelParam = new CostRedLevelParam();

        // 组织
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("orgf");
        if (!CadEmptyUtils.isEmpty(orgs)) {
            // FilterInfo collections are read by each entry's own id, unlike model rows, which go
            // through fbasedataid.
            costRedLevelParam.setOrgIds(orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList()));
        }

        // 成本账簿
        DynamicObjectCollection costAccounts = filter.getDynamicObjectCollection("costaccountf");
        if (!CadEmptyUtils.isEmpty(costAccounts)) {
            costRedLevelParam.setCostAccountIds(costAccounts.stream().map(costAccount -> costAccount.getLong("id")).collect(Collectors.toList()));
        }

        // 生产中心
        DynamicObjectCollection prdOrgs = filter.getDynamicObjectCollection("prdorgf");
        if (!CadEmptyUtils.isEmpty(prdOrgs)) {
            costRedLevelParam.setManuOrgIds(prdOrgs.stream().map(prdOrg -> prdOrg.getLong("id")).collect(Collectors.toList()));
        }

        // 仓储中心
        DynamicObjectCollection storageOrgs = filter.getDynamicObjectCollection("storageorgunitf");
        if (!CadEmptyUtils.isEmpty(storageOrgs)) {
            costRedLevelParam.setStorageOrgIds(storageOrgs.stream().map(storageOrg -> storageOrg.getLong("id")).collect(Collectors.toList()));
        }

        // 币别
        DynamicObject currency = filter.getDynamicObject("currency");
        if (!CadEmptyUtils.isEmpty(currency)) {
            costRedLevelParam.setCurrencyId(currency.getLong("id"));
        }

        // 期间
        DynamicObjectCollection mulPeriods = filter.getDynamicObjectCollection("mulperiodf");
        if (!CadEmptyUtils.isEmpty(mulPeriods)) {
            // Periods, the group standard and material types are passed as DynamicObjects rather
            // than id lists.
            costRedLevelParam.setPeriods(mulPeriods.stream().collect(Collectors.toList()));
        }

        // 产品
        DynamicObjectCollection mulProducts = filter.getDynamicObjectCollection("mulproductf");
        if (!CadEmptyUtils.isEmpty(mulProducts)) {
            costRedLevelParam.setProductIds(mulProducts.stream().map(product -> product.getLong("id")).collect(Collectors.toList()));
        }

        // 物料分类标准
        DynamicObject materialGrpStd = filter.getDynamicObject("materialgrpstd");
        if (!CadEmptyUtils.isEmpty(materialGrpStd)) {
            costRedLevelParam.setMaterialGroupStd(materialGrpStd);
        }

        // 物料分类
        DynamicObjectCollection mulMaterialTypes = filter.getDynamicObjectCollection("mulmaterialtypef");
        if (!CadEmptyUtils.isEmpty(mulMaterialTypes)) {
            costRedLevelParam.setMaterialType(mulMaterialTypes);
        }

        // 物料
        DynamicObjectCollection mulMaterials = filter.getDynamicObjectCollection("mulmaterialf");
        if (!CadEmptyUtils.isEmpty(mulMaterials)) {
            costRedLevelParam.setMaterialIds(mulMaterials.stream().map(material -> material.getLong("id")).collect(Collectors.toList()));
        }

        // 显示层次
        costRedLevelParam.setDisPlayLevel(filter.getString("displaylevel"));
        // 只显示汇总行
        costRedLevelParam.setOnlySumRow(filter.getBoolean("onlysumrow"));
        // 只显示原材料物料分类
        costRedLevelParam.setOnlyMaterialType(filter.getBoolean("onlymaterialtype"));
        // 显示最上层汇总行
        costRedLevelParam.setTopSumRow(filter.getBoolean("topsumrow"));
        // 显示转移入库的成本金额
        costRedLevelParam.setViewTransinCost(filter.getBoolean("viewtransincost"));
        // 显示采购入库的成本金额
        costRedLevelParam.setViewPurCost(filter.getBoolean("viewpurcost"));

        return costRedLevelParam;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Logs one query operation per run, tagged with the report entity key sca_costredlevelrpt
        // and the current request context.
        String opType = ResManager.loadKDString("查询", "CostReductionLevelRptPlugin_8", "macc-sca-report", new Object[0]);
        String checkType =
                ResManager.loadKDString("实际成本还原（分级查询）", "CostReductionLevelRptPlugin_9", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "sca_costredlevelrpt", this.getModel());
    }

    /**
     * Fills default filter values when the form binds: cost center first, then book, currency and
     * period through setCostAccount.
     */
    private void init() {
        // 成本中心默认取当前组织，当前组织不在组织范围内不赋
        DynamicObjectCollection org =
                this.getModel().getDataEntity().getDynamicObjectCollection("orgf");

        // Runs only when no cost center is set, so a preset value is kept and no defaults are
        // recomputed.
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }

        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current org is used only if it has org function "10" and is among the account orgs
        // this user may use for this form and app.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds =
                OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());

        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            Object[] orgCol = new Object[] {currentOrgId};
            this.getModel().setValue("orgf", orgCol);
            this.getView().updateView("orgf");
        }

        // Re-read after setValue. setCostAccount clears book, period and currency when it is still
        // empty.
        org = this.getModel().getDataEntity().getDynamicObjectCollection("orgf");
        setCostAccount(org);
        this.getView().updateView("costaccountf");
    }

    /**
     * Only the first cost center is used to find the default book.
     */
    private void setCostAccount(DynamicObjectCollection org) {
        if (CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("costaccountf", null);
            this.getModel().setValue("mulperiodf", null);
            // 币别
            this.getModel().setValue("currency", null);
            return;
        }
        Object[] costAccountCol = new Object[1];

        Long costAccount =
                getCostAccountByAccountOrg(org.get(0).getDynamicObject("fbasedataid").getLong("id"));
        // 0 is getCostAccountByAccountOrg's not-found result. In that case book, period and even
        // orgf are cleared, so a cost center without a usable book is not kept.
        if (costAccount != 0L) {
            costAccountCol[0] = costAccount;
            this.getModel().setValue("costaccountf", costAccountCol);
            Set<Long> costAccIdSet = new HashSet<>();
            costAccIdSet.add(costAccount);
            // Runs the restore-dimension check for the single book so that production and storage
            // fields and the view checkboxes are shown as its settings require.
            validateCostReductCalDimension(costAccIdSet, null);

        } else {
            this.getModel().setValue("costaccountf", null);
            this.getModel().setValue("mulperiodf", null);
            this.getModel().setValue("orgf", null);
        }
        setCurrency();
        // 取到成本账簿时，默认带出其当前期间
        if (costAccount != 0L){
            setPeriod();
        }
    }

    /**
     * Searches the books that are enabled and initialized for this org and app, with main books
     * first and then by descending id.
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE); // 是否启用
        enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE); // 是否初始化
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[] {accountorgQF, enablestdtQF, isinitaccountQF},
                "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");

        if (CadEmptyUtils.isEmpty(result)) {
            return 0L;
        }
        // Returns the first row when it is a main book or the only row. Rows (main, 9) and (not
        // main, 3) give 9; one row (not main, 5) gives 5; two non-main rows give 0, so the user
        // must choose.
        if (!result.get(0).getBoolean("ismainaccount") && result.size() != 1) {
            return 0L;
        }

        // 取主账簿，无主账簿时取唯一的成本账簿
        return result.get(0).getLong("costaccount");

    }

    /**
     * Currency is found through book, then calculation policy, then currency, using only the first
     * selected book.
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 成本账簿
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("costaccountf");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
                new QFilter[] {
                        new QFilter("id", "=", costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"))});

        Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "in", calpolicySet)});
        if (CadEmptyUtils.isEmpty(currencyCol)) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
        if (CadEmptyUtils.isEmpty(currencySet)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionLevelRptPlugin_10", "macc-sca-report", new Object[0]));
            return;
        }
        // When the policies name different currencies, the tip is shown and the currency field is
        // left as it was.
        if (currencySet.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionLevelRptPlugin_10", "macc-sca-report", new Object[0]));
            return;
        }
        // Sets the single currency id; verifyQuery later requires this field.
        this.getModel().setValue("currency", currencySet.toArray()[0]);
    }

    /**
     * Sets the period list to the current period recorded for the first cost center and first
     * book. When no control row exists, the period field is left unchanged.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 成本中心
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("orgf");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        // 成本账簿
        DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("costaccountf");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("mulperiodf", null);
            this.getView().updateView("mulperiodf");
            return;
        }
        // Ids are read through the fbasedataid.id path of the first rows.
        Long orgId = org.get(0).getLong("fbasedataid.id");
        Long costAccountId = costAccount.get(0).getLong("fbasedataid.id");

        // 核算组织
        QFilter qfOrg = new QFilter("org", "=", orgId);
        // 成本账簿
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject res =
                QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                        new QFilter[] {qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            Object[] objects = new Object[] {currentperiod};
            this.getModel().setValue("mulperiodf", objects);
            this.getView().updateView("mulperiodf");
        }
    }

    /**
     * Lists books that are enabled and initialized in sca_startstdcost for account orgs the user
     * may access, under the given app number.
     */
    private QFilter getCostAccountF7QFilter(String appNum) {
        // 核算组织
        List<Long> permAccountOrgIds =
                OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE); // 是否启用
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE); // 是否初始化
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);
        QFilter[] filters = new QFilter[] {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds =
                QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);

        if (costAccountIds.size() > 0) {
            Set<Long> costAccountIdList =
                    costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());

            return new QFilter("id", "in", costAccountIdList);
        }

        // When no book qualifies, the filter id = 0 is returned instead of an in filter over an
        // empty set.
        return new QFilter("id", "=", 0);
    }

    /**
     * Form entity key used for permission lookups in init and getCostAccountF7QFilter; it is
     * protected, so subclasses may override it.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Fills the caller's sets from the book's first cal_sysctrlentity row: period type into
     * periodTypeSet, start period into minSet, current period into maxSet. The TreeSets let the
     * caller take first() and last() as minimum and maximum.
     */
    private void getUsePeriodFilter(Long costAccountId,
                                    Set<Long> periodTypeSet,
                                    TreeSet<Long> minSet,
                                    TreeSet<Long> maxSet) {

        QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccountId);

        DynamicObjectCollection cal_sysctrlentity =
                QueryServiceHelper.query("cal_sysctrlentity",
                        "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,"
                                + "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                        periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            periodTypeSet.add(periodDO.getLong("periodtype"));
            minSet.add(periodDO.getLong("startperiod"));
            maxSet.add(periodDO.getLong("currentperiod"));
        }
    }

    // 根据成本会计参数中实际成本还原配置带出生产中心，带出成本还原维度
    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
        DynamicObjectCollection resCol =
                QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());

        // With no parameter rows for the books, nothing is changed and false is returned, so
        // visibility stays as it was.
        if (!CadEmptyUtils.isEmpty(resCol)) {
            Set<String> restoredimensionSet =
                    resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
            Set<String> restorecalcrangeSet =
                    resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
            if (restoredimensionSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。", "CostReductionLevelRptPlugin_11", "macc-sca-report", new Object[0]));
                this.getModel().setValue("costaccountf", oldValue);
                this.getView().setVisible(Boolean.TRUE, new String[] {"prdorgf"});
                return true;
            } else {
                String[] array = restoredimensionSet.toArray(new String[0]);
                // Dimension "B" shows the production org field and records Y in need_prdorg_cache.
                // Any other single value hides and clears that field and records N.
                if (array.length == 1) {
                    String restoreDimension = array[0];
                    MulBasedataEdit prdorg = this.getControl("prdorgf");
                    if ("B".equals(restoreDimension)) {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"prdorgf"});
                        getPageCache().put("need_prdorg_cache", "Y");
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"prdorgf"});
                        this.getModel().setValue("prdorgf", null);
                        getPageCache().put("need_prdorg_cache", "N");
                    }
                }

            }

            boolean viewtransincost = false;
            boolean viewpurcost = false;
            for (String restorecalcrange : restorecalcrangeSet) {
                // 计算范围包含直接转库单
                if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                    viewtransincost = true;
                }

                // 计算范围包含采购入库单
                if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
                    viewpurcost = true;
                }
            }

            // 当所有成本计算范围都包含转库成本，并且生产中心可见时，仓储中心可见
            boolean allviewtransincost = true;
            // Storage orgs are shown only if every distinct calculation range contains the direct
            // transfer bill value and need_prdorg_cache is Y. If one range lacks that value,
            // storage orgs are hidden and cleared.
            for (String restorecalcrange : restorecalcrangeSet) {
                if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                    allviewtransincost = false;
                    break;
                }
            }

            // The need_storg_cache value written here is what the prdorgf change handler checks
            // before auto-filling a storage org.
            if (allviewtransincost && "Y".equals(getPageCache().get("need_prdorg_cache"))) {
                getPageCache().put("need_storg_cache", "Y");
                this.getView().setVisible(Boolean.TRUE, new String[] {"storageorgunitf"});
            } else {
                getPageCache().put("need_storg_cache", "N");
                this.getView().setVisible(Boolean.FALSE, new String[] {"storageorgunitf"});
                this.getModel().setValue("storageorgunitf", null);
            }

            // Both cost-view checkboxes are shown whenever parameter rows exist, whatever the
            // ranges contain.
            this.getView().setVisible(true, new String[] {"viewtransincost"});
            this.getView().setVisible(true, new String[] {"viewpurcost"});

            return false;
        }

        return false;
    }

    // 选择成本账簿时，成本账簿下关联的币别必须一致
    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter qFilter = new QFilter("id", "in", costAccIdSet);

        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
                new QFilter[] {qFilter});

        Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
           return false;
        }
        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "in", calpolicySet)});

        if (CadEmptyUtils.isEmpty(currencyCol)) {
            return false;
        }
        Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
        if (currencySet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "CostReductionLevelRptPlugin_12", "macc-sca-report", new Object[0]));
            this.getModel().setValue("costaccountf", oldValue);
            return true;
        }
        return false;
    }

    // 选择成本账簿时，成本账簿下关联的计算政策的核算期间类型必须一致
    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter periodfilter = new QFilter("entry.costaccount", "in", costAccIdSet);

        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,"
                        + "entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)) {
            Set<Long> periodtypeSet =
                    cal_sysctrlentity.stream().map(r -> r.getLong("periodtype")).collect(Collectors.toSet());
            if (periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionLevelRptPlugin_1", "macc-sca-report", new Object[0]));
                this.getModel().setValue("costaccountf", oldValue);
                return true;
            }
        }
        return false;
    }
}
