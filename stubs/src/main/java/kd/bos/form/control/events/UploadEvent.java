// Stand-in for the platform class kd.bos.form.control.events.UploadEvent: files uploaded to or removed from an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    /** The key of the attachment panel the files were uploaded to or removed from. */
    public String getCallbackKey() {
        return ((kd.bos.form.control.Control) getSource()).getKey();
    }
}
