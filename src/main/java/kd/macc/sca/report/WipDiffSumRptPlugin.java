/*
 * Drives the filter panel of a report that sums work-in-progress differences. It fills dependent
 * filter fields in a chain: an accounting org leads to its cost account, the account's currency
 * and the current period. It narrows each F7 picker by the values already chosen. It lets the user
 * pick production orders from a list and stores their bill numbers as one ";"-joined string, which
 * later filters the cost-object picker. It switches columns between summary and detail modes, and
 * it blocks a query until org, cost account, currency and period are set.
 */
package kd.macc.sca.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 在制品差异汇总报表插件
 */
public class WipDiffSumRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in verifyQuery, to write an operation log entry for each query that passes the
     * required-field check.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Routes F7 selection on org, cost account, cost center and cost object to beforeF7Select, and
     * clicks on pombillno to click; period gets its own handler below.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        TextEdit numberText = getView().getControl("pombillno");
        numberText.addClickListener(this);
        BasedataEdit costaccount = getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = getControl("costobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit period = getControl("period");
        // The period picker needs both an org and a cost account, checked in that order, and
        // cancels with a tip at the first one missing.
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipDiffSumRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WipDiffSumRptPlugin_1", "macc-sca-report", new Object[0]));
                    evt.setCancel(true);
                } else {
                    ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    // Appends to the list's existing filters instead of replacing them; both
                    // primary keys are turned into Long through their string form.
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
            }
        });
    }
    //隐藏列
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        //汇总模式下需要隐藏的列
        List<String> hideFields = Collections.singletonList("stdqty");
        // The flag picks the mode: detail mode drops the top-level "diff" column and renames
        // "totalqty"; summary mode drops the "multdiff" group and hides "stdqty" children.
        boolean isShowDetail = getModel().getDataEntity().getBoolean("isshowdetail");
        // Removal goes through the iterator because removing from cols inside a for-each loop
        // would throw ConcurrentModificationException.
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                //单个列
                ReportColumn reportColumn = (ReportColumn)obj;
                if (isShowDetail && "diff".equals(reportColumn.getFieldKey())) {
                    it.remove();


                }
            } else if (obj instanceof ReportColumnGroup){
                //复合列
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)obj;
                //汇总模式下移除差异明细列
                if (!isShowDetail && "multdiff".equals(reportColumnGroup.getFieldKey())) {
                    it.remove();
                }
                // Child columns are hidden or renamed in place, not removed, so the index loop
                // stays valid.
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn)column;
                        String key = col.getFieldKey();
                        if (!isShowDetail && hideFields.contains(key)) {
                            col.setHide(true);
                        }
                        //设置实际用量名称
                        if (isShowDetail && "totalqty".equals(col.getFieldKey())) {
                            col.setCaption(new LocaleString(ResManager.loadKDString("实际用量", "WipDiffSumRptPlugin_2", "macc-sca-report", new Object[0])));
                        }
                    }
                }
            }
        }
        // Refreshes the report list control so the changed columns are shown.
        getView().updateView("reportlistap");
    }





    /**
     * initOrg runs first so the org cascade is filled before bizstatus is copied from the opener.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initOrg();
        initBizType();
    }

    private void initBizType() {
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        // Runs only when the opener passed custom params; if the "bizstatus" key is absent, the
        // field is set to null, and a non-String value would throw ClassCastException.
        if (customParams != null && customParams.size() > 0) {
            String bizStatus = (String)customParams.get("bizstatus");
            getModel().setValue("bizstatus", bizStatus);
            getView().updateView("bizstatus");
        }
    }

    //区段查询生产订单号
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        // Only the production-order-number field opens the order list; clicks on other controls
        // are ignored.
        if ("pombillno".equals(fieldKey)) {
            //核算组织
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().
                        showTipNotification(
                                ResManager.loadKDString("请先选择核算组织。",
                                        "WipDiffSumRptPlugin_0", "macc-sca-report", new Object[0]));
                return;
            }
            //成本对象
            DynamicObjectCollection selectedCostObjects = getModel().getDataEntity().getDynamicObjectCollection("costobject");
            // Cost-object ids are read from the multi-basedata rows via "fbasedataid.id";
            // duplicates collapse in the set.
            Set<Long> selectedCostObjectIds = selectedCostObjects.stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter orgqf = new QFilter("org","=",org.getLong("id"));

            // With no cost objects chosen, every cost object of the org is used to collect
            // production orders.
            if (selectedCostObjectIds.size() > 0){
                orgqf = orgqf.and("id","in",selectedCostObjectIds);
            }
            //获取成本对象
            DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill", orgqf.toArray());
            //获取所有生产订单id
            Set<Long> probills = costobjectByOrg.stream().map(s -> s.getLong("probill")).collect(Collectors.toSet());
            // Cost objects store production order entry ids, so orders are matched on
            // treeentryentity.id rather than on the order id.
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);

            ListShowParameter listShowParameter =
                    ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
            // The action id "pombillno" is what closedCallBack checks to recognise this list's
            // result.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders with billstatus "C" are offered, on top of the entry-id filter.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            getView().showForm(listShowParameter);
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        if ("pombillno".equals(e.getActionId()))
        {
            StringBuffer str = new StringBuffer();
            // If the list is closed without a selection, the return data is not a row collection
            // and the field keeps its old value.
            if ((e.getReturnData() != null) && ((e.getReturnData() instanceof ListSelectedRowCollection))) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col) {
                    // Loads each selected order separately to read its billno, so there is one
                    // query per row.
                    DynamicObject obj =
                            BusinessDataServiceHelper.loadSingle(
                                    row.getPrimaryKeyValue(), "pom_mftorder", "billno");
                    str.append(obj.getString("billno"));
                    // Adds a separator only between numbers, so three rows A, B, C give "A;B;C"
                    // with no trailing ";".
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    rowIndex++;
                }
                // beforeF7Select later splits this value on ";" to filter cost objects by source
                // bill number.
                getModel().setValue("pombillno", str);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e)
    {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read, which is the new value for a single-row field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname)
        {
            // An org change rebuilds the whole cascade; a cost account change recomputes only
            // currency and period from the new account.
            case "org":
                setCostAccount();
                break;
            case "costaccount":
                setCurrencyAndPeriod(newValue);
                break;
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam)
    {
        boolean isPass = true;
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfo = null;
        // Each filter item is looked up by key and assumed present; all four checks run before the
        // single tip, so the user sees one message however many fields are empty.
        itemInfo = filterInfo.getFilterItem("org");
        Object org = itemInfo.getValue();
        if (org == null) {
            isPass = false;
        }
        itemInfo = filterInfo.getFilterItem("costaccount");
        Object costAccount = itemInfo.getValue();
        if (costAccount == null) {
            isPass = false;
        }
        itemInfo = filterInfo.getFilterItem("currency");
        Object currency = itemInfo.getValue();
        if (currency == null) {
            isPass = false;
        }
        itemInfo = filterInfo.getFilterItem("period");
        Object period = itemInfo.getValue();
        if (period == null) {
            isPass = false;
        }
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "WipDiffSumRptPlugin_3", "macc-sca-report", new Object[0]));
            return false;
        }
        // Name and description come from resource keys and are written to the log before the base
        // class is asked.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("在制品差异汇总报表查询",
                "WipDiffSumRptPlugin_4", "macc-sca-report", new Object[0]),
                "WipDiffSumRptPlugin_4",
                "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("在制品差异汇总报表查询成功!",
                 "WipDiffSumRptPlugin_5", "macc-sca-report", new Object[0]),
                "WipDiffSumRptPlugin_5",
                "macc-sca-report", new Object[0]);
        WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_wipdiffsumrpt");
        // The log entry is already written at this point, even if the base check then rejects the
        // query.
        return super.verifyQuery(queryParam);

    }

    protected String getBillEntityId()
    {
        // The report model's entity name, used as the form id when fetching the orgs the user has
        // permission for.
        return getView().getModel().getDataEntityType().getName();
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Read once up front because the costaccount, costcenter and costobject cases all depend
        // on it.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                // The org picker is limited to accounting orgs the user has permission for within
                // this app.
                List<Long> permAccountOrgIds =
                        OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView()
                                .getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                if (org == null) {
                    getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择核算组织。",
                                            "WipDiffSumRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Offers only the cost accounts StartCostHelper returns for this org under the
                // "sca" app.
                listShowParameter.getListFilterParameter().getQFilters().add(
                        StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()),
                                "sca"));
                break;
            case "costcenter":
                if (org == null) {
                    getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先确认核算组织后再选择。",
                                            "WipDiffSumRptPlugin_6", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                } else {

                    // Cost centers must belong to the chosen accounting org and have the org duty
                    // numbered "4".
                    QFilter qfId = new QFilter("accountorg", "=", org.getLong("id"));
                    QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
                    listShowParameter.getListFilterParameter().getQFilters().add(qfId);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
                    break;
                }
            case "costobject":
                DynamicObject dataEntity = getModel().getDataEntity();
                DynamicObjectCollection costcenters = dataEntity.getDynamicObjectCollection("costcenter");
                // Without chosen cost centers, cost objects are filtered by org, and picking is
                // cancelled if there is no org; with cost centers, only those centers filter and
                // the org is not checked.
                if (CollectionUtils.isEmpty(costcenters)) {
                    if (org != null) {
                        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
                        listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
                    } else {
                        getView()
                                .showTipNotification(
                                        ResManager.loadKDString("请先确认核算组织后再选择。",
                                                "WipDiffSumRptPlugin_6", "macc-sca-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    }
                } else {

                    // The value at property index 2 of each cost-center row is used as the key for
                    // the "in" filter.
                    List<Object> ids = costcenters.stream().map(e -> e.get(2)).collect(Collectors.toList());
                    QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
                    listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
                }
                // Runs even after the pick was cancelled above; the ";"-joined order numbers from
                // closedCallBack become a list of source bill numbers.
                String pombillno = dataEntity.getString("pombillno");
                if (pombillno != null && !"".equals(pombillno)){
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("srcbillnumber","in",pombillno.split(";")));
                }
                break;
        }
    }

    private void initOrg() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // An org that is already set, for example from the opener, is kept, and the dependent
        // fields are left as they are.
        if (org != null) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current org becomes the default only if it has org function "10"; otherwise the
        // field stays empty.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            getModel().setValue("org", Long.valueOf(currentOrgId));
            getView().updateView("org");
        }
        org = (DynamicObject)getModel().getValue("org");
        // Called even when org is still null, so the dependent fields are cleared in that case
        // too.
        setCostAccount();
    }

    private void setCostAccount() {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        // These fields only make sense for one org, so each org change clears them.
        getModel().setValue("costcenter", null);
        getModel().setValue("costobject", null);
        getModel().setValue("pombillno", "");
        getModel().setValue("headsubelement", null);
        if (org == null) {
            getModel().setValue("costaccount", null);
            getModel().setValue("period", null);
            getModel().setValue("currency", null);
            return;
        }
        // A null or zero id means the org has no cost account in this app, so account and period
        // are cleared.
        Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),
                getView().getFormShowParameter().getAppId());
        if ((mainBookId == null) || (mainBookId.longValue() == 0L)) {
            getModel().setValue("costaccount", null);
            getModel().setValue("period", null);
            getView().updateView("period");
        } else {
            getModel().setValue("costaccount", mainBookId);
        }
        getView().updateView("costaccount");
        // Read back from the model because setting the id loads the cost account record that
        // setCurrencyAndPeriod needs.
        DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
        if (costAccount != null) {
            setCurrencyAndPeriod(costAccount);
        }
    }

    private void setCurrencyAndPeriod(Object costAccount) {
        // A null account clears only the currency; the period keeps its value.
        if (costAccount == null) {
            getModel().setValue("currency", null);
            return;
        }
        // The currency is not stored on the cost account but on its calculation policy, so it is
        // looked up through that policy.
        DynamicObject calpolicy = ((DynamicObject)costAccount).getDynamicObject("calpolicy");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "cal_bd_calpolicy", "currency", new QFilter[] { new QFilter("id", "=", calpolicy.getPkValue()) });
        getModel().setValue("currency", dynamicObject.get("currency"));
        getView().updateView("currency");
        // The period depends on the cost account, so it is set after the currency.
        setPeriod();
    }

    private void setPeriod() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        // Both org and cost account must be present; otherwise the period is left untouched.
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // The current period comes from the system-control entry that matches both the org and the
        // cost account.
        DynamicObject res = QueryServiceHelper.queryOne(
                "cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[] { qfOrg, qfCostAccount });
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            // The period is passed as a one-element array; if no control row matches, the period
            // keeps its value.
            getModel().setValue("period", new Object[] { currentperiod });
            getView().updateView("period");
        }
    }
}
