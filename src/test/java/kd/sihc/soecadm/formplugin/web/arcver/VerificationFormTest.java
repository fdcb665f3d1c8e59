/*
 * Opening a stored sub-check bill is expected to show four verification dialogs. For each, the
 * test checks that the parent's page cache holds the dialog's page id and that the dialog opens in
 * edit. A solidification date after the verification date must be cleared with a field tip, an
 * earlier one becomes the verification date's minimum, and saving returns 1 to the caller. A
 * second test checks that a system-preset selection meeting opens read-only while a user-made one
 * opens for edit.
 */
package kd.sihc.soecadm.formplugin.web.arcver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

/** Z6 the four verification dialogs, and X1 the motion candidate selection meeting. */
public class VerificationFormTest {
    /**
     * Milliseconds in a day, 24 * 3600 * 1000 = 86,400,000; the L suffix makes the product a long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void verificationDialogsCheckDatesAndReturnToTheSubCheck() {
        Map<String, Object> values = new HashMap<>();
        values.put("appremregid", 5L);
        values.put("fullname", "张三");
        DynamicObject stored = Driver.seed("soecadm_subcheck", values);
        FormView subCheck = Driver.openBill("soecadm_subcheck", stored.getPkValue());
        assertEquals(4, subCheck.getShownForms().size());
        for (FormView dialog : subCheck.getShownForms()) {
            String formId = dialog.getEntityId();
            // Strips the eight-character "soecadm_" prefix, so a form id "soecadm_xyz" is looked
            // up under "cachexyz".
            String cacheKey = "cache" + formId.substring("soecadm_".length());
            assertEquals(dialog.getPageId(), subCheck.getPageCache().get(cacheKey), formId);
            assertEquals(OperationStatus.EDIT, dialog.getFormShowParameter().getStatus(), formId);

            Date verDate = new Date();
            Driver.setValue(dialog, "verdate", verDate);
            Driver.setValue(dialog, "solidate", new Date(verDate.getTime() + DAY));
            // A solidification date one day after the verification date is refused: the field
            // holds no value afterwards.
            assertNull(dialog.getModel().getValue("solidate"), formId);
            assertTrue(Driver.lastMessage(dialog).startsWith("fieldtip: solidate: "), formId);

            Date solDate = new Date(verDate.getTime() - DAY);
            Driver.setValue(dialog, "solidate", solDate);
            // A solidification date one day earlier is kept and becomes the minDate state of the
            // verdate control.
            assertEquals(solDate, ((kd.bos.form.control.Control) dialog.getControl("verdate")).getState().get("minDate"));
            Driver.operate(dialog, "save");
            assertEquals(1, dialog.getReturnData(), formId);
        }
    }

    @Test
    public void presetSelectionMeetingOpensForViewOnly() {
        DynamicObject own = Driver.seed("soecadm_motcandselmet", Collections.singletonMap("issyspreset", false));
        // Id 1020 is not seeded here; the test relies on the store holding a preset meeting under
        // that id.
        assertEquals(OperationStatus.VIEW, Driver.openBill("soecadm_motcandselmet", 1020L).getStatus());
        assertEquals(OperationStatus.EDIT, Driver.openBill("soecadm_motcandselmet", own.getPkValue()).getStatus());
    }
}
