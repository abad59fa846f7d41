// Stand-in for the host platform: a group of formula functions (a node of the function tree).
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private final String id;
    private final LocaleString name;
    private final int seq;
    private final boolean visible;

    public FunctionGroup(String id, LocaleString name, int seq, boolean visible) {
        this.id = id;
        this.name = name;
        this.seq = seq;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return visible;
    }
}
