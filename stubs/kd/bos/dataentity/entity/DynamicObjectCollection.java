/** Stand-in for the Kingdee Cosmic platform: a list of DynamicObjects (entry lines, multi-basedata, query rows). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""));
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Adds a new, empty line of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(itemType);
        add(o);
        return o;
    }
}
