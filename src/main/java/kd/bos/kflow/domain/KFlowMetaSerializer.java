package kd.bos.kflow.domain;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.SequenceAp;
import kd.bos.kflow.meta.event.EndEventAp;
import kd.bos.kflow.meta.event.StartEventAp;

/**
 * Turns a flow's metadata into the designer's map form or XML and back. Each bean property becomes
 * a key with its name capitalised (parentId -> ParentId); an element also carries its class as
 * "_Type_". Texts in several languages are written in the binder's LCId. The diff XML against a base
 * holds, per element, only the texts of the LCId that differ from the base.
 */
public class KFlowMetaSerializer {
    private static final String TYPE = "_Type_";
    private static final String ITEMS = "Items";
    private static final Map<String, Class<?>> ELEMENT_TYPES = new LinkedHashMap<>();

    static {
        for (Class<?> type : new Class<?>[] {KFlowRootAp.class, StartEventAp.class, EndEventAp.class, SequenceAp.class}) {
            ELEMENT_TYPES.put(type.getSimpleName(), type);
        }
    }

    private final String modelType;
    private final KFlowMetaBinder binder = new KFlowMetaBinder();

    public KFlowMetaSerializer(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }

    public KFlowMetaBinder getBinder() {
        return binder;
    }

    /**
     * The map form of a flow's metadata, or of any bean of it.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value) {
        return (Map<String, Object>) toMapValue(value, false);
    }

    public KFlowMetadata deserializeFromMap(Map<String, Object> map, KFlowMetadata base) {
        return (KFlowMetadata) fromMapValue(map, KFlowMetadata.class);
    }

    /**
     * The whole metadata as XML when base is null; else only the texts of the binder's LCId that
     * differ from the base, element by element.
     */
    public String buildDiffXml(KFlowMetadata meta, KFlowMetadata base) {
        Document document = newDocument();
        Element root = document.createElement(KFlowMetadata.class.getSimpleName());
        document.appendChild(root);
        if (base == null) {
            writeXml(root, ITEMS, toMapValue(meta.getItems(), false));
        } else {
            Element items = document.createElement(ITEMS);
            root.appendChild(items);
            for (AbstractKFlowElement item : meta.getItems()) {
                Element diff = localeDiff(document, item, base.getElement(item.getId()));
                if (diff != null) {
                    items.appendChild(diff);
                }
            }
        }
        return toText(document);
    }

