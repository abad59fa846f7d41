// Stand-in for the host platform: a panel of uploaded files. The user uploads a file by its path
// (it is copied to the temporary file cache) or removes one by its name.
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void upload(String path) {
        Path file = Paths.get(path);
        Map<String, Object> attachment = new HashMap<>();
        try (InputStream in = Files.newInputStream(file)) {
            attachment.put("name", file.getFileName().toString());
            // Each attachment here holds only its name and a temporary-cache URL. The platform's
            // attachment data also carries entries such as the file's uid, size and type.
            attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getFileName().toString(), in, 5000));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        attachments.add(attachment);
        UploadEvent event = new UploadEvent(this, new Object[] {attachment});
        listeners.forEach(l -> l.upload(event));
    }

    public void remove(String name) {
        Map<String, Object> attachment = attachments.stream().filter(a -> name.equals(a.get("name"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no attachment " + name));
        attachments.remove(attachment);
        UploadEvent event = new UploadEvent(this, new Object[] {attachment});
        listeners.forEach(l -> l.remove(event));
    }
}
