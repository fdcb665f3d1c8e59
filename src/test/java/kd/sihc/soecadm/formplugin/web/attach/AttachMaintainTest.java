/*
 * Exercises the attachment maintenance helpers. openForm shows a soecadm_attach page in edit
 * holding a copy of one bill panel's files under the copy's own panel key, linked to the calling
 * page by its pageid. transferAttach receives the caller's page id and the ids of bills whose
 * operation succeeded; it replaces that bill panel's files with the copy's and removes the copy
 * record. transferAttach2InvRecord instead adds the copy's files beside an investigation record's
 * own and keeps the copy. Files added to the copy end up under a path built from the copy's form
 * and record id. A maintenance page opened with a serialized SoeCadmAttachInfo takes its bill id,
 * entity number and page id from it.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** C10 the attachment maintenance page for any bill. */
public class AttachMaintainTest {

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    /**
     * Builds one attachment whose uid and url derive from the name: "a.pdf" gives uid "uid-a.pdf"
     * and url "/soecadm/files/a.pdf". Both the list and the map are mutable, so a caller can
     * replace the url.
     */
    private static List<Map<String, Object>> file(String name) {
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        a.put("uid", "uid-" + name);
        a.put("url", "/soecadm/files/" + name);
        return new ArrayList<>(Collections.singletonList(a));
    }

