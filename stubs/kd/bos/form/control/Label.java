// Stand-in for the host platform: a label.
package kd.bos.form.control;

import kd.bos.host.Host;
import kd.bos.host.Shown;

public class Label extends Control implements Shown {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void show(Host host) {
        host.print("  label " + key + ": " + text);
    }
}
