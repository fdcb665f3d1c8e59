// Stand-in for the platform class kd.bos.workflow.engine.msg.info.MessageInfo: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Only a few of the message's fields are kept here, and tag and senderId have setters but no
 * getters, so nothing reads them back.
 */
public class MessageInfo {
    private String type;
    private String title;
    private String tag;
    private String content;
    private String entityNumber;
    private Long senderId;
    private List<Long> userIds;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
