/** Stand-in for the Kingdee Cosmic platform: metadata of a main entity (name and owning app). */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The app is the "appId" of the entity's form definition (classpath forms/<name>.json), else the name's prefix. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        String name = getName();
        try (InputStream in = MainEntityType.class.getClassLoader().getResourceAsStream("forms/" + name + ".json")) {
            Object appId = in == null ? null : new ObjectMapper().readValue(in, Map.class).get("appId");
            return appId != null ? appId.toString() : name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
