/*
 * Shows a publication batch's template in a container on its page, filled with values taken from
 * the batch. showTempFormHandle checks that a template is chosen, gets the parameters from
 * customParamHandle, opens soecadm_pubtmplview in flex_pubtmpl and writes the filled text into
 * that form's rich text editor. It then caches the page id and the parameters as JSON in the page
 * cache. fill replaces ${key} placeholders with the parameter values and turns the people list
 * into lines.
 */
package kd.sihc.soecadm.business.domain.publication.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.business.domain.publication.IPubTempDomainService;

public class PubTempDomainService implements IPubTempDomainService {
    /**
     * Batch fields put into the parameters under their own keys, so each can appear as a ${field}
     * placeholder; the LinkedHashMap keeps this order.
     */
    private static final String[] FIELDS = {"pubtitle", "pubstartdate", "pubenddate", "pubinscorg", "pubmode",
        "pubscope", "recdept", "receiver", "recphone", "recemail"};

    @Override
    public void showTempFormHandle(IFormView view, boolean isView) {
        DynamicObject tmpl = view.getModel().getDataEntity(true).getDynamicObject("pubtmpl");
        // Without a template the container is hidden and no form is opened.
        if (tmpl == null) {
            view.setVisible(false, "flex_pubtmpl");
            return;
        }
        Map<String, Object> params = customParamHandle(view, isView);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_pubtmplview");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flex_pubtmpl");
        // isView chooses view or edit status for the embedded form.
        parameter.setStatus(isView ? OperationStatus.VIEW : OperationStatus.EDIT);
        view.setVisible(true, "flex_pubtmpl");
        view.showForm(parameter);
        // The embedded view is found by the page id of the form just shown, so this step must
        // follow showForm.
        RichTextEditor editor = view.getView(parameter.getPageId()).getControl("emailrichtext");
        // The text comes from params, so what is shown is the same content that is cached below.
        editor.setText(fill((String) params.get("richtext"), params));
        view.getPageCache().put("tmpl_pageId", parameter.getPageId());
        view.getPageCache().put("pubtmpl", JSON.toJSONString(params));
    }

    @Override
    public Map<String, Object> customParamHandle(IFormView view, boolean isView) {
        DynamicObject pubBat = view.getModel().getDataEntity(true);
        Map<String, Object> params = new LinkedHashMap<>(16);
        for (String field : FIELDS) {
            Object value = pubBat.get(field);
            // Dates become yyyy-MM-dd text, null becomes an empty string, and any other value
            // becomes its String.valueOf.
            params.put(field, value instanceof Date ? HRDateTimeUtils.format((Date) value, "yyyy-MM-dd")
                : value == null ? "" : String.valueOf(value));
        }
        // Each per_entity row becomes a map of name, number and position name; fill uses only the
        // name and the position.
        List<Map<String, String>> people = new ArrayList<>(8);
        for (DynamicObject row : pubBat.getDynamicObjectCollection("per_entity")) {
            Map<String, String> person = new HashMap<>(4);
            person.put("pubpername", row.getString("pubpername"));
            person.put("pubperno", row.getString("pubperno"));
            person.put("aposname", row.getString("aposname"));
            people.add(person);
        }
        params.put("accperinfo", people);
        DynamicObject tmpl = pubBat.getDynamicObject("pubtmpl");
        // richtext is a parameter too, so fill replaces a ${richtext} placeholder with the
        // template text itself.
        params.put("richtext", tmpl == null ? "" : tmpl.getString("content"));
        return params;
    }

    /** The template text with each ${field} replaced by its value and ${accperinfo} by the people. */
    private String fill(String text, Map<String, Object> params) {
        // A null template text yields an empty string.
        String out = text == null ? "" : text;
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            // Only accperinfo holds a list. It becomes one line per person, the name, a space,
            // then the position, so two people A (Head) and B (Deputy) give "A Head\nB Deputy"
            // once the last newline is trimmed.
            if (value instanceof List) {
                StringBuilder people = new StringBuilder();
                for (Object person : (List<?>) value) {
                    Map<?, ?> map = (Map<?, ?>) person;
                    people.append(map.get("pubpername")).append(' ').append(map.get("aposname")).append('\n');
                }
                value = people.toString().trim();
            }
            // Replacement is literal, not by pattern, and runs once per key in params order; a
            // placeholder with no matching key stays in the text.
            out = out.replace("${" + param.getKey() + "}", String.valueOf(value));
        }
        return out;
    }
}
