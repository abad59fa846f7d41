/*
 * One language row of a flow, filled by KFlowReader and inserted by KFlowWriter. id is the owning
 * flow's FID, not the row's own key.
 */
package kd.bos.kflow.orm;

/**
 * One language of a flow (table t_kf_instance_l): its name, description and the XML of its texts.
 */
public class KFlowInstanceL {
    private long id;
    private String localeId;
    private String name;
    private String desc;
    private String data;

    /**
     * There is only a setter: the reader sets the id, but the writer takes the flow id from the
     * parent instance.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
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
}
