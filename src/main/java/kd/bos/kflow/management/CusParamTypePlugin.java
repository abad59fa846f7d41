/*
 * Handles the save button on the custom parameter type form, checking the form itself instead of
 * relying on the toolbar's default save. Clicking the save item runs one check at a time, stopping
 * at the first failure. The order is: the record must not be system-reserved, the entry grid must
 * have rows, every row needs a code, a name and a value type, codes must be unique within the
 * grid, and the header number must not belong to another stored record. Only then is the status
 * set and the save operation invoked, and the outcome is shown as a notification.
 */
package kd.bos.kflow.management;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 自定义属性分类
 */
public class CusParamTypePlugin extends AbstractBillPlugIn {

    private static Log log = LogFactory.getLog(CusParamTypePlugin.class);

    private static final String KF_PARAMTYPE = "kf_cusparamtype";

    private static final String BTN_SAVE = "bar_save";  // 保存

    private static final String ENTRYENTITY = "entryentity";// 单据体标识

    private static final String RESERVED = "reserved"; //是否系统内置

    private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this item gets a listener, so itemClick below only ever sees the save key.
        this.addItemClickListeners(BTN_SAVE);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                this.save();
                break;
            default:
                break;
        }
    }


    /**
     * 界面保存
     */
    private void save(){
        DynamicObject data = this.getView().getModel().getDataEntity();
		boolean reserved = data.getBoolean(RESERVED);
        // System-reserved types are blocked before any row is read, so a reserved record shows
        // this one message even when its rows are also invalid.
        if(reserved) {//系统内置
        	this.getView().showTipNotification(ResManager.loadKDString("系统内置自定义参数类型不允许修改。", "CusParamTypePlugin_0", BOS_KFLOW_PLUGIN));
            return;
        }
        DynamicObjectCollection collection = this.getView().getModel().getEntryEntity(ENTRYENTITY);
        if(collection == null || collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("属性设置不能为空。", "CusParamTypePlugin_1", BOS_KFLOW_PLUGIN));
            return;
        }

        // Maps each parameter code to the 1-based row that first used it, so a duplicate message
        // can name both rows.
        Map<String, Integer> propertyMap = new HashMap<>(collection.size());
        for(int i = 0; i < collection.size(); i++){
            // Row numbers shown to the user start at 1, while the collection index starts at 0.
            int rowIndex = i + 1;
            DynamicObject prop = collection.get(i);
            String paramNumber = prop.getString("paramnumber");
            String paramName = prop.getString("paramname");
            String valueType = prop.getString("valuetype");

            // Within a row the checks run as code, then name, then type, and the first empty field
            // of the first bad row is the only message shown.
            if(StringUtils.isEmpty(paramNumber)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行属性编码不能为空。", "CusParamTypePlugin_3", BOS_KFLOW_PLUGIN), rowIndex));
                return;
            }

            if(StringUtils.isEmpty(paramName)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行属性名称不能为空。", "CusParamTypePlugin_2", BOS_KFLOW_PLUGIN), rowIndex));
                return;
            }

            if(StringUtils.isEmpty(valueType)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行属性类型不能为空。", "CusParamTypePlugin_4", BOS_KFLOW_PLUGIN), rowIndex));
                return;
            }

            // Example: if rows 2 and 5 both use code "a", the map already holds a→2 when row 5 is
            // reached, so the message names rows 2 and 5 and nothing is saved.
            if(propertyMap.containsKey(paramNumber)){
                int preIndex = propertyMap.get(paramNumber);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行与第%2$s行属性编码重复，请重新填写。", "CusParamTypePlugin_8", BOS_KFLOW_PLUGIN), preIndex, rowIndex));
                return;
            }

            propertyMap.put(paramNumber, rowIndex);
        }

        //编码不能与已有数据重复
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("number", "=", data.get("number"));
        // Looks up any stored record of the same entity type whose number equals the one on the
        // form.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getDataEntityType().getName(), qFilters);
        // A match that is this same record (same primary key) is allowed, so saving an existing
        // record again is not reported as a duplicate number.
        if(dynamicObject != null && !dynamicObject.getPkValue().equals(data.getPkValue())){
            this.getView().showErrorNotification(ResManager.loadKDString("编码重复，请重新填写。", "CusParamTypePlugin_9", BOS_KFLOW_PLUGIN));
            return;
        }

        // The status is written onto the entity before the save, so the stored row carries "C"
        // whenever the save succeeds.
        data.set("status", "C");
        // Runs the "save" operation in-process on the single header object, with no extra option
        // set.
        OperationResult saveResult = new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] { data }, null);
        if(saveResult.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CusParamTypePlugin_5", BOS_KFLOW_PLUGIN));
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。", "CusParamTypePlugin_6", BOS_KFLOW_PLUGIN));
        }
    }

}
