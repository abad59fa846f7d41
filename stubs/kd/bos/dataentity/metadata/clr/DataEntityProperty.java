// Stand-in for the host platform: a property of a class-backed data entity, named as it is
// serialised (the bean property with its first letter upper case).
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Type;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityProperty implements IDataEntityProperty {
    private final PropertyDescriptor descriptor;

    DataEntityProperty(PropertyDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getName() {
        return Character.toUpperCase(descriptor.getName().charAt(0)) + descriptor.getName().substring(1);
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    public Class<?> getPropertyType() {
        return descriptor.getPropertyType();
    }

    public Type getGenericType() {
        return descriptor.getWriteMethod().getGenericParameterTypes()[0];
    }

    public Object getValue(Object bean) {
        try {
            return descriptor.getReadMethod().invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getName(), e);
        }
    }

    public void setValue(Object bean, Object value) {
        try {
            descriptor.getWriteMethod().invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getName(), e);
        }
    }
}
