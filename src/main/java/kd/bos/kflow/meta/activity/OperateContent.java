package kd.bos.kflow.meta.activity;

import java.util.Map;

/**
 * The operation an operate activity runs on a page variable, with the operation's name by language.
 */
public class OperateContent {
    private String objectName;
    private String operate;
    private Map<String, String> operateName;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Map<String, String> getOperateName() {
        return operateName;
    }

    public void setOperateName(Map<String, String> operateName) {
        this.operateName = operateName;
    }
}
