/*
 * Describes a flow parameter and publishes it as exactly one variable through getVarDescriptions.
 * The element key is the variable name and the parent id is its scope, so the parameter is visible
 * inside the container that holds it.
 */
package kd.bos.kflow.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kflow.api.enums.ValueType;

/**
 * A parameter of the flow: a variable, named by the key, visible in the whole flow.
 */
public class ParameterAp extends AbstractKFlowElement implements IObjectFlag {
    private ValueType valueType;
    private ObjectTypeDesc objectType;
    private CusParamTypeDesc cusParamType;

    public String getVariableName() {
        return getKey();
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public ObjectTypeDesc getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectTypeDesc objectType) {
        this.objectType = objectType;
    }

    public CusParamTypeDesc getCusParamType() {
        return cusParamType;
    }

    public void setCusParamType(CusParamTypeDesc cusParamType) {
        this.cusParamType = cusParamType;
    }

    @Override
    public List<VariableDescription> getVarDescriptions() {
        List<VariableDescription> vars = new ArrayList<>(1);
        // The title starts as the variable name and is replaced only when a localized name exists.
        VariableDescription var = new VariableDescription(this, getVariableName(), valueType, getParentId());
        if (getName() != null && getName().getLocaleValue() != null) {
            var.setTitle(getName().getLocaleValue());
        }
        // The object and custom type descriptors are passed on as they are, null included.
        var.setObjectType(objectType);
        var.setCusParamType(cusParamType);
        vars.add(var);
        return vars;
    }
}
