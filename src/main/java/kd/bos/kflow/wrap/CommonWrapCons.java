package kd.bos.kflow.wrap;

/**
 * Method names of the script's $common helper object.
 */
public class CommonWrapCons {
    public static final String GETVALUE = "getValue";

    private CommonWrapCons() {
    }
}
