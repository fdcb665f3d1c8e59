package kd.sdk.sihc.soecadm.dto;

import java.io.Serializable;

/**
 * A second-level tab of the work record: its number, name, the activity it shows and the page of that activity.
 */
public class TabEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    private String tabName;

    private Long activityId;

    private String activityPage;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getActivityPage() {
        return activityPage;
    }

    public void setActivityPage(String activityPage) {
        this.activityPage = activityPage;
    }
}
