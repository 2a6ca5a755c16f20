/*
 * Carries the cost-reduction report's query selections and display switches as a plain
 * serializable bean. Each field has a getter and setter with no validation. Unset object fields
 * are null and unset flags are false.
 */
package kd.macc.sca.report.costrecovry.item;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 成本还原表参数类
 */
public class CostReductionItemParam implements Serializable {
    /**
     * Java checks this id when deserializing, so serialized instances only load into a class
     * carrying the same value.
     */
    private static final long serialVersionUID = 1000707572921057280L;
    private List<Long> orgIds;
    private List<Long> costAccountIds;// 核算体系
    private List<Long> prdOrgIds;
    private List<Long> storageOrgUnitIds;
    private Long currencyId;// 本位币
    private DynamicObjectCollection mulPeriod;// 会计期间
    private List<Long> mulProductIds;// 物料
    private DynamicObject materialGrpStd;// 物料分组标准
    private DynamicObjectCollection mulMaterialTypes;// 物料类别
    private List<Long> mulMaterialIds;// 子物料
    private Set<String> showKeyCols;// 需要展示的字段
    /**
     * These flags are primitive booleans, so they default to false and their boxed getters never
     * return null.
     */
    private boolean onlySumRow;//只显示合计行
    private boolean onlyMaterialType;//按物料类别进行小计
    private boolean topSumRow;// 在头部显示合计
    private boolean viewTransinCost; // 查看调入成本
    private boolean viewPurCost; // 查看外购原材料及配套件

    /**
     * Stores the caller's list itself, so later changes to that list show through the getter; the
     * same holds for every list, set and collection setter here.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setCostAccountIds(List<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public List<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setPrdOrgIds(List<Long> prdOrgIds) {
        this.prdOrgIds = prdOrgIds;
    }

    public List<Long> getPrdOrgIds() {
        return prdOrgIds;
    }

    public void setStorageOrgUnitIds(List<Long> storageOrgUnitIds) {
        this.storageOrgUnitIds = storageOrgUnitIds;
    }

    public List<Long> getStorageOrgUnitIds() {
        return storageOrgUnitIds;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setMulPeriod(DynamicObjectCollection mulPeriod) {
        this.mulPeriod = mulPeriod;
    }

    public DynamicObjectCollection getMulPeriod() {
        return mulPeriod;
    }

    public void setMulProductIds(List<Long> mulProductIds) {
        this.mulProductIds = mulProductIds;
    }

    public List<Long> getMulProductIds() {
        return mulProductIds;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMulMaterialTypes(DynamicObjectCollection mulMaterialTypes) {
        this.mulMaterialTypes = mulMaterialTypes;
    }

    public DynamicObjectCollection getMulMaterialTypes() {
        return mulMaterialTypes;
    }

    public void setMulMaterialIds(List<Long> mulMaterialIds) {
        this.mulMaterialIds = mulMaterialIds;
    }

    public List<Long> getMulMaterialIds() {
        return mulMaterialIds;
    }

    public void setOnlySumRow(boolean onlySumRow) {
        this.onlySumRow = onlySumRow;
    }

    /**
     * Returns a primitive, while the other flag getters return Boolean.
     */
    public boolean getOnlySumRow() {
        return this.onlySumRow;
    }

    public void setOnlyMaterialType(boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getOnlyMaterialType() {
        return this.onlyMaterialType;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException; the same holds for the other Boolean setters below.
     */
    public void setTopSumRow(Boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public Boolean getTopSumRow() {
        return this.topSumRow;
    }

    public void setViewTransinCost(Boolean viewTransinCost) {
        this.viewTransinCost = viewTransinCost;
    }

    public Boolean getViewTransinCost() {
        return this.viewTransinCost;
    }

    public void setViewPurCost(Boolean viewPurCost) {
        this.viewPurCost = viewPurCost;
    }

    public Boolean getViewPurCost() {
        return this.viewPurCost;
    }

    /**
     * Returns the stored set itself, so changes a caller makes to it alter this object's state.
     */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

}
