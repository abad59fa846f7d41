/*
 * Round-trip tests for KFlowMetaSerializer: metadata is built in memory, written as diff XML or a
 * map, read back, and checked. The first test covers languages. A full XML is written against no
 * base, and a diff built with the binder's language set to en_US carries the English name. Reading
 * the full XML and then applying the English diff onto it restores both names. The second test
 * checks that both delete-entry activities keep their configs and the row variable derived from
 * them.
 */
package kd.bos.kflow.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.ObjectTypeDesc;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.activity.DeletePageEntryAp;
import kd.bos.kflow.meta.activity.DeletePageEntryConfig;
import kd.bos.kflow.meta.activity.DeleteRecordEntryAp;
import kd.bos.kflow.meta.activity.DeleteRecordEntryConfig;
import kd.bos.kflow.meta.activity.ExprInfo;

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
        // The path names an entry, yet the read-back entity number must be only "demo_salesorder".
        type.setEntityPath("demo_salesorder.entryentity");
        parameter.setObjectType(type);
        meta.getItems().add(root);
        meta.getItems().add(parameter);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        // With a null base, the result is the full XML rather than a diff.
        String xml = serializer.buildDiffXml(meta, null);
        KFlowMetadata base = serializer.deserializeFromXml(xml, null);
        // A diff against its own read-back must leave out the unchanged default-language name.
        assertFalse(serializer.buildDiffXml(meta, base).contains("中文名"));
        serializer.getBinder().setLCId("en_US");
        // With the language set to en_US, this diff carries the English name.
        String english = serializer.buildDiffXml(meta, base);

        KFlowMetaSerializer reader = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata read = reader.deserializeFromXml(xml, null);
        reader.getBinder().setLCId("en_US");
        // Passing the earlier result as the base merges the English diff onto it instead of
        // starting over.
        read = reader.deserializeFromXml(english, read);
        assertEquals("English name", read.getRoot().getName().get("en_US"));
        // The single-value constructor's name is read back under zh_CN.
        assertEquals("中文名", read.getRoot().getName().get("zh_CN"));
        assertEquals("demo_salesorder", ((ParameterAp) read.getElement("p")).getObjectType().getEntityNumber());
        assertEquals(ValueType.DataEntity, ((ParameterAp) read.getElement("p")).getValueType());
    }

    @Test
    void readsBackBothDeleteEntryActivitiesWithTheirConfigAndRowVariable() {
        KFlowMetadata meta = new KFlowMetadata();
        DeletePageEntryAp page = new DeletePageEntryAp();
        page.setId("dp");
        page.setName(new LocaleString("删除页面分录"));
        DeletePageEntryConfig pageConfig = new DeletePageEntryConfig();
        pageConfig.setView("page");
        pageConfig.setEntry("entryentity");
        pageConfig.setType(1);
        pageConfig.setFilter(new ExprInfo(ExprType.Expr, "1 > 0"));
        page.setPageEntryConfig(pageConfig);
        DeleteRecordEntryAp record = new DeleteRecordEntryAp();
        record.setId("dr");
        DeleteRecordEntryConfig recordConfig = new DeleteRecordEntryConfig();
        recordConfig.setEntry(new ExprInfo(ExprType.Expr, "{{p| |order|subentryentity}}"));
        record.setRecordEntryConfig(recordConfig);
        meta.getItems().add(page);
        meta.getItems().add(record);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        // The metadata goes through XML and then through a map, and the configs must survive both
        // trips.
        KFlowMetadata read = serializer.deserializeFromXml(serializer.buildDiffXml(meta, null), null);
        read = serializer.deserializeFromMap(serializer.serializeToMap(read), null);
        DeletePageEntryAp readPage = (DeletePageEntryAp) read.getElement("dp");
        assertEquals("page", readPage.getPageEntryConfig().getView());
        assertEquals("1 > 0", readPage.getPageEntryConfig().getFilter().getValue());
        // The page activity's row variable is derived from its config: the entry key as name, the
        // activity name as title, and the activity id as scope.
        assertEquals("entryentity", readPage.getVarDescriptions().get(0).getVariableName());
        assertEquals("删除页面分录", readPage.getVarDescriptions().get(0).getTitle());
        assertEquals("dp", readPage.getVarDescriptions().get(0).getScope());
        DeleteRecordEntryAp readRecord = (DeleteRecordEntryAp) read.getElement("dr");
        // The record activity's variable name matches the last part of its entry expression tag.
        assertEquals("subentryentity", readRecord.getVarDescriptions().get(0).getVariableName());
        // This changes the original, unserialized record; with no entry expression, it must derive
        // no row variable.
        recordConfig.setEntry(null);
        assertTrue(record.getVarDescriptions().isEmpty());
    }
}
