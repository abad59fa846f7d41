/*
 * Mutable row object for a stored flow, filled by KFlowReader and written by KFlowWriter. The
 * header fields map to columns of t_kf_instance, and localeCollection holds the language rows.
 */
package kd.bos.kflow.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stored flow (table t_kf_instance) with its language rows.
 */
public class KFlowInstance {
    private long id;
    private String number;
    private String name;
    private String desc;
    private String data;
    /**
     * Starts false, but setEnable also accepts null.
     */
    private Boolean enable = Boolean.FALSE;
    private long modifier;
    private Date modifyDate;
    /**
     * Starts empty. KFlowReader replaces it with the loaded rows, and KFlowWriter inserts one
     * language row per entry when it saves with data.
     */
    private List<KFlowInstanceL> localeCollection = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Only TRUE gives true, so a null enable is stored as '0' by KFlowWriter.
     */
    public boolean isEnable() {
        return Boolean.TRUE.equals(enable);
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public List<KFlowInstanceL> getLocaleCollection() {
        return localeCollection;
    }

    /**
     * The list is stored as given, without a copy.
     */
    public void setLocaleCollection(List<KFlowInstanceL> localeCollection) {
        this.localeCollection = localeCollection;
    }
}
