/*
 * Drives the filter panel of a work-in-process report. It fills and chains the org, cost account,
 * currency and period fields, narrows the pick lists for them, and checks the filter before a
 * query runs. After data binding, init picks a default org, and setCostAccount then cascades to
 * setCurrency and setPeriod; later edits to org or cost account re-run the same cascade through
 * propertyChanged. A click on the order number field opens a manufacturing order list limited to
 * the org's cost objects, and the close callback writes the chosen bill numbers back, joined by
 * semicolons.
 */
package kd.macc.sca.report;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Serves as the F7 listener for org and cost account and as the click listener for the order
 * number field; the period picker gets its own lambda because its filter needs both org and cost
 * account.
 */
public class WipRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        TextEdit numberText = this.getView().getControl("pombillno");
        // Clicks on this field arrive in click below, which matches them by the key "pombillno".
        numberText.addClickListener(this);

        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        // 监听核算组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        // 期间
        BasedataEdit period = this.getControl("period");
        // Blocks the period picker with a tip until both org and cost account are set, because the
        // period-type filter is built from both ids.
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",  "WipRptPlugin_0", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WipRptPlugin_1", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Primary keys go through String to Long, so a non-numeric key would throw
            // NumberFormatException; the filter is appended to whatever filters the list already
            // carries.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so init can see whether org already holds a value and leave it
        // unchanged in that case.
        this.init();
    }

    /**
     * 当前单据实体标识
     */
    protected String getBillEntityId() {
        // The model's entity name is passed to OrgHelper as the object that org permissions are
        // checked against.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 过滤F7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                // The org list shows only ids that OrgHelper returns for this entity and app; an
                // empty result gives an "in" filter with no values.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            // 成本账簿
            case "costaccount":
                // Uses a plain null check, while the period lambda uses CadEmptyUtils.isEmpty for
                // the same condition.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",  "WipRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Narrows the cost account list by the selected org id through StartCostHelper;
                // properties other than org and costaccount fall through the switch unfiltered.
                listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks the fields in a fixed order, and the first missing one throws KDBizException,
        // which stops the query; super is reached only when all five are present.
        FilterInfo filter = queryParam.getFilter();

        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "WipRptPlugin_2", "macc-sca-report"));
        }
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "WipRptPlugin_3", "macc-sca-report"));
        }
        DynamicObject period = filter.getDynamicObject("period");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "WipRptPlugin_4", "macc-sca-report"));
        }
        String bustype = filter.getString("bustype");
        // Only null fails here; an empty string passes this check.
        if (bustype == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择交易类型", "WipRptPlugin_5", "macc-sca-report"));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        // Currency is filled by setCurrency from the cost account rather than picked by the user,
        // so a null here means the cost account yielded no currency, hence the message about the
        // cost account.
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "WipRptPlugin_6", "macc-sca-report"));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged (PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();

        switch (propertyname) {
            // An org change rebuilds cost account, currency and period through setCostAccount; a
            // cost account change refreshes only currency and period.
            case "org":
                this.setCostAccount();
                break;
            case "costaccount":
                this.setCurrency();
                this.setPeriod();
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt){
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();

        if("pombillno".equals(fieldKey)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",  "WipRptPlugin_0", "macc-sca-report"));
                return;
            }
            // Gathers the probill ids of every cost object under this org; the set collapses
            // duplicates.
            QFilter orgqf = new QFilter("org", QCP.equals, org.getLong("id"));
            DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill", orgqf.toArray());
            Set<Long> probills = costobjectByOrg.stream().map(item->{
                return item.getLong("probill");
            }).collect(Collectors.toSet());

            // Limits the order list to orders whose tree entry id is one of the collected
            // probills.
            QFilter probillFilter = new QFilter("treeentryentity.id", QCP.in, probills);

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder",true,0);
            // The action id "pombillno" is what closedCallBack matches to recognise this list's
            // result.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders with billstatus "C" are offered.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("pombillno".equals(e.getActionId())) {
            StringBuffer billNos = new StringBuffer();
            // A list closed without a selection returns no ListSelectedRowCollection, so the field
            // is left unchanged.
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col){
                    // Loads each selected order by primary key, reading only billno, so N selected
                    // rows mean N separate loads.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),"pom_mftorder","billno");
                    billNos.append(obj.getString("billno"));
                    // Adds the separator after every row except the last, e.g. three rows with
                    // numbers A, B and C give "A;B;C".
                    if(rowIndex+1<col.size()){
                        billNos.append(";");
                    }
                    rowIndex++;
                }
                this.getModel().setValue("pombillno",billNos);
            }
        }
    }

    /**
     * 初始化默认值
     */
    private void init() {
        // Leaves any org that is already filled untouched.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        // 核算组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();

        // The current org becomes the default only when checkOrgFunction passes for function code
        // "10"; otherwise org stays empty and setCostAccount returns without changes.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        org = (DynamicObject) this.getModel().getValue("org");
        this.setCostAccount();
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccount() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            return;
        }

        // Looks up the org's main cost account for this app; both null and 0 are treated as none
        // found.
        Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId == null || mainBookId == 0) {
            // 获取不到主账簿
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getView().updateView("period");
        } else {
            this.getModel().setValue("costaccount", mainBookId);
        }
        this.getView().updateView("costaccount");
        // Runs in both branches; with no cost account it clears the currency.
        this.setCurrency();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            // A period is looked up only when a cost account ended up selected.
            this.setPeriod();
        }
    }

    /**
     * 币别
     */
    public void setCurrency() {
        // Follows the chain cost account, then calpolicy, then the currency stored on that policy;
        // any missing link sets currency to null and returns early, and the view is refreshed only
        // on the success path.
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
        // Queries the policy again by id instead of reading currency from the loaded reference,
        // fetching only the currency field.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{
                        new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        // Reads the current period from the system control row that matches both the org and an
        // entry with this cost account. When no row matches, period keeps its previous value
        // rather than being cleared.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod",
                new QFilter[]{
                        qfOrg,
                        qfCostAccount
                });
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }
    }
}
