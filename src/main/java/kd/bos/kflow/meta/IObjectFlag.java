package kd.bos.kflow.meta;

import java.util.List;

/**
 * An element that declares variables (a parameter, a loop's current row, an activity's output).
 */
public interface IObjectFlag {
    List<VariableDescription> getVarDescriptions();
}
