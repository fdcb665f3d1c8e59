package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

/**
 * 动议准备等活动单据的表单服务
 */
public class MotionPreService {

    /** Shows the bill's creation and last modification times in its time labels. */
    public void setTimeLable(IFormView view) {
        String entityId = view.getEntityId();
        Label createTimeLabel = view.getControl("createtimelabel");
        createTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "createtime",
            (Date) view.getModel().getValue("createtime")));
        Label modifyTimeLabel = view.getControl("modifytimelabel");
        modifyTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "modifytime",
            (Date) view.getModel().getValue("modifytime")));
    }

    /** Card form: field prefix of its card entry, its person entry, person field, in-process field. */
    private static final Map<String, String[]> CARDS = new HashMap<>(8);

    /** The position fields of a card, by motiontypemode 0..3. */
    private static final String[] PJ_FIELDS = {"stposition", "position", "job", "cadrecategory"};

    /** The batch-fill operations and the entry they fill. */
    private static final Map<String, String> BATCH_FILL_ENTRIES = new HashMap<>(8);

    private static final int MAX_PJ_NUM = 20;

    private static final int MAX_PER_NUM = 50;

    private static final String SAVED = "A";

    static {
        CARDS.put("soecadm_motionpjcard", new String[]{"", "mpsubentry", "appremperson", "isprocess"});
        CARDS.put("soecadm_motmeetpjcard", new String[]{"m", "mmeetpsubentry", "mappremperson", "misprocess"});
        CARDS.put("soecadm_meetrecpjcard", new String[]{"m", "mrecsubentry", "mappremperson", "misprocess"});
        CARDS.put("soecadm_talkrecpjcard", new String[]{"t", "trecsubentry", "tappremperson", "tisprocess"});
        CARDS.put("soecadm_recrescard", new String[]{"r", "rrecsubentry", "rappremperson", "risprocess"});
        BATCH_FILL_ENTRIES.put("batchfill", "motionrentry");
        BATCH_FILL_ENTRIES.put("mbatchfill", "mmotionrentry");
        BATCH_FILL_ENTRIES.put("pjbatchfill", "mpsubentry");
        BATCH_FILL_ENTRIES.put("mpjbatchfill", "mmeetpsubentry");
        BATCH_FILL_ENTRIES.put("resbatchfill", "rrecsubentry");
    }

    private static OrgProcessHandleDomainService processService() {
        return kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);
    }

    private static String msg(String text, String key, Object... args) {
        return ResManager.loadKDString(text, "MotionPreService_" + key, "sihc-soecadm-business", args);
    }

    // ---- child cards ----

    /** The page id to flex key map of child cards kept under a cache key, in the order they were shown. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getCardCache(IPageCache pageCache, String cacheKey) {
        String text = pageCache.get(cacheKey);
        Map<String, String> map = HRStringUtils.isEmpty(text) ? null
            : SerializationUtils.fromJsonString(text, LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>() : map;
    }

    private static String pjKey(DynamicObject row, String prefix) {
        String mode = row.getString(prefix + "motiontypemode");
        if (HRStringUtils.isEmpty(mode) || !mode.matches("[0-3]")) {
            return String.valueOf(row.getLong("id"));
        }
        return mode + "_" + row.getLong(prefix + PJ_FIELDS[Integer.parseInt(mode)] + ".id");
    }

    /** Shows one child card per entry row in the panel, and keeps the cards under the cache key. */
    public void initFlexFormShow(IFormView view, DynamicObjectCollection rows, String panelKey, String formId,
        String cacheKey) {
        for (DynamicObject row : rows) {
            openCard(view, row, panelKey, formId, cacheKey);
        }
    }

    /** Opens a child card of an entry row in a panel of the view, with the row's data. */
    public IFormView openCard(IFormView view, DynamicObject row, String panelKey, String formId, String cacheKey) {
        String prefix = CARDS.get(formId)[0];
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        parameter.setStatus(view.getFormShowParameter().getStatus());
        Map<String, String> cache = getCardCache(view.getPageCache(), cacheKey);
        cache.put(parameter.getPageId(), prefix + pjKey(row, prefix));
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(cache));
        view.showForm(parameter);
        IFormView card = view.getView(parameter.getPageId());
        if (card == null) {
            return null;
        }
        IDataModel model = card.getModel();
        model.beginInit();
        copyInto(row, model.getDataEntity(true));
        model.endInit();
        if ("soecadm_motionpjcard".equals(formId) || "soecadm_motmeetpjcard".equals(formId)) {
            setPosInfo(prefix.isEmpty() ? "0" : "1", card);
        }
        String[] c = CARDS.get(formId);
        checkAndSetVisibleWithProcess(card, c[1], c[3], true);
        initEntryFold("0", c[1], card);
        return card;
    }

    /** Copies the values of the source into the target's fields of the same names, entry rows too. */
    public static void copyInto(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            if (!source.containsProperty(p.getName())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    copyInto(row, rows.addNew());
                }
            } else {
                target.set(p.getName(), source.get(p.getName()));
            }
        }
    }

    /** Closes every child card of the motion form and forgets them. */
    public void deleteAllChildCard(IFormView view) {
        for (String cacheKey : new String[]{"cache_child_view", "cache_meet_child_view"}) {
            closeCards(view, cacheKey);
        }
    }

    /** Closes the child cards kept under a cache key and forgets them. */
    public void closeCards(IFormView view, String cacheKey) {
        for (String pageId : getCardCache(view.getPageCache(), cacheKey).keySet()) {
            IFormView card = view.getView(pageId);
            if (card != null) {
                card.close();
            }
        }
        view.getPageCache().remove(cacheKey);
    }

    /** Writes the cards' data back into the card entry, in the order the cards are shown. */
    public void collectCards(IFormView view, String cacheKey, String entryKey) {
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        rows.clear();
        for (String pageId : getCardCache(view.getPageCache(), cacheKey).keySet()) {
            IFormView card = view.getView(pageId);
            if (card != null) {
                copyInto(card.getModel().getDataEntity(true), rows.addNew());
            }
        }
    }

    /** The page id of the meeting card of the same position as the card of the flex key. */
    public String getMPageId(IPageCache pageCache, String cacheKey, String flexKey) {
        return pageOf(pageCache, cacheKey, "m" + flexKey);
    }

    /** The page id of the card of the prefix for the same position as the card of the flex key. */
    public String getDemRecPageId(IPageCache pageCache, String cacheKey, String flexKey, String prefix) {
        return flexKey == null ? null : pageOf(pageCache, cacheKey, prefix + flexKey.substring(1));
    }

    private static String pageOf(IPageCache pageCache, String cacheKey, String flexKey) {
        for (Map.Entry<String, String> e : getCardCache(pageCache, cacheKey).entrySet()) {
            if (e.getValue().equals(flexKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The person ids (as text) in an entry of the sibling card of the page id; none without such a card. */
    public List<String> getAppRemPerIdList(String pageId, String entryKey, String field, IFormView view) {
        List<String> ids = new ArrayList<>();
        IFormView card = HRStringUtils.isEmpty(pageId) ? null : view.getParentView().getView(pageId);
        if (card != null) {
            for (DynamicObject row : card.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey)) {
                if (row.getDynamicObject(field) != null) {
                    ids.add(String.valueOf(row.getLong(field + ".id")));
                }
            }
        }
        return ids;
    }

    /**
     * A card and its meeting card are removed together. A closing meeting card drops the parent's whole meeting card
     * cache, so the other meeting cards are written back after it closed.
     */
    public void deleteCard(IFormView cardView) {
        IFormView parent = cardView.getParentView();
        Map<String, String> cards = getCardCache(parent.getPageCache(), "cache_child_view");
        Map<String, String> meetCards = getCardCache(parent.getPageCache(), "cache_meet_child_view");
        String meetPageId = getMPageId(parent.getPageCache(), "cache_meet_child_view", cards.get(cardView.getPageId()));
        cards.remove(cardView.getPageId());
        parent.getPageCache().put("cache_child_view", SerializationUtils.toJsonString(cards));
        cardView.close();
        if (meetPageId != null) {
            meetCards.remove(meetPageId);
            IFormView meetView = parent.getView(meetPageId);
            if (meetView != null) {
                meetView.close();
            }
            parent.getPageCache().put("cache_meet_child_view", SerializationUtils.toJsonString(meetCards));
        }
    }

    /** Shows on a card only the position field its motiontypemode names, and its title. */
    public void setPosInfo(String type, IFormView cardView) {
        String prefix = "0".equals(type) ? "" : "m";
        DynamicObject card = cardView.getModel().getDataEntity(true);
        String mode = card.getString(prefix + "motiontypemode");
        String title = "";
        for (int i = 0; i < PJ_FIELDS.length; i++) {
            boolean shown = String.valueOf(i).equals(mode);
            cardView.setVisible(shown, prefix + PJ_FIELDS[i]);
            if (shown && card.getDynamicObject(prefix + PJ_FIELDS[i]) != null) {
                title = card.getString(prefix + PJ_FIELDS[i] + ".name");
            }
        }
        Label label = cardView.getControl("lblpjname");
        label.setText(title);
    }

    /** Shows the process column of an entry only when a row's person is in a process. */
    public void checkAndSetVisibleWithProcess(IFormView view, String entryKey, String processField, boolean init) {
        boolean any = false;
        for (DynamicObject row : view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey)) {
            any = any || row.getBoolean(processField);
        }
        view.setVisible(any, "operationprocess");
    }

    /** Folds the person area of a card: open after a change ("1") or when it has rows, else closed. */
    public void initEntryFold(String type, String entryKey, IFormView view) {
        boolean open = "1".equals(type)
            || !view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).isEmpty();
        view.setVisible(open, "btn_up", "perenrtyflex");
        view.setVisible(!open, "btn_down");
    }

    /** Adds a card and its meeting card for each picked position not already on the motion. */
    public void pjcChooseCallbackShow(IFormView view, ListSelectedRowCollection selected, String panelKey,
        String meetPanelKey, String formId, String meetFormId, MotionTypeEnum motionType) {
        String field = PJ_FIELDS[Integer.parseInt(motionType.getKey())];
        Set<String> present = new LinkedHashSet<>(getCardCache(view.getPageCache(), "cache_child_view").values());
        for (ListSelectedRow selectedRow : selected) {
            Object pk = selectedRow.getPrimaryKeyValue();
            if (present.contains(motionType.getKey() + "_" + pk)) {
                continue;
            }
            DynamicObject row = view.getModel().getDataEntity(true).getDynamicObjectCollection(formId).addNew();
            row.set("motiontypemode", motionType.getKey());
            row.set(field, pk);
            DynamicObject pj = row.getDynamicObject(field);
            if (pj != null && pj.containsProperty("adminorg") && pj.getDynamicObject("adminorg") != null) {
                row.set("adminorg", pj.getDynamicObject("adminorg"));
                row.set("company", row.getDynamicObject("adminorg").get("company"));
            }
            DynamicObject meetRow = view.getModel().getDataEntity(true).getDynamicObjectCollection(meetFormId).addNew();
            for (String f : new String[]{"motiontypemode", "adminorg", "company", field}) {
                meetRow.set("m" + f, row.get(f));
            }
            openCard(view, row, panelKey, formId, "cache_child_view");
            openCard(view, meetRow, meetPanelKey, meetFormId, "cache_meet_child_view");
        }
    }

    /** At most MAX_PJ_NUM position cards on a motion. */
    public Boolean checkPosNum(IFormView view, int chooseSize) {
        int count = getCardCache(view.getPageCache(), "cache_child_view").size();
        if (count + chooseSize > MAX_PJ_NUM) {
            view.showTipNotification(msg("最多可添加%s个岗位。", "1", MAX_PJ_NUM));
            return false;
        }
        return true;
    }

    /** A motion by cadre category has one category card. */
    public Boolean checkCategoryNum(IFormView view) {
        if (!getCardCache(view.getPageCache(), "cache_child_view").isEmpty()) {
            view.showTipNotification(msg("只能添加一个干部类别。", "2"));
            return false;
        }
        return true;
    }

    /** At most MAX_PER_NUM persons on a card. */
    public Boolean checkPerNum(int chooseSize, String entryKey, String modeField, IFormView view) {
        int count = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).size();
        if (count + chooseSize > MAX_PER_NUM) {
            view.showTipNotification(msg("每个岗位最多可添加%s位人选。", "3", MAX_PER_NUM));
            return false;
        }
        return true;
    }

    /** The picker filter of a motion type: positions not on the motion yet, of organizations the user may use. */
    public QFilter getQfilter(String motionTypeKey, IFormView view) {
        List<Long> chosen = new ArrayList<>();
        for (String flexKey : getCardCache(view.getPageCache(), "cache_child_view").values()) {
            if (flexKey.startsWith(motionTypeKey + "_")) {
                chosen.add(Long.parseLong(flexKey.substring(2)));
            }
        }
        QFilter filter = new QFilter("id", "not in", chosen);
        if (MotionTypeEnum.MOTION_TYPE_POSITION.getKey().equals(motionTypeKey)
            || MotionTypeEnum.MOTION_TYPE_STPOSITION.getKey().equals(motionTypeKey)) {
            filter.and(new QFilter("adminorg", "in", AuthorityDomainService.getUserAdminOrg(
                RequestContext.get().getCurrUserId(), "soecadm", "soecadm_motionpre", "47150e89000000ac")));
        }
        return filter;
    }

    // ---- persons ----

    /** Checks the licence before persons are added: a refusal is shown and nothing is added. */
    public boolean verifyCertByChooseData(IFormView view, ListSelectedRowCollection selected, String optName,
        String entityId) {
        SIHCCertApplicationServiceImpl certService = kd.sihc.soebs.business.servicehelper.ServiceFactory
            .getService(SIHCCertApplicationServiceImpl.class);
        CertResDTO<String> result = certService.verifyCertCount(AppMetadataCache.getAppInfo("soecadm").getId(),
            entityId);
        if (!result.getSuccess()) {
            view.showErrorNotification(String.format(msg("%1$s失败：%2$s", "4"), optName, result.getMessage()));
            return false;
        }
        if (!HRCertPromptInfoTypeEnum.NORMAL.getName().equals(result.getResult())) {
            view.showTipNotification(result.getMessage());
        }
        return true;
    }

    /** Adds a person row per picked employee, with his primary position relation. */
    public void initRemPersonEntryWhenChoosed(IFormView view, ListSelectedRowCollection selected, String entryKey,
        String relField) {
        String prefix = relField.startsWith("m") ? "m" : "";
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        for (ListSelectedRow selectedRow : selected) {
            Map<String, Object> rel = AppRemHRPIService.getPrimaryEmpposorgrelWithEmployeeId(
                (Long) selectedRow.getPrimaryKeyValue());
            if (rel == null) {
                continue;
            }
            long relId = (Long) rel.get("id");
            if (rows.stream().noneMatch(r -> r.getLong(relField + ".id") == relId)) {
                DynamicObject row = rows.addNew();
                row.set(relField, relId);
                row.set(prefix + "isremjob", "1");
            }
        }
        checkAndSetVisibleWithRemPersonEntry(view, entryKey, prefix + "rposition", prefix + "rstposition",
            prefix + "rjob", relField);
        view.updateView(entryKey);
    }

    /** The persons' entries are shown when they have rows; each row shows its relation's position. */
    public void checkAndSetVisibleWithRemPerson(IFormView view) {
        checkAndSetVisibleWithRemPersonEntry(view, "motionrentry", "rposition", "rstposition", "rjob", "empposrel");
        checkAndSetVisibleWithRemPersonEntry(view, "mmotionrentry", "mrposition", "mrstposition", "mrjob",
            "mempposrel");
    }

    /** Fills each row's position, standard position and job from its relation; the entry shows when it has rows. */
    public void checkAndSetVisibleWithRemPersonEntry(IFormView view, String entryKey, String positionField,
        String stPositionField, String jobField, String relField) {
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            DynamicObject rel = row.getDynamicObject(relField);
            if (rel != null) {
                row.set(positionField, rel.get("position"));
                row.set(stPositionField, rel.get("stdposition"));
                row.set(jobField, rel.get("job"));
            }
        }
        view.setVisible(!rows.isEmpty(), entryKey);
    }

    /** The persons of the motion also go to the meeting, each once. */
    public void addMeetEntryPersonsFromMotionAddedPersons(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection meetRows = bill.getDynamicObjectCollection("mmotionrentry");
        for (DynamicObject row : bill.getDynamicObjectCollection("motionrentry")) {
            long relId = row.getLong("empposrel.id");
            if (relId == 0L || meetRows.stream().anyMatch(m -> m.getLong("mempposrel.id") == relId)) {
                continue;
            }
            DynamicObject meetRow = meetRows.addNew();
            for (String f : new String[]{"empposrel", "rposition", "rstposition", "rjob", "isremjob", "rappointtype",
                "rapptreasongroup"}) {
                meetRow.set("m" + f, row.get(f));
            }
        }
        checkAndSetVisibleWithRemPersonEntry(view, "mmotionrentry", "mrposition", "mrstposition", "mrjob",
            "mempposrel");
        view.updateView("mmotionrentry");
    }

    /** Empties the meeting's persons and the persons of the meeting cards. */
    public void clearMeetEntryPersons(IFormView view) {
        view.getModel().deleteEntryData("mmotionrentry");
        for (String pageId : getCardCache(view.getPageCache(), "cache_meet_child_view").keySet()) {
            IFormView card = view.getView(pageId);
            if (card != null) {
                card.getModel().deleteEntryData("mmeetpsubentry");
                initEntryFold("1", "mmeetpsubentry", card);
            }
        }
    }

    /** A new motion type or method empties the cards (and for a new type the persons) chosen before. */
    public void dataChangedClearFields(IFormView view, String field) {
        deleteAllChildCard(view);
        IDataModel model = view.getModel();
        model.deleteEntryData("soecadm_motionpjcard");
        model.deleteEntryData("soecadm_motmeetpjcard");
        if ("motiontype".equals(field)) {
            model.deleteEntryData("motionrentry");
            model.deleteEntryData("mmotionrentry");
        }
        checkAndSetVisibleWithRemPerson(view);
    }

    /** Opens the employee picker of the cadres, for a card ("0" position card, "1" meeting card). */
    public void showInPerBox(CloseCallBack closeCallBack, String type, IFormView view) {
        ListShowParameter parameter = employeePicker(closeCallBack);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", AppRemHRPIService.getCadreEmployeeIds()));
        view.showForm(parameter);
    }

    /** Opens the employee picker for a recommendation card: any employee may be recommended. */
    public void showDemInPerBox(CloseCallBack closeCallBack, String type, IFormView view) {
        view.showForm(employeePicker(closeCallBack));
    }

    private static ListShowParameter employeePicker(CloseCallBack closeCallBack) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("hrpi_employee", true);
        parameter.setCaption(msg("人员", "0"));
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /** Opens the dialog that adds an outer person. */
    public void showOutPerBox(String formId, CloseCallBack closeCallBack, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** True (and a tip) when an employee has this name and telephone: an outer person may not be him. */
    public Boolean checkNamePhone(String entityId, String name, String telephone, IFormView view) {
        boolean inner = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(
            AppRemPersonExternalService.class).queryWithIsExistInnerPerson(name, telephone).getLeft();
        if (inner) {
            view.showTipNotification(String.format(msg("“%s”为组织内人员，请确认姓名或手机号是否正确。", "5"), name));
        }
        return inner;
    }

    /** Opens the batch-fill dialog on the selected rows of the operation's entry; none selected cancels. */
    public void openBatchFillPage(IFormView view, BeforeDoOperationEventArgs args, String key) {
        EntryGrid grid = view.getControl(BATCH_FILL_ENTRIES.get(key));
        if (grid.getSelectRows().length == 0) {
            view.showTipNotification(msg("请选择要批量填充的数据。", "6"));
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_batchfill");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("op_key", key);
        view.showForm(parameter);
    }

    // ---- processes ----

    /** Keeps the process texts of the employees' process records in the page cache of the view, by employee id. */
    public void saveProcessWithPageCache(IFormView view, String cacheKey, Map<Long, Object> processes) {
        Map<String, Object> cached = readProcesses(view, cacheKey);
        processes.forEach((employeeId, list) -> cached.put(String.valueOf(employeeId), processText(list)));
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(cached));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readProcesses(IFormView view, String cacheKey) {
        String text = view.getPageCache().get(cacheKey);
        Map<String, Object> map = HRStringUtils.isEmpty(text) ? null : SerializationUtils.fromJsonString(text, Map.class);
        return map == null ? new HashMap<>(16) : map;
    }

    /** The process text of an employee: from the page cache, else from the processes of other bills. */
    public String getProcessByPageCaheOrQuery(IFormView view, String cacheKey, Long employeeId, String entity) {
        Object cached = readProcesses(view, cacheKey).get(String.valueOf(employeeId));
        if (cached != null) {
            return cached.toString();
        }
        Map<Long, Object> found = processService().getOrgProcessWithEmployees(
            Collections.singletonList(employeeId), billId(view.getModel().getDataEntity(true)));
        return found.get(employeeId) == null ? null : processText(found.get(employeeId));
    }

    /** The text of an employee's process records. */
    private static String processText(Object processes) {
        return processService().getOrgProcessDetail(processService().getOrgProcessDTOs((List<?>) processes));
    }

    private static long billId(DynamicObject bill) {
        Object pk = bill.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : 0L;
    }

    /** Card entries of a bill: entry, person entry, person field, in-process field. */
    private static List<String[]> personEntries(DynamicObject bill) {
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, String[]> e : CARDS.entrySet()) {
            if (bill.containsProperty(e.getKey())) {
                list.add(new String[]{e.getKey(), e.getValue()[1], e.getValue()[2], e.getValue()[3]});
            }
        }
        return list;
    }

    /** The employees on a bill: its persons' relations and the inner persons of its cards. */
    private static Set<Long> employees(DynamicObject bill) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String[] rel : new String[][]{{"motionrentry", "empposrel"}, {"mmotionrentry", "mempposrel"}}) {
            if (bill.containsProperty(rel[0])) {
                bill.getDynamicObjectCollection(rel[0]).stream().filter(r -> r.getDynamicObject(rel[1]) != null)
                    .forEach(r -> ids.add(r.getLong(rel[1] + ".employee.id")));
            }
        }
        for (String[] e : personEntries(bill)) {
            for (DynamicObject card : bill.getDynamicObjectCollection(e[0])) {
                card.getDynamicObjectCollection(e[1]).stream().filter(r -> r.getDynamicObject(e[2]) != null)
                    .forEach(r -> ids.add(r.getLong(e[2] + ".employee.id")));
            }
        }
        ids.remove(0L);
        return ids;
    }

    /** Before a save: a new bill is saved (status A); each card person's in-process flag follows the other bills. */
    public void setProcessStatusBeforeSaveOrSubmit(DynamicObject bill, String entity) {
        String statusField = "soecadm_motionpre".equals(entity) ? "motionstatus" : "demrecstatus";
        if (HRStringUtils.isEmpty(bill.getString(statusField))) {
            bill.set(statusField, SAVED);
        }
        Map<Long, Object> processes = processService().getOrgProcessWithEmployees(employees(bill), billId(bill));
        for (String[] e : personEntries(bill)) {
            for (DynamicObject card : bill.getDynamicObjectCollection(e[0])) {
                for (DynamicObject row : card.getDynamicObjectCollection(e[1])) {
                    long employeeId = row.getDynamicObject(e[2]) == null ? 0L : row.getLong(e[2] + ".employee.id");
                    row.set(e[3], processes.get(employeeId) != null);
                }
            }
        }
    }

    /**
     * After a save or submit: the bill's employees are in its process now, and its cards are kept where the track
     * and the registration read them (the positions of a motion: its meeting cards when it goes to a meeting).
     */
    public void queryAndSaveProcessAfterSaveOrSubmit(DynamicObject bill, String entity) {
        String activity = "soecadm_motionpre".equals(entity) ? msg("动议", "7") : msg("民主推荐", "8");
        processService().saveOrgProcess(entity, billId(bill), bill.getString("billno"), activity, employees(bill));
        if ("soecadm_motionpre".equals(entity)) {
            HRBaseServiceHelper f7 = new HRBaseServiceHelper("soecadm_motmeetpjf7");
            f7.deleteByFilter(new QFilter[]{new QFilter("motionpreid", "=", billId(bill))});
            String prefix = bill.getBoolean("ismotionmeet") ? "m" : "";
            for (DynamicObject row : bill.getDynamicObjectCollection(prefix.isEmpty() ? "soecadm_motionpjcard"
                : "soecadm_motmeetpjcard")) {
                DynamicObject position = f7.generateEmptyDynamicObject();
                position.set("id", row.getPkValue());
                position.set("motionpreid", billId(bill));
                String mode = row.getString(prefix + "motiontypemode");
                position.set("motiontypemode", mode);
                String field = HRStringUtils.isEmpty(mode) ? null : prefix + PJ_FIELDS[Integer.parseInt(mode)];
                position.set("mmeetpjcardname", field == null || row.getDynamicObject(field) == null ? ""
                    : row.getString(field + ".name"));
                f7.saveOne(position);
            }
            keepCards(bill, "soecadm_motmeetpjcard", "motionid");
        } else {
            keepCards(bill, "soecadm_recrescard", "demrecpreid");
        }
    }

    /** Keeps each card row of the bill as a card of its own (same id), under the bill's id. */
    private static void keepCards(DynamicObject bill, String cardEntity, String billField) {
        HRBaseServiceHelper cards = new HRBaseServiceHelper(cardEntity);
        cards.deleteByFilter(new QFilter[]{new QFilter(billField, "=", billId(bill))});
        for (DynamicObject row : bill.getDynamicObjectCollection(cardEntity)) {
            DynamicObject card = cards.generateEmptyDynamicObject();
            copyInto(row, card);
            card.set(billField, billId(bill));
            cards.saveOne(card);
        }
    }

    // ---- motion form ----

    /** A motion opened from its view page is read only. */
    public void initViewModeForm(IFormView view) {
        view.setStatus(OperationStatus.VIEW);
        view.setVisible(false, "toolbarap", "btnadd", "addposition", "addstposition", "addjob");
    }

    /** The error of saving or submitting: only a saved motion, edited by nobody else. Empty when none. */
    public String checkModifierAndStatusWhenSaveOrSubmit(IFormView view, FormOperate operate) {
        long pk = billId(view.getModel().getDataEntity(true));
        DynamicObject stored = pk == 0L ? null : new HRBaseServiceHelper("soecadm_motionpre").loadSingle(pk);
        if (stored == null) {
            return "";
        }
        if (!SAVED.equals(stored.getString("motionstatus"))) {
            return String.format(msg("仅暂存的动议允许%s。", "9"), operate.getOperateName().getLocaleValue());
        }
        long modifier = stored.getDynamicObject("modifier") == null ? 0L : stored.getLong("modifier.id");
        long user = RequestContext.get().getCurrUserId();
        if (modifier != 0L && modifier != user && modifier != AppRemRegConstants.CREATOR_ADMIN) {
            return String.format(msg("动议正在由“%1$s”处理，不允许%2$s。", "10"), stored.getString("modifier.name"),
                operate.getOperateName().getLocaleValue());
        }
        return "";
    }

    /** Before a save: the cards' data goes into the card entries, and the saving user is its modifier. */
    public void initEntryDataBeforeSave(IFormView view) {
        collectCards(view, "cache_child_view", "soecadm_motionpjcard");
        collectCards(view, "cache_meet_child_view", "soecadm_motmeetpjcard");
        view.getModel().getDataEntity(true).set("modifier", RequestContext.get().getCurrUserId());
    }

    /** The fields a submit needs: positions (or persons of a removal motion) and the meeting's data. */
    public String mustInputCheck(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        List<String> missing = new ArrayList<>();
        if ("1".equals(bill.getString("motiontype"))) {
            DynamicObjectCollection cards = bill.getDynamicObjectCollection("soecadm_motionpjcard");
            if (cards.isEmpty()) {
                missing.add(msg("拟任岗位", "11"));
            } else if (cards.stream().anyMatch(card -> card.getDynamicObject("adminorg") == null)) {
                missing.add(msg("任免单位", "12"));
            }
        } else {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("motionrentry");
            if (rows.isEmpty()) {
                missing.add(msg("动议人员", "13"));
            } else if (rows.stream().anyMatch(r -> !"0".equals(r.getString("isremjob"))
                && r.getDynamicObject("rappointtype") == null)) {
                missing.add(msg("任免类型", "14"));
            }
        }
        if (bill.getBoolean("ismotionmeet")) {
            if (HRStringUtils.isEmpty(bill.getString("meettheme"))) {
                missing.add(msg("会议主题", "15"));
            }
            if (bill.getDate("meetstartdate") == null) {
                missing.add(msg("会议开始时间", "16"));
            }
        }
        return missing.isEmpty() ? "" : String.format(msg("请填写“%s”。", "17"), String.join("、", missing));
    }

    /** A motion is not submitted while one of its employees is in the process of another bill. */
    public String motionSubmitCheck(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        Map<Long, Object> processes = processService().getOrgProcessWithEmployees(employees(bill), billId(bill));
        if (processes.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (Long employeeId : processes.keySet()) {
            DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").loadSingle(employeeId);
            names.add(employee == null ? String.valueOf(employeeId) : employee.getString("name"));
        }
        return String.format(msg("%s正在其他任前流程中，不允许提交。", "18"), String.join("、", names));
    }

    /** The registration can be pushed to at once when every card of the motion has a candidate. */
    public boolean isNeedShowAppRemRegOption(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        boolean meet = bill.getBoolean("ismotionmeet");
        DynamicObjectCollection cards = bill.getDynamicObjectCollection(meet ? "soecadm_motmeetpjcard"
            : "soecadm_motionpjcard");
        String persons = meet ? "mmeetpsubentry" : "mpsubentry";
        return !cards.isEmpty() && cards.stream().noneMatch(card -> card.getDynamicObjectCollection(persons).isEmpty());
    }

    /** Opens the submit dialog that chooses where the motion goes next. */
    public void openMotSubcomPage(IFormView view, CloseCallBack closeCallBack, boolean showAppRemRegOption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_motsubcom");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("is_show_appremreg", showAppRemRegOption);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** The bill's authorized organizations: those of its cards. */
    public void setAuthOrgInfo(IFormView view, DynamicObject bill) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (String[] cards : new String[][]{{"soecadm_motionpjcard", "adminorg"}, {"soecadm_motmeetpjcard", "madminorg"}}) {
            bill.getDynamicObjectCollection(cards[0]).stream().filter(c -> c.getDynamicObject(cards[1]) != null)
                .forEach(c -> orgs.add(c.getLong(cards[1] + ".id")));
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("authorityentry");
        rows.clear();
        orgs.forEach(org -> rows.addNew().set("authorg", org));
    }
}
