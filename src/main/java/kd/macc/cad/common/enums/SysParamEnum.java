/*
 * Lists the entity numbers allowed in the restore-calculation range parameter; getValue gives the
 * string to look for inside that comma-joined setting.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算参数（cad_sysparam）取值：还原计算范围（restorecalcrange，多选，值以逗号相连）
 */
public enum SysParamEnum {
    RESTORECALCRANGE_TRANSDIRBILL("im_transdirbill"),
    RESTORECALCRANGE_PURINBILL("im_purinbill");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
