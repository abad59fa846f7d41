package kd.bos.kflow.meta;

import kd.bos.kflow.api.enums.ValueType;

/**
 * A variable an element declares: its name, type, the container it is visible in (scope) and,
 * for objects, what they hold.
 */
public class VariableDescription {
    private String variableName;
    private String title;
    private ValueType type;
    private String scope;
    private ObjectTypeDesc objectType;
    private CusParamTypeDesc cusParamType;
    private AbstractKFlowElement source;

    public VariableDescription(AbstractKFlowElement source, String variableName, ValueType type, String scope) {
        this.source = source;
        this.variableName = variableName;
        this.title = variableName;
        this.type = type;
        this.scope = scope;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ValueType getType() {
        return type;
    }

    public String getScope() {
        return scope;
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

    public AbstractKFlowElement getSource() {
        return source;
    }

    /**
     * The text of the variable in the expression editor: the name (or, with useOriginTitle, the
     * title followed by the name when showKey), then the type's name when showType.
     */
    public String getExprTitle(boolean useOriginTitle, boolean showType, boolean showKey) {
        StringBuilder text = new StringBuilder(useOriginTitle ? title : variableName);
        if (useOriginTitle && showKey) {
            text.append('[').append(variableName).append(']');
        }
        if (showType && type != null) {
            text.append('(').append(type.getName()).append(')');
        }
        return text.toString();
    }
}
