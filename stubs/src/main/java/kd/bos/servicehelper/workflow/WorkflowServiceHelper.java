// Stand-in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: approval records by business key, kept in memory, and the flow chart.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Forms;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public final class WorkflowServiceHelper {
    private static final Map<String, List<IApprovalRecordGroup>> RECORDS = new HashMap<>();

    private WorkflowServiceHelper() {
    }

    public static synchronized List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return new ArrayList<>(RECORDS.getOrDefault(businessKey, new ArrayList<>()));
    }

    /** Shows the flow chart of a bill's process from the page. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        IFormView view = Forms.view(pageId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_flowchart");
        p.setCustomParam("businessKey", businessKey);
        view.showForm(p);
    }
}
