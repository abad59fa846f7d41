// Stand-in for the host platform: turns class-backed data entities into maps and back. A property
// becomes a key named as the property (first letter upper case); an object of a known type whose
// declared type is abstract carries its type name as "_Type_". Multi-language texts are written in
// the binder's language, or with allLocales as {lcid: text}.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {
    protected static final String TYPE = "_Type_";

    private final Map<String, DataEntityType> knownTypes = new LinkedHashMap<>();
    private final DcBinder binder = new DcBinder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        for (IDataEntityType type : types) {
            knownTypes.put(type.getName(), (DataEntityType) type);
        }
    }

    public DcBinder getBinder() {
        return binder;
    }

    protected DataEntityType knownType(String name) {
        return knownTypes.get(name);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Object base) {
        return (Map<String, Object>) toMapValue(value, false);
    }

    /** The object of the map's "_Type_", or of the first known type. */
    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        DataEntityType type = map.get(TYPE) == null ? null : knownTypes.get(map.get(TYPE).toString());
        return fromMapValue(map, (type == null ? knownTypes.values().iterator().next() : type).getObjectClass());
    }

    protected Object toMapValue(Object value, boolean allLocales) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof LocaleString) {
            LocaleString text = (LocaleString) value;
            if (allLocales) {
                return new LinkedHashMap<>(text);
            }
            return text.get(binder.getLCId()) != null ? text.get(binder.getLCId()) : text.get(binder.getMainLcid());
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toMapValue(item, allLocales));
            }
            return list;
        }
        if (value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) value);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        DataEntityType type = OrmUtils.getDataEntityType(value.getClass());
        if (knownTypes.containsKey(type.getName())) {
            map.put(TYPE, type.getName());
        }
        for (DataEntityProperty property : type.getProperties()) {
            Object propertyValue = toMapValue(property.getValue(value), allLocales);
            if (propertyValue != null) {
                map.put(property.getName(), propertyValue);
            }
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object fromMapValue(Object raw, Type type) {
        Class<?> cls = rawClass(type);
        if (raw == null) {
            return cls == boolean.class ? Boolean.FALSE : cls == int.class ? 0 : cls == long.class ? 0L : null;
        }
        if (cls == String.class) {
            return raw.toString();
        }
        if (cls == int.class || cls == Integer.class) {
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString());
        }
        if (cls == long.class || cls == Long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString());
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString());
        }
        if (cls == BigDecimal.class) {
            return new BigDecimal(raw.toString());
        }
        if (cls.isEnum()) {
            return raw.toString().isEmpty() ? null : Enum.valueOf((Class<Enum>) cls, raw.toString());
        }
        if (cls == LocaleString.class) {
            LocaleString text = new LocaleString();
            if (raw instanceof Map) {
                text.putAll((Map<String, String>) raw);
            } else {
                text.put(binder.getLCId(), raw.toString());
            }
            return text;
        }
        if (List.class.isAssignableFrom(cls)) {
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) raw) {
                list.add(fromMapValue(item, itemType));
            }
            return list;
        }
        if ("".equals(raw) && !cls.isAssignableFrom(String.class)) {
            return null;
        }
        if (cls == Object.class || Map.class.isAssignableFrom(cls) || !(raw instanceof Map)) {
            return raw;
        }
        Map<String, Object> map = (Map<String, Object>) raw;
        DataEntityType beanType = OrmUtils.getDataEntityType(cls);
        if (Modifier.isAbstract(cls.getModifiers())) {
            beanType = knownTypes.get(String.valueOf(map.get(TYPE)));
            if (beanType == null) {
                throw new IllegalArgumentException("unknown type " + map.get(TYPE));
            }
        }
        Object bean = beanType.createInstance();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            DataEntityProperty property = beanType.getProperty(entry.getKey());
            if (property != null) {
                property.setValue(bean, fromMapValue(entry.getValue(), property.getGenericType()));
            }
        }
        return bean;
    }

    protected static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
    }
}
