/*
 * Carries the filter choices of the unabsorbed cost calculation report between the form and the
 * query code. The @JsonIgnore accessors keep the group standard, the group rows and the QFilter
 * list out of Jackson JSON, so a copy read back from JSON has them null and they must be set
 * again.
 */
package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 未吸收费用计算单报表参数（联查时以 JSON 传入，基础资料对象不参与 JSON）
 */
public class UnabSorbCalcParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    private List<Long> periodIds;
    private List<Long> manuOrgIds;
    private Long costCenterGroupId;
    /**
     * Holds both a cost center group id and explicit cost center ids.
     * CostCenterHelper.getCostCenterByCCGroup turns a group id into such a list.
     */
    private List<Long> costCenterIds;
    private List<Long> costObjectIds;
    private List<Long> materialIds;
    /**
     * Has the same types as the groupStd and groups arguments of MaterialGroupHelper.
     */
    private DynamicObject materialGrpStd;
    private DynamicObjectCollection materialGroup;
    private int level;
    private String bizStatus;
    /**
     * A primitive, so it is false until set.
     */
    private boolean onlyMaterialType;
    /**
     * Extra QFilters, kept out of JSON like the base-data fields.
     */
    private List<QFilter> commonFilters;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long getCostCenterGroupId() {
        return costCenterGroupId;
    }

    public void setCostCenterGroupId(Long costCenterGroupId) {
        this.costCenterGroupId = costCenterGroupId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    @JsonIgnore
    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    @JsonIgnore
    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    @JsonIgnore
    public DynamicObjectCollection getMaterialGroup() {
        return materialGroup;
    }

    @JsonIgnore
    public void setMaterialGroup(DynamicObjectCollection materialGroup) {
        this.materialGroup = materialGroup;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public boolean getOnlyMaterialType() {
        return onlyMaterialType;
    }

    /**
     * Takes a Boolean so that a null becomes false instead of failing on unboxing.
     */
    public void setOnlyMaterialType(Boolean onlyMaterialType) {
        this.onlyMaterialType = Boolean.TRUE.equals(onlyMaterialType);
    }

    /**
     * Excluded from JSON on both accessors; after reading back from JSON the filters are null.
     */
    @JsonIgnore
    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    @JsonIgnore
    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
