package kd.bos.kflow.meta.activity;

/**
 * The message a show-message activity shows on a page: the kind of notification and the message expression.
 */
public class ShowMsgContent {
    private String view;
    private String notification;
    private String message;

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
