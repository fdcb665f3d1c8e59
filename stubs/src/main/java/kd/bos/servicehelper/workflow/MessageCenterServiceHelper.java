// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the message center; keeps every message sent so a run can read it.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    /** The messages sent, oldest first. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
