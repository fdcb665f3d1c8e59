// Stand-in for the platform class kd.bos.form.control.AttachmentPanel: an attachment panel; keeps its files and tells its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> removed = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A copy of the files the panel shows. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Shows the files on the client (state "boundData"); the panel's data stays what was uploaded or removed. */
    public void bindData(List<Map<String, Object>> data) {
        state.put("boundData", new ArrayList<>(data));
    }

    /** A user uploads a file. */
    public void upload(Map<String, Object> attachment) {
        attachments.add(attachment);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, new Object[] {attachment}));
        }
    }

    /** Several files at once, each as one upload. */
    public void upload(List<Map<String, Object>> attachments) {
        attachments.forEach(this::upload);
    }

    /** The files a user removed, which the form's save takes off the bill. */
    public List<Map<String, Object>> getRemovedData() {
        return removed;
    }

    /** Removes a file, as a user's removal does. */
    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
        removed.add(attachment);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            // the client sends the removed file as a JSON object (a LinkedHashMap)
            l.afterRemove(new UploadEvent(this, new Object[] {new java.util.LinkedHashMap<>(attachment)}));
        }
    }
}
