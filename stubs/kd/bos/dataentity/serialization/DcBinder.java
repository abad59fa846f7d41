// Stand-in for the host platform: the languages a serializer works in. Texts are read and written
// in the LCId; a text missing there is shown in the main language.
package kd.bos.dataentity.serialization;

public class DcBinder {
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
