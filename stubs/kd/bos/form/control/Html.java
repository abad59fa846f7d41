// Stand-in for the host platform: a control showing HTML.
package kd.bos.form.control;

import kd.bos.host.Host;
import kd.bos.host.Shown;

public class Html extends Control implements Shown {
    private String content = "";

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void show(Host host) {
        host.print("  html " + key + ": " + content);
    }
}
