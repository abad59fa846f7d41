// Stand-in for the host platform: the layout classes a tree leaves out.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class TreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }

    /** Whether the design map's type is one the tree leaves out. */
    public boolean isInvalid(String simpleName) {
        return invalidClassTypes.stream().anyMatch(t -> t.getSimpleName().equals(simpleName));
    }
}
