/*
 * Drives a report form that queries manufacturing expense allocation. On binding it fills
 * organization, cost account, currency and period in that order, because each default reads the
 * one before it. F7 listeners narrow lookups by the chosen organization and cost account, and
 * propertyChanged passes edits down the same chain, clearing dependent fields when a parent is
 * emptied. verifyQuery blocks a query until all five filter fields are set, and afterCreateColumn
 * hides one pair of cost center columns based on the summary way. The donothing operation opens
 * the fee bill of the selected row and the chain of allocation bills derived from it, then writes
 * an operation log.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @description 制造费用分配查询报表插件
 */
public class ManuExpAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by afterDoOperation to record a log entry after a drill-through.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addItemClickListeners(new String[] { "toolbarap"});
        BasedataEdit profitcostcenter = this.getView().getControl("profitcostcenter");
        // Each control is null-checked, so a form without one of these fields still registers
        // listeners on the rest.
        if (profitcostcenter != null) {
            profitcostcenter.addBeforeF7SelectListener(this);
        }
        BasedataEdit costaccount = this.getView().getControl("costaccount");
        if (costaccount != null) {
            costaccount.addBeforeF7SelectListener(this);
        }
        BasedataEdit costcenter = this.getView().getControl("costcenter");
        if (costcenter != null) {
            costcenter.addBeforeF7SelectListener(this);
        }
        BasedataEdit beginperiod = this.getView().getControl("beginperiod");
        if (beginperiod != null) {
            beginperiod.addBeforeF7SelectListener(this);
        }
        BasedataEdit endperiod = this.getView().getControl("endperiod");
        if (endperiod != null) {
            endperiod.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // Order matters: setCostaccount reads the org set by setOrg, setCurrency reads that cost
        // account, and setPeriod reads both org and cost account.
        setOrg();
        setCostaccount();
        setCurrency();
        setPeriod();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 记录当前事件的字段名
        String key = event.getProperty().getName();
        // 存储要传入过滤条件的sql、表格参数
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // 根据财务组织过滤
        DynamicObject org= this.getModel().getDataEntity().getDynamicObject("org");
        // Every lookup handled below filters by organization, so with no org the F7 is cancelled
        // before any case runs.
        if(org==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManuExpAllocRptPlugin_0", "macc-sca-report", new Object[0]));
            event.setCancel(true);
            return;
        }
        switch (key){
            case "profitcostcenter":
                //利润中心：按核算组织过滤，并排除orgduty为5的数据
                QFilter qfId = new QFilter("accountorg", "=", org.getLong("id"));
                qfId.and(new QFilter("orgduty", "!=", 5));
                // This case replaces the whole list filter with setFilter, while the other cases
                // append to the existing QFilters list.
                showParameter.getListFilterParameter().setFilter(qfId);
                break;
            case "costaccount":
                //成本账簿：获取期末初始化之后，并且已关联所选组织的成本账簿
                QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(),"sca");
                showParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
                break;
            case "costcenter":  //根据核算组织过滤成本中心
                QFilter orgFilter = new QFilter("accountorg", "=", org.getLong("id"));
                showParameter.getListFilterParameter().getQFilters().add(orgFilter);
                break;
            case "beginperiod":
            case "endperiod":
                DynamicObject accountOrg = this.getView().getModel().getDataEntity()
                        .getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(accountOrg)) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManuExpAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    return;
                }
                DynamicObject costAccount = this.getView().getModel().getDataEntity()
                        .getDynamicObject("costaccount");
                // Period lookups depend on both org and cost account, so each missing one cancels
                // the F7 with its own tip.
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ManuExpAllocRptPlugin_1", "macc-sca-report", new Object[0]));
                    return;
                }
                // Begin and end pickers get the same filter, built from the form's app id, org id
                // and cost account id, so both list the same kind of period.
                showParameter.getListFilterParameter().getQFilters().add(StartCostHelper
                        .getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                                Long.valueOf(accountOrg.getLong("id")),  Long.valueOf(costAccount.getLong("id"))));

                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam)
    {
        FilterInfo filter = queryParam.getFilter();
        // Every field is checked before returning, so a single notification covers any number of
        // missing fields.
        boolean ispass = true;

        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            ispass = false;
        }

        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            ispass = false;
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            ispass = false;
        }
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        if (beginperiod == null) {
            ispass = false;
        }
        DynamicObject endperiod =filter.getDynamicObject("endperiod");
        if (endperiod == null){
            ispass = false;
        }
        if (!ispass) {
            this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "ManuExpAllocRptPlugin_2", "macc-sca-report", new Object[0]));
            return false;
        }
        // Only when all five fields are present does the base check run.
        return super.verifyQuery(queryParam);
    }

    /**
     * Called from propertyChanged when a non-null cost account is chosen; here currency comes from
     * CalcRptHelper, while setCurrency at bind time reads it through the calc policy.
     */
    private void setCurrencyAndPeriod(Object costAccount){
        if(costAccount==null){
            return;
        }
        DynamicObject costAccountDO= (DynamicObject) costAccount;
        // 成本账簿的本位币
        Long currency= CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);

        setPeriod();
    }

    private void setPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(org==null || costaccount==null){
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        // Looks up the control record for this org whose entry matches the cost account, to read
        // that entry's current period.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        // The first row's current period goes into both begin and end, so the default range covers
        // one period. If no row matches, both periods are cleared.
        if(res!=null && res.size()>0){
            Long currentperiod = res.get(0).getLong("currentperiod");
            this.getModel().setValue("beginperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
        }else {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        }
        // The early return above for a missing org or cost account skips these view refreshes.
        this.getView().updateView("beginperiod");
        this.getView().updateView("endperiod");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String formId = formShowParameter.getFormId();
        // An org change flows down to cost account, periods and currency.
        if ("org".equals(key)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("currency", null);
                // The cost center and profit center fields are kept on form sca_mfgfeealloccorpt
                // and cleared on every other form.
                if(!"sca_mfgfeealloccorpt".equals(formId)){
                    this.getModel().setValue("costcenter", null);
                    this.getModel().setValue("profitcostcenter", null);
                }
            }else{
                //按组织、是否主账簿、是否启用准成本账簿 ， 带出主成本账簿给核算账簿
                QFilter[] qFilter = new QFilter[]{new QFilter("ismainaccount","=","1"),new QFilter("enablestandardcost","=","1"),new QFilter("calorg","=",org.get("id"))};
                DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id", qFilter);
                this.getView().getModel().setValue("costaccount", costAccounts.length > 0 ? costAccounts[0] : null);
                if(!"sca_mfgfeealloccorpt".equals(formId)) {
                    this.getModel().setValue("costcenter", null);
                    this.getModel().setValue("profitcostcenter", null);
                }
            }
        } else if ("costaccount".equals(key)) {
            // A chosen cost account resets currency and periods. A cleared one empties all three.
            DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject(key);
            if (costaccount != null) {
                setCurrencyAndPeriod(costaccount);
            }else{
                this.getModel().setValue("currency", null);
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        }else if("beginperiod".equals(key)) {
            // 开始期间不能晚于结束期间--日期比较
            DynamicObject beginperiod = this.getModel().getDataEntity().getDynamicObject(key);
            DynamicObject endperiod = this.getModel().getDataEntity().getDynamicObject("endperiod");
            if (beginperiod == null || endperiod == null) {
                return;
            }
            // Each period is reloaded by its primary key and type name so that its begindate can
            // be compared.
            DynamicObject fullBegin = BusinessDataServiceHelper.loadSingle(beginperiod.getPkValue(),
                    beginperiod.getDynamicObjectType().getName());
            DynamicObject fullEnd = BusinessDataServiceHelper.loadSingle(endperiod.getPkValue(),
                    endperiod.getDynamicObjectType().getName());
            Date bbegindate = fullBegin.getDate("begindate");
            Date ebegindate = fullEnd.getDate("begindate");

            // If the begin period starts later than the end period, end is moved to equal begin,
            // so the range collapses to that single period instead of being inverted.
            if (bbegindate != null && ebegindate != null && bbegindate.getTime() > ebegindate.getTime()) {
                this.getModel().setValue("endperiod", beginperiod);
            }
        }else if("endperiod".equals(key)) {
            // 开始期间不能晚于结束期间--日期比较
            DynamicObject beginperiod = this.getModel().getDataEntity().getDynamicObject("beginperiod");
            DynamicObject endperiod = this.getModel().getDataEntity().getDynamicObject(key);
            if (beginperiod == null || endperiod == null) {
                // With either side empty, begin is copied from end. Clearing end therefore also
                // clears begin, and picking an end while begin is empty fills begin with the same
                // period.
                this.getModel().setValue("beginperiod", endperiod);
                return;
            }
            DynamicObject fullBegin = BusinessDataServiceHelper.loadSingle(beginperiod.getPkValue(),
                    beginperiod.getDynamicObjectType().getName());
            DynamicObject fullEnd = BusinessDataServiceHelper.loadSingle(endperiod.getPkValue(),
                    endperiod.getDynamicObjectType().getName());
            Date bbegindate = fullBegin.getDate("begindate");
            Date ebegindate = fullEnd.getDate("begindate");

            // This mirrors the begin case: an end that starts earlier than begin pulls begin back
            // to equal end.
            if (bbegindate != null && ebegindate != null && bbegindate.getTime() > ebegindate.getTime()) {
                this.getModel().setValue("beginperiod", endperiod);
            }
        }
    }

    /**
     * 联查单据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey=afterDoOperationEventArgs.getOperateKey();
        // Drill-through runs only for the donothing operation key; other operations pass through
        // untouched.
        if("donothing".equals(operateKey)){
            ReportList reportList= this.getControl("reportlistap");
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            if(CadEmptyUtils.isEmpty(selectedRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行带单据编码的数据。", "ManuExpAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                return;
            }
            IReportListModel reportModel = reportList.getReportModel();
            // Only the first selected row is used, even when several are selected.
            DynamicObject rowData = reportModel.getRowData(selectedRows[0]);

            String billno=rowData.getString("billno");
            // A row without a bill number has nothing to drill into, so it gets the same tip as
            // having no selection.
            if(CadEmptyUtils.isEmpty(billno)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行带单据编码的数据。", "ManuExpAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                return;
            }
            // The fee bill is found by bill number with only its id loaded, and that id is the
            // primary key passed to the shower.
            DynamicObject mfgfeebill=BusinessDataServiceHelper.loadSingle("sca_mfgfeebill","id",new QFilter("billno","=",billno).toArray());
            Object pk=mfgfeebill.getPkValue();
            List<Object> pkList=new ArrayList<Object>();
            pkList.add(pk);
            IReportView view = (IReportView)this.getView();
            // The fee bill is opened on its own first. The list is then emptied and reused to
            // collect the allocation bills that getNext finds.
            SrcBillShowerUtils.showSearchUpBill(view, "sca_mfgfeebill", pkList);
            pkList.remove(0);
            getNext(pk,pkList);
            // Allocation bills open only when at least one is linked to the fee bill.
            if(pkList.size()>0) {
                SrcBillShowerUtils.showSearchUpBill(view, "sca_mfgfeealloccc", pkList);
            }
            String opName= ResManager.loadResFormat(ResManager.loadKDString("制造费用分配查询（成本中心间）", "ManuExpAllocRptPlugin_4", "macc-sca-report", new Object[0]),"ManuExpAllocRptPlugin_1", "macc-sca-form", new Object[0]);
            String opDescription= ResManager.loadResFormat(ResManager.loadKDString("制造费用分配查询（成本中心间）联查单据成功!", "ManuExpAllocRptPlugin_5", "macc-sca-report", new Object[0]),"ManuExpAllocRptPlugin_2","macc-sca-form", new Object[0]);

            // The log is written under entity sca_faccostdistributerpt with the localized name and
            // description built above.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "sca_faccostdistributerpt", this.getModel());
        }
    }

    /**
     * Follows srcbillid links one step at a time. Each sca_mfgfeealloccc whose srcbillid equals
     * the previous id is appended, and the search repeats from it. For example, fee bill A,
     * allocation B with srcbillid A, and allocation C with srcbillid B give the list [B, C]. The
     * return value is null on every path, so callers use pkList instead.
     */
    private DynamicObject getNext(Object pk,List<Object> pkList){
        // queryOne takes a single match per step, so the chain follows one branch.
        DynamicObject queryOne = QueryServiceHelper.queryOne("sca_mfgfeealloccc", "id", new QFilter("srcbillid", "=", pk).toArray());
        if(queryOne!=null){
            pkList.add(queryOne.get("id"));
            return getNext(queryOne.get("id"),pkList);
        }else{
            return null;
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e){
        super.afterCreateColumn(e);
        List<AbstractReportColumn> columns = e.getColumns();
        // Summary way 0 hides the costcenter2 columns, 1 hides the costcenter1 columns, and any
        // other value leaves all columns visible.
        Object summaryway = this.getModel().getValue("summaryway");
        for(AbstractReportColumn column:columns){
            ReportColumn reportColumn=(ReportColumn)column;
            String key = reportColumn.getFieldKey();
            if(summaryway.equals("0") && (key.equals("costcenter2") || key.equals("costcentername2"))){
                reportColumn.setHide(true);
                // The single-column-row header is hidden as well, so the hidden column leaves no
                // header cell behind.
                reportColumn.setHideSingleColumnRow(true);
            }else if(summaryway.equals("1")  && (key.equals("costcenter1") || key.equals("costcentername1"))){
                reportColumn.setHide(true);
                reportColumn.setHideSingleColumnRow(true);
            }
        }
    }

    /**
     * 设置核算组织
     */
    private void setOrg() {
        IDataModel model = getModel();
        IReportView view = getView();
        Long orgId = RequestContext.get().getOrgId();
        // The current request org becomes the default only if it passes the function check with
        // code 10. Otherwise org keeps whatever value it had.
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        // 过滤核算组织（核算主体）
        if (!isAccounting) {
            return;
        }
        model.setValue("org", orgId);
        view.updateView("org");
    }

    /**
     * 设置成本账簿
     */
    private void setCostaccount() {
        IDataModel model = getModel();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        if (org == null) {
            // With no org there is no default cost account, and the later currency and period
            // defaults clear accordingly.
            getModel().setValue("costaccount", null);
            return;
        }
        // The default cost account for this org comes from StartCostHelper under app sca.
        model.setValue("costaccount", StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),"sca"));
        getView().updateView("costaccount");
    }

    /**
     * 设置本位币--随成本账簿变化
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Currency is taken through the cost account's calc policy. A missing policy, or no
        // cal_bd_calpolicy row for its id, clears the currency.
        DynamicObject calpolicy =costaccount.getDynamicObject("calpolicy");
        if(calpolicy==null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency" ,
                new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
        if(result==null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        // 默认本位币
        this.getModel().setValue("currency", currency);
        // The view is refreshed only when a currency was found; the clearing branches return
        // before this line.
        this.getView().updateView("currency");
    }
}
