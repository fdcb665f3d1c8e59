/*
 * Gathers attachment records from bos_attachment and turns each into a flat map for download pages
 * and packing tasks. For a registration, it builds shared registration info (id, person name, type
 * label, creation time). It then adds the bill's own attachments and those of each
 * soecadm_orgprocess row of the same employee. The list-level methods reuse that result to filter
 * by bill type, to list the activities seen, or to check which ids still exist. Every map comes
 * from toMap, which copies the registration info and then adds the attachment fields.
 */
package kd.sihc.soecadm.business.application.service.allattachmentdownload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The attachments of registrations for download: those of the registration bill and of the bills
 * that handle its person (soecadm_orgprocess), each as a map of attPkId, name, url, uploaddate,
 * typeName, billtype/FBillType, interid, attachmentpanel, appremregid, personName,
 * appremtypeenum and createtime.
 */
public class AllAttachmentDownloadApplicationService {
    private static final HRBaseServiceHelper ATTACHMENT = new HRBaseServiceHelper("bos_attachment");

    private static final String APPREMREG = "soecadm_appremreg";

    /** The attachments of one registration; onlyRegBill leaves out the bills that handle its person. */
    public List<Map<String, Object>> getAppRemRegAtt(Long appRemRegId, boolean onlyRegBill) {
        // An unknown id gives an empty list instead of failing further down.
        DynamicObject appRemReg = new HRBaseServiceHelper(APPREMREG).loadSingle(appRemRegId);
        if (appRemReg == null) {
            return new ArrayList<>(0);
        }
        Map<String, Object> regInfo = new HashMap<>(8);
        regInfo.put("appremregid", appRemRegId);
        DynamicObject appRemPer = appRemReg.getDynamicObject("appremper");
        // Persons outside the system have no appremper reference, so the typed-in outpername is
        // used instead.
        regInfo.put("personName", appRemPer != null ? appRemPer.getString("name") : appRemReg.getString("outpername"));
        regInfo.put("appremtypeenum", appRemTypeName(appRemReg.getString("appremtype")));
        regInfo.put("createtime", appRemReg.getDate("createtime"));
        List<Map<String, Object>> result = new ArrayList<>(16);
        result.addAll(attachments(APPREMREG, String.valueOf(appRemRegId), null,
            ResManager.loadKDString("任免登记", "AllAttachmentDownloadApplicationService_0", "sihc-soecadm-business"), regInfo));
        // An employee id of 0 means no employee is linked, and then only the registration's own
        // attachments are returned.
        long employeeId = appRemReg.getLong("employee.id");
        if (!onlyRegBill && employeeId != 0L) {
            // Process rows are selected by employee alone, in createtime order. Each row adds the
            // attachments of its bill entity and bill id, labelled with its activity.
            for (DynamicObject process : new HRBaseServiceHelper("soecadm_orgprocess").query("", new QFilter[]{
                new QFilter("employee", "=", employeeId)}, "createtime")) {
                result.addAll(attachments(process.getString("billentity"), String.valueOf(process.getLong("billid")), null,
                    process.getString("activity"), regInfo));
            }
        }
        return result;
    }

