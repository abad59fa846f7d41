/*
 * Opens an expression editor embedded in this form's "expression" container and hands the finished
 * expression back to the form that opened this one. afterCreateNewData reads itemId, context,
 * value and propertyName from the custom params. It pulls the current ExprValue out of value,
 * builds the editor's show parameter through KExprSettingHelper, and gives both the editor and the
 * "title" label a caption chosen by propertyName. closedCallBack then wraps the editor's returned
 * string as an Expr-type value with a display alias and returns it to the parent together with the
 * same itemId and propertyName.
 */
package kd.bos.kflow.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;

public class OpenExprDesignPlugin
        extends AbstractFormPlugin {
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // All four custom params come from the opener; value may arrive either as a JSON string or
        // as an already built map.
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> items = this.getView().getFormShowParameter().getCustomParam("context");
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        String valueStr = "";
        // When value is blank, valueStr stays the empty string, so the editor opens with no
        // expression. The cast on the ExprValue entry assumes it holds a String.
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> valueMap;
            if (value instanceof String) {
                valueMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
            } else {
                valueMap = (Map) value;
            }
            valueStr = (String) valueMap.get("ExprValue");
        }

        FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, valueStr);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("expression");
        String propertyName = this.getView().getFormShowParameter().getCustomParam("propertyName");
        // The target form's configured caption is the fallback; it is kept for any propertyName
        // not matched by the switch below.
        String caption = FormMetadataCache.getFormConfig(parameter.getFormId()).getCaption().toString();
        // propertyName must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (propertyName) {
            case "GatewayConfig":
                caption = ResManager.loadKDString("判断条件", "OpenExprDesignPlugin_0", BOS_KFLOW_DESIGNER);
                break;
            case "LoopCondition":
                caption = ResManager.loadKDString("循环条件", "OpenExprDesignPlugin_1", BOS_KFLOW_DESIGNER);
                break;
            case "VariableValue":
                caption = ResManager.loadKDString("改变内容", "OpenExprDesignPlugin_2", BOS_KFLOW_DESIGNER);
                break;
            case "InitExpr":
                caption = ResManager.loadKDString("编辑值", "OpenExprDesignPlugin_3", BOS_KFLOW_DESIGNER);
        }

        parameter.setCaption(caption);
        Label label = this.getView().getControl("title");
        label.setText(caption);
        // The action id must match the one tested in closedCallBack, or the returned expression is
        // never handled.
        CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        if ("openExpressionClose".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                String data = (String) e.getReturnData();
                // The value map is typed as Expr, the same ExprType/ExprValue shape that
                // afterCreateNewData reads back the next time the editor opens.
                Map<String, Object> value = new HashMap(2);
                value.put("ExprType", ExprType.Expr.toString());
                value.put("ExprValue", data);
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> map = new HashMap(5);
                map.put("itemId", params.get("itemId"));
                map.put("propertyName", params.get("propertyName"));
                map.put("metaType", "kflowmeta");
                map.put("alias", KExprUtils.getDisplayValue(data));
                map.put("value", value);
                this.getView().returnDataToParent(map);

            }
            // The form also closes when the editor returns null (cancelled), in which case nothing
            // is sent back to the parent.
            this.getView().close();
        }
    }
}
