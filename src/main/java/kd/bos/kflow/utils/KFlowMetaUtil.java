package kd.bos.kflow.utils;

import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowInstanceL;

/**
 * Helpers between stored flows and their metadata.
 */
public class KFlowMetaUtil {
    private KFlowMetaUtil() {
    }

    /**
     * The flow's metadata: its XML, with each language row's texts laid over it.
     */
    public static KFlowMetadata convertInstance2Meta(KFlowInstance instance) {
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata meta = serializer.deserializeFromXml(instance.getData(), null);
        for (KFlowInstanceL locale : instance.getLocaleCollection()) {
            if (locale.getData() != null && !locale.getData().isBlank()) {
                serializer.getBinder().setLCId(locale.getLocaleId());
                meta = serializer.deserializeFromXml(locale.getData(), meta);
            }
        }
        return meta;
    }
}