    public KFlowMetadata deserializeFromXml(String xml, KFlowMetadata base) {
        Element root = parse(xml);
        if (base == null) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Element child : children(root)) {
                map.put(child.getTagName(), xmlToMapForm(child, property(KFlowMetadata.class, child.getTagName())));
            }
            return (KFlowMetadata) fromMapValue(map, KFlowMetadata.class);
        }
        KFlowMetadata meta = (KFlowMetadata) fromMapValue(toMapValue(base, true), KFlowMetadata.class);
        for (Element items : children(root)) {
            for (Element diff : children(items)) {
                AbstractKFlowElement element = meta.getElement(text(child(diff, "Id")));
                if (element != null) {
                    applyLocaleDiff(element, diff);
                }
            }
        }
        return meta;
    }

    private Element localeDiff(Document document, AbstractKFlowElement item, AbstractKFlowElement baseItem) {
        Element diff = null;
        for (PropertyDescriptor property : properties(item.getClass())) {
            if (property.getPropertyType() != LocaleString.class) {
                continue;
            }
            String value = localeValue(read(property, item));
            String baseValue = baseItem == null ? null : localeValue(read(property, baseItem));
            if (value != null && !value.equals(baseValue)) {
                if (diff == null) {
                    diff = document.createElement(item.getClass().getSimpleName());
                    writeXml(diff, "Id", item.getId());
                }
                writeXml(diff, keyOf(property), value);
            }
        }
        return diff;
    }

    private void applyLocaleDiff(AbstractKFlowElement element, Element diff) {
        for (Element child : children(diff)) {
            PropertyDescriptor property = property(element.getClass(), child.getTagName());
            if (property != null && property.getPropertyType() == LocaleString.class) {
                LocaleString value = (LocaleString) read(property, element);
                if (value == null) {
                    value = new LocaleString();
                    write(property, element, value);
                }
                value.put(binder.getLCId(), text(child));
            }
        }
    }

    private String localeValue(Object value) {
        return value == null ? null : ((LocaleString) value).get(binder.getLCId());
    }

    // ---- the map form ----

    private Object toMapValue(Object value, boolean allLocales) {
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
        if (value instanceof AbstractKFlowElement) {
            map.put(TYPE, value.getClass().getSimpleName());
        } else if (value instanceof KFlowMetadata) {
            map.put("ParentId", "");
            map.put(TYPE, KFlowMetadata.class.getSimpleName());
            map.put("InheritPath", "");
        }
        for (PropertyDescriptor property : properties(value.getClass())) {
            Object propertyValue = toMapValue(read(property, value), allLocales);
            if (propertyValue != null) {
                map.put(keyOf(property), propertyValue);
            }
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromMapValue(Object raw, Type type) {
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
        Class<?> beanClass = cls;
        if (Modifier.isAbstract(cls.getModifiers())) {
            beanClass = ELEMENT_TYPES.get(String.valueOf(map.get(TYPE)));
            if (beanClass == null) {
                throw new IllegalArgumentException("unknown element type " + map.get(TYPE));
            }
        }
        try {
            Object bean = beanClass.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                PropertyDescriptor property = property(beanClass, entry.getKey());
                if (property != null) {
                    write(property, bean, fromMapValue(entry.getValue(), property.getWriteMethod().getGenericParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(beanClass.getName(), e);
        }
    }

    // ---- XML ----

    private void writeXml(Element parent, String tag, Object value) {
        if (value == null) {
            return;
        }
        Element element = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(element);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!TYPE.equals(entry.getKey())) {
                    writeXml(element, String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Object type = item instanceof Map ? ((Map<?, ?>) item).get(TYPE) : null;
                writeXml(element, type == null ? "Item" : type.toString(), item);
            }
        } else {
            element.setTextContent(value.toString());
        }
    }

    /** Reads an XML element back into the map form of a value of the given type. */
    private Object xmlToMapForm(Element element, PropertyDescriptor property) {
        return xmlToMapForm(element, property == null ? String.class : property.getWriteMethod().getGenericParameterTypes()[0]);
    }

    @SuppressWarnings("unchecked")
    private Object xmlToMapForm(Element element, Type type) {
        Class<?> cls = rawClass(type);
        if (List.class.isAssignableFrom(cls)) {
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            List<Object> list = new ArrayList<>();
            for (Element child : children(element)) {
                boolean isElement = rawClass(itemType) == AbstractKFlowElement.class;
                if (isElement && !ELEMENT_TYPES.containsKey(child.getTagName())) {
                    throw new IllegalArgumentException("unknown element type " + child.getTagName());
                }
                Object item = xmlToMapForm(child, isElement ? ELEMENT_TYPES.get(child.getTagName()) : itemType);
                if (isElement) {
                    ((Map<String, Object>) item).put(TYPE, child.getTagName());
                }
                list.add(item);
            }
            return list;
        }
        if (cls == LocaleString.class || (!Map.class.isAssignableFrom(cls) && children(element).isEmpty())) {
            return text(element);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children(element)) {
            map.put(child.getTagName(), Map.class.isAssignableFrom(cls) ? text(child) : xmlToMapForm(child, property(cls, child.getTagName())));
        }
        return map;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toText(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("not flow XML: " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element element, String tag) {
        return children(element).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    // ---- bean properties ----

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
    }

    private static List<PropertyDescriptor> properties(Class<?> cls) {
        try {
            List<PropertyDescriptor> properties = new ArrayList<>();
            for (PropertyDescriptor property : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                    properties.add(property);
                }
            }
            return properties;
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PropertyDescriptor property(Class<?> cls, String key) {
        for (PropertyDescriptor property : properties(cls)) {
            if (keyOf(property).equals(key)) {
                return property;
            }
        }
        return null;
    }

    private static String keyOf(PropertyDescriptor property) {
        return Character.toUpperCase(property.getName().charAt(0)) + property.getName().substring(1);
    }

    private static Object read(PropertyDescriptor property, Object bean) {
        try {
            return property.getReadMethod().invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(property.getName(), e);
        }
    }

    private static void write(PropertyDescriptor property, Object bean, Object value) {
        try {
            property.getWriteMethod().invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(property.getName(), e);
        }
    }
}
