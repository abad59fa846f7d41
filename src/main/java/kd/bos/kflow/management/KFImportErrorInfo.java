/*
 * Fills a grid on the import error form from the "errorInfo" custom parameter. That parameter
 * holds a JSON object whose values are maps, each with a "fileName" and an "errorMsgList". The
 * grid is cleared and then gets one row per value after data binding, and the view is refreshed so
 * the rows appear.
 */
package kd.bos.kflow.management;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KFImportErrorInfo extends AbstractFormPlugin {
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_FILE_NAME = "filename";
    private static final String KEY_ERROR_INFO = "errorinfo";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String errorInfos = (String) customParams.get("errorInfo");
        // Expects the caller to always pass "errorInfo" as a string, and an empty string leaves
        // the grid as it is.
        if (!errorInfos.isEmpty()) {
            Map<String, Object> errorMap = SerializationUtils.fromJsonString(errorInfos, Map.class);
            // Existing rows are removed first, so opening the form again does not add to earlier
            // rows.
            getModel().deleteEntryData(KEY_ENTRY_ENTITY);
            getModel().beginInit();
            // All rows are created up front, one per map value, and the loop below fills them by
            // index in the map's own iteration order.
            getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, errorMap.size());

            int index = 0;
            for (Object errorInfo : errorMap.values()) {
                Map error = (Map<String, Object>) errorInfo;
                getModel().setValue(KEY_FILE_NAME, error.get("fileName"), index);
                getModel().setValue(KEY_ERROR_INFO, error.get("errorMsgList"), index);
                index++;
            }
            // endInit closes the beginInit bracket opened before the rows were created, and
            // updateView then redraws only the entry grid.
            getModel().endInit();
            getView().updateView(KEY_ENTRY_ENTITY);
        }
    }
}
