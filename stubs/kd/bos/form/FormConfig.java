// Stand-in for the host platform: the list forms of an entity (from its form data file's
// "listForm" and "f7ListForm", else the platform's generic lists).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String listFormId;
    private final String f7ListFormId;
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public FormConfig(String listFormId, String f7ListFormId) {
        this.listFormId = listFormId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getListFormId() {
        return listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
