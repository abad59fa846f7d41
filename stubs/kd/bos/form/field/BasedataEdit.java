// Stand-in for the host platform: the editor of a base-data field. Its lookup opens the list of the
// base data (bos_listf7, or the form a listener names) and puts the row chosen there into the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormDataModel;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit implements ICloseCallBack {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user clicks the field's lookup button. */
    public void lookup() {
        FormDataModel model = (FormDataModel) view.getModel();
        DynamicProperty property = model.getDataEntityType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        view.showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            view.getModel().setValue(key, ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue());
        }
    }
}