    /**
     * Sorting the names keeps the assertions independent of the order the service returns
     * attachments in.
     */
    private static List<String> names(String formId, Object pk, String panel) {
        return AttachmentServiceHelper.getAttachments(formId, pk, panel).stream().map(a -> (String) a.get("name"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    public void maintainedCopyReplacesTheBillsAttachmentsAfterTheOperation() {
        AttachmentServiceHelper.upload("soecadm_announce", 501L, "attachmentpanel", file("a.pdf"));
        FormView page = Driver.open("soecadm_rec_convo");

        SoeCadmMaintainAttachUtils.openForm(page, 501L, "soecadm_announce", "attachmentpanel");
        FormView attach = Driver.lastShown(page);
        assertEquals("soecadm_attach", attach.getEntityId());
        assertEquals(OperationStatus.EDIT, attach.getStatus());
        // The copy records the caller's page id, the same id the transfer calls are given later.
        assertEquals(page.getPageId(), attach.getModel().getValue("pageid"));
        Object recordId = attach.getModel().getPKValue();
        // The copy's files sit on panel attachmentpanelap of the maintenance record, not under the
        // bill's own panel key.
        assertEquals(Collections.singletonList("a.pdf"), names("soecadm_attach", recordId, "attachmentpanelap"));

        // the user adds a file to the copy and saves: no message; a second opening finds the same record
        Map<String, Object> b = file("b.pdf").get(0);
        b.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("b.pdf",
            new ByteArrayInputStream("正文".getBytes(StandardCharsets.UTF_8)), 60));
        ((AttachmentPanel) attach.getControl("attachmentpanelap")).upload(b);
        Driver.operate(attach, "save");
        assertTrue(attach.getMessages().isEmpty());
        SoeCadmMaintainAttachUtils.openForm(page, 501L, "soecadm_announce", "attachmentpanel");
        // A second openForm for the same bill and page reuses the existing record, so only one
        // snapshot exists.
        assertEquals(recordId, Driver.lastShown(page).getModel().getPKValue());
        assertEquals(1, Store.snapshots("soecadm_attach").size());

        OperationResult result = new OperationResult();
        // Listing 501 among the successful pk ids is what lets the transfer act on that bill; an
        // empty result moves nothing.
        result.getSuccessPkIds().add(501L);
        SoeCadmMaintainAttachUtils.transferAttach(page.getPageId(), result, "soecadm_announce", "attachmentpanel");
        assertEquals(java.util.Arrays.asList("a.pdf", "b.pdf"), names("soecadm_announce", 501L, "attachmentpanel"));
        // The stored url carries the file path URL-encoded after "path="; decoding and splitting
        // on that marker recovers the path.
        String path = java.net.URLDecoder.decode(
            (String) AttachmentServiceHelper.getAttachments("soecadm_announce", 501L, "attachmentpanel").stream()
                .filter(a -> "b.pdf".equals(a.get("name"))).findFirst().get().get("url")).split("path=")[1];
        // The transfer stores the uploaded temporary file under the copy's form id, record id and
        // file name.
        assertEquals("/soecadm/soecadm_attach/" + recordId + "/b.pdf", path);
        assertEquals("正文", new java.util.Scanner(FileServiceFactory.getAttachmentFileService().getInputStream(path),
            "UTF-8").next());
        // After a successful transfer the copy record is gone from the store.
        assertTrue(Store.snapshots("soecadm_attach").isEmpty());
    }

    @Test
    public void transferRulesAndTheNewPageStamp() {
        FormView page = Driver.open("soecadm_rec_convo");
        AttachmentServiceHelper.upload("soecadm_motion", 7L, "attachmentpanel", file("old.pdf"));
        SoeCadmMaintainAttachUtils.openForm(page, 7L, "soecadm_motion", "attachmentpanel");
        FormView attach = Driver.lastShown(page);

        // a failed operation transfers nothing
        SoeCadmMaintainAttachUtils.transferAttach(page.getPageId(), new OperationResult(), "soecadm_motion",
            "attachmentpanel");
        // An empty OperationResult lists no successful pk, so the bill is untouched and the copy
        // stays.
        assertEquals(1, Store.snapshots("soecadm_attach").size());

        // to an investigation record: added beside what it has, the maintenance record stays
        AttachmentServiceHelper.upload("soecadm_invrecord", 90L, "solattachment", file("kept.pdf"));
        // This overload takes a set of source bill ids plus the target record id 90 and its panel
        // key.
        SoeCadmMaintainAttachUtils.transferAttach2InvRecord(page.getPageId(), new HashSet<>(Collections.singleton(7L)),
            90L, "solattachment");
        assertEquals(java.util.Arrays.asList("kept.pdf", "old.pdf"), names("soecadm_invrecord", 90L, "solattachment"));
        assertEquals(1, Store.snapshots("soecadm_attach").size());

        // removing the copy's only file, then transferring, leaves the bill with none
        ((AttachmentPanel) attach.getControl("attachmentpanelap")).remove(file("old.pdf").get(0));
        Driver.operate(attach, "save");
        SoeCadmMaintainAttachUtils.transferAttach(page.getPageId(), new HashSet<>(Collections.singleton(7L)),
            "soecadm_motion", "attachmentpanel");
        // An empty copy still replaces the bill's files: the bill ends with none rather than
        // keeping old.pdf.
        assertTrue(names("soecadm_motion", 7L, "attachmentpanel").isEmpty());

        // a new maintenance page is stamped from the info it is opened with
        SoeCadmAttachInfo info = new SoeCadmAttachInfo();
        info.setId(8L);
        info.setEntityNumber("soecadm_motion");
        info.setAttachKey("attachmentpanel");
        info.setPageId("p-1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(SoeCadmAttachConstants.PAGE_ID);
        // The info travels as a fastjson string under PARAM_KEY_ATTACH_INFO.
        p.setCustomParam(SoeCadmAttachConstants.PARAM_KEY_ATTACH_INFO, com.alibaba.fastjson.JSON.toJSONString(info));
        FormView fresh = Driver.open(p);
        // String.valueOf keeps the check independent of the numeric type the model returns for
        // billid.
        assertEquals("8", String.valueOf(fresh.getModel().getValue("billid")));
        assertEquals("soecadm_motion", fresh.getModel().getValue("billnumber"));
        assertEquals("p-1", fresh.getModel().getValue("pageid"));
    }
}