    /** The attachments of several registrations; the second list names no further filter and is unused when empty. */
    public List<Map<String, Object>> getDownloadAttachments(List<Long> appRemRegIds, List<String> billTypes) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (Long appRemRegId : appRemRegIds) {
            // An empty billTypes list keeps every attachment; otherwise only maps whose billtype
            // is in the list pass.
            result.addAll(getAppRemRegAtt(appRemRegId, false).stream()
                .filter(att -> billTypes.isEmpty() || billTypes.contains(att.get("billtype"))).collect(Collectors.toList()));
        }
        return result;
    }

    /** Extra attachments from the extension, given the keys every attachment has. */
    public List<Map<String, Object>> generateListMapOfExtraAttachments(List<Map<String, Object>> extraAttachments) {
        List<Map<String, Object>> result = new ArrayList<>(extraAttachments.size());
        for (Map<String, Object> extra : extraAttachments) {
            Map<String, Object> map = new HashMap<>(extra);
            // Values the caller already set win, since only a missing typeName or billtype gets a
            // default. FBillType then mirrors the final billtype.
            map.putIfAbsent("typeName", ResManager.loadKDString("其他", "AllAttachmentDownloadApplicationService_1",
                "sihc-soecadm-business"));
            map.putIfAbsent("billtype", "extra");
            map.put("FBillType", map.get("billtype"));
            map.put("attachmentSource", "bd_attachment");
            result.add(map);
        }
        return result;
    }

    /** The activities (bill types) the registrations' attachments come from, in order of first appearance. */
    public List<String> getProcessSelectActivityList(List<Long> appRemRegIds) {
        Set<String> activities = new LinkedHashSet<>(8);
        for (Map<String, Object> att : getDownloadAttachments(appRemRegIds, Collections.emptyList())) {
            String billType = (String) att.get("billtype");
            // Both dispatch batch bill types fold into soecadm_waitdisp, and the publish batch
            // folds into soecadm_pubper. For example, soecadm_dispbatchoa followed by
            // soecadm_dispbatchnooa gives the single entry soecadm_waitdisp.
            activities.add("soecadm_dispbatchnooa".equals(billType) || "soecadm_dispbatchoa".equals(billType)
                ? "soecadm_waitdisp" : "soecadm_pubbat".equals(billType) ? "soecadm_pubper" : billType);
        }
        return new ArrayList<>(activities);
    }

    /** Of the given attachment ids, those still stored. */
    public List<Long> getExistsAttIdList(List<Long> attIds) {
        return Arrays.stream(ATTACHMENT.query("id", new QFilter[]{new QFilter("id", "in", attIds)}))
            .map(att -> att.getLong("id")).collect(Collectors.toList());
    }

    /** The preview information (name, url) of a stored attachment. */
    public Map<String, Object> getAttachmentFieldInfo(Long attId) {
        DynamicObject att = ATTACHMENT.queryOne(attId);
        // A missing id yields an empty map; a found attachment carries no registration info and a
        // null typeName.
        return att == null ? new HashMap<>(0) : toMap(att, null, Collections.emptyMap());
    }

    /** The attachments of one panel of a bill. */
    public static List<Map<String, Object>> getAttachments(String billType, String interId, String attachmentPanel) {
        return attachments(billType, interId, attachmentPanel, null, Collections.emptyMap());
    }

    private static List<Map<String, Object>> attachments(String billType, String interId, String panel, String typeName,
        Map<String, Object> regInfo) {
        QFilter filter = new QFilter("fbilltype", "=", billType).and(new QFilter("finterid", "=", interId));
        // Without a panel, the attachments of every panel of the bill are included.
        if (panel != null) {
            filter.and(new QFilter("fattachmentpanel", "=", panel));
        }
        return Arrays.stream(ATTACHMENT.query("", new QFilter[]{filter}, "createtime"))
            .map(att -> toMap(att, typeName, regInfo)).collect(Collectors.toList());
    }

    private static Map<String, Object> toMap(DynamicObject att, String typeName, Map<String, Object> regInfo) {
        // Starting from a copy leaves the shared registration map unchanged, so each attachment
        // map can be altered on its own.
        Map<String, Object> map = new HashMap<>(regInfo);
        map.put("attPkId", att.getLong("id"));
        map.put("name", att.getString("filename"));
        map.put("url", att.getString("url"));
        map.put("uploaddate", att.getDate("createtime"));
        map.put("typeName", typeName);
        map.put("billtype", att.getString("fbilltype"));
        map.put("FBillType", att.getString("fbilltype"));
        map.put("interid", att.getString("finterid"));
        map.put("attachmentpanel", att.getString("fattachmentpanel"));
        return map;
    }

    /**
     * Appremtype "1" gives the appointment label and "2" gives the removal label. Anything else,
     * null included, gives the combined label.
     */
    private static String appRemTypeName(String appremType) {
        if ("1".equals(appremType)) {
            return ResManager.loadKDString("任", "AllAttachmentDownloadApplicationService_2", "sihc-soecadm-business");
        }
        if ("2".equals(appremType)) {
            return ResManager.loadKDString("免", "AllAttachmentDownloadApplicationService_3", "sihc-soecadm-business");
        }
        return ResManager.loadKDString("任免", "AllAttachmentDownloadApplicationService_4", "sihc-soecadm-business");
    }
}
