/*
 * Moves attachments between a bill and a temporary soecadm_attach maintenance record, keyed by
 * calling page id, bill id, bill entity and panel key. openForm finds or creates that record,
 * seeding a new one with the bill's current attachments, and opens it modally with the keys passed
 * as JSON for SoeCadmAttachBaseEdit. After a bill operation, transferAttach replaces the bill's
 * panel files with the maintained ones in a background task and then clears the records through
 * deleteAttach. transferAttach2InvRecord instead appends the files to one soecadm_invrecord bill
 * and keeps the records.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.InvrecordQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * @description 维护附件工具类
 */
public class SoeCadmMaintainAttachUtils implements SoeCadmAttachConstants {

    private static final Log LOG = LogFactory.getLog(SoeCadmMaintainAttachUtils.class);

    private static final InvrecordQueryService invrecordQueryService =
            ServiceFactory.getService(InvrecordQueryService.class);

    /**
     * 打开通用附件模态框
     */
    public static void openForm(IFormView formView, Object billId, String entityNumber, String attachKey) {
        // The calling view's page id scopes the record, so two pages maintaining the same bill do
        // not share one.
        SoeCadmAttachInfo soeCadmAttachInfo = new SoeCadmAttachInfo();
        soeCadmAttachInfo.setId(billId);
        soeCadmAttachInfo.setAttachKey(attachKey);
        soeCadmAttachInfo.setEntityNumber(entityNumber);
        soeCadmAttachInfo.setPageId(formView.getPageId());
        openForm(formView, soeCadmAttachInfo);
    }

    /**
     * 打开通用附件模态框
     */
    public static void openForm(IFormView formView, SoeCadmAttachInfo soeCadmAttachInfo) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(PAGE_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // All four keys must match, so the same bill opened from another page or for another panel
        // gets its own record.
        QFilter qFilter = new QFilter(KEY_MAINTAIN_PAGE_ID, QCP.equals, soeCadmAttachInfo.getPageId());
        qFilter.and(new QFilter(KEY_BILL_ID, QCP.equals, soeCadmAttachInfo.getId()));
        qFilter.and(new QFilter(KEY_ENTITY_NUMBER, QCP.equals, soeCadmAttachInfo.getEntityNumber()));
        qFilter.and(new QFilter(KEY_ATTACH_KEY, QCP.equals, soeCadmAttachInfo.getAttachKey()));
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(PAGE_ID);
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", qFilter.toArray());

        // An existing record is reopened as it is, which keeps edits from earlier openings on this
        // page and does not copy the bill's attachments again.
        if (Objects.nonNull(dynamicObject)) {
            showParameter.setPkId(dynamicObject.getLong("id"));
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            // A new record gets a generated id and is saved before the form opens, so it can be
            // opened by pk id in EDIT status just like an existing one.
            DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
            long id = ORM.create().genLongId(serviceHelper.getEntityName());
            dy.set("id", id);
            dy.set(KEY_MAINTAIN_PAGE_ID, soeCadmAttachInfo.getPageId());
            dy.set(KEY_BILL_ID, soeCadmAttachInfo.getId());
            dy.set(KEY_ENTITY_NUMBER, soeCadmAttachInfo.getEntityNumber());
            dy.set(KEY_ATTACH_KEY, soeCadmAttachInfo.getAttachKey());
            serviceHelper.saveOne(dy);
            // Seeds the record with the bill's current files on attachKey, and each file is
            // retargeted to the maintenance form's own panel.
            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments(String.valueOf(soeCadmAttachInfo.getEntityNumber()),
                            soeCadmAttachInfo.getId(), soeCadmAttachInfo.getAttachKey());
            for (Map<String, Object> attachment : attachments) {
                attachment.put("fattachmentpanel", KEY_FIELD_ATTACH);
                attachment.put("lastModified", null);
                try {
                    // Upload needs a storage path. For a url ending in "?path=%2Fdoc%2Fa.pdf",
                    // decoding gives "?path=/doc/a.pdf", the text after "path=" is "/doc/a.pdf",
                    // and dealPath turns that into the stored url.
                    String path =
                            StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attachment.get("url")), "UTF-8"),
                                    "path=");
                    attachment.put("url", FilePathUtil.dealPath(path, "attach"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }

            AttachmentServiceHelper.upload(serviceHelper.getEntityName(), id, KEY_FIELD_ATTACH, attachments);
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
        }
        // 传递参数至附件维护界面
        showParameter.setCustomParam(PARAM_KEY_ATTACH_INFO, JSONObject.toJSONString(soeCadmAttachInfo));
        formView.showForm(showParameter);
    }

