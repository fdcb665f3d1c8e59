// Stand-in for the product-layer class kd.sihc.soebs.formplugin.web.tempmanage.TempReviewPlugin: the template preview (soebs_tempreview) shows a template's text filled with the opener's data (no real rendering).
package kd.sihc.soebs.formplugin.web.tempmanage;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;

public class TempReviewPlugin extends AbstractFormPlugin {
    /**
     * The text handed in ("richtext") when there is one; else the content of the template (partemmanage) with each
     * ${key} replaced by the opener's value, and one line per row of "appreminfo".
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object richText = params.get("richtext");
        String text = richText == null || "".equals(richText) ? fill(params) : richText.toString();
        ((RichTextEditor) getView().getControl("emailrichtext")).setText(text);
    }

    private static String fill(Map<String, Object> params) {
        Object tplId = params.get("partemmanage");
        DynamicObject tpl = tplId == null ? null : Store.load("soebs_tempmanage", tplId);
        if (tpl == null) {
            return "";
        }
        String text = tpl.getString("content") == null ? "" : tpl.getString("content");
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Object> p : params.entrySet()) {
            text = text.replace("${" + p.getKey() + "}", p.getValue() instanceof List ? "" : String.valueOf(p.getValue()));
        }
        out.append(text);
        Object rows = params.get("appreminfo");
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                Map<?, ?> r = (Map<?, ?>) row;
                out.append('\n').append(r.get("fullname")).append(' ')
                    .append(r.get("aposition") != null ? r.get("aposition") : r.get("rposition"));
            }
        }
        return out.toString();
    }
}
