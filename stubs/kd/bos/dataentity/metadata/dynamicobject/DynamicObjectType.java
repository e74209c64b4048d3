// Stand-in for the host platform's DynamicObjectType: an entity's number and its properties (the keys an
// object holds plus the entity's fields from entities.properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties;

    public DynamicObjectType(String name, Collection<String> heldKeys) {
        this.name = name;
        this.properties = EntityMetadataCache.getDataEntityType(name).getAllFields();
        heldKeys.forEach(key -> properties.put(key, () -> key));
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
