package kd.sihc.soecadm.business.domain.pre;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Pre-approval bills (motion, recommendation): the attachments of their candidates.
 */
public class PreDomainService {
    /** Card entry, its candidate entry and the attachment form of one candidate row. */
    private static final String[][] ATTACH_ENTRIES = {{"soecadm_motionpjcard", "mpsubentry", "soecadm_mpsubattch"},
        {"soecadm_talkrecpjcard", "trecsubentry", "soecadm_trecsubattch"}};

    private static final String ATTACH_PANEL = "attachmentpanelap";

    /**
     * Keeps the files listed in each saved candidate row's attachtext as the attachments of that row (the row id
     * under its attachment form); files no longer listed are removed.
     */
    @SuppressWarnings("unchecked")
    public static void attachHandle(DynamicObject bill) {
        for (String[] entries : ATTACH_ENTRIES) {
            if (!bill.containsProperty(entries[0])) {
                continue;
            }
            for (DynamicObject card : bill.getDynamicObjectCollection(entries[0])) {
                for (DynamicObject row : card.getDynamicObjectCollection(entries[1])) {
                    long rowId = row.getLong("id");
                    if (rowId == 0L) {
                        continue;
                    }
                    String text = row.getString("attachtext");
                    List<Map<String, Object>> files = HRStringUtils.isEmpty(text) ? new ArrayList<>()
                        : (List<Map<String, Object>>) (List<?>) JSON.parseArray(text, Map.class);
                    List<Object> uids = new ArrayList<>();
                    files.forEach(file -> uids.add(String.valueOf(file.get("uid"))));
                    List<Object> stored = new ArrayList<>();
                    for (Map<String, Object> old : AttachmentServiceHelper.getAttachments(entries[2], rowId, ATTACH_PANEL)) {
                        stored.add(String.valueOf(old.get("uid")));
                        if (!uids.contains(String.valueOf(old.get("uid")))) {
                            AttachmentServiceHelper.remove(entries[2], rowId, old.get("uid"));
                        }
                    }
                    files.removeIf(file -> stored.contains(String.valueOf(file.get("uid"))));
                    AttachmentServiceHelper.upload(entries[2], rowId, ATTACH_PANEL, files);
                }
            }
        }
    }
}
