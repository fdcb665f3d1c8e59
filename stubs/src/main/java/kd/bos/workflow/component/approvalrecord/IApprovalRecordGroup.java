// Stand-in for the platform interface kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup: a group of a bill's approval records.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
}
