/*
 * Drives the filter panel of a report form: it narrows each lookup by the values already chosen,
 * keeps dependent fields consistent as values change, and turns the finished filter into an
 * UnabSorbCalcParam for the query. The accounting org is the root of the chain: most lookups
 * refuse to open without it, changing it clears the dependent fields and re-derives the cost
 * account and the manufacturing-org control, and the cost account in turn yields the period and
 * currency. On opening, beforeBindData fills defaults from the login org, and afterBindData runs
 * the search at once when a serialized UnabSorbCalcParam came in as a custom show parameter.
 * verifyQuery checks the required fields and stores the built parameter in the query's custom
 * params, while processRowData, beforeDoOperation and afterQuery handle row values, the export
 * permission check and logging.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

public class UnabSorbCalcRptPlugin extends AbstractReportFormPlugin {

    /**
     * Used only by afterQuery to write one operation-log entry per completed query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Written into "materialgrpstd" by fillHyperLinkData when the form is opened with a serialized
     * parameter; in every other path the user picks the standard.
     */
    private static final Long MAT_GROUP_STD = 730148448254487552L;
    /**
     * Column keys handed to ReportUtils.clearFileNameValue by processRowData when onlymaterialtype
     * is off; unlike CLEAR_STR_ONLY it also carries manuorg and costobject.
     */
    private static String[] CLEAR_STR = {"period", "manuorg", "materialgroup", "materialgroupnumber", "costcenter", "costobject", "bizstatus", "productgroup", "productgroupnum", "producttype"};
    /**
     * Key list used when onlymaterialtype is on: the same keys as CLEAR_STR without manuorg and
     * costobject.
     */
    private static String[] CLEAR_STR_ONLY = {"period", "costcenter", "bizstatus", "materialgroup", "materialgroupnumber", "productgroup", "productgroupnum", "producttype"};
    /**
     * Material columns that processRowData passes on every batch of rows, whichever of the two
     * lists above was used.
     */
    private static String[] CLEAR_STR_MAT = {"mfgmaterial", "mfgmaterialnumber", "mfgmaterialname", "mfgmodelnum", "mfgversion", "mfgauxpty", "mfgunit"};

    /**
     * The entity name of the form's model, passed as the bill key when OrgHelper and
     * ImportServiceHelper are asked which orgs the user may use.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Attaches before-F7 listeners so each lookup lists only records that fit the current filter
     * values. Each listener appends QFilters to the list's existing ones rather than replacing
     * them. Most of them cancel the lookup with a tip until an org is chosen. The period lookup
     * also needs a cost account, and the material group and material lookups also need a material
     * group standard. The org lookup itself has no prerequisite.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Limits the org list to the accounting orgs OrgHelper returns for this entity and app;
        // setOrg checks the login org against the same list before defaulting it.
        BasedataEdit orgInput = (BasedataEdit) this.getControl("org");
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            filterParameter.getQFilters().add(qfId);
        });

        // The cost account list is cut to the books StartCostHelper reports as enabled for the
        // chosen org and app, so an org must be chosen first.
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Long acctOrgId = org.getLong("id");
            // 有效的成本账簿过滤
            qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, this.getView().getFormShowParameter().getAppId()));
        });

        // Periods depend on both org and cost account because the period-type filter is built from
        // the app id, the org id and the account id; without either, the lookup is cancelled with
        // a tip.
        MulBasedataEdit mulPeriod = (MulBasedataEdit) this.getControl("mulperiod");
        mulPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 再录成本账簿
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccountObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnabSorbCalcRptPlugin_1", "macc-sca-report", new Object[0]));;
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"),  costAccountObj.getLong("id")));
        });

        // Manufacturing orgs are limited to those ImportServiceHelper says the user holds
        // permission for under the chosen accounting org; setManuorg decides whether this control
        // is visible at all.
        MulBasedataEdit mulManuOrg = (MulBasedataEdit) this.getControl("mulmanuorg");
        mulManuOrg.addBeforeF7SelectListener(evt -> {
            // 先录核算组织
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));;
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
        });

        // Cost center groups are limited to the chosen org and to records valid at the moment the
        // lookup opens.
        BasedataEdit costCenterGroup = (BasedataEdit) this.getControl("costcentergroup");
        costCenterGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Long acctOrgId = org.getLong("id");
            qFilters.add(new QFilter("org", "=", acctOrgId));
            // 当前日期有效的数据过滤
            Date date = new Date();
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            dateFilter.and("expdate", ">", date);
            qFilters.add(dateFilter);
        });

        // Cost centers must belong to the chosen accounting org and carry orgduty 4; both filters
        // are added, so both must hold.
        MulBasedataEdit mulCostCenter = (MulBasedataEdit) this.getControl("mulcostcenter");
        mulCostCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(showOrgDutyFilter);
            qFilters.add(calorgsFilter);
        });

        // Cost objects are filtered by org and, when cost centers are already picked, also by
        // those cost centers; with no cost center chosen the second filter is skipped and all cost
        // objects of the org are listed.
        MulBasedataEdit mulcostobject = (MulBasedataEdit) this.getControl("mulcostobject");
        mulcostobject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter calorgsFilter = new QFilter("org", "=", org.getLong("id"));
            DynamicObjectCollection costcenterDy = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
            qFilters.add(calorgsFilter);
            if (!CadEmptyUtils.isEmpty(costcenterDy)) {
                // Each row of a multi-basedata collection holds the referenced record under
                // "fbasedataid", so the id is read from there; buildUnabSorbCalcParam reads every
                // multi-select the same way.
                List<Long> collect = costcenterDy.stream().map(costCenter -> costCenter.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("costcenter", "in", collect));
            }
        });

        // The list of standards comes from the bd master-data service for the single chosen org;
        // the cast takes the result as a Set<Long> of standard ids and uses it as an id filter.
        BasedataEdit materialGrpStd = (BasedataEdit) this.getControl("materialgrpstd");
        materialGrpStd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // 查询当前核算组织可用的物料分类标准
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(org.getLong("id"));
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
            qFilters.add(new QFilter("id", "in", ids));
        });

        // Material groups need both an org and a standard; the bd service returns a ready QFilter
        // for the groups of that standard usable by the org, and the same org list and standard id
        // are also put on the list's custom params as "useOrgs" and "groupStandard".
        MulBasedataEdit mulMaterialGroup = (MulBasedataEdit) this.getControl("mulmaterialgroup");
        mulMaterialGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "UnabSorbCalcRptPlugin_6", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 按当前组织和分类标准过滤物料分类
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(org.getLong("id"));
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", createOrgIds);
            // setCustomParams is called before setCustomParam here, so "groupStandard" is added
            // after the "useOrgs" map is in place.
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        // Material lookup: two id filters are added and must both match, so a material is listed
        // only if it belongs to the chosen org and is classified under the selected groups of the
        // chosen standard.
        MulBasedataEdit mulMaterial = (MulBasedataEdit) this.getControl("mulmaterial");
        mulMaterial.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 先录核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "UnabSorbCalcRptPlugin_6", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 核算组织过滤物料
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(org.getLong("id"));
            QFilter idFilter = new QFilter("id", "in", OrgHelper.getMaterialByCalOrgId(orgSet));
            DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
            DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
            // 多选的物料分类过滤
            QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup, false, materialgroupstandard));
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
            qFilters.add(classifiedMaterialIdFilter);
        });
    }

    /**
     * Keeps dependent fields in step when a filter value changes. For org, setOther runs first so
     * that it clears costaccount before setCostAccount writes the new default; in the reverse
     * order the fresh default would be wiped.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "org":
                this.setOther();
                this.setCostAccount();
                this.setManuorg();
                break;
            case "costaccount":
                this.setPeriodAndCurrency();
                break;
            // A new standard invalidates the chosen groups, so they are cleared.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                break;
            // Materials picked under the old groups are cleared. The level stays editable for zero
            // or one group; for two or more it is cleared and locked. For example, picking groups
            // A and B gives size 2, so the level is emptied and disabled; removing B gives size 1
            // and enables it again.
            case "mulmaterialgroup":
                this.getModel().setValue("mulmaterial", null);

                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
                if ((mulmaterialGroup == null) || (mulmaterialGroup.size() <= 1)) {
                    getView().setEnable(true, "level");
                } else {
                    this.getModel().setValue("level", null);
                    getView().setEnable(false, "level");
                }
                break;
            // Catches a level typed while several groups are selected: the user gets a tip and the
            // level is reset. A level of 0 passes this check.
            case "level":
                DynamicObjectCollection mulmaterialGroupObj = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
                Integer level = (Integer) this.getModel().getValue("level");
                if (mulmaterialGroupObj != null && mulmaterialGroupObj.size() > 1 && level.intValue() != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("物料分类多选时，不允许录入分类级次。",
                            "UnabSorbCalcRptPlugin_7", "macc-sca-report", new Object[0]));
                    this.getModel().setValue("level", null);
                    return;
                }
                break;
        }
    }
    
    /**
     * Fills defaults before the form is shown: the org from the login org, then, if no cost
     * account is set yet, the default account with its current period and currency. The
     * manufacturing-org control is refreshed on every bind, which also clears its selection.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setOrg();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.setCostAccount();
            this.setPeriodAndCurrency();
        }
        setManuorg();
    }

    /**
     * When fillHyperLinkData found an opening parameter, the report filter's search runs at once,
     * so the report opens already queried.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        UnabSorbCalcParam openParam = fillHyperLinkData();
        if (openParam != null) {
            ReportFilter filter = (ReportFilter) this.getControl("reportfilterap");
            filter.search();
        }
    }

    /**
     * Reads a JSON UnabSorbCalcParam stored in the show parameter under the class's full name,
     * which is the same key string verifyQuery uses for the query's custom params. The values are
     * written in dependency order, org first, and the fixed standard MAT_GROUP_STD is set in place
     * of one from the parameter. It returns null when no such parameter exists, which
     * afterBindData uses to skip the search.
     */
    private UnabSorbCalcParam fillHyperLinkData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = fsp.getCustomParam(UnabSorbCalcParam.class.getName());
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            UnabSorbCalcParam param = SerializationUtils.fromJsonString(openParamStr, UnabSorbCalcParam.class);
            this.getModel().setValue("org", param.getOrgId());
            this.getModel().setValue("costaccount", param.getCostAccountId());
            this.getModel().setValue("currency", param.getCurrencyId());
            // The multi-select period field is set from an array of ids, the same form
            // setPeriodAndCurrency uses.
            this.getModel().setValue("mulperiod", param.getPeriodIds().toArray());
            this.getModel().setValue("materialgrpstd", MAT_GROUP_STD);
            this.getModel().setValue("level", param.getLevel());
            return param;
        }
        return null;
    }

    /**
     * Shows the manufacturing-org control only when the chosen org has multi-factory enabled and
     * hides it when no org is set. The selection is cleared in every case, so a hidden control
     * keeps no ids for buildUnabSorbCalcParam, which reads mulmanuorg whenever it is non-null.
     */
    private void setManuorg() {
        Object org = this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject) org;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
            this.getView().setVisible(enableMulFactory, "mulmanuorg");
        } else {
            this.getView().setVisible(false, "mulmanuorg");
        }
        this.getModel().setValue("mulmanuorg", null);
    }

    /**
     * Only the "exportexcel" operation is checked: the user needs that permission item of
     * "sca_unabsorbrptnew" for the chosen org, or the export is cancelled with an error. With no
     * org chosen, the method returns before any check and the operation goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(CadEmptyUtils.isEmpty(org)){
            return;
        }
        if ("exportexcel".equals(operateKey)) {
            if(!PermItemCheckHelper.isPerm("sca_unabsorbrptnew", "4730fc9f000004ae", this.getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“未吸收费用计算单”的“引出”权限，请联系管理员。", "UnabSorbCalcRptPlugin_2", "macc-sca-report", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Blocks the query with a tip when any of org, costaccount, currency, mulperiod or
     * materialgrpstd is empty. Otherwise it builds the parameter and stores it in the query's
     * custom params under the class's full name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);

        // 必填校验
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "mulperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "UnabSorbCalcRptPlugin_3", "macc-sca-report", new Object[0]));
            return false;
        }

        // Relies on the required check above, since buildUnabSorbCalcParam reads org, costaccount,
        // currency, materialgrpstd and mulperiod without null checks.
        UnabSorbCalcParam param = buildUnabSorbCalcParam(this.getModel().getDataEntity());
        // 存入自定义参数里
        this.getQueryParam().getCustomParam().put(UnabSorbCalcParam.class.getName(), param);

        return true;
    }

    /**
     * Required references are turned straight into ids. Each optional multi-select is set only
     * when its collection is non-null, so an empty selection gives an empty list, while a null one
     * leaves the setter uncalled. The standard and the groups are passed as whole objects, not
     * ids.
     */
    private UnabSorbCalcParam buildUnabSorbCalcParam(DynamicObject dataEntity) {
        UnabSorbCalcParam param = new UnabSorbCalcParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        param.setOrgId(org.getLong("id"));
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        param.setCostAccountId(costAccount.getLong("id"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("mulperiod");
        param.setPeriodIds(periods.stream().map(period -> period.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection mulManuorg = (DynamicObjectCollection) this.getModel().getValue("mulmanuorg");
        if (mulManuorg != null) {
            param.setManuOrgIds(mulManuorg.stream().map(manuorg -> manuorg.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
        if (costCenterGroup != null) {
            param.setCostCenterGroupId(costCenterGroup.getLong("id"));
        }
        DynamicObject materialgrpstd = dataEntity.getDynamicObject("materialgrpstd");
        param.setMaterialGrpStd(materialgrpstd);
        DynamicObjectCollection mulMaterialGroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        if (mulMaterialGroup != null) {
            param.setMaterialGroup(mulMaterialGroup);
        }
        // 分类级次
        int level = dataEntity.getInt("level");
        param.setLevel(level);
        DynamicObjectCollection mulMaterial = (DynamicObjectCollection) this.getModel().getValue("mulmaterial");
        if (mulMaterial != null) {
            param.setMaterialIds(mulMaterial.stream().map(material -> material.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
        if (costcenters != null) {
            param.setCostCenterIds(costcenters.stream().map(costcenter -> costcenter.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection costobjects = (DynamicObjectCollection) this.getModel().getValue("mulcostobject");
        if (costobjects != null) {
            param.setCostObjectIds(costobjects.stream().map(costobject -> costobject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        // An empty status, or "ALL" in any letter case, leaves bizStatus unset and so applies no
        // status filter. For example, "all" is skipped, while any other non-empty code is copied.
        String bizStatus = (String) this.getModel().getValue("bizstatus");
        if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus)) {
            param.setBizStatus(bizStatus);
        }
        Boolean onlyMaterialType = (Boolean) this.getModel().getValue("onlymaterialtype");
        param.setOnlyMaterialType(onlyMaterialType);

        return param;
    }

    /**
     * After each query, writes one operation-log entry with the localized operation name and
     * description, the "sca_unabsorbrptnew" key and the current model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        String opType = ResManager.loadKDString("查询", "UnabSorbCalcRptPlugin_4", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("未吸收费用计算单查询", "UnabSorbCalcRptPlugin_5",
                "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "sca_unabsorbrptnew", this.getModel());
    }

    /**
     * Picks the column list by the onlymaterialtype flag, then always applies the material
     * columns. Each call passes the same array as both key arguments.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        Boolean onlyMaterialType = (Boolean) this.getModel().getValue("onlymaterialtype");
        if(onlyMaterialType) {
            ReportUtils.clearFileNameValue(CLEAR_STR_ONLY, rowData, CLEAR_STR_ONLY);
        } else {
            ReportUtils.clearFileNameValue(CLEAR_STR, rowData, CLEAR_STR);
        }
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);

    }

    /**
     * Resets every field that depends on the org when the org changes. The level goes back to 1
     * rather than null, and costaccount is cleared so that setCostAccount can write a fresh
     * default afterwards.
     */
    private void setOther() {
        this.getModel().setValue("mulcostcenter", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("mulperiod", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("mulmanuorg", null);
        this.getModel().setValue("mulcostobject", null);
        this.getModel().setValue("mulmaterial", null);
        this.getModel().setValue("level", 1);
        this.getModel().setValue("mulmaterialgroup", null);
    }

    /**
     * Acts only when no org is set. The login org is used only if OrgUnitServiceHelper confirms it
     * has org function "10" and it is among the accounting orgs OrgHelper allows for this entity
     * and app; otherwise the field stays empty and the user must pick one.
     */
    private void setOrg() {
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            // 判断常用组织是否是核算组织
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    // 设置成本账簿
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
    }

    // 设置期间，币别
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("currency", null);
            return;
        }
        Long costAccountId = costAccountObj.getLong("id");
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("currency", null);
            return;
        }
        Long currentPeriodId = curPeriod.getLong("id");
        this.getModel().setValue("mulperiod", new Object[]{currentPeriodId});
        this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
    }

}
