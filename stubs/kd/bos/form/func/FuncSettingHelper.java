// Stand-in for the host platform: opens the setting form of the one function given (its
// settingFormId), modal, with the callback; the form returns the function call.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static void show(FunctionTypes functionTypes, List<Map<String, Object>> entityItems, TreeNode fieldTree, Object option,
            IFormView view, CloseCallBack callBack) {
        show(functionTypes, fieldTree, option, view, callBack);
    }

    public static void show(FunctionTypes functionTypes, TreeNode fieldTree, Object option, IFormView view, CloseCallBack callBack) {
        FunctionType function = functionTypes.getFunctionTypes().get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(function.getSettingFormId());
        parameter.setCustomParam("functionId", function.getId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
