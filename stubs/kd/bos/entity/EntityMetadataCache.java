/** Stand-in for the Kingdee Cosmic platform: entity metadata lookup. */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
