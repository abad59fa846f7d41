// Stand-in for the host platform: what a form's control tree leaves out.
package kd.bos.metadata.treebuilder;

public class ControlsTreeBuildOption extends TreeBuildOption {
}
