/*
 * Collects the outcome of importing one file: its name, a sequence number, info, warning and error
 * messages, and results for nested deployments. The result code starts as success, and each add
 * method for a message kind overwrites it with that kind's code. The last add call therefore
 * decides the result, whatever was added before.
 */
package kd.bos.kflow.management;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class KFImportResultInfo implements Comparable<KFImportResultInfo> {
    private String fileName;
    /**
     * Starts as "success", so a result with no messages added still reports success.
     */
    private String result = KFImportResultEnum.SUCCESS.getCode();
    private int seq;

    List<String> info = new ArrayList<>();

    List<String> warnMsgList = new ArrayList<>();

    List<String> errorMsgList = new ArrayList<>();

    List<KFImportResultInfo> subDeployResultInfoList = new ArrayList<>();

    public KFImportResultInfo(){
    }

    public KFImportResultInfo(String aFileName){
        this();
        this.fileName = aFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getInfo() {
        return info;
    }

    /**
     * The list form appends the strings as given, while the single-string form below adds a
     * trailing "\r\n" to its message. Mixing both forms gives entries with and without line
     * endings.
     */
    public void addInfo(List<String> info) {
        // Example: addErrorMsg("x") followed by addInfo("y") leaves result "success" with one
        // error entry still in errorMsgList.
        this.result = KFImportResultEnum.SUCCESS.getCode();
        this.info.addAll(info);
    }

    public void addInfo(String info) {
        this.result = KFImportResultEnum.SUCCESS.getCode();
        this.info.add(String.format("%s\r\n", info));
    }

    public List<String> getWarnMsgList() {
        return warnMsgList;
    }

    public void addWarnMsg(List<String> warnMsgList) {
        this.result = KFImportResultEnum.WARN.getCode();
        this.warnMsgList.addAll(warnMsgList);
    }

    public void addWarnMsg(String warnMsg) {
        this.result = KFImportResultEnum.WARN.getCode();
        this.warnMsgList.add(String.format("%s\r\n", warnMsg));
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void addErrorMsg(List<String> errorMsgList) {
        this.result = KFImportResultEnum.FAIL.getCode();
        this.errorMsgList.addAll(errorMsgList);
    }

    public void addErrorMsg(String errorMsg) {
        this.result = KFImportResultEnum.FAIL.getCode();
        this.errorMsgList.add(String.format("%s\r\n", errorMsg));
    }

    public List<KFImportResultInfo> getSubDeployResultInfoList() {
        return subDeployResultInfoList;
    }

    /**
     * Adding nested results never changes this object's own result code.
     */
    public void addSubDeployResultInfo(KFImportResultInfo subDeployResultInfo) {
        this.subDeployResultInfoList.add(subDeployResultInfo);
    }

    public void addSubDeployResultInfo(List<KFImportResultInfo> subDeployResultInfoList) {
        // Null or empty lists are ignored, so callers can pass a nested result list without
        // checking it first.
        if (subDeployResultInfoList != null && !subDeployResultInfoList.isEmpty()) {
            this.subDeployResultInfoList.addAll(subDeployResultInfoList);
        }
    }

    @Override
    public int compareTo(@NotNull KFImportResultInfo o) {
        return 0;
    }
}
