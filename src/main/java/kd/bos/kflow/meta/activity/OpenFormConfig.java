/*
 * Holds the settings of an open-form activity as six plain strings. There are no defaults or
 * checks here: every field starts null and is read back exactly as it was set.
 */
package kd.bos.kflow.meta.activity;

/**
 * What an open-form activity opens: the form, how, its caption and parameters, from a page variable.
 */
public class OpenFormConfig {
    private String view;
    private String formName;
    /**
     * The open type is free text here; no enum limits its values.
     */
    private String openType;
    private String caption;
    /**
     * The parameter type and the parameter are stored side by side as raw strings, and nothing in
     * this class parses one according to the other.
     */
    private String parameterType;
    private String parameter;

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
