// Stand-in for the host platform: a child form's close callback, naming the plug-in and the action.
package kd.bos.form;

public class CloseCallBack {
    private final ICloseCallBack plugin;
    private final String actionId;
    private String controlKey;

    public CloseCallBack(ICloseCallBack plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public ICloseCallBack getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
