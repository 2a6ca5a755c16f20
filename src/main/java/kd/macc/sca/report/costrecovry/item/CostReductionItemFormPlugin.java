/*
 * Drives the filter panel of a cost-reduction item report. It narrows each F7 picker to rows that
 * fit what is already chosen, keeps dependent fields in step when a field changes, checks the
 * panel before a query runs, and hands the chosen values to the query side. At startup,
 * beforeBindData calls initData, which calls setCostAccount to fill a default org, cost account,
 * currency and period. Changing mulcostaccount runs three validators. Each can roll the field back
 * to its old value, and they write the page-cache flags need_prdorg_cache and need_storg_cache,
 * which the mulprdorg change handler later reads. verifyQuery packs the panel into a
 * CostReductionItemParam stored in the query's custom params, and afterCreateColumn hides columns
 * based on the panel's checkboxes.
 */
package kd.macc.sca.report.costrecovry.item;

import java.util.ArrayList;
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
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * Report form plugin for the filter panel. It also acts as its own BeforeF7SelectListener, so one
 * beforeF7Select method serves every picker it registers on, switching on the property name.
 */
public class CostReductionItemFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Log service passed to WriteLogUtils in afterQuery, so each completed query is recorded
     * against the sca_costreditemrpt entity.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Registers this plugin as the before-F7 listener on eight picker controls. Without a control
     * here, its case in beforeF7Select is never reached and its picker opens with no extra
     * filters.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cast to MulBasedataEdit fails with a ClassCastException if the control on the form
        // is single-valued. materialgrpstd is the only one cast to BasedataEdit.
        MulBasedataEdit costaccount = (MulBasedataEdit) this.getControl("mulcostaccount");
        costaccount.addBeforeF7SelectListener(this);

        MulBasedataEdit prdorg = (MulBasedataEdit) this.getControl("mulprdorg");
        prdorg.addBeforeF7SelectListener(this);

        MulBasedataEdit storageorgunit = (MulBasedataEdit) this.getControl("mulstorageorgunit");
        storageorgunit.addBeforeF7SelectListener(this);

        MulBasedataEdit period = (MulBasedataEdit) this.getControl("mulperiod");
        period.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = (BasedataEdit) this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmaterialtype = (MulBasedataEdit) this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmaterial = (MulBasedataEdit) this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);

        MulBasedataEdit mulproduct = (MulBasedataEdit) this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);

    }

    /**
     * Subscribes to toolbar item clicks so that beforeItemClick runs before the export button
     * acts.
     */
    public void initialize() {
        super.initialize();
        Toolbar toolbarap = (Toolbar) this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }


    /**
     * Adds the current application number as an equality filter, so the query side only sees data
     * tagged with the app this report was opened from. getCurAppNumAndDefaultSca supplies the
     * value, falling back to a default when no app number is found.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        filterInfo.addFilterItem("appnum", appId, "=");
        // Writes the filter back onto the query parameter after adding the appnum item.
        queryParam.setFilter(filterInfo);
    }

    /**
     * Only the exportexcel item is permission-checked. Every other toolbar item passes through
     * unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("exportexcel".equals(itemKey)) {
            // The second argument is the permission item id checked for the sca_costreditemrpt
            // entity.
            this.isHasPermission(evt, "4730fc9f000004ae");
        }

    }

    /**
     * Cancels the click unless the current user holds the permission in the current org. A null
     * list from PermissionHelper is treated as "no restriction" and allows the action. An empty
     * list, or one without the current org id, cancels the click and shows an error. Example: with
     * permitted orgs [101, 102] and a current org of 103, the click is cancelled.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(RequestContext.getOrCreate().getCurrUserId(), "sca_costreditemrpt", permItem);
        if (orgPermission == null) {
            return;
        } else if (!orgPermission.isEmpty() && orgPermission.contains(RequestContext.get().getOrgId())) {
            return;
        } else {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。", "CostReductionItemFormPlugin_0", "macc-sca-report", new Object[0]));
        }
    }

    /**
     * Returns the model's entity name. It is used as the entity key when asking OrgHelper which
     * accounting orgs the user may see.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    /**
     * Narrows the list in each F7 picker before it opens by appending QFilters to the picker's own
     * filter list, which the framework applies to the list it shows. Several cases cancel the
     * event with a tip when a field they depend on is empty, so the picker never opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Selected orgs from the multi-select field. Each row wraps the real base-data object
        // under fbasedataid, which is why every id lookup below goes through
        // getDynamicObject("fbasedataid").
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        Set<Long> orgSet = null;
        switch (name) {
            case "mulorg":
                // Org picker: limited to the orgs the user has permission on for this entity and
                // the app id of the opened form.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(new QFilter("id", "in", permAccountOrgIds));
                break;
            case "mulcostaccount":
                // Cost account picker: see getCostAccountF7QFilter. The current app number is
                // passed so accounts set up under another app are excluded.
                qFilters.add(this.getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "mulprdorg":
                // Production orgs are derived from the chosen orgs, so at least one org must be
                // picked first.
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostReductionItemFormPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // A Set removes duplicate org ids, so getAllToOrg is called only once per distinct
                // org.
                orgSet = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Iterator<Long> iterator = orgSet.iterator();
                Set<Long> prdOrgSet = new HashSet(4);
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    // Collects, for each selected org, the related orgs that getAllToOrg returns
                    // when mapping view code "10" to "04". The union of all of them becomes the
                    // allowed id set for the picker.
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                    prdOrgSet.addAll(productOrgs);
                }
                qFilters.add(new QFilter("id", "in", prdOrgSet));
                break;
            // Storage org picker. When production orgs are chosen, they are the source of the
            // mapping (view "04" to "05"). Otherwise the selected orgs are mapped directly (view
            // "10" to "05"). An empty stOrgs set yields an "id in" filter with no values.
            case "mulstorageorgunit":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostReductionItemFormPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                orgSet = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Set<Long> pdorgSet = prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Set<Long> stOrgs = new HashSet();
                if (!CadEmptyUtils.isEmpty(pdorgSet)) {
                    Iterator pdorgIterator = pdorgSet.iterator();

                    while (pdorgIterator.hasNext()) {
                        Long pdorg = (Long) pdorgIterator.next();
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                        stOrgs.addAll(stOrglist);
                    }
                } else {
                    Iterator orgIterator = orgSet.iterator();

                    while (orgIterator.hasNext()) {
                        Long orgId = (Long) orgIterator.next();
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            // Period picker: needs both an org and at least one cost account, checked in that
            // order, each with its own tip.
            case "mulperiod":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostReductionItemFormPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costaccount =
                        this.getModel()
                                .getDataEntity().getDynamicObjectCollection("mulcostaccount");
                if (CadEmptyUtils.isEmpty(costaccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Every selected account adds its period type, start period id and current period
                // id into the three sets through getUsePeriodFilter.
                Iterator ite = costaccount.iterator();
                TreeSet<Long> minSet = new TreeSet();
                TreeSet maxSet = new TreeSet();
                Set<Long> periodTypeSet = new HashSet();

                while (ite.hasNext()) {
                    DynamicObject costAccountRow = (DynamicObject) ite.next();
                    this.getUsePeriodFilter(costAccountRow.getDynamicObject("fbasedataid").getLong("id"), periodTypeSet, minSet, maxSet);
                }

                // Accounts with mixed period types cannot share one period list, so the picker is
                // cancelled with a tip.
                if (periodTypeSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Bounds the period ids by the smallest start period and the largest current
                // period across all chosen accounts. Example: account A with start 100 and current
                // 120, and account B with start 90 and current 130, give id >= 90 and id <= 130.
                // An empty set skips its bound.
                QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
                if (!minSet.isEmpty()) {
                    filters.and(new QFilter("id", ">=", minSet.first()));
                }
                if (!maxSet.isEmpty()) {
                    filters.and(new QFilter("id", "<=", maxSet.last()));
                }
                qFilters.add(filters);
                break;
            // Product picker: the org ids feed MatBaseDataFilterHelper.getBaseFilter, which builds
            // the material filter for those orgs. An empty org list cancels the picker.
            case "mulproduct":
                List<Long> orgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                if (orgIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgIds);
                qFilters.add(matOrgFilter);
                // Turns off the picker's click-by-filter behaviour, as is also done for the
                // material type and material pickers.
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "materialgrpstd":
                // Material group standard picker: asks the "bd" IMasterDataStandardService for the
                // standard ids usable by the selected orgs. The result is cast to Set, so the
                // service must return one.
                List<Long> createOrgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            // Material type picker: requires a group standard first. The service returns a
            // ready-made QFilter for the groups under that standard and the selected orgs.
            case "mulmaterialtype":
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                createOrgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);
                // Passes the org list and the chosen standard to the picker form as custom
                // parameters under the keys useOrgs and groupStandard.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            // Material picker: requires a group standard, and always passes the org ids as
            // useOrgs.
            case "mulmaterial":
                materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                createOrgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
                // Restricts materials to those classified under the chosen types and standard, by
                // way of MaterialGroupHelper.getClassifiedMaterialId. This applies when any
                // material type is chosen, or when the standard's id is not the fixed id written
                // here. With no types and that fixed standard, no material id filter is added.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
                    QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd));
                    qFilters.add(classifiedMaterialIdFilter);
                }

                listShowParameter.setF7ClickByFilter(false);
        }

    }

    /**
     * Reads the system control row for one cost account and folds its period type, start period id
     * and current period id into the caller's sets. Only the first returned row is used. An
     * account with no row adds nothing, which leaves the period-type set smaller and the bounds
     * unchanged.
     */
    public void getUsePeriodFilter(Long costAccountId, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet) {
        QFilter periodfilter = (new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
        if (!cal_sysctrlentity.isEmpty()) {
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            periodTypeSet.add(periodDO.getLong("periodtype"));
            minSet.add(periodDO.getLong("startperiod"));
            maxSet.add(periodDO.getLong("currentperiod"));
        }

    }

    /**
     * Builds the filter for the cost account picker from sca_startstdcost setup bills. A bill
     * counts when its org is one the user is permitted on, its entry is enabled and initialised,
     * and its appnum matches.
     */
    private QFilter getCostAccountF7QFilter(String appNum) {
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        // Collects the distinct account ids from all matching entries into an "id in" filter.
        if (!costAccountIds.isEmpty()) {
            Set<Long> costAccountIdList = costAccountIds.stream().map((costAccount) -> {
                return costAccount.getLong("costaccountid");
            }).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        } else {
            // With no matching setup, an "id = 0" condition is returned instead, so the picker is
            // not left unfiltered.
            return new QFilter("id", "=", 0);
        }
    }

    /**
     * Fills defaults before the panel is first shown. It then hides the storage org field and the
     * two cost-view checkboxes; the storage field may be cleared later but is never shown again
     * here.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initData();
        this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit", "viewtransincost", "viewpurcost"});
    }

    /**
     * Rejects the query with a KDBizException naming the first missing value, checked in this
     * order: cost account, org, currency, period, product, group standard. Most values are read
     * from the query filter, but the group standard is read from the model.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection costaccount = filter.getDynamicObjectCollection("mulcostaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CostReductionItemFormPlugin_5", "macc-sca-report", new Object[0]));
        } else {
            DynamicObjectCollection org = filter.getDynamicObjectCollection("mulorg");
            if (CadEmptyUtils.isEmpty(org)) {
                throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "CostReductionItemFormPlugin_6", "macc-sca-report", new Object[0]));
            } else {
                DynamicObject currency = filter.getDynamicObject("currency");
                if (currency == null) {
                    throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "CostReductionItemFormPlugin_7", "macc-sca-report", new Object[0]));
                } else {
                    DynamicObjectCollection period = filter.getDynamicObjectCollection("mulperiod");
                    if (CadEmptyUtils.isEmpty(period)) {
                        throw new KDBizException(ResManager.loadKDString("请先选择核算期间", "CostReductionItemFormPlugin_8", "macc-sca-report", new Object[0]));
                    } else {
                        DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
                        if (CadEmptyUtils.isEmpty(mulproduct)) {
                            throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostReductionItemFormPlugin_9", "macc-sca-report", new Object[0]));
                        } else {
                            DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                            if (materialgrpstd == null) {
                                throw new KDBizException(ResManager.loadKDString("请选择物料分类标准", "CostReductionItemFormPlugin_10", "macc-sca-report", new Object[0]));
                            } else {
                                // The param is built from the full data entity
                                // (getDataEntity(true)). It is stored in the report's custom
                                // params under the class name as key, so the query side can find
                                // it by that name.
                                CostReductionItemParam costReductionItemParam = this.buildCostReductionItemParam(this.getModel().getDataEntity(true));
                                this.getQueryParam().getCustomParam().put(CostReductionItemParam.class.getName(), costReductionItemParam);
                                return super.verifyQuery(queryParam);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes an operation log entry after each query, using the localized "query" operation label
     * and the report's title text.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostReductionItemFormPlugin_11", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("实际成本还原（分项查询）", "CostReductionItemFormPlugin_12", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "sca_costreditemrpt", this.getModel());
    }

    /**
     * Runs only when no org is selected yet. The current org becomes the default only if it passes
     * checkOrgFunction for code "10" and is in the user's permitted org list. setCostAccount then
     * runs even if mulorg is still empty, which clears the account, period and currency.
     */
    private void initData() {
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        if (CadEmptyUtils.isEmpty(org)) {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
                Object[] orgCol = new Object[]{currentOrgId};
                this.getModel().setValue("mulorg", orgCol);
            }

            // mulorg is re-read after setValue so that setCostAccount sees the default just
            // written.
            org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
            this.setCostAccount(org);
        }

    }

    /**
     * Derives a default cost account from the first selected org only. On success it also runs the
     * calculation-dimension check, which can show or hide the production org field. If no account
     * is found, the account, period and org are all cleared.
     */
    private void setCostAccount(DynamicObjectCollection org) {
        if (CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("mulcostaccount", (Object) null);
            this.getModel().setValue("mulperiod", (Object) null);
            this.getModel().setValue("currency", (Object) null);
        } else {
            DynamicObjectCollection costAccountCol = new DynamicObjectCollection();
            // Only org.get(0) is used, so with several orgs the default account comes from the
            // first one.
            DynamicObject costAccount = this.getCostAccountByAccountOrg(org.get(0).getDynamicObject("fbasedataid").getLong("id"));
            if (costAccount != null) {
                costAccountCol.add(costAccount);
                this.getModel().setValue("mulcostaccount", costAccountCol);
                Set<Long> costAccIdSet = new HashSet();
                costAccIdSet.add(costAccount.getLong("id"));
                // Passes null as the old value, so a mismatch here would reset mulcostaccount to
                // null.
                this.validateCostReductCalDimension(costAccIdSet, (Object) null);
            } else {
                this.getModel().setValue("mulcostaccount", (Object) null);
                this.getModel().setValue("mulperiod", (Object) null);
                this.getModel().setValue("mulorg", (Object) null);
            }

            // Currency is refreshed in both branches. The period is only set when an account was
            // found, since setPeriod needs one.
            this.setCurrency();
            if (costAccount != null) {
                this.setPeriod();
            }

        }
    }

    /**
     * Loads enabled, initialised setup bills for one org and the current app, sorted so main
     * accounts come first and, among equals, the highest id. The first entry of the first bill is
     * returned if it is a main account, or if only one bill matched. Otherwise null is returned.
     * Example: two matching bills with no main account give null, while a single non-main bill
     * still returns its account.
     */
    private DynamicObject getCostAccountByAccountOrg(Long accountOrgId) {
        QFilter accountorgQF = (new QFilter("org", "=", accountOrgId));
        QFilter enablestdtQF = (new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        QFilter isinitaccountQF = (new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        QFilter appnumQF = (new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
        DynamicObject[] result = BusinessDataServiceHelper.load("sca_startstdcost", "entryentity.costaccount,entryentity.costaccount.ismainaccount ismainaccount", new QFilter[]{accountorgQF, enablestdtQF, isinitaccountQF, appnumQF}, "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
        if (CadEmptyUtils.isEmpty(result)) {
            return null;
        } else if (!result[0].getDynamicObjectCollection("entryentity").get(0).getBoolean("costaccount.ismainaccount") && result.length != 1) {
            return null;
        } else {
            return result[0].getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costaccount");
        }
    }

    /**
     * Sets currency from the first selected cost account through its calculation policy. The
     * currency is filled only when exactly one distinct currency id comes back, and any empty
     * lookup clears it. More than one currency leaves the field as it was and shows a tip.
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("currency", (Object) null);
        } else {
            DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy", new QFilter[]{new QFilter("id", "=", costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"))});
            Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
            if (CadEmptyUtils.isEmpty(calpolicySet)) {
                this.getModel().setValue("currency", (Object) null);
            } else {
                DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicySet)});
                if (CadEmptyUtils.isEmpty(currencyCol)) {
                    this.getModel().setValue("currency", (Object) null);
                } else {
                    Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
                    if (CadEmptyUtils.isEmpty(currencySet)) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionItemFormPlugin_13", "macc-sca-report", new Object[0]));
                    } else if (currencySet.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionItemFormPlugin_13", "macc-sca-report", new Object[0]));
                    } else {
                        // currencySet holds a single id here, so toArray()[0] is that id, set as
                        // the currency's primary key.
                        this.getModel().setValue("currency", currencySet.toArray()[0]);
                    }
                }
            }
        }
    }

    /**
     * Defaults the period to the current period of the system control row matching the first org
     * and the first cost account. With no org it returns without changes. With no account it
     * clears the period. If no row matches, the period is left as it was.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("mulorg");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("mulperiod", (Object) null);
            // updateView refreshes the period field on screen after each model change here.
            this.getView().updateView("mulperiod");
        } else {
            Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
            Long costAccountId = costAccount.get(0).getDynamicObject("fbasedataid").getLong("id");
            QFilter qfOrg = new QFilter("org", "=", orgId);
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (res != null) {
                Long currentperiod = res.getLong("currentperiod");
                Object[] objects = new Object[]{currentperiod};
                this.getModel().setValue("mulperiod", objects);
                this.getView().updateView("mulperiod");
            }

        }
    }

    /**
     * Reacts to field changes. Only the first entry of the change set is read, so the old and new
     * values are those of the first changed row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyname) {
            // An empty account selection clears the period. A collection runs all three
            // validators, with no short-circuit, so each one may show a tip and reset
            // mulcostaccount to the old value.
            case "mulcostaccount":
                if (newValue == null) {
                    this.getModel().setValue("mulperiod", (Object) null);
                }

                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    Set<Long> costAccIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // The accounting org of each chosen account, read from calorg.id, later
                    // becomes the org selection.
                    Set<Long> orgIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("calorg.id")).collect(Collectors.toSet());
                    boolean b1 = this.validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean b2 = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean b3 = this.validateCostReductCalDimension(costAccIdSet, oldValue);
                    // Only when none of the three checks rejected the new accounts is the org
                    // rewritten from them. If none of the old accounts remain, period, production
                    // org and storage org are also cleared, since they were picked against the old
                    // accounts. Example: old {1, 2} and new {3} share nothing, so all three are
                    // cleared. Old {1, 2} and new {2, 3} keep them.
                    if (!b1 && !b2 && !b3) {
                        if (oldValue instanceof DynamicObjectCollection) {
                            Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {
                                this.getModel().setValue("mulperiod", (Object) null);
                                this.getModel().setValue("mulprdorg", (Object) null);
                                this.getModel().setValue("mulstorageorgunit", (Object) null);
                            }
                        }

                        this.getModel().setValue("mulorg", orgIdSet.toArray());
                        this.getView().updateView("mulorg");
                    }
                }

                // Currency and period are recomputed after every account change, including after a
                // rollback.
                this.setCurrency();
                this.setPeriod();
                break;
            // A new group standard makes the chosen types and materials stale, so both are
            // cleared. A new type list clears the materials for the same reason.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialtype", (Object) null);
                this.getModel().setValue("mulmaterial", (Object) null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial", (Object) null);
                break;
            // When need_storg_cache is "Y" and exactly one production org maps to exactly one
            // storage org, that storage org is filled in directly and the break leaves the switch.
            // In every other case, the storage org is cleared below.
            case "mulprdorg":
                if ("Y".equals(this.getPageCache().get("need_storg_cache"))) {
                    DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                    List<Long> pdorgList = prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    if (prdorg.size() == 1) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if (stOrglist.size() == 1) {
                            DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                            // The collection is edited in place through addNew, with the org
                            // loaded from the bos_org cache, instead of through setValue.
                            stCol.clear();
                            Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                DynamicObject obj = stCol.addNew();
                                obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("mulstorageorgunit");
                                break;
                            }
                        }
                    }
                }

                this.getModel().setValue("mulstorageorgunit", (Object) null);
                this.getView().updateView("mulstorageorgunit");
                break;
            // Reverse fill: with exactly one storage org and no production org, a single matching
            // production org (view "05" to "04") is added directly to the production org
            // collection.
            case "mulstorageorgunit":
                DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                if (stCol.size() == 1 && prdorg.size() == 0) {
                    List<Long> stList = stCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if (pdOrglist.size() == 1) {
                        prdorg.clear();
                        Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if (pdOrgDynMap.size() > 0) {
                            DynamicObject obj = prdorg.addNew();
                            obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("mulprdorg");
                        }
                    }
                }
        }

    }

    /**
     * Reads the cost-reduction settings of the chosen accounts from cad_sysparam. It returns true
     * only when the accounts disagree on restoredimension, in which case it resets the accounts to
     * oldValue. No settings rows means false with no UI change. A single dimension "B" shows the
     * production org field and sets need_prdorg_cache to "Y". Any other single value hides and
     * clears that field and sets "N".
     */
    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
        DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());
        if (CadEmptyUtils.isEmpty(resCol)) {
            return false;
        } else {
            Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
            Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
            if (restoredimensionSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。", "CostReductionItemFormPlugin_14", "macc-sca-report", new Object[0]));
                this.getModel().setValue("mulcostaccount", oldValue);
                this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                return true;
            } else {
                String[] array = restoredimensionSet.toArray(new String[0]);
                if (array.length == 1) {
                    String str = array[0];
                    if ("B".equals(str)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                        this.getPageCache().put("need_prdorg_cache", "Y");
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"mulprdorg"});
                        this.getModel().setValue("mulprdorg", (Object) null);
                        this.getPageCache().put("need_prdorg_cache", "N");
                    }
                }

                // allviewtransincost stays true only if every distinct restorecalcrange value
                // contains the TRANSDIRBILL enum value. The loop stops at the first value that
                // lacks it.
                boolean allviewtransincost = true;
                Iterator rangeIterator = restorecalcrangeSet.iterator();

                while (rangeIterator.hasNext()) {
                    String restorecalcrange = (String) rangeIterator.next();
                    if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                        allviewtransincost = false;
                        break;
                    }
                }

                // Storage org auto-fill (need_storg_cache "Y") is enabled only when every range
                // contains that value and need_prdorg_cache is "Y". Otherwise the storage org
                // field is hidden and cleared. Both branches return false, so this part never
                // rejects the accounts.
                if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
                    this.getPageCache().put("need_storg_cache", "Y");
                    return false;
                } else {
                    this.getPageCache().put("need_storg_cache", "N");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit"});
                    this.getModel().setValue("mulstorageorgunit", (Object) null);
                    return false;
                }
            }
        }
    }

    /**
     * Returns true and restores oldValue when the chosen accounts' calculation policies resolve to
     * more than one currency. An empty policy or currency lookup returns false, which lets the
     * change stand.
     */
    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter qFilter = new QFilter("id", "in", costAccIdSet);
        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy", new QFilter[]{qFilter});
        Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            return false;
        } else {
            DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicySet)});
            if (CadEmptyUtils.isEmpty(currencyCol)) {
                return false;
            } else {
                Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
                if (currencySet != null && currencySet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "CostReductionItemFormPlugin_15", "macc-sca-report", new Object[0]));
                    this.getModel().setValue("mulcostaccount", oldValue);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Returns true and restores oldValue when the chosen accounts' system control rows carry more
     * than one period type. No rows, or a single type, returns false.
     */
    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter periodfilter = (new QFilter("entry.costaccount", "in", costAccIdSet));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
        if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)) {
            Set<Long> periodtypeSet = cal_sysctrlentity.stream().map(r -> r.getLong("periodtype")).collect(Collectors.toSet());
            if (periodtypeSet != null && periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report", new Object[0]));
                this.getModel().setValue("mulcostaccount", oldValue);
                return true;
            }
        }

        return false;
    }

    /**
     * Adjusts report columns after they are built. Material and sub-material columns, matched by
     * key or key fragment, are hidden when onlymaterialtype is checked. The children of the
     * transfer-in and purchase column groups are shown only when viewtransincost or viewpurcost is
     * checked.
     */
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean viewtransincost = this.getModel().getDataEntity().getBoolean("viewtransincost");
        boolean viewpurcost = this.getModel().getDataEntity().getBoolean("viewpurcost");
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if ("material".equals(key) || "materialbaseunit".equals(key) || "materialname".equals(key) || key.equals("submaterial") || key.equals("submaterial_ref_name") || key.contains("submaterial_ref_baseunit") || key.contains("submaterialauxprop")) {
                    reportColumn.setHide(onlymaterialtype);
                }
            } else if (col instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
                if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                    Iterator subcolIterator = reportColumnGroup.getChildren().iterator();

                    while (subcolIterator.hasNext()) {
                        AbstractReportColumn subcol = (AbstractReportColumn) subcolIterator.next();
                        // Each child of these groups is cast to ReportColumn, so a nested group
                        // inside them would raise a ClassCastException.
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewtransincost);
                    }
                } else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    Iterator subcolIterator = reportColumnGroup.getChildren().iterator();

                    while (subcolIterator.hasNext()) {
                        AbstractReportColumn subcol = (AbstractReportColumn) subcolIterator.next();
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewpurcost);
                    }
                }
            }
        }

    }

    /**
     * Copies the panel into a CostReductionItemParam. Multi-select id fields go through setIds.
     * Currency is passed by id. Period, group standard and material types are passed as objects.
     * The five checkbox flags are copied as booleans.
     */
    private CostReductionItemParam buildCostReductionItemParam(DynamicObject dataEntity) {
        CostReductionItemParam param = new CostReductionItemParam();
        this.setIds(dataEntity, param, "mulcostaccount");
        this.setIds(dataEntity, param, "mulorg");
        this.setIds(dataEntity, param, "mulprdorg");
        this.setIds(dataEntity, param, "mulstorageorgunit");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
        }

        DynamicObjectCollection mulPeriod = dataEntity.getDynamicObjectCollection("mulperiod");
        // An empty period collection is not set, leaving the param's own value in place. Material
        // types are handled the same way.
        if (!mulPeriod.isEmpty()) {
            param.setMulPeriod(mulPeriod);
        }

        this.setIds(dataEntity, param, "mulproduct");
        DynamicObject materialGrpStd = dataEntity.getDynamicObject("materialgrpstd");
        if (materialGrpStd != null) {
            param.setMaterialGrpStd(materialGrpStd);
        }
        DynamicObjectCollection mulMaterialTypes = dataEntity.getDynamicObjectCollection("mulmaterialtype");
        if (!mulMaterialTypes.isEmpty()) {
            param.setMulMaterialTypes(mulMaterialTypes);
        }

        this.setIds(dataEntity, param, "mulmaterial");
        param.setOnlySumRow(dataEntity.getBoolean("onlysumrow"));
        param.setOnlyMaterialType(dataEntity.getBoolean("onlymaterialtype"));
        param.setTopSumRow(dataEntity.getBoolean("topsumrow"));
        param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
        param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));
        return param;
    }

    /**
     * Collects the fbasedataid ids of one multi-select field and routes the list to the matching
     * setter by field key. An empty selection returns early without calling any setter. A key not
     * listed in the switch builds the list and then discards it.
     */
    private void setIds(DynamicObject dataEntity, CostReductionItemParam param, String key) {
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(key);
        List<Long> ids = new ArrayList(dys.size());
        dys.forEach((p) -> {
            ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
        });
        if (ids.isEmpty()) {
            return;
        }

        switch (key) {
            case "mulcostaccount":
                param.setCostAccountIds(ids);
                break;
            case "mulorg":
                param.setOrgIds(ids);
                break;
            case "mulprdorg":
                param.setPrdOrgIds(ids);
                break;
            case "mulstorageorgunit":
                param.setStorageOrgUnitIds(ids);
                break;
            case "mulproduct":
                param.setMulProductIds(ids);
                break;
            case "mulmaterial":
                param.setMulMaterialIds(ids);
                break;
            default:
                break;
        }

    }
}
