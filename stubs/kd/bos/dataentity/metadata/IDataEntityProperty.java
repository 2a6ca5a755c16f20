/** Stand-in for the Kingdee Cosmic platform: a property of an entity (only its name is used). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
