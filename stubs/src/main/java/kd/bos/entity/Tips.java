// Stand-in for the platform class kd.bos.entity.Tips: the content and look of a control's tip.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String type;
    private String iconClassName;
    private String place;
    private String triggerType;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