    /**
     * 执行附件转移
     *
     * @param pageId          维护页面id（多维护附件页面隔离）
     * @param operationResult 操作结果
     * @param entityNumber    目标单据实体标识
     * @param attachKey       目标单据附件分录标识
     */
    public static void transferAttach(String pageId, OperationResult operationResult, String entityNumber,
                                      String attachKey) {
        // Only ids the operation reported as successful are transferred. A null list counts as
        // empty, and the set drops duplicates, so nothing runs when no row succeeded.
        List<Object> pkIds = operationResult.getSuccessPkIds();
        Set<Object> successPkIds = pkIds == null ? Collections.emptySet() : new HashSet<>(pkIds);
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        transferAttach(pageId, successPkIds, entityNumber, attachKey);
    }

    /**
     * 执行附件转移
     *
     * @param pageId       维护页面id（多维护附件页面隔离）
     * @param idList       操作通过id
     * @param entityNumber 单据实体标识
     * @param attachKey    目标单据附件分录标识
     */
    public static void transferAttach(String pageId, Set<Object> idList, String entityNumber, String attachKey) {
        // Runs as a one-off pool task, so the caller does not wait for the transfer or see its
        // failures.
        ThreadPools.executeOnce("SoeCadmMaintainAttach.transferAttach", () -> {
            QFilter pageIdQF = new QFilter(KEY_MAINTAIN_PAGE_ID, QCP.equals, pageId);
            QFilter idQF = new QFilter(KEY_BILL_ID, QCP.in, idList);
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(PAGE_ID);
            // Records are matched by page and bill id only; entityNumber and attachKey do not
            // narrow this query.
            DynamicObject[] dynamicObjects =
                    serviceHelper.queryOriginalArray("id,billid,billnumber,attachmentkey", new QFilter[] {pageIdQF, idQF});
            if (dynamicObjects.length == 0) {
                return;
            }
            Object[] ids = Arrays.stream(dynamicObjects)
                    .map(dy -> dy.get("id"))
                    .toArray();
            // The maintenance records' files are grouped by record id as a string, which is why
            // the lookup below compares against getString("id").
            Map<String, List<Map<String, Object>>> attachmentData =
                    AttachmentServiceHelper.getAttachments(SoeCadmAttachConstants.PAGE_ID, ids, KEY_FIELD_ATTACH, true);
            // Both the delete of the bill's old panel files (finterid in the bill ids, panel equal
            // to attachKey) and the uploads run inside this transaction scope. On any exception,
            // markRollback is set before close.
            TXHandle txHandle = TX.required("SoeCadmMaintainAttach.transferAttach");
            try {
                // 删除原有的附件
                HRBaseServiceHelper.create("bos_attachment")
                        .deleteByFilter(new QFilter("finterid", QCP.in,
                                Arrays.stream(dynamicObjects)
                                        .map(dy -> dy.getString("billid"))
                                        .collect(Collectors.toList()))
                                .and("fattachmentpanel", QCP.equals, attachKey)
                                .toArray());
                // 重新上传附件
                attachmentData.forEach((id, attachInfo) -> {
                    // Each file's url is rewritten to a storage path as in openForm, and
                    // lastModified is cleared before upload.
                    attachInfo.forEach(attach -> {
                        try {
                            attach.put("lastModified", null);
                            String path =
                                    StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8"),
                                            "path=");
                            attach.put("url", FilePathUtil.dealPath(path, "attach"));
                        } catch (IOException ignore) {
                        }
                    });
                    // The matching maintenance record supplies the target bill id. Files go to
                    // entityNumber and attachKey, so after the earlier delete the bill's panel
                    // holds exactly the maintained set.
                    Arrays.stream(dynamicObjects).filter(dy -> Objects.equals(dy.getString("id"), id)).findFirst().ifPresent(dy -> {
                        AttachmentServiceHelper.upload(entityNumber, dy.getLong("billid"), attachKey, attachInfo);
                    });
                });
            } catch (Exception exception) {
                // The error is logged and rolled back, not rethrown. The maintenance records are
                // kept so the user's edits are not lost.
                LOG.error("SoeCadmMaintainAttach.transferAttach error: ", exception);
                txHandle.markRollback();
                return;
            } finally {
                // close ends the transaction before the maintenance records are cleared; the early
                // return in the catch skips that clearing.
                txHandle.close();
            }
            // 清除维护附件
            deleteAttach(pageId, entityNumber, attachKey);
        });
    }

    /**
     * 清除维护附件
     *
     * @param pageId       维护页面id（多维护附件页面隔离）
     * @param entityNumber 目标单据实体标识
     * @param attachKey    目标单据附件分录标识
     */
    public static void deleteAttach(String pageId, String entityNumber, String attachKey) {
        // Unlike the transfers, this matches by page, entity and panel but not bill id, so every
        // record of this page for that entity and panel is removed.
        QFilter pageIdQF = new QFilter(KEY_MAINTAIN_PAGE_ID, QCP.equals, pageId);
        QFilter entityNumberQF = new QFilter(KEY_ENTITY_NUMBER, QCP.equals, entityNumber);
        QFilter attachKeyQF = new QFilter(KEY_ATTACH_KEY, QCP.equals, attachKey);
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(PAGE_ID);
        DynamicObject[] pageDOArr = serviceHelper.queryOriginalArray("id", new QFilter[] {pageIdQF, entityNumberQF, attachKeyQF});
        // A null or empty result means there is nothing to delete.
        if (pageDOArr == null || pageDOArr.length == 0) {
            return;
        }
        // Records are removed by running the delete operation of soecadm_attach on their ids.
        OperationServiceHelper.executeOperate("delete", PAGE_ID,
                Arrays.stream(pageDOArr).map(dy -> dy.get("id")).toArray(), OperateOption.create());
    }

    /**
     * 将维护附件转移至 soecadm_invrecord 单据
     *
     * @param pageId    维护页面id（多维护附件页面隔离）
     * @param idList    操作通过id
     * @param invrecord 目标单据id
     * @param attachKey 目标单据附件分录标识
     */
    public static void transferAttach2InvRecord(String pageId, Set<Object> idList, Long invrecord, String attachKey) {
        // Follows the same background pattern as transferAttach, with three differences: every
        // matched record's files go to the single soecadm_invrecord bill invrecord, the target's
        // existing files are not deleted, and the maintenance records stay afterwards.
        ThreadPools.executeOnce("SoeCadmMaintainAttach.transferAttach2InvRecord", () -> {
            QFilter pageIdQF = new QFilter(KEY_MAINTAIN_PAGE_ID, QCP.equals, pageId);
            QFilter idQF = new QFilter(KEY_BILL_ID, QCP.in, idList);
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(PAGE_ID);
            DynamicObject[] dynamicObjects =
                    serviceHelper.queryOriginalArray("id,billid,billnumber,attachmentkey", new QFilter[] {pageIdQF, idQF});
            if (dynamicObjects.length == 0) {
                return;
            }
            Object[] ids = Arrays.stream(dynamicObjects)
                    .map(dy -> dy.get("id"))
                    .toArray();
            Map<String, List<Map<String, Object>>> attachmentData =
                    AttachmentServiceHelper.getAttachments(SoeCadmAttachConstants.PAGE_ID, ids, KEY_FIELD_ATTACH, true);
            // This reuses the transaction name from transferAttach, and rollback on failure works
            // the same way.
            TXHandle txHandle = TX.required("SoeCadmMaintainAttach.transferAttach");
            try {
                // 不用删除原有的附件
                // 重新上传附件
                attachmentData.forEach((id, attachInfo) -> {
                    attachInfo.forEach(attach -> {
                        try {
                            attach.put("lastModified", null);
                            String path =
                                    StringUtils.substringAfter(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8"),
                                            "path=");
                            attach.put("url", FilePathUtil.dealPath(path, "attach"));
                        } catch (IOException ignore) {
                        }
                    });
                    // The record lookup only skips groups with no matching record. All uploads
                    // target the same invrecord id and attachKey, so files from several bills are
                    // appended to one panel.
                    Arrays.stream(dynamicObjects).filter(dy -> Objects.equals(dy.getString("id"), id)).findFirst().ifPresent(dy -> {
                        AttachmentServiceHelper.upload(
                                "soecadm_invrecord",
                                invrecord, attachKey, attachInfo);
                    });
                });
            } catch (Exception exception) {
                // Logged and rolled back without rethrowing, as in transferAttach.
                LOG.error("SoeCadmMaintainAttach.transferAttach2InvRecord error: ", exception);
                txHandle.markRollback();
                return;
            } finally {
                txHandle.close();
            }
            // 不用清除维护附件
        });
    }
}
