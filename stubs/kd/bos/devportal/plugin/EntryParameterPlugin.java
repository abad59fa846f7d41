// Stand-in for the host platform: the list of a form's entry parameters: opened with the
// parameters ("params"), it shows them as rows; btnok returns the rows as a map and closes.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntryParameterPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParam("params");
        if (params != null && !params.isEmpty()) {
            getModel().batchCreateNewEntryRow(ENTRY, params.size());
            int row = 0;
            for (Map.Entry<String, Object> param : params.entrySet()) {
                getModel().setValue("paramkey", param.getKey(), row);
                getModel().setValue("paramvalue", param.getValue(), row++);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            params.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        getView().returnDataToParent(params);
        getView().close();
    }
}
