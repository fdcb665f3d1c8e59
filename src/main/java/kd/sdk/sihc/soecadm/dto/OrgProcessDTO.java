package kd.sdk.sihc.soecadm.dto;

import java.io.Serializable;

/**
 * A process a person is in: the bill that handles him and its activity.
 */
public class OrgProcessDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String billNumber;

    private String activity;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }
}
