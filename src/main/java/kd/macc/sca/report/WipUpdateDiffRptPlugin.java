/*
 * Drives the filter panel of the WIP update difference report. It keeps the accounting org, cost
 * account, currency and period fields in a chain: after binding, init may default the org from the
 * request context. setCostAccount then derives the cost account and calls setCurrency and
 * setPeriod, and propertyChanged runs the same chain again when the user edits org or cost
 * account. F7 lookups are narrowed by org permission, by the chosen org, and by org plus cost
 * account. The pombillno text field opens a multi-row manufacturing-order list and gets back the
 * chosen bill numbers joined by ';'. verifyQuery blocks the query until org, cost account, period
 * and currency all hold values.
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
import kd.bos.entity.datamodel.IDataModel;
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
 * @Description 在制品更新差异报表过滤条件插件
 */
public class WipUpdateDiffRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * The form itself is the click listener for pombillno and the BeforeF7Select listener for
     * costaccount and org, so those events reach click and beforeF7Select below; period gets its
     * own lambda instead.
     */
    @Override
    public void registerListener(EventObject event) {
        // 点击click事件
        TextEdit numberText = this.getView().getControl("pombillno");
        // A click on pombillno is handled by click(EventObject), which opens the
        // manufacturing-order list for picking.
        numberText.addClickListener(this);

        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        // 核算组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        // 会计期间
        BasedataEdit period = this.getControl("period");
        // The period lookup needs both org and cost account, because the period-type filter is
        // built from both ids. If either is empty, a tip is shown and the lookup is cancelled
        // before any list opens.
        period.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            DynamicObject entityOrg = model.getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(entityOrg)) {
                String alertDesc = ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0",
                        "macc-sca-report", new Object[0]);
                this.getView().showTipNotification(alertDesc);
                evt.setCancel(true);
                return;
            }
            DynamicObject entityAccount = model.getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(entityAccount)) {
                String alertDesc = ResManager.loadKDString("请先选择成本账簿。", "WipUpdateDiffRptPlugin_1",
                        "macc-sca-report", new Object[0]);
                this.getView().showTipNotification(alertDesc);
                evt.setCancel(true);
                return;
            }

            // 按核算组织和成本账簿过滤期间类型
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The pk values are turned into Long through their string form. The returned filter is
            // added to the list's existing QFilters, so it narrows the period list rather than
            // replacing its filters.
            QFilter qFilter = StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                    Long.valueOf(String.valueOf(entityOrg.getPkValue())), Long.valueOf(String.valueOf(entityAccount.getPkValue())));
            qFilters.add(qFilter);
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // init runs after data binding so that defaults are written into the bound model; it
        // returns at once when org already has a value.
        this.init();
    }

    /**
     * The form's entity type name, passed as the entity key when the org permission list is
     * fetched.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * For org, the lookup is limited to accounting orgs the user has permission for on this form
     * and app. For costaccount, an org is required and the list is filtered by StartCostHelper for
     * "sca". Any other field passes through unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                List<Long> accountingOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", accountingOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                // Unlike the period guard, which uses CadEmptyUtils.isEmpty, this check looks only
                // for null.
                if (org == null) {
                    String alertDesc = ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0",
                            "macc-sca-report", new Object[0]);
                    this.getView().showTipNotification(alertDesc);
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter costAccountQFilter = StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(
                        org.getPkValue().toString()), "sca");
                listShowParameter.getListFilterParameter().getQFilters().add(costAccountQFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Fields are checked in the order org, cost account, period, currency, and the first one
     * missing throws KDBizException, so the query never runs. Currency is filled by setCurrency
     * from the cost account's calc policy, so a missing currency means the account gave none.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "WipUpdateDiffRptPlugin_2",
                    "macc-sca-report", new Object[0]));
        }
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "WipUpdateDiffRptPlugin_3",
                    "macc-sca-report", new Object[0]));
        }
        DynamicObject period = filter.getDynamicObject("period");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "WipUpdateDiffRptPlugin_4",
                    "macc-sca-report", new Object[0]));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "WipUpdateDiffRptPlugin_5",
                    "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * A change to org runs the whole chain again: cost account, then currency and period. A change
     * to costaccount runs only currency and period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyname = args.getProperty().getName();
        args.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                this.setCostAccount();
                break;
            case "costaccount":
                this.setCurrency();
                this.setPeriod();
            default:
        }
    }

    /**
     * Needs an org. The org's cost objects give their probill ids, and the order list shows only
     * pom_mftorder rows with billstatus "C" whose treeentryentity.id is among those ids. The close
     * callback carries action id "pombillno" so that closedCallBack can tell this dialog apart.
     */
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if ("pombillno".equals(fieldKey)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                String alertDesc = ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0",
                        "macc-sca-report", new Object[0]);
                this.getView().showTipNotification(alertDesc);
                return ;
            }
            QFilter orgqf= new QFilter("org", QCP.equals, org.getLong("id"));
            DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill",orgqf.toArray());
            // Collected into a Set, so a production bill shared by several cost objects is
            // filtered on once.
            Set<Long> probills = costobjectByOrg.stream().map(s -> s.getLong("probill")).collect(Collectors.toSet());
            QFilter probillFilter= new QFilter("treeentryentity.id", QCP.in, probills);
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Each selected row is loaded on its own to read its billno, and the numbers are joined with
     * ';' and no trailing separator; for example, rows A, B and C give "A;B;C". If the dialog
     * returns anything other than a ListSelectedRowCollection, the field keeps its old value.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("pombillno".equals(event.getActionId())) {
            StringBuffer billNos = new StringBuffer();
            if (event.getReturnData() != null && event.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)event.getReturnData();
                int rowIndex = 0;
                for(ListSelectedRow row : col){
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pom_mftorder", "billno");
                    billNos.append(obj.getString("billno"));
                    // A separator is written only when another row follows, so the last number
                    // ends the string.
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
     * 初始化组织
     */
    private void init() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        // Candidate default org: the org of the current request.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // 判断当前操作组织是否是核算组织
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        // The current org is used only if it has the accounting-org function. Otherwise org stays
        // empty and setCostAccount below clears the dependent fields.
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        org = (DynamicObject) this.getModel().getValue("org");
        setCostAccount();
    }


    /**
     * pombillno is always cleared, because the orders in it were chosen under the old org. With no
     * org, costaccount, period and currency are cleared. Otherwise StartCostHelper supplies the
     * cost account, then currency is re-derived, and period is set only when a cost account ended
     * up in the model.
     */
    private void setCostAccount() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        this.getModel().setValue("pombillno", "");
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            return;
        }
        Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),this.getView().getFormShowParameter().getAppId());
        // Both null and 0 count as "no cost account", which also clears period.
        if (mainBookId != null && mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getView().updateView("period");
        }
        this.getView().updateView("costaccount");
        this.setCurrency();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            this.setPeriod();
        }
    }

    /**
     * Looks for enabled main cost accounts with standard cost enabled for the given calc org. It
     * returns the id only when exactly one row matches; with none or with two or more it returns
     * 0L, so two matches give 0L.
     */
    private static Long getCostAccountByAccountOrg(Long accountOrgId) {
        QFilter accountorgQF = new QFilter("calorg", QCP.equals, accountOrgId);
        QFilter enablestdtQF = new QFilter("enablestandardcost", QCP.equals, Boolean.TRUE);
        QFilter ismainaccountQF = new QFilter("ismainaccount", QCP.equals, Boolean.TRUE);
        QFilter enable = new QFilter("enable", QCP.equals, true);
        String orderby = "ismainaccount DESC, number ASC";
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name,ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF, ismainaccountQF, enable}, orderby);
        if (result != null && result.size() != 0) {
            if (result.size() > 1) {
                return 0L;
            } else {
                DynamicObject costaccount = result.get(0);
                return costaccount.getLong("id");
            }
        } else {
            return 0L;
        }
    }

    /**
     * Currency is reached in three steps: cost account, then its calpolicy, then that policy's
     * currency in cal_bd_calpolicy. If any step is missing, currency is set to null, and
     * verifyQuery then rejects the query.
     */
    public void setCurrency() {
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
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",
                new QFilter[]{new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * The period is the current period stored in the cal_sysctrlentity entry for this org and cost
     * account. With no org it returns and leaves period alone, and with no cost account it clears
     * period. If no row is found, period keeps whatever value it had.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("period", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{qfOrg, qfCostAccount});

        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }
    }

}
