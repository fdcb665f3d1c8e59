package kd.sihc.soecadm.business.domain.standardformtpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soecadm.business.application.external.PrintTemplateExternalService;

/**
 * Standard forms of a bill: its word templates (soebs_wordfiletmp of the standard form scenario, each bound to one of
 * the bill's print templates), the page to pick them, the word files made from the bill's data, and the print
 * template preview.
 */
public class StandardFormTplService {
    private static final String PRINT_TEMPLATE = "printtemplate";

    /** The bill form the view shows standard forms of: a list's bill, else the opening page's form, else its own. */
    public String getFormIdByView(IFormView view) {
        if (view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        IFormView parent = view.getParentView();
        if (parent == null) {
            return view.getEntityId();
        }
        return parent instanceof IListView ? ((IListView) parent).getBillFormId() : parent.getEntityId();
    }

    public LocaleString getFormDisPlayName(IFormView view) {
        return EntityMetadataCache.getDataEntityType(getFormIdByView(view)).getDisplayName();
    }

    /** The enabled standard form word templates whose print template is an enabled one of the form. */
    public DynamicObject[] getWordTplByFormId(String formId) {
        return new HRBaseServiceHelper("soebs_wordfiletmp").loadDynamicObjectArray(new QFilter[]{
            new QFilter("bizscenario", "=", BizScenarioEnum.STD_FORM.getCode()), new QFilter("enable", "=", "1"),
            new QFilter("bosprinttemplate.billformid", "=", formId), new QFilter("bosprinttemplate.enable", "=", "1")});
    }

    public DynamicObject[] getWordTplByView(IFormView view) {
        return getWordTplByFormId(getFormIdByView(view));
    }

    /** Whether the view's form has a standard form template; when not, the operation stops with a tip. */
    public boolean hasEnablePrintTpl(BeforeDoOperationEventArgs args, IFormView view) {
        if (getWordTplByView(view).length == 0) {
            view.showTipNotification(ResManager.loadKDString("没有启用的制式文件导出模板，请调整。",
                "StandardFormTplService_0", "sihc-soecadm-business"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Opens the template picking page (soecadm_selectbosprint) for the data; with a person entity, the heads shown
     * are the persons of that entity the entries refer to.
     */
    public void showPrintSelectPage(IFormView view, List<Object> dataPkIds, IFormPlugin plugin, String formId,
        String personEntity, List<DynamicObject> entries) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_selectbosprint");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("standardFormId", formId);
        parameter.setCustomParam("pkids", dataPkIds);
        if (personEntity != null && entries != null) {
            List<Long> personIds = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                for (IDataEntityProperty p : entry.getDataEntityType().getProperties()) {
                    DynamicObject person = p instanceof BasedataProp
                        && personEntity.equals(((BasedataProp) p).getBaseEntityId()) ? entry.getDynamicObject(p.getName()) : null;
                    if (person != null) {
                        personIds.add((Long) person.getPkValue());
                    }
                }
            }
            parameter.setCustomParam("pre_standardFormId", personEntity);
            parameter.setCustomParam("pre_person_id", personIds);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soecadm_selectbosprint"));
        view.showForm(parameter);
    }

    /** One word file per bill: the template's fields filled from the stored bill. */
    public List<DownLoadWordBO> getDownLoadWordBOList(List<Object> dataPkIds, String stdFormId,
        Pair<Long, List<String>> attachIdMapFields, DynamicObject wordTpl) {
        List<DownLoadWordBO> result = new ArrayList<>(dataPkIds.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(stdFormId);
        for (Object pkId : dataPkIds) {
            DynamicObject bill = helper.loadSingle(pkId);
            if (bill != null) {
                result.add(wordBO(wordTpl, attachIdMapFields.getRight(), bill, null));
            }
        }
        return result;
    }

    /**
     * One word file per chosen entry of the card (param: standardFormId, pre_card_id, pre_entry_name, pkids): the
     * template's fields filled from the entry, or from the card where the entry has no such field.
     */
    public List<DownLoadWordBO> getDownLoadWordBOListForPre(Map<String, Object> param,
        Pair<Long, List<String>> attachIdMapFields, DynamicObject wordTpl) {
        DynamicObject card = new HRBaseServiceHelper((String) param.get("standardFormId")).loadSingle(param.get("pre_card_id"));
        List<DownLoadWordBO> result = new ArrayList<>(10);
        if (card == null) {
            return result;
        }
        List<?> pkIds = (List<?>) param.get("pkids");
        for (DynamicObject entry : card.getDynamicObjectCollection((String) param.get("pre_entry_name"))) {
            if (pkIds.contains(entry.getPkValue())) {
                result.add(wordBO(wordTpl, attachIdMapFields.getRight(), card, entry));
            }
        }
        return result;
    }

    private static DownLoadWordBO wordBO(DynamicObject wordTpl, List<String> fields, DynamicObject bill, DynamicObject entry) {
        Map<String, Object> data = new LinkedHashMap<>(fields.size());
        for (String field : fields) {
            DynamicObject source = entry != null && entry.containsProperty(field) ? entry : bill;
            Object value = source.containsProperty(field) ? source.get(field) : null;
            data.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
        }
        DynamicObject named = entry != null ? entry : bill;
        String title = named.containsProperty("fullname") ? named.getString("fullname")
            : named.containsProperty("billno") ? named.getString("billno") : String.valueOf(named.getPkValue());
        DownLoadWordBO bo = new DownLoadWordBO();
        bo.setWordTpl(wordTpl);
        bo.setData(data);
        bo.setFileName(wordTpl.getString("name") + "_" + title + ".docx");
        return bo;
    }

    /** Downloads the files made; a tip when none was. */
    public void afterUploadFiles(List<Map<String, Object>> results, IFormView view) {
        if (results.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可导出的制式文件。", "StandardFormTplService_1",
                "sihc-soecadm-business"));
            return;
        }
        for (Map<String, Object> result : results) {
            view.download((String) result.get("url"));
        }
    }

    /** The print template shown first (the cached one when still a template of the form, else the first): id and metaId. */
    public Pair<Long, String> defaultPrintTplDataByView(IFormView view, String cachePrintTemplateId) {
        List<Map<String, Object>> tpls = PrintTemplateExternalService.getEntityPrintTemplate(getFormIdByView(view));
        if (tpls.isEmpty()) {
            return null;
        }
        Map<String, Object> tpl = tpls.stream().filter(t -> String.valueOf(t.get("id")).equals(cachePrintTemplateId))
            .findFirst().orElse(tpls.get(0));
        return Pair.of((Long) tpl.get("id"), (String) tpl.get("metaId"));
    }

    /** Shows in the iframe the bills of the view's "pkids" printed with the template. */
    public void previewStandardFormTpl(IFormView view, String metaId) {
        List<Long> pkIds = view.getFormShowParameter().getCustomParam("pkids");
        IFrame iframe = view.getControl("iframeap");
        iframe.setSrc(PrintTemplateExternalService.getDownloadUrl(metaId, pkIds == null ? new ArrayList<>() : pkIds));
    }

    /** The print template F7 offers the form's print templates only. */
    public void filterPrintTpl(String name, BeforeF7SelectEvent evt, IFormView view) {
        if (!PRINT_TEMPLATE.equals(name)) {
            return;
        }
        List<Object> ids = PrintTemplateExternalService.getEntityPrintTemplate(getFormIdByView(view)).stream()
            .map(t -> t.get("id")).collect(Collectors.toList());
        evt.getCustomQFilters().add(ids.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", ids));
    }

    /** A new print template is kept in the page cache and, with preview, shown; none empties the preview. */
    public void changePrintTpl(String name, PropertyChangedArgs evt, IFormView view, boolean preview) {
        if (!PRINT_TEMPLATE.equals(name)) {
            return;
        }
        DynamicObject tpl = (DynamicObject) evt.getChangeSet()[0].getNewValue();
        if (tpl == null) {
            ((IFrame) view.getControl("iframeap")).setSrc(null);
            return;
        }
        Optional<Map<String, Object>> found = PrintTemplateExternalService.getEntityPrintTemplate(getFormIdByView(view))
            .stream().filter(t -> t.get("id").equals(tpl.getPkValue())).findFirst();
        if (found.isPresent()) {
            view.getPageCache().put("printTemplateId", String.valueOf(tpl.getPkValue()));
            if (preview) {
                previewStandardFormTpl(view, (String) found.get().get("metaId"));
            }
        }
    }
}
