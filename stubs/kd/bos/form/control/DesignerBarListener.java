// Stand-in for the host platform: hears the designer's bar.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {
    void designerBarClick(DesignerBarEvent e);
}
