// Stand-in for the host platform: an error found in metadata, on the element it names.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String id;
    private String key;
    private String errorMsg;

    public ErrorInfo() {
    }

    public ErrorInfo(String id, String key, String errorMsg) {
        this.id = id;
        this.key = key;
        this.errorMsg = errorMsg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
