// Stand-in for the host platform: runs an entity's operation on data entities (save).
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, Object option) {
        OperationResult result = new OperationResult();
        try {
            // Unlike the platform, this stub runs only save, ignores option and skips validation.
            if (!"save".equals(operationKey)) {
                throw new IllegalArgumentException("no operation " + operationKey);
            }
            SaveServiceHelper.save(objects);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
