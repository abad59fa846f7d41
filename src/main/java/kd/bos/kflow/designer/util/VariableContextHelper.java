/*
 * Lists the variables that a flow element may use. Each element KNodeCaculator reports as
 * accessible contributes the variables it declares: the parameter elements, and the nodes on every
 * path from the start event to the target. A variable is kept only when its scope is one of the
 * target's enclosing containers, and optionally only when its type is among the given value types.
 * The calculator supplies both the accessible elements and the lookup by id used to climb the
 * container chain.
 */
package kd.bos.kflow.designer.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IObjectFlag;
import kd.bos.kflow.meta.VariableDescription;

public class VariableContextHelper {
    /**
     * 获取某个节点可以获取的变量
     */
    public static List<VariableDescription> getAvailableObjectNames(String elementId, List<AbstractKFlowElement> items, List<ValueType> filters){
        // The graph is rebuilt from the given items on each call.
        KNodeCaculator calculator = new KNodeCaculator(items);
        List<VariableDescription> result = new ArrayList<>(10);
        List<AbstractKFlowElement> elements = calculator.getAccessibleElements(elementId);

        // 收集当前节点所在的全部上级容器
        AbstractKFlowElement element = calculator.getElementById(elementId);
        if (element == null) {
            throw new RuntimeException("element context err");
        }
        String ancestorId = element.getParentId();
        Set<String> availableContainers = new HashSet<>(10);
        AbstractKFlowElement ancestorElement;
        // Climbs ParentId links and collects each ancestor id, stopping at a blank id or at an id
        // not among the items. An element without a container leaves the set empty, and then no
        // variable passes the scope check.
        while (StringUtils.isNotBlank(ancestorId)) {
            availableContainers.add(ancestorId);
            ancestorElement = calculator.getElementById(ancestorId);
            ancestorId = ancestorElement != null ? ancestorElement.getParentId() : null;
        }

        for(AbstractKFlowElement e : elements){
            if (!(e instanceof IObjectFlag)) {
                //忽略连线
                continue;
            }
            List<VariableDescription> vars = ((IObjectFlag) e).getVarDescriptions();
            for(VariableDescription variable : vars){
                // A variable is kept only if it has a type and its scope is the id of one of the
                // element's enclosing containers.
                if (variable.getType() == null || !availableContainers.contains(variable.getScope())) {
                    //去除无效的变量
                    continue;
                }
                // A null or empty filter list keeps every type.
                if (filters != null && !filters.isEmpty()){
                    if (filters.contains(variable.getType())){
                        result.add(variable);
                    }
                } else {
                    //全部
                    result.add(variable);
                }
            }
        }
        return result;
    }
}
