/*
 * Builds flow metadata from JSON item lists with the serializer, runs KFlowValidator.check, and
 * returns each error as "id:message". Every call also asserts that the success flag equals an
 * empty error list. The constants give a keyed root and one start and one end node; the tests join
 * them with connection items.
 */
package kd.bos.kflow.meta.validator.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.metadata.exception.ErrorInfo;

class KFlowValidatorTest {

    @SuppressWarnings("unchecked")
    private static List<String> errors(String items) {
        // The items are wrapped in a KFlowMetadata object, which is the shape deserializeFromMap
        // reads.
        Map<String, Object> map = JSON.parseObject("{\"_Type_\":\"KFlowMetadata\",\"Items\":[" + items + "]}", Map.class);
        KFlowMetadata meta = new KFlowMetaSerializer("KFlowModel").deserializeFromMap(map, null);
        Map<String, Object> result = KFlowValidator.check(meta, null);
        // Errors without an element id print as "null:".
        List<String> messages = ((List<ErrorInfo>) result.get("errors")).stream().map(e -> e.getId() + ":" + e.getErrorMsg()).toList();
        assertEquals(messages.isEmpty(), result.get("success"));
        return messages;
    }

    private static final String ROOT = "{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\",\"Key\":\"k\"},";
    private static final String START = "{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},";
    private static final String END = "{\"_Type_\":\"EndEventAp\",\"Id\":\"e\",\"ParentId\":\"r\"}";

    @Test
    void acceptsAConnectedFlow() {
        assertEquals(List.of(), errors(ROOT + START + END + ",{\"_Type_\":\"SequenceAp\",\"Id\":\"l\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"e\"}"));
    }

    @Test
    void reportsEachStructuralFault() {
        // A root without a key gives three errors: the missing key on r, then the start-node and
        // end-node counts, which carry no id.
        assertEquals(List.of("r:K流标识不能为空。", "null:K流必须有且只有一个开始节点。", "null:K流必须有且只有一个结束节点。"),
                errors("{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\"}"));
        // A connection to the missing node x is reported on l, and e, with no path from s, is
        // reported as unreachable.
        assertEquals(List.of("l:连线的起点或终点不存在。", "e:节点e无法从开始节点到达。"),
                errors(ROOT + START + END + ",{\"_Type_\":\"SequenceAp\",\"Id\":\"l\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"x\"}"));
    }
}
