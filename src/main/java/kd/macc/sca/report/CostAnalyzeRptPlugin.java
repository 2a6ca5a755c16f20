/*
 * Drives the query form of a cost analysis report: it fills and cascades the filter fields,
 * narrows lookup lists, checks the filter before a query runs, and adjusts columns and logging
 * around the query. Choosing a cost account triggers propertyChanged, which sets org, currency and
 * current period, then decides whether the production org field is shown and required and whether
 * the query period or the query date is used. The page cache key prdorg_mustInput carries the
 * production org decision from displayProdOrg and beforeBindData to verifyQuery and
 * afterCreateColumn. The cost account lookup and the enabled-account check in beforeQuery both
 * rest on sca_startstdcost rows whose entries are enabled and initialised for the app number given
 * by AppIdHelper.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * Serves as both the report form plugin and the one BeforeF7SelectListener for its lookup fields,
 * so beforeF7Select has to tell the fields apart by property name.
 */
public class CostAnalyzeRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery, to write the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Registers this plugin on eight lookup fields; each key here has a matching case in
     * beforeF7Select, and a key without a case would reach the switch and leave its list
     * unchanged.
     */
    public void registerListener(EventObject e) {
        BasedataEdit costaccount = (BasedataEdit)this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit)this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit queryperiod = (BasedataEdit)this.getControl("queryperiod");
        queryperiod.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = (BasedataEdit)this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = (MulBasedataEdit)this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);
        BasedataEdit costtype=(BasedataEdit)this.getControl("costtype");
        costtype.addBeforeF7SelectListener(this);
        BasedataEdit prodorg=(BasedataEdit)this.getControl("prodorg");
        prodorg.addBeforeF7SelectListener(this);
    }
    
    /**
     * Adds the app number to the filter, and adds a notQuery flag when the chosen cost account is
     * not among the enabled accounts of the permitted orgs.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        //增加过滤项
        FilterInfo filterInfo = queryParam.getFilter();
        String appId=AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        filterInfo.addFilterItem("appnum", appId,"=");


        DynamicObject costaccount=filterInfo.getDynamicObject("costaccount");
        Set<Long> accSet = Sets.newHashSet();
        accSet.add(costaccount.getLong("id"));
        Set<Long> allCostaccountSet = getCostAccountF7Id(appId);//已启用成本核算对象F7成本账簿
        //判断传过来的核算对象是否已经启用
        accSet.removeAll(allCostaccountSet);
        if (!accSet.isEmpty()){//核算对象不存在启用列表中，不允许出现报表
            // This plugin only sets the flag; reading it and suppressing the rows happens on the
            // query side.
            filterInfo.addFilterItem("notQuery", true,"=");
        }
        queryParam.setFilter(filterInfo);
    }
    /**
     * 取启用成本核算对象F7成本账簿
     * @return
     */
    private Set<Long> getCostAccountF7Id(String appNum){
        // Reads account ids from sca_startstdcost for orgs the user may account for, keeping
        // entries with isenabled and isinit true and the given app number; the conditions match
        // getCostAccountF7QFilter, but the result is a plain id set.
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", QCP.in, permAccountOrgIds);
        //2.2. 在步骤2.1 的基础上增加筛选条件，启用=是且初始化=是；
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, Boolean.TRUE);
        QFilter appnumFilter=new QFilter("appnum",QCP.equals,appNum);
        QFilter[] filters = new QFilter[] {orgFilter, isEnabledFilter, isInitFilter,appnumFilter};
        //2.3. 根据步骤2.2中定义的过滤条件查询开办成本核算对象（sca_startstdcost），查询字段为成本核算对象（entryentity.costaccount）；
        //只取成本账簿id
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        //2.4. 若存在数据，根据步骤2.3中得到的核算对象得到启用成本核算对象；若不存在数据，启用的成本核算对象为空；
        if (!costAccountIds.isEmpty()) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid"))
                    .collect(Collectors.toSet());
        } else {
            return Sets.newHashSet();
        }
    }
    /**
     * Outside the sca app the query date and period are hidden, the date is cleared and cost type
     * is shown; in sca cost type is hidden and the date or period choice is left to
     * dealQueryPeriod.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            this.getView().setVisible(Boolean.FALSE,new String[]{"querydate","queryperiod"});
            getModel().setValue("querydate",null);
            this.getView().setVisible(Boolean.TRUE,new String[]{"costtype"});
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"costtype"});
        }
        // Passing false skips the initial clear of prodorg; the branches for a missing account,
        // restore dimension A or no parameter row still clear it.
        this.displayProdOrg(false);
    }

    /**
     * Org is not editable here because setOrg derives it from the chosen account's calorg.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 组织参数不可编辑，根据成本账簿初始化
        getView().setEnable(false, "org");
        // A preset production org marks the field shown, required and cached as Y; init is then
        // skipped, so no default org or account is looked up.
        if(getModel().getValue("prodorg")!=null){
            this.getView().setVisible(Boolean.TRUE,new String[]{"prodorg"});
            this.getPageCache().put("prdorg_mustInput","Y");
            BasedataEdit prodorg = (BasedataEdit)this.getControl("prodorg");
            prodorg.setMustInput(true);
        }else{
            init();
        }
    }

    /**
     * 获取BillEntityId
     * @return
     */
    protected String getBillEntityId(){
        // Entity name of the form, used as the permission key when fetching org lists and as the
        // bill id in the log.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Narrows each lookup by the current org and cost account; when a prerequisite field is empty
     * it shows a tip and cancels the event so the list does not open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Holds at most the current org id; with no org the empty list still goes to the group
        // standard service.
        List<Long> createOrgIds = new ArrayList(10);
        if(org !=null) {
            createOrgIds .add(org.getLong("id"));
        }
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        switch (name) {
            case "org":
                // 成本核算组织字段，只显示有权限的核算组织
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", QCP.in, permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                //成本账簿过滤已启用成本对象
                listShowParameter.getListFilterParameter().getQFilters().add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "period":
                //期间过滤：进行判空，如果账簿无值，则提示“请先选择成本账簿。”；
                //有值则根据核算组织、成本账簿过滤期间
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","CostAnalyzeRptPlugin_0","macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else if (org != null){
                    //过滤期间
                    listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper
                            .getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
                break;
            case "queryperiod":
                costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if(CadEmptyUtils.isEmpty(costAccount)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","CostAnalyzeRptPlugin_0","macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else if (org != null){
                    //过滤期间
                    listShowParameter.getListFilterParameter().getQFilters().add(CostUpdateHelper
                            .getRptPeriodQFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
                break;
            case "materialgrpstd":
                //物料分类标准
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] { "bd_material",
                                createOrgIds, Boolean.TRUE });
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "mulproduct":
                //产品
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先成本账簿。","CostAnalyzeRptPlugin_1","macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Limits materials to those the current org may use under the base data control
                // rules.
                QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",org.getLong("id"));
                listShowParameter.getListFilterParameter().getQFilters().add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "costtype":
                if(CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","CostAnalyzeRptPlugin_0","macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }else{
                    DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
                    if (currencyObj == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿未维护币别","CostAnalyzeRptPlugin_7","macc-sca-report",new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
                    // Replaces the whole list filter through setFilter instead of adding to
                    // QFilters: type equal to 1 and currency equal to the form currency.
                    QFilter filter = new QFilter("type", QCP.equals, "1");
                    filter.and(new QFilter("currency", QCP.equals, currencyObj.get("id")));
                    filterParameter.setFilter(filter);
                }
                break;
            case "prodorg":
                if(org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","CostAnalyzeRptPlugin_0","macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Production orgs come from those the user has permission on under the current
                    // accounting org, for this form and app number.
                    List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                            this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", productOrgs));
                }
                break;
        }
    }

    /**
     * Throws a KDBizException on the first failing check, in this order: account, period,
     * products, sca query period or date, currency, production org, material group standard and,
     * outside sca, cost type.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //查询前数据校验
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if(costaccount==null){
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿","CostAnalyzeRptPlugin_2","macc-sca-report",new Object[0]));
        }
        DynamicObject period = filter.getDynamicObject("period");
        if(period==null){
            throw new KDBizException(ResManager.loadKDString("请先选择期间","CostAnalyzeRptPlugin_3","macc-sca-report",new Object[0]));
        }
        DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
        if(CollectionUtils.isEmpty(mulproduct)){
            throw new KDBizException(ResManager.loadKDString("请先选择产品","CostAnalyzeRptPlugin_4","macc-sca-report",new Object[0]));
        }
        if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            // In sca, isUpdateByPeriod true requires queryperiod and false requires querydate; a
            // null result triggers neither check.
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(org.getLong("id"), costaccount.getLong("id"));
            if(Boolean.TRUE.equals(isUpdateByPeriod) && filter.getDynamicObject("queryperiod")==null){
                throw new KDBizException(ResManager.loadKDString("请选择查询期间","CostAnalyzeRptPlugin_5","macc-sca-report",new Object[0]));
            }
            if(Boolean.FALSE.equals(isUpdateByPeriod) && filter.getDate("querydate")==null){
                throw new KDBizException(ResManager.loadKDString("请选择查询时间","CostAnalyzeRptPlugin_6","macc-sca-report",new Object[0]));
            }
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if(currency == null){
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别","CostAnalyzeRptPlugin_7","macc-sca-report",new Object[0]));
        }
        // Production org, material group standard and cost type are read from the model, not from
        // the query filter.
        DynamicObject prodorg = (DynamicObject)getModel().getValue("prodorg");
        // 页面缓存 prdorg_mustInput 为 Y 时生产组织必录；为 N 时在 afterCreateColumn 中隐藏生产组织列
        String needPrdorgCache = this.getPageCache().get("prdorg_mustInput");
        // Only a cached Y makes the production org mandatory; N or no cache entry lets it stay
        // empty.
        if("Y".equals(needPrdorgCache) && CadEmptyUtils.isEmpty(prodorg)) {
            throw new KDBizException(ResManager.loadKDString("请选择生产组织","CostAnalyzeRptPlugin_8","macc-sca-report",new Object[0]));
        }
        DynamicObject materialgrpstd = (DynamicObject)getModel().getValue("materialgrpstd");
        if(materialgrpstd == null){
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准","CostAnalyzeRptPlugin_9","macc-sca-report",new Object[0]));
        }
        if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            // 非标准成本，
            DynamicObject costtype = (DynamicObject)getModel().getValue("costtype");
            if(costtype == null){
                throw new KDBizException(ResManager.loadKDString("请选择成本类型","CostAnalyzeRptPlugin_10","macc-sca-report",new Object[0]));
            }
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Sets column visibility from the onlymaterialtype checkbox and the production org cache flag.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = getModel().getDataEntity().getBoolean("onlymaterialtype");
        // Only ReportColumn entries are touched; other AbstractReportColumn kinds keep their
        // settings.
        for (AbstractReportColumn col : columns) {
        	if (col instanceof ReportColumn) {
        		ReportColumn reportColumn = (ReportColumn)col;
        		String key = reportColumn.getFieldKey();
		        // setHide takes the checkbox value directly, so unticking it also shows the three
		        // material columns again.
		        if ("material".equals(key) || "materialname".equals(key) || "materialbaseunit".equals(key)) {
					// 勾选“仅物料分录”时需隐藏物料信息栏
	        		reportColumn.setHide(onlymaterialtype);
				}
		        if ("entryprodorg".equals(key) || "entryprodorgname".equals(key)) {
		        	// Only N hides the two columns; with Y or no entry they keep their default
		        	// visibility.
		        	if("N".equals(this.getPageCache().get("prdorg_mustInput"))) {
		        		reportColumn.setHide(true);
		        	}
		        }
        	}
		}
    	
    	
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		e.getChangeSet()[0].getNewValue();
		// Order matters for costaccount: setOrg fills org from the account before setPeriod,
		// displayProdOrg and dealQueryPeriod read it, while setCurrency reads only the account.
		switch (propertyname){
			case "costaccount":
				setOrg();
				setCurrency();
				setPeriod();//根据成本账簿字段，带出当前期间
				displayProdOrg(true);
				dealQueryPeriod();
				break;
			// An org change triggers nothing here.
			case "org":
				break;
		}
	}

    @Override
	public void afterQuery(ReportQueryParam param) {
		super.afterQuery(param);
		// Records a query operation log entry with localized operation and report names, the form
		// entity name and the app number.
		String opType = ResManager.loadKDString("查询", "CostAnalyzeRptPlugin_11", "macc-sca-report", new Object[0]);
		String checkType = ResManager.loadKDString("成本分析表", "CostAnalyzeRptPlugin_12", "macc-sca-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(),
				AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	}

    /****
     * 组织参数默认值
     * 默认根据用户会计组织初始化：
     * 1)要预先获取用户会计核算权限组织，如果用户会计核算范围无权限组织，则组织为空；
     * 2)默认用户当前上下文所获取的组织上下文，如果上下文组织具备对应组织职能且在权限组织中，则默认取上下文组织；否则，为空；
     * 在组织有值的前提下，账簿根据标准成本启用使用的会计核算对象启用中的成本账簿带出：
     * 1)根据当前选中的核算组织，获取核算组织相同、且核算对象分录启用为是、初始化为是的标准成本核算对象（sca_startstdcost）中的成本账簿；
     * 2)若成本账簿分录的数据有多条，则带出标识为主账簿的账簿；若无标识为主账簿，则不进行带出；若只有一条数据，则无需判断，直接带出；若无数据，无需带出；
     * 期间根据成本账簿带出：
     * 1)根据当前选中的会计核算组织和成本账簿，获取成本期间控制中的数据；
     * 2）若成本期间控制有数据，则取账簿控制中的当前期间；若为空，则不进行带出；
     */
    private void init(){
        // Runs only from beforeBindData when no production org was preset, and returns at once if
        // org already holds a value.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(!CadEmptyUtils.isEmpty(org)) {
            //如果组织字段有值，不需要初始化
            return;
        }
        // The context org becomes the default only if it has org function 10 and is in the
        // permitted accounting org list; otherwise org stays empty.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        if(isaccount && permAccountOrgIds.contains(currentOrgId)){
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        // Re-read after the possible set, so setCostAccount receives the org object or null.
        org = this.getModel().getDataEntity().getDynamicObject("org");
        //核算组织变化
        setCostAccount(org);
        displayProdOrg(true);

         //查询日期默认当前时间,sca
        this.getModel().setValue("querydate",TimeServiceHelper.now());
        this.getView().updateView("querydate");
        //查询期间/查询日期
        dealQueryPeriod();
    }

    /**
     * 根据组织和成本账簿对应参数（cad_sysparam）的还原维度控制生产组织的显示与必录：
     * 还原维度为A或未找到参数时隐藏生产组织；为B时显示并必录
     * @param flag 是否清空生产组织
     */
    private void displayProdOrg(boolean flag) {
        // Driven by restoredimension in cad_sysparam for the current org and account: A hides the
        // field, clears it and caches N; B shows it, makes it required and caches Y, keeping the
        // value; no row behaves like A.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(flag) {
            this.getModel().setValue("prodorg",null);
        }
        // Without an org the method stops here, leaving visibility, required state and cache as
        // they were.
        if(org == null) {
            return;
        }
        BasedataEdit prodorg = (BasedataEdit)this.getControl("prodorg");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if(costaccount == null) {
            this.getModel().setValue("prodorg", null);
            this.getView().setVisible(Boolean.FALSE, new String[] { "prodorg" });
            prodorg.setMustInput(false);
        } else {
            QFilter filter = new QFilter("org", "=", org.getPkValue());
            filter.and(new QFilter("costaccount", "=", costaccount.getPkValue()));
            DynamicObject one = QueryServiceHelper.queryOne("cad_sysparam", "id,restoredimension", filter.toArray());
            if(one != null) {
                String restoredimension = one.getString("restoredimension");
                if("A".equals(restoredimension)) {
                    this.getModel().setValue("prodorg", null);
                    this.getView().setVisible(Boolean.FALSE, new String[] { "prodorg" });
                    this.getPageCache().put("prdorg_mustInput","N");
                    prodorg.setMustInput(false);
                } else if("B".equals(restoredimension)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "prodorg" });
                    this.getPageCache().put("prdorg_mustInput","Y");
                    prodorg.setMustInput(true);
                }
                this.getView().updateView("prodorg");
            } else {
                this.getModel().setValue("prodorg", null);
                this.getView().setVisible(Boolean.FALSE, new String[] { "prodorg" });
                this.getPageCache().put("prdorg_mustInput","N");
                prodorg.setMustInput(false);
            }
        }
    }


    /**
     * Takes Object so init can pass the result of getDynamicObject directly; on success it also
     * fills currency and period from the new account.
     */
    private void setCostAccount(Object org){
        if(org == null){
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
        }else{
            Long mainBookId = getCostAccountByAccountOrg(((DynamicObject)org).getLong("id"));
            // getCostAccountByAccountOrg returns 0 for "no account", so this compares against 0
            // rather than null.
            if(mainBookId != 0){
                this.getModel().setValue("costaccount",mainBookId);
                this.getView().updateView("costaccount");
                //币别，期间
                setCurrency();
                setPeriod();
            }else{
                // Clearing org too means an org without a usable main account is not kept as the
                // default.
                this.getModel().setValue("org", null);
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("period", null);
            }
        }
    }

    /**
     * Unlike the lookup filter it also requires the account itself to be enabled. Example: rows A
     * (main false) and B (main true) give B's id; only A gives A's id regardless of its flag; A
     * and C both not main give 0.
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId){
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable=new QFilter("entryentity.costaccount.enable","=",Boolean.TRUE);
        QFilter appNumQF=new QFilter("appnum","=",AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        QFilter[] filters = new QFilter[] {orgFilter, isEnabledFilter, isInitFilter,enable,appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if (result == null || result.size() == 0) {
            return 0L;
        }else if(result.size()==1){
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        } else{
            // With several rows the first one flagged ismainaccount wins, in query result order.
            for (DynamicObject res :result) {
                if(res.getBoolean("ismainaccount")){
                    return res.getLong("id");
                }
            }
        }
        return 0L;
    }

    /**
     * Builds the cost account lookup filter: id in the enabled, initialised accounts of permitted
     * orgs for the given app number.
     */
    private QFilter getCostAccountF7QFilter(String appNum){
        List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        //2.2. 在步骤2.1 的基础上增加筛选条件，启用=是且初始化=是；
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, Boolean.TRUE);
        QFilter appnumFilter=new QFilter("appnum",QCP.equals,appNum);
        QFilter[] filters = new QFilter[] {orgFilter, isEnabledFilter, isInitFilter,appnumFilter};
        //2.3. 根据步骤2.2中定义的过滤条件查询开办成本核算对象（sca_startstdcost），查询字段为成本核算对象（entryentity.costaccount）；
        //只取成本账簿id
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        //2.4. 若存在数据，根据步骤2.3中得到的核算对象得到启用成本核算对象；若不存在数据，启用的成本核算对象为空；
        Set<Long> costAccountIdList;
        if (costAccountIds.size() > 0) {
            costAccountIdList = costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid"))
                    .collect(Collectors.toSet());
        } else {
            // With no enabled account it returns id equal to 0 instead of an IN over an empty set.
            return new QFilter("id","=",0);
        }
        //3.1 构建过滤条件 成本账簿 IN (步骤2.4 成本账簿)；
        return new QFilter("id", QCP.in, costAccountIdList);
    }

    /**
     * Org follows the account's calorg; a cleared account clears org.
     */
    public void setOrg(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            getModel().setValue("org", null);
            return;
        }
        getModel().setValue("org", costaccount.getLong("calorg.id"));
    }

    /**
     * Walks account to calpolicy to the currency stored on cal_bd_calpolicy; any missing link
     * clears currency, which then blocks the cost type lookup and verifyQuery.
     */
    public void setCurrency(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        //核算策略
        if (costaccount==null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy==null) {
            getModel().setValue("currency", null);
            return;
        }
        //核算策略基础类
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{
            new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if(result==null){
            getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * Loads the account's current period from cal_sysctrlentity. A null org leaves period
     * untouched, a null account clears it, and no matching row keeps the previous period.
     */
    private void setPeriod(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org==null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount==null) {
            getModel().setValue("period", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);

        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",new QFilter[]{qfOrg,qfCostAccount});
        if(res != null){
            Long currentperiod = res.getLong("currentperiod");
            getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }
    }

    /**
     * 控制成本更新点 查询期间显示与隐藏
     * 将成本账簿设为按期间更新 =是 ：隐藏查询日期；显示必录字段查询期间，默认带出期间，用户可改
     * 将成本账簿设为按期间更新 =否 ：隐藏查询期间；显示必录字段查询日期，默认带出当前时间，用户可改
     */
    private void dealQueryPeriod() {
        // Only the sca app switches between query period and query date; other apps keep the state
        // set in afterBindData.
        if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
            return;
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        // A missing org or account hides the query period and shows the query date, which
        // setQueryVisible sets to now.
        if (org==null || costAccount==null) {//清空查询日期，查询期间
            setQueryVisible(false,null,null);
        } else {
            Long orgId = org.getLong("id");
            Long costAccountId = costAccount.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId);
            setQueryVisible(isUpdateByPeriod, orgId, costAccountId);
        }
    }

    /**
     * 控制成本更新点 查询期间显示与隐藏
     * @param isShow 查询期间显示与隐藏
     */
    private void setQueryVisible(Boolean isShow,Long orgId,Long costAccountId) {
        //查询期间
        this.getView().setVisible(isShow, new String[] { "queryperiod" });
        // isShow true shows and requires queryperiod, sets it to the first id from getPeriodIds or
        // null when none, and hides, unrequires and clears querydate; false does the reverse,
        // setting querydate to now and clearing queryperiod.
        BasedataEdit queryPeriod = (BasedataEdit)this.getControl("queryperiod");
        queryPeriod.setMustInput(isShow);
        if(Boolean.TRUE.equals(isShow)){
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);
            getModel().setValue("queryperiod",periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            getModel().setValue("queryperiod",null);
        }

        //查询日期
        this.getView().setVisible(!isShow, new String[] { "querydate" });
        DateTimeEdit queryDate = (DateTimeEdit)this.getControl("querydate");
        queryDate.setMustInput(!isShow);
        getModel().setValue("querydate",Boolean.TRUE.equals(!isShow) ? TimeServiceHelper.now() : null);
    }
}
