/*
 * Drives the report's filter form. On first bind it sets both dates to today, picks the current
 * org when checkOrgFunction confirms function "10", and then fills in a default cost account. F7
 * listeners narrow the org, cost account, inventory org and purchase order pickers, and all but
 * the org picker need an org chosen first. Changing org clears the dependent fields through
 * setCostAccount. verifyQuery stops a query unless org, cost account, both dates and at least one
 * inventory org are set.
 */
package kd.macc.sca.report;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;

public class PurchasePriceVarianceRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener  {

	/**
	 * All four pickers route to the one beforeF7Select handler, which branches on the property
	 * name.
	 */
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit costaccount = getControl("costaccount"); 
		costaccount.addBeforeF7SelectListener(this);
		
		BasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(this);
		
		MulBasedataEdit invorgs = getControl("invorg");
		invorgs.addBeforeF7SelectListener(this);
		
		MulBasedataEdit purorder = getControl("purorder");
		purorder.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 初始-业务日期以及核算组织
		this.init();
	}
	
	/**
	 * The form's entity name, used as the permission key when listing selectable orgs.
	 */
	protected String getBillEntityId() {  
		return getView().getModel().getDataEntityType().getName();
	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
	{
	
		String name = beforeF7SelectEvent.getProperty().getName();
		
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		
		// org is read from the current model, so the picker filters follow the org shown on the
		// form at the moment the list opens.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		
		QFilter filter;
		switch (name) 
		{
		    case "org": 
		    	
		    	// Lists only orgs the user holds account-org permission for on this entity within
		    	// the form's app.
		    	List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
		    	QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
		        listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
		    		
		        break;
		    case "costaccount": 
		    	// Without an org no cost account list can be built, so the picker is cancelled
		    	// after a tip.
		    	if(org == null) {
		    		getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));
			    	beforeF7SelectEvent.setCancel(true);
			    	return;
		    	}
		    	listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()),"sca"));
		    	
		    	break;
		    case "invorg": 

		    	if(org == null) {
		    		
		    		this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));
		    		
			    	beforeF7SelectEvent.setCancel(true);
			    	
			    	return;
		    	} 
		    	// Only the storage orgs that getAllToOrg returns for the chosen org can be picked.
		    	List<Long> storageOrgIdList = OrgUnitServiceHelper.getAllToOrg("10", "05", (Long)org.getPkValue());
		    	QFilter qf = new QFilter("id","in",storageOrgIdList);
		    	listShowParameter.getListFilterParameter().getQFilters().add(qf);
		    	break;
		    case "purorder": 

		    	if(org == null) {
		    		this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));

			    	beforeF7SelectEvent.setCancel(true);

			    	return;
		    	} 
		    	// Applies the same settle-org and status C conditions the query plugin uses, so a
		    	// picked order can still match entries at query time; the ids are fetched first
		    	// and then passed as an id filter.
		    	filter = new QFilter("billentry.entrysettleorg", "=", org.getPkValue());
				filter.and(new QFilter("billstatus", "=", "C"));
				DynamicObjectCollection purOrders = QueryServiceHelper.query("pm_purorderbill", "id", filter.toArray());
				Set<Object> purOrderIds = purOrders.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
		    	listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", purOrderIds));
		        break;
	
		    default: 
		        break;
		    }
		
		
	}
	 /**
     * 查询前校验过滤条件
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        final FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        // Each missing required value throws a KDBizException with its own message, and the checks
        // stop at the first failure; both date checks share one message.
        if(org == null) {
    	  throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "PurchasePriceVarianceRptPlugin_1", "macc-sca-report"));
      
        }
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if(costaccount == null) {
      	  throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "PurchasePriceVarianceRptPlugin_2", "macc-sca-report"));
        
        }
        Date startDate = filter.getDate("startdate");
        if(startDate == null) {
        	  throw new KDBizException(ResManager.loadKDString("请先选择时间范围", "PurchasePriceVarianceRptPlugin_3", "macc-sca-report"));
          
        }
        Date endDate = filter.getDate("enddate");
        if(endDate == null ) {
        	  throw new KDBizException(ResManager.loadKDString("请先选择时间范围", "PurchasePriceVarianceRptPlugin_3", "macc-sca-report"));       
        }
        DynamicObjectCollection invorg = filter.getDynamicObjectCollection("invorg");
        if(invorg == null || invorg.size() <= 0) {
        	  throw new KDBizException(ResManager.loadKDString("请先选择库存组织", "PurchasePriceVarianceRptPlugin_4", "macc-sca-report"));
        }
        return super.verifyQuery(queryParam);
        
    }
	
	
	/**
	 * 监听属性值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		   e.getChangeSet()[0].getNewValue();
		   switch (propertyname) {
		   case "org":
			   // A new org invalidates the cost account, inventory orgs and purchase orders chosen
			   // under the old one.
			   setCostAccount();
			   break;
		default:
			break;
		}
	}

	private void init() {
		
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		// Defaults are applied only while org is still empty, so a form that already holds an org
		// keeps its values.
		if(org != null) return;
		
		// 默认当前时间
		this.getModel().setValue("startdate",new Date());
		this.getModel().setValue("enddate", new Date());   
		this.getView().updateView("daterange");
		
		// 查询当前组织
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		
		//当前组织具有核算组织功能，默认当前组织
		if(isaccount) {
			this.getModel().setValue("org", currentOrgId);
			this.getView().updateView("org");   
		}
		
		org = (DynamicObject)getModel().getValue("org");		
		// Runs even when no org was set, which still clears the dependent fields.
		setCostAccount();
		
	}
	
	private void setCostAccount() {
		
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
	   	// The dependent fields are cleared before the org check, so they end up empty even when no
	   	// org is chosen.
	   	this.getModel().setValue("costaccount", null);
	   	this.getModel().setValue("invorg", null);
	   	this.getModel().setValue("purorder", null);
		if ( org == null) return ;
		
		Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),this.getView().getFormShowParameter().getAppId());					
		// A null or zero id from StartCostHelper means no default cost account, and the field
		// stays empty.
		if(mainBookId ==null || mainBookId ==0) {
			this.getModel().setValue("costaccount", null);	
		}else {
	    	this.getModel().setValue("costaccount", mainBookId);
		}
		this.getView().updateView("costaccount");  
		this.getView().updateView("invorg");  
	}

	
}
