/*
 * Builds the show parameters for opening the expression design form, passing the focused item id,
 * the item list and the current expression value as custom parameters under the keys defined here.
 */
package kd.bos.kflow.designer.expression;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class KExprSettingHelper {
    public final static String KEY_CUSPARAM_FOCUSITEM = "focusItem";
    public final static String KEY_CUSPARAM_ITEMS = "items";
    public final static String KEY_CUSPARAM_EXPRINFO = "exprValue";
    public final static String KEY_FORMID = "kf_exprdesign";
    public final static String KEY_VARITEMS = "varItems";

    public static FormShowParameter createShowParameter(String itemId, List<Map<String, Object>> items, String exprValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(KEY_FORMID);
        parameter.setCustomParam(KEY_CUSPARAM_FOCUSITEM, itemId);
        parameter.setCustomParam(KEY_CUSPARAM_ITEMS, items);
        parameter.setCustomParam(KEY_CUSPARAM_EXPRINFO, exprValue);
        return parameter;
    }

    /**
     * Builds on the three-argument version and adds the list of variable items under varItems; the
     * expression value is set a second time with the same value.
     */
    public static FormShowParameter createShowParameter(String itemId, List<Map<String, Object>> items, String exprValue, List<String> focusVarItems) {
        FormShowParameter parameter = createShowParameter(itemId, items, exprValue);
        parameter.setCustomParam(KEY_CUSPARAM_EXPRINFO, exprValue);
        parameter.setCustomParam(KEY_VARITEMS, focusVarItems);
        return parameter;
    }



}
