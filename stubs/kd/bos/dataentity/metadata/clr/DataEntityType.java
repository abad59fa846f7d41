// Stand-in for the host platform: the data-entity type of a Java class, its readable and writable
// bean properties.
package kd.bos.dataentity.metadata.clr;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> objectClass;
    private final List<DataEntityProperty> properties = new ArrayList<>();

    public DataEntityType(Class<?> objectClass) {
        this.objectClass = objectClass;
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(objectClass).getPropertyDescriptors()) {
                if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    properties.add(new DataEntityProperty(descriptor));
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(objectClass.getName(), e);
        }
    }

    @Override
    public String getName() {
        return objectClass.getSimpleName();
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    public List<DataEntityProperty> getProperties() {
        return properties;
    }

    public DataEntityProperty getProperty(String name) {
        return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Object createInstance() {
        try {
            return objectClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(objectClass.getName(), e);
        }
    }
}
