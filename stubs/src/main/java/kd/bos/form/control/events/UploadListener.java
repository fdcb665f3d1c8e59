// Stand-in for the platform interface kd.bos.form.control.events.UploadListener: hears an attachment panel's uploads and removals.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
