package kd.bos.kflow.domain;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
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
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IteratorLoopAp;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.SequenceAp;
import kd.bos.kflow.meta.activity.CloseFormActionAp;
import kd.bos.kflow.meta.activity.DeletePageEntryAp;
import kd.bos.kflow.meta.activity.DeleteRecordEntryAp;
import kd.bos.kflow.meta.event.EndEventAp;
import kd.bos.kflow.meta.event.StartEventAp;

/**
 * Turns a flow's metadata into the designer's map form or XML and back. Every element carries its
 * class as "_Type_"; texts in several languages are written in the binder's LCId. The diff XML
 * against a base holds, per element, only the texts of the LCId that differ from the base.
 */
public class KFlowMetaSerializer extends DcJsonSerializer {
    private static final String ITEMS = "Items";
    private static final Class<?>[] TYPES = {KFlowMetadata.class, KFlowRootAp.class, StartEventAp.class, EndEventAp.class,
        SequenceAp.class, ParameterAp.class, IteratorLoopAp.class, CloseFormActionAp.class, DeletePageEntryAp.class,
        DeleteRecordEntryAp.class};

    private final String modelType;

    public KFlowMetaSerializer(String modelType) {
        super(knownTypes());
        this.modelType = modelType;
    }

    private static List<IDataEntityType> knownTypes() {
        List<IDataEntityType> types = new ArrayList<>();
        for (Class<?> type : TYPES) {
            types.add(OrmUtils.getDataEntityType(type));
        }
        return types;
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * The map form of a flow's metadata, or of any bean of it.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value) {
        Map<String, Object> map = (Map<String, Object>) toMapValue(value, false);
        if (value instanceof KFlowMetadata) {
            map.put("ParentId", "");
            map.put("InheritPath", "");
        }
        return map;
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
            return (KFlowMetadata) fromMapValue(xmlToMapForm(root, KFlowMetadata.class), KFlowMetadata.class);
        }
        KFlowMetadata meta = (KFlowMetadata) fromMapValue(toMapValue(base, true), KFlowMetadata.class);
        for (Element items : children(root)) {
            for (Element diff : children(items)) {
                AbstractKFlowElement element = meta.getElement(child(diff, "Id").getTextContent());
                if (element != null) {
                    applyLocaleDiff(element, diff);
                }
            }
        }
        return meta;
    }

    private Element localeDiff(Document document, AbstractKFlowElement item, AbstractKFlowElement baseItem) {
        Element diff = null;
        for (DataEntityProperty property : OrmUtils.getDataEntityType(item.getClass()).getProperties()) {
            if (property.getPropertyType() != LocaleString.class) {
                continue;
            }
            String value = localeValue(property.getValue(item));
            String baseValue = baseItem == null ? null : localeValue(property.getValue(baseItem));
            if (value != null && !value.equals(baseValue)) {
                if (diff == null) {
                    diff = document.createElement(item.getClass().getSimpleName());
                    writeXml(diff, "Id", item.getId());
                }
                writeXml(diff, property.getName(), value);
            }
        }
        return diff;
    }

    private void applyLocaleDiff(AbstractKFlowElement element, Element diff) {
        DataEntityType type = OrmUtils.getDataEntityType(element.getClass());
        for (Element child : children(diff)) {
            DataEntityProperty property = type.getProperty(child.getTagName());
            if (property != null && property.getPropertyType() == LocaleString.class) {
                LocaleString value = (LocaleString) property.getValue(element);
                if (value == null) {
                    value = new LocaleString();
                    property.setValue(element, value);
                }
                value.put(getBinder().getLCId(), child.getTextContent());
            }
        }
    }

    private String localeValue(Object value) {
        return value == null ? null : ((LocaleString) value).get(getBinder().getLCId());
    }

    private static void writeXml(Element parent, String tag, Object value) {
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
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                Object type = item instanceof Map ? ((Map<?, ?>) item).get(TYPE) : null;
                writeXml(element, type == null ? "Item" : type.toString(), item);
            }
        } else {
            element.setTextContent(value.toString());
        }
    }

    /**
     * Reads an XML element back into the map form of a value of the given type.
     */
    private Object xmlToMapForm(Element element, Type type) {
        Class<?> cls = rawClass(type);
        if (List.class.isAssignableFrom(cls)) {
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            boolean isElement = rawClass(itemType) == AbstractKFlowElement.class;
            List<Object> list = new ArrayList<>();
            for (Element child : children(element)) {
                DataEntityType elementType = isElement ? knownType(child.getTagName()) : null;
                if (isElement && elementType == null) {
                    throw new IllegalArgumentException("unknown element type " + child.getTagName());
                }
                Object item = xmlToMapForm(child, isElement ? elementType.getObjectClass() : itemType);
                if (isElement) {
                    ((Map<String, Object>) item).put(TYPE, child.getTagName());
                }
                list.add(item);
            }
            return list;
        }
        boolean isMap = Map.class.isAssignableFrom(cls);
        if (cls == LocaleString.class || (!isMap && children(element).isEmpty())) {
            return element.getTextContent();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        DataEntityType beanType = isMap ? null : OrmUtils.getDataEntityType(cls);
        for (Element child : children(element)) {
            DataEntityProperty property = isMap ? null : beanType.getProperty(child.getTagName());
            map.put(child.getTagName(), property == null ? child.getTextContent() : xmlToMapForm(child, property.getGenericType()));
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
}
