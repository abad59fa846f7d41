// Stand-in for the host platform: the base of a function's setting form; the setting frame's OK
// button (btnok) returns the setting (the function call) and closes the form.
package kd.bos.form.func;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFuncParamPlugIn extends AbstractFormPlugin {
    public abstract String getSetting();

    @Override
    public void registerListener(EventObject e) {
        Control ok = getControl("btnok");
        if (ok != null) {
            ok.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    getView().returnDataToParent(getSetting());
                    getView().close();
                }
            });
        }
    }
}
