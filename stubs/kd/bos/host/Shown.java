// Stand-in for the host platform: a control whose content the start's "show" prints.
package kd.bos.host;

public interface Shown {
    void show(Host host);
}
