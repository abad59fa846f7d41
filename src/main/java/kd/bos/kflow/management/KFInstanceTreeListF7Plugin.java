/*
 * Adds a "new" button to the tree list used for picking workflow instances. Clicking it opens the
 * instance edit form as a modal dialog on top of the list.
 */
package kd.bos.kflow.management;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 工作流F7
 *
 */
public class KFInstanceTreeListF7Plugin extends StandardTreeListPlugin {

	static final String NEW_KFLOW = "newkflow";
	
	private static final String KF_INSTANCE = "kf_instance";
	
	@Override
    public void registerListener(EventObject e) {
        // The click listener is registered before the base class registers its own, and click
        // below reacts only to this key.
        this.addClickListeners(NEW_KFLOW);
		super.registerListener(e);
    }
	
	@Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(NEW_KFLOW.equals(key)) {
        	FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(KF_INSTANCE);
            // Modal display keeps the list open underneath while the new instance is entered.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }
	
	
	
}
