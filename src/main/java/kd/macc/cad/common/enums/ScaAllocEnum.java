/*
 * Names the three allocation states of manufacturing overhead, each holding the one-letter code
 * that getValue returns for storing or comparing.
 */
package kd.macc.cad.common.enums;

/**
 * 制造费用分配状态
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("A"),
    ALLOCSTATUS_ALLOC("B"),
    ALLOCSTATUS_CONFIRM("C");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
