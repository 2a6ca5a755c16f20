/** Stand-in for the Kingdee Cosmic platform: a field property of a form's data entity (key, type, basedata entity). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String baseEntityId;

    public FieldProp(String name, String type, String baseEntityId) {
        this.name = name;
        this.type = type;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
