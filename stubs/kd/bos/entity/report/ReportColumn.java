/** Stand-in for the Kingdee Cosmic platform: a leaf column of a report list (field type and freeze kept; the other display settings are taken and dropped). */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean freeze;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setCurrencyField(String currencyField) {
    }

    public void setMeasureUnitField(String measureUnitField) {
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }
}
