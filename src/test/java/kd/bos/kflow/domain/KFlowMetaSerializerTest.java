package kd.bos.kflow.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.ObjectTypeDesc;
import kd.bos.kflow.meta.ParameterAp;

class KFlowMetaSerializerTest {

    @Test
    void keepsEachLanguageInItsOwnDiffAndReadsThemBack() {
        KFlowMetadata meta = new KFlowMetadata();
        KFlowRootAp root = new KFlowRootAp();
        root.setId("r");
        root.setKey("k");
        LocaleString name = new LocaleString("中文名");
        name.put("en_US", "English name");
        root.setName(name);
        ParameterAp parameter = new ParameterAp();
        parameter.setId("p");
        parameter.setValueType(ValueType.DataEntity);
        ObjectTypeDesc type = new ObjectTypeDesc();
        type.setEntityPath("demo_salesorder.entryentity");
        parameter.setObjectType(type);
        meta.getItems().add(root);
        meta.getItems().add(parameter);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        String xml = serializer.buildDiffXml(meta, null);
        KFlowMetadata base = serializer.deserializeFromXml(xml, null);
        assertFalse(serializer.buildDiffXml(meta, base).contains("中文名"));
        serializer.getBinder().setLCId("en_US");
        String english = serializer.buildDiffXml(meta, base);

        KFlowMetaSerializer reader = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata read = reader.deserializeFromXml(xml, null);
        reader.getBinder().setLCId("en_US");
        read = reader.deserializeFromXml(english, read);
        assertEquals("English name", read.getRoot().getName().get("en_US"));
        assertEquals("中文名", read.getRoot().getName().get("zh_CN"));
        assertEquals("demo_salesorder", ((ParameterAp) read.getElement("p")).getObjectType().getEntityNumber());
        assertEquals(ValueType.DataEntity, ((ParameterAp) read.getElement("p")).getValueType());
    }
}
