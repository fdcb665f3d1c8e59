// Stand-in for the platform class kd.bos.workflow.component.ApprovalRecord: the control showing a bill's approval records.
package kd.bos.workflow.component;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    public void setArData(List<IApprovalRecordGroup> data) {
        state.put("arData", data);
    }
}
