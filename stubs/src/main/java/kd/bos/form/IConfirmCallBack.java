// Stand-in for the platform interface kd.bos.form.IConfirmCallBack: a plug-in answered by a confirm box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
