// Stand-in for the host platform: hears an attachment panel's uploads and removals.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent event);

    void remove(UploadEvent event);
}
