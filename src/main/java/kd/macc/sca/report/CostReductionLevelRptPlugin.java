/*
 * Drives the filter form of a cost reduction level report: it narrows each F7 lookup to values
 * allowed by the current selections, keeps dependent fields consistent when one changes, and
 * validates and tags the query before it runs. On load, beforeBindData hides the optional fields
 * and init picks a default accounting org and cost account. From these, setCurrency and setPeriod
 * fill currency and current period, and afterBindData shows fields according to the cost accounts'
 * system parameters. Choosing cost accounts runs three checks (currency, period type, calculation
 * dimension), and any of them can put the old value back. The page cache keys need_prdorg_cache
 * and need_storg_cache carry visibility decisions into later property-change handling.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * @Description: 还原分级报表插件
 */
public class CostReductionLevelRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Log service used only by afterQuery, which writes one operation log entry per query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Makes this plugin the before-F7 listener of every filter lookup, so beforeF7Select can add
	 * filters to or cancel each lookup; materialgrpstd is a single-value field and the others are
	 * multi-value.
	 */
	@Override
	public void registerListener(EventObject e) {
		MulBasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(this);

		MulBasedataEdit costaccount = getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);

		MulBasedataEdit prdorg = getControl("prdorg");
		prdorg.addBeforeF7SelectListener(this);

		MulBasedataEdit storageorgunit = getControl("storageorgunit");
		storageorgunit.addBeforeF7SelectListener(this);

		MulBasedataEdit period = getControl("mulperiod");
		period.addBeforeF7SelectListener(this);

		BasedataEdit materialgrpstd = getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);

		MulBasedataEdit mulmaterialtype = getControl("mulmaterialtype");
		mulmaterialtype.addBeforeF7SelectListener(this);

		MulBasedataEdit mulmaterial = getControl("mulmaterial");
		mulmaterial.addBeforeF7SelectListener(this);

		MulBasedataEdit mulproduct = getControl("mulproduct");
		mulproduct.addBeforeF7SelectListener(this);
	}

	/**
	 * Runs before each query: adds the current app number as an appnum filter item, and marks the
	 * query when the selected cost accounts are not all within the permitted set.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		filterInfo.addFilterItem("appnum", appId, "=");

		// a selected cost account outside the permitted ones marks the query as not to be run
		DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
		// Example: selected {1,2} and permitted {2,3} leave {1} after removeAll, so notQuery is
		// added; with no cost account selected the set is empty and the query is never marked.
		Set<Long> accSet = costaccount.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet());
		Set<Long> allCostaccountSet = getCostAccountF7Id(appId);
		accSet.removeAll(allCostaccountSet);
		if (!accSet.isEmpty()) {
			filterInfo.addFilterItem("notQuery", true, "=");
		}

		queryParam.setFilter(filterInfo);
	}

	/**
	 * Hides production org, storage org and the two cost-view checkboxes before binding;
	 * displayProd in afterBindData and validateCostReductCalDimension may show them again
	 * depending on the cost accounts' parameters.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.getView().setVisible(false, new String[]{"prdorg", "storageorgunit"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"viewtransincost"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"viewpurcost"});
		// init runs after the hiding, so a cost account it defaults can re-show fields through
		// validateCostReductCalDimension.
		init();
	}

	/**
	 * Runs displayProd after binding, when the cost accounts chosen by init or passed in are
	 * already in the data entity.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		displayProd();
	}

	/**
	 * Adjusts the columns before the base class handles them: the material name, unit and number
	 * columns are hidden when onlymaterialtype is checked, and every child of the two column
	 * groups is hidden unless its matching view checkbox is checked.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		List<AbstractReportColumn> columns = event.getColumns();
		boolean onlymaterialtype = getModel().getDataEntity().getBoolean("onlymaterialtype");
		boolean viewtransincost = getModel().getDataEntity().getBoolean("viewtransincost");
		boolean viewpurcost = getModel().getDataEntity().getBoolean("viewpurcost");
		for (AbstractReportColumn col : columns) {
			if (col instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) col;
				String key = reportColumn.getFieldKey();
				if ("material".equals(key) || "materialbaseunit".equals(key) || "materialnumber".equals(key)) {
					reportColumn.setHide(onlymaterialtype);
				}
			} else if (col instanceof ReportColumnGroup) {
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
				if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
					for (AbstractReportColumn subcol : reportColumnGroup.getChildren()) {
						// Children of these two groups are taken to be plain ReportColumn
						// instances.
						ReportColumn subcolRc = (ReportColumn) subcol;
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
		super.afterCreateColumn(event);
	}

	/**
	 * Adds QFilters to the lookup's list parameter depending on which field opened it; when a
	 * required earlier selection is missing, it shows a tip and cancels the lookup. The org lookup
	 * gets no extra filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		// Read once for all cases; each row holds the chosen org under fbasedataid.
		DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
		Set<Long> orgSet = null;
		switch (name) {
			case "org":
				break;
			case "costaccount":
				qFilters.add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(getView())));
				break;
			case "prdorg":
				if (CadEmptyUtils.isEmpty(org)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				} else {
					// Collects the ids of the selected accounting orgs.
					orgSet = org.stream().map((r) -> {
						return r.getDynamicObject("fbasedataid").getLong("id");
					}).collect(Collectors.toSet());
				}
				// Builds the union of production orgs the user is permitted to use for each
				// selected accounting org in the current app; only these can be picked.
				Iterator<Long> iterator = orgSet.iterator();
				Set<Long> prdOrgSet = new HashSet<>(4);
				while (iterator.hasNext()) {
					Long orgId = iterator.next();
					List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
					prdOrgSet.addAll(productOrgs);
				}
				qFilters.add(new QFilter("id", "in", prdOrgSet));
				break;
			case "storageorgunit":
				if (CadEmptyUtils.isEmpty(org)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("prdorg");
				orgSet = org.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toSet());
				Set<Long> pdorgSet = prdorg.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toSet());
				// Storage orgs are collected from every selected production org when any are
				// chosen, otherwise from every selected accounting org; each source uses its own
				// pair of org-function codes in getAllToOrg.
				Set<Long> stOrgs = new HashSet<>();
				if (!CadEmptyUtils.isEmpty(pdorgSet)) {
					for (Long pdorg : pdorgSet) {
						List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg.longValue(), true);
						stOrgs.addAll(stOrglist);
					}
				} else {
					for (Long orgId : orgSet) {
						List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId.longValue(), true);
						stOrgs.addAll(stOrglist);
					}
				}
				qFilters.add(new QFilter("id", "in", stOrgs));
				break;
			case "mulperiod":
				// Periods depend on cost accounts, not on orgs, so this case checks the cost
				// account field instead.
				DynamicObjectCollection costaccount = this.getModel().getDataEntity().getDynamicObjectCollection("costaccount");
				if (CadEmptyUtils.isEmpty(costaccount)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				Iterator<DynamicObject> ite = costaccount.iterator();
				TreeSet<Long> minSet = new TreeSet<>();
				TreeSet<Long> maxSet = new TreeSet<>();
				Set<Long> periodTypeSet = new HashSet<>();
				// Each cost account adds its period type and its start and current period ids to
				// the three sets.
				while (ite.hasNext()) {
					DynamicObject costAccountEntry = ite.next();
					getUsePeriodFilter(costAccountEntry.getDynamicObject("fbasedataid").getLong("id"), periodTypeSet, minSet, maxSet);
				}
				// Accounts with different period types cannot share one period list, so the lookup
				// is cancelled.
				if (periodTypeSet.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionLevelRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// The id range runs from the smallest start id to the largest current id. Example:
				// starts {100,120} and currents {150,140} give 100 <= id <= 150. An account with
				// no control row adds nothing, so with no rows only the empty periodtype filter
				// applies.
				QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
				if (!minSet.isEmpty()) {
					filters.and(new QFilter("id", ">=", minSet.first()));
				}
				if (!maxSet.isEmpty()) {
					filters.and(new QFilter("id", "<=", maxSet.last()));
				}
				qFilters.add(filters);
				break;


			case "materialgrpstd":
				List<Long> createOrgIds = org.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toList());
				// A business service returns the ids of the material grouping standards usable by
				// the selected orgs; no org check is made here, so an empty org list is passed as
				// is.
				Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
				qFilters.add(new QFilter("id", "in", ids));
				break;
			case "mulmaterialtype":
				DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
				if (materialgrpstd == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionLevelRptPlugin_2", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				createOrgIds = org.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toList());
				// The grouping filter also comes from the business service, limited to the
				// selected orgs and the chosen standard.
				QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstd.getPkValue(), true});
				qFilters.add(serviceResponse);
				// The org list and the standard are also passed to the lookup form as custom
				// params, for its own use.
				Map<String, Object> params = new HashMap(2);
				params.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(params);
				listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
				break;
			case "mulmaterial":
				materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
				if (materialgrpstd == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionLevelRptPlugin_2", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				orgSet = org.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toSet());
				// The grouping standard is checked first, so with neither selected the standard
				// tip is the one shown.
				if (orgSet.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Every material lookup is limited by the org base filter; a class filter may be
				// added on top.
				qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
				DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) getModel().getValue("mulmaterialtype");
				// The class filter is added when material types are selected, or when the
				// standard's id is not the fixed id written here. With no types and exactly that
				// standard, only the org filter applies.
				if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd.getLong("id") != 730148448254487552L) {
					QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd));
					qFilters.add(classifiedMaterialIdFilter);
				}
				listShowParameter.setF7ClickByFilter(false);
				break;
			// Products are filtered by the selected orgs only; the material grouping fields play
			// no part here.
			case "mulproduct":
				List<Long> orgIds = org.stream().map((r) -> {
					return r.getDynamicObject("fbasedataid").getLong("id");
				}).collect(Collectors.toList());
				if (orgIds.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionLevelRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgIds);
				qFilters.add(matOrgFilter);
				listShowParameter.setF7ClickByFilter(false);
				break;
		}
	}

	/**
	 * Keeps dependent fields in step with the changed one; only the first change set entry is
	 * read.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String propertyname = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (propertyname) {
			case "costaccount":
				// Any cost account change clears the products, since the product lookup depends on
				// the orgs those accounts set.
				getModel().setValue("mulproduct", null);
				if (newValue == null) {
					getModel().setValue("mulperiod", null);
				}
				if (newValue instanceof DynamicObjectCollection) {
					DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
					// Ids of the chosen cost accounts, and the ids of their calorg, which become
					// the org field value.
					Set<Long> costAccIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")
					).collect(Collectors.toSet());
					Set<Long> orgIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong(
							"calorg.id")
					).collect(Collectors.toSet());


					// All three checks run, even after one has failed; each failing check shows
					// its own tip and restores oldValue.
					boolean b1 = validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
					boolean b2 = validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
					boolean b3 = validateCostReductCalDimension(costAccIdSet, oldValue);

					// Only when every check passes are the orgs replaced. If none of the old
					// accounts remain, periods, production orgs and storage orgs are cleared.
					// Example: old {A,B} and new {B,C} keep {B}, so nothing is cleared; old {A}
					// and new {C} clear all three.
					if (!b1 && !b2 && !b3) {
						if (oldValue instanceof DynamicObjectCollection) {
							Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream().map(r -> r.getDynamicObject(
									"fbasedataid").getLong("id")).collect(Collectors.toSet());
							oldSet.retainAll(costAccIdSet);
							if (oldSet.size() == 0) {
								getModel().setValue("mulperiod", null);
								getModel().setValue("prdorg", null);
								getModel().setValue("storageorgunit", null);
							}
						}
						getModel().setValue("org", orgIdSet.toArray());
						getView().updateView("org");
					}

				}


				// Currency and period are refreshed even when a check restored the old value.
				setCurrency();
				setPeriod();
				break;
			// Types and materials are chosen within a grouping standard, so changing the standard
			// clears both.
			case "materialgrpstd":
				getModel().setValue("mulmaterialtype", null);
				getModel().setValue("mulmaterial", null);
				break;
			case "mulmaterialtype":
				getModel().setValue("mulmaterial", null);
				break;
			case "prdorg":
				// The storage org is auto-filled only when its field is in use, exactly one
				// production org is chosen, and that org links to exactly one storage org.
				if ("Y".equals(getPageCache().get("need_storg_cache"))) {
					DynamicObjectCollection prdorg = getModel().getDataEntity().getDynamicObjectCollection("prdorg");
					List<Long> pdorgList = prdorg.stream().map((r) -> {
						return r.getDynamicObject("fbasedataid").getLong("id");
					}).collect(Collectors.toList());
					if (prdorg.size() == 1) {
						List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0).longValue(), true);
						if (stOrglist.size() == 1) {
							DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("storageorgunit");
							stCol.clear();
							Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
							if (stOrgDynMap.size() > 0) {
								DynamicObject obj = stCol.addNew();
								obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
								this.getView().updateView("storageorgunit");
								// This break leaves the case early, so the filled storage org is
								// not cleared by the lines below.
								break;
							}
						}
					}
				}
				// In every other case the storage org selection is cleared, because it may not
				// belong to the new production orgs.
				getModel().setValue("storageorgunit", null);
				getView().updateView("storageorgunit");
				break;
			case "storageorgunit":
				DynamicObjectCollection stCol = getModel().getDataEntity().getDynamicObjectCollection("storageorgunit");
				DynamicObjectCollection prdorg = getModel().getDataEntity().getDynamicObjectCollection("prdorg");
				// The reverse fill: one storage org with no production org fills the production
				// org, but only when exactly one is linked. There is no break after this case
				// because it is the last one.
				if (stCol.size() == 1 && prdorg.size() == 0) {
					List<Long> stList = stCol.stream().map((r) -> {
						return r.getDynamicObject("fbasedataid").getLong("id");
					}).collect(Collectors.toList());
					List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0).longValue(), true);
					if (pdOrglist.size() == 1) {
						prdorg.clear();
						Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
						if (pdOrgDynMap.size() > 0) {
							DynamicObject obj = prdorg.addNew();
							obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
							this.getView().updateView("prdorg");
						}
					}
				}
		}

	}

	/**
	 * Checks, in order, that cost account, period, product, currency and grouping standard are
	 * set, and throws a KDBizException naming the first one missing. The grouping standard is read
	 * from the model rather than from the filter.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		DynamicObjectCollection org = filter.getDynamicObjectCollection("org");

		DynamicObjectCollection costaccount = filter.getDynamicObjectCollection("costaccount");
		if (CadEmptyUtils.isEmpty(costaccount)) {
			throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CostReductionLevelRptPlugin_3", "macc-sca-report", new Object[0]));
		}
		DynamicObjectCollection period = filter.getDynamicObjectCollection("mulperiod");
		if (CadEmptyUtils.isEmpty(period)) {
			throw new KDBizException(ResManager.loadKDString("请先选择期间", "CostReductionLevelRptPlugin_4", "macc-sca-report", new Object[0]));
		}
		DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
		if (CadEmptyUtils.isEmpty(mulproduct)) {
			throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostReductionLevelRptPlugin_5", "macc-sca-report", new Object[0]));
		}
		DynamicObject currency = filter.getDynamicObject("currency");
		if (currency == null) {
			// A missing currency is reported as the cost account lacking one, because setCurrency
			// derives currency from the cost account.
			throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "CostReductionLevelRptPlugin_6", "macc-sca-report", new Object[0]));
		}
		DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
		if (materialgrpstd == null) {
			throw new KDBizException(ResManager.loadKDString("请选择物料分类标准", "CostReductionLevelRptPlugin_7", "macc-sca-report", new Object[0]));
		}


		return super.verifyQuery(queryParam);

	}

	/**
	 * After each query, writes an operation log entry with a localized operation name and report
	 * name for the current app.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		String opType = ResManager.loadKDString("查询", "CostReductionLevelRptPlugin_8", "macc-sca-report", new Object[0]);
		String checkType = ResManager.loadKDString("成本还原查询（分级）", "CostReductionLevelRptPlugin_13", "macc-sca-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	}

	/**
	 * Fills default values when the form opens. An org that is already set (for example one passed
	 * in) is kept, and nothing else is defaulted.
	 */
	private void init() {

		DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
		if (!CadEmptyUtils.isEmpty(org)) {
			return;
		}
		RequestContext requestContext = RequestContext.getOrCreate();
		long currentOrgId = requestContext.getOrgId();
		// The current org is used only if it has org function "10" and is among the orgs the user
		// may access for this form and app.
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
		if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
			Object[] orgCol = {currentOrgId};
			this.getModel().setValue("org", orgCol);
			getView().updateView("org");
		}
		// The org is read again because setValue may have filled it; when it stays empty,
		// setCostAccount clears cost account, period and currency.
		org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
		setCostAccount(org);
		getView().updateView("costaccount");
	}

	/**
	 * Defaults a single cost account from the first org only; a result of 0 means no usable
	 * account, and then cost account, period and org are cleared.
	 */
	private void setCostAccount(DynamicObjectCollection org) {
		if (CadEmptyUtils.isEmpty(org)) {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("mulperiod", null);
			this.getModel().setValue("currency", null);
			return;
		}

		Object[] costAccountCol = new Object[1];

		Long costAccount = getCostAccountByAccountOrg(org.get(0).getDynamicObject("fbasedataid").getLong(
				"id"));
		if (costAccount.longValue() != 0l) {
			costAccountCol[0] = costAccount;
			this.getModel().setValue("costaccount", costAccountCol);
			Set<Long> costAccIdSet = new HashSet<>();
			costAccIdSet.add(costAccount);
			// Run with a null oldValue only for its side effects on visibility and the page cache;
			// the result is not used.
			validateCostReductCalDimension(costAccIdSet, null);

		} else {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("mulperiod", null);
			this.getModel().setValue("org", null);
		}
		setCurrency();
		// Period is set only when an account was found; otherwise it was already cleared above.
		if (costAccount.longValue() != 0) {
			setPeriod();
		}

	}

	/**
	 * Picks the default cost account for an accounting org from enabled, initialised entries in
	 * the current app, sorted main account first and then by id descending.
	 */
	private Long getCostAccountByAccountOrg(Long accountOrgId) {
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[]{accountorgQF, enablestdtQF, isinitaccountQF}, "entryentity.costaccount.ismainaccount desc," +
						"entryentity.costaccount.id desc");
		if (CadEmptyUtils.isEmpty(result)) {
			return 0L;
		}
		// Returns 0 when the top row is not a main account and there are several rows. Example:
		// [non-main 9, non-main 7] gives 0, [non-main 9] gives 9, [main 5, non-main 9] gives 5.
		if (!result.get(0).getBoolean("ismainaccount") && result.size() != 1) {
			return 0L;
		}
		return result.get(0).getLong("costaccount");


	}

	/**
	 * Derives the currency from the first cost account's calculation policy. An empty account,
	 * policy or currency clears it; more than one currency shows a tip and leaves the field as it
	 * was.
	 */
	private void setCurrency() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("costaccount");
		if (CadEmptyUtils.isEmpty(costaccount)) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
				new QFilter[]{new QFilter("id", "=", costaccount.get(0).getDynamicObject("fbasedataid").getLong(
						"id"))});
		Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
		if (CadEmptyUtils.isEmpty(calpolicySet)) {
			this.getModel().setValue("currency", null);
			return;
		}

		DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
				new QFilter[]{new QFilter("id", "in", calpolicySet)});

		if (CadEmptyUtils.isEmpty(currencyCol)) {
			this.getModel().setValue("currency", null);
			return;
		}
		Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
		if (CadEmptyUtils.isEmpty(currencySet)) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
					"CostReductionLevelRptPlugin_10", "macc-sca-report", new Object[0]));
			return;
		}
		if (currencySet.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
					"CostReductionLevelRptPlugin_10", "macc-sca-report", new Object[0]));
			return;
		}

		this.getModel().setValue("currency", currencySet.toArray()[0]);

	}

	/**
	 * Sets the period to the current period of the first org and first cost account pair. Without
	 * an org it returns without changing anything; without a cost account it clears the period;
	 * when no control row is found the period stays as it is.
	 */
	private void setPeriod() {
		DynamicObject dataEntity = getModel().getDataEntity();

		DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("costaccount");
		if (CadEmptyUtils.isEmpty(costAccount)) {
			this.getModel().setValue("mulperiod", null);
			this.getView().updateView("mulperiod");
			return;
		}
		Long orgId = org.get(0).getLong("fbasedataid.id");
		Long costAccountId = costAccount.get(0).getLong("fbasedataid.id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[]{qfOrg, qfCostAccount});
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			Object[] objects = new Object[1];
			objects[0] = currentperiod;
			this.getModel().setValue("mulperiod", objects);
			getView().updateView("mulperiod");
		}

	}

	/**
	 * Lookup filter limiting cost accounts to the permitted ids.
	 */
	private QFilter getCostAccountF7QFilter(String appNum) {
		Set<Long> costAccountIdList = getCostAccountF7Id(appNum);
		return new QFilter("id", "in", costAccountIdList);
	}

	/**
	 * The permitted set comes from enabled, initialised entries in sca_startstdcost, for
	 * accounting orgs the user may access and for the given app. Both the lookup and beforeQuery
	 * use it, so a cost account offered in the lookup also passes the query check.
	 */
	private Set<Long> getCostAccountF7Id(String appNum) {
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView()
				.getFormShowParameter().getAppId());
		QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", appNum);
		QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
		if (!costAccountIds.isEmpty()) {
			return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
		} else {
			return Sets.newHashSet();
		}
	}

	/**
	 * Name of the form's data entity type, used as the form id in permission lookups and in the
	 * log.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Adds one cost account's period type, start period id and current period id to the caller's
	 * sets; only the first control row is used, and an account with no row adds nothing.
	 */
	private void getUsePeriodFilter(Long costAccountId, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet) {
		QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
		if (cal_sysctrlentity.size() > 0) {
			DynamicObject periodDO = cal_sysctrlentity.get(0);
			periodTypeSet.add(periodDO.getLong("periodtype"));
			minSet.add(periodDO.getLong("startperiod"));
			maxSet.add(periodDO.getLong("currentperiod"));
		}
	}

	/**
	 * Sets visibility from the cost accounts' cad_sysparam rows on load, using the same rules as
	 * validateCostReductCalDimension. It checks no mismatch and clears no values, and when the
	 * accounts have several dimensions the production org visibility is left unchanged.
	 */
	private void displayProd() {
		DynamicObjectCollection costAccountCol = getModel().getDataEntity().getDynamicObjectCollection("costaccount");
		List<Long> costAccIdSet = costAccountCol.stream().map(r ->
				r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
		if (costAccIdSet.isEmpty()) {
			return;
		}
		QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
		DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam",
				"id,restoredimension,restorecalcrange",
				prdQFilter.toArray());

		if (!CadEmptyUtils.isEmpty(resCol)) {
			Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
			Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
			String[] array = restoredimensionSet.toArray(new String[0]);
			if (array.length == 1) {
				String str = array[0];
				// The production org field and its cache flag depend only on the single shared
				// dimension value being "B".
				if ("B".equals(str)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
					getPageCache().put("need_prdorg_cache", "Y");
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"prdorg"});
					getPageCache().put("need_prdorg_cache", "N");
				}
			}

			boolean viewtransincost = false;
			boolean viewpurcost = false;
			// A view checkbox is shown when any account's calculation range contains the matching
			// code.
			for (String restorecalcrange : restorecalcrangeSet) {
				if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
					viewtransincost = true;
				}
				if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
					viewpurcost = true;
				}
			}

			// The storage org field needs every account's range to contain the transfer code and
			// the production org to be in use. Example: with two accounts, where only one range
			// has the transfer code, viewtransincost is shown but the storage org stays hidden.
			boolean allviewtransincost = true;
			for (String restorecalcrange : restorecalcrangeSet) {
				if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
					allviewtransincost = false;
					break;
				}
			}
			if (allviewtransincost && "Y".equals(getPageCache().get("need_prdorg_cache"))) {
				getPageCache().put("need_storg_cache", "Y");
				this.getView().setVisible(Boolean.TRUE, new String[]{"storageorgunit"});
			} else {
				getPageCache().put("need_storg_cache", "N");
				this.getView().setVisible(Boolean.FALSE, new String[]{"storageorgunit"});
			}
			this.getView().setVisible(viewtransincost, new String[]{"viewtransincost"});
			this.getView().setVisible(viewpurcost, new String[]{"viewpurcost"});
		}
	}

	/**
	 * Returns true only when the accounts have more than one restore dimension; it then shows a
	 * tip, restores oldValue and shows the production org. Otherwise it sets visibility and cache
	 * flags as displayProd does, also clearing a hidden production org or storage org, and returns
	 * false. With no parameter rows it changes nothing.
	 */
	private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {


		QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
		DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam",
				"id,restoredimension,restorecalcrange",
				prdQFilter.toArray());

		if (!CadEmptyUtils.isEmpty(resCol)) {
			Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
			Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());

			if (restoredimensionSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。",
						"CostReductionLevelRptPlugin_11", "macc-sca-report", new Object[0]));
				getModel().setValue("costaccount", oldValue);
				this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
				return true;
			}

			// After the size check above, the set holds at most one value here; with no value,
			// production org visibility is left unchanged.
			String[] array = restoredimensionSet.toArray(new String[0]);
			if (array.length == 1) {
				String str = array[0];
				MulBasedataEdit prdorg = getControl("prdorg");

				if ("B".equals(str)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
					getPageCache().put("need_prdorg_cache", "Y");
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"prdorg"});
					getModel().setValue("prdorg", null);
					getPageCache().put("need_prdorg_cache", "N");
				}
			}

			boolean viewtransincost = false;
			boolean viewpurcost = false;
			for (String restorecalcrange : restorecalcrangeSet) {
				if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
					viewtransincost = true;
				}
				if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
					viewpurcost = true;
				}
			}

			boolean allviewtransincost = true;
			for (String restorecalcrange : restorecalcrangeSet) {
				if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
					allviewtransincost = false;
					break;
				}
			}
			// Reads the need_prdorg_cache flag just written above, so the storage org follows the
			// new production org decision.
			if (allviewtransincost && "Y".equals(getPageCache().get("need_prdorg_cache"))) {
				getPageCache().put("need_storg_cache", "Y");
				this.getView().setVisible(Boolean.TRUE, new String[]{"storageorgunit"});
			} else {
				getPageCache().put("need_storg_cache", "N");
				this.getView().setVisible(Boolean.FALSE, new String[]{"storageorgunit"});
				getModel().setValue("storageorgunit", null);
			}
			this.getView().setVisible(viewtransincost, new String[]{"viewtransincost"});
			this.getView().setVisible(viewpurcost, new String[]{"viewpurcost"});
		}

		return false;
	}

	/**
	 * Returns true and restores oldValue only when the accounts' calculation policies give more
	 * than one currency. A missing policy or currency is not treated as a conflict.
	 */
	private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
		QFilter qFilter = new QFilter("id", "in", costAccIdSet);
		DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
				new QFilter[]{qFilter});
		Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
		if (CadEmptyUtils.isEmpty(calpolicySet)) {


			return false;
		}
		DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
				new QFilter[]{new QFilter("id", "in", calpolicySet)});
		if (CadEmptyUtils.isEmpty(currencyCol)) {

			return false;
		}
		Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
		// Example: accounts whose policies give currencies {1,2} are rejected, while {1,1}
		// collapses to {1} and passes.
		if (currencySet.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
					"CostReductionLevelRptPlugin_12", "macc-sca-report", new Object[0]));
			getModel().setValue("costaccount", oldValue);

			return true;
		}

		return false;
	}

	/**
	 * Returns true and restores oldValue when the control rows of the chosen accounts give more
	 * than one period type; accounts without rows give no conflict.
	 */
	private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
		QFilter periodfilter = new QFilter("entry.costaccount", "in", costAccIdSet);
		DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
		if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)) {
			Set<Long> periodtypeSet = cal_sysctrlentity.stream().map(r -> r.getLong("periodtype")).collect(Collectors.toSet());
			if (periodtypeSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionLevelRptPlugin_1", "macc-sca-report", new Object[0]));
				getModel().setValue("costaccount", oldValue);
				return true;
			}
		}
		return false;
	}
}
