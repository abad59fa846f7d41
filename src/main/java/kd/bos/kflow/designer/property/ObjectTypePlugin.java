/*
 * Embeds the business-object list picker in this form's flexpanel as soon as the form opens. The
 * picker allows a single choice among base and bill form models and is preselected with the
 * incoming value. When a choice is made, the chosen entity's number is wrapped in an
 * ObjectTypeDesc, serialized with the flow metadata serializer, and returned to the parent. The
 * itemId and propertyName sent with it tell the parent which property was being edited. The form
 * closes whether or not anything was chosen.
 */
package kd.bos.kflow.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.ObjectTypeDesc;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;

public class ObjectTypePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_entityobject");
        
        FormConfig formConfig = FormMetadataCache.getListFormConfig("bos_entityobject");
        // The list form id is taken from the F7 configuration of bos_entityobject rather than
        // fixed here.
        showParameter.setFormId(formConfig.getF7ListFormId());
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setCaption("业务对象");
        showParameter.setCustomParam("selectaction", "FieldEdit");
        showParameter.setCustomParam("modeltype", "BaseFormModel,BillFormModel");
        showParameter.setCustomParam("value", this.getView().getFormShowParameter().getCustomParam("value"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanel");

        CloseCallBack closeCallBack = new CloseCallBack(this, "objectType_close");
        showParameter.setCloseCallBack(closeCallBack);

        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("objectType_close".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) e.getReturnData();
                // Single selection means only the first returned row is read. Its value is an id,
                // which is turned into the entity number stored as the path.
                String id = data.get(0).get("value").toString();
                String alias = data.get(0).get("alias").toString();
                
                String number = MetadataDao.getEntityNumberById(id);
                ObjectTypeDesc desc = new ObjectTypeDesc();
                desc.setEntityPath(number);

                KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
                Map<String, Object> descValue = serializer.serializeToMap(desc);

                Map<String, Object> map = new HashMap<>(5);
                map.put("itemId", getView().getFormShowParameter().getCustomParam("itemId"));
                map.put("propertyName", getView().getFormShowParameter().getCustomParam("propertyName"));
                map.put("metaType", "kflowmeta");
                map.put("alias", alias);
                map.put("value", descValue);

                getView().returnDataToParent(map);
            }
            // Closing here also covers a cancelled picker, so the embedding form never stays open
            // empty.
            getView().close();
        }
    }
}
