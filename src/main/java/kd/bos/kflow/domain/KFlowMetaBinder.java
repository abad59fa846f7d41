package kd.bos.kflow.domain;

/**
 * The languages a serializer works in: texts are read and written in the LCId; a text missing there
 * is shown in the main language.
 */
public class KFlowMetaBinder {
    private String lcid = "zh_CN";
    private String mainLcid = "zh_CN";

    public String getLCId() {
        return lcid;
    }

    public void setLCId(String lcid) {
        this.lcid = lcid;
    }

    public String getMainLcid() {
        return mainLcid;
    }

    public void setMainLcid(String mainLcid) {
        this.mainLcid = mainLcid;
    }
}
