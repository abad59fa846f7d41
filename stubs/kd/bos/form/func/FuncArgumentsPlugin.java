// Stand-in for the host platform: the setting form of a formula function. The user types the
// function's arguments; btnok returns the call, e.g. ROUND(amount,2), and closes.
package kd.bos.form.func;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class FuncArgumentsPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Object arguments = getModel().getValue("arguments");
        getView().returnDataToParent(getView().getFormShowParameter().getCustomParam("functionId") + "(" + (arguments == null ? "" : arguments) + ")");
        getView().close();
    }
}
