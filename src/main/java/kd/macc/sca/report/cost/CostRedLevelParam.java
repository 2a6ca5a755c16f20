/*
 * Carries the query conditions for the cost reduction report as a serializable bean of getters and
 * setters with no logic of its own. Filters are held as lists of ids for organizations, cost
 * accounts, manufacturing and storage organizations, products and materials, plus a single
 * currency id. It also holds a list of period records, one material group standard record and a
 * collection of material type records. A display level string, a set of key column names and five
 * boolean switches complete the options.
 */
package kd.macc.sca.report.cost;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Implements Serializable, so every field added here must also be serializable or serializing the
 * object fails at runtime.
 */
public class CostRedLevelParam implements Serializable {

	/**
	 * Object fields stay null until set; no defaults or empty collections are created here.
	 */
	private List<Long> orgIds;
	
	private List<Long> costAccountIds;
	
	private Long currencyId;
	
	/**
	 * Periods are kept as whole data entity records, not as ids like the other filters.
	 */
	private List<DynamicObject> periods;
	
	private List<Long> manuOrgIds;
	
	private List<Long> storageOrgIds;
	
	private List<Long> productIds;
	
	/**
	 * A single record, unlike the id lists around it.
	 */
	private DynamicObject materialGroupStd;
	
	/**
	 * A collection of records, so more than one material type can be held.
	 */
	private DynamicObjectCollection materialType;
	
	private List<Long> materialIds;
	
	/**
	 * Set of column keys, so each name is held at most once.
	 */
	private Set<String> showKeyCols;
	
	/**
	 * Level is kept as a string, not a number.
	 */
	private String disPlayLevel;
	
	/**
	 * The five switches are primitives, so they default to false until a setter is called.
	 */
	private boolean onlySumRow;
	
	private boolean onlyMaterialType;
	
	private boolean topSumRow;
	
	private boolean viewTransinCost;
	
	private boolean viewPurCost;

	public List<Long> getOrgIds() {
		return orgIds;
	}

	/**
	 * Stores the caller's list reference as is, so later changes to that list show through the
	 * getter. The same holds for every collection setter here.
	 */
	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public List<Long> getCostAccountIds() {
		return costAccountIds;
	}

	public void setCostAccountIds(List<Long> costAccountIds) {
		this.costAccountIds = costAccountIds;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public List<DynamicObject> getPeriods() {
		return periods;
	}

	public void setPeriods(List<DynamicObject> periods) {
		this.periods = periods;
	}

	public List<Long> getManuOrgIds() {
		return manuOrgIds;
	}

	public void setManuOrgIds(List<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}

	public List<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}

	public List<Long> getStorageOrgIds() {
		return storageOrgIds;
	}

	public void setStorageOrgIds(List<Long> storageOrgIds) {
		this.storageOrgIds = storageOrgIds;
	}

	public List<Long> getProductIds() {
		return productIds;
	}

	public void setProductIds(List<Long> productIds) {
		this.productIds = productIds;
	}

	public DynamicObject getMaterialGroupStd() {
		return materialGroupStd;
	}

	public void setMaterialGroupStd(DynamicObject materialGroupStd) {
		this.materialGroupStd = materialGroupStd;
	}

	public DynamicObjectCollection getMaterialType() {
		return materialType;
	}

	public void setMaterialType(DynamicObjectCollection materialType) {
		this.materialType = materialType;
	}

	public String getDisPlayLevel() {
		return disPlayLevel;
	}

	public void setDisPlayLevel(String disPlayLevel) {
		this.disPlayLevel = disPlayLevel;
	}

	public boolean isOnlySumRow() {
		return onlySumRow;
	}

	public void setOnlySumRow(boolean onlySumRow) {
		this.onlySumRow = onlySumRow;
	}

	public boolean isOnlyMaterialType() {
		return onlyMaterialType;
	}

	public void setOnlyMaterialType(boolean onlyMaterialType) {
		this.onlyMaterialType = onlyMaterialType;
	}

	public boolean isTopSumRow() {
		return topSumRow;
	}

	public void setTopSumRow(boolean topSumRow) {
		this.topSumRow = topSumRow;
	}

	public boolean isViewTransinCost() {
		return viewTransinCost;
	}

	public void setViewTransinCost(boolean viewTransinCost) {
		this.viewTransinCost = viewTransinCost;
	}

	public boolean isViewPurCost() {
		return viewPurCost;
	}

	public void setViewPurCost(boolean viewPurCost) {
		this.viewPurCost = viewPurCost;
	}

	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public void setShowKeyCols(Set<String> showKeyCols) {
		this.showKeyCols = showKeyCols;
	}
	
}
