/*
 * Manages three kinds of child card views on a pre-form: meeting, talk and result cards. Each kind
 * is tracked in the page cache as a map from card page id to flex panel key, read through
 * MotionPreService.getCardCache. Cards of one position are paired by the panel key after its first
 * letter, so meeting "m12", talk "t12" and result "r12" belong together. Choosing a recommendation
 * type copies result cards into missing meeting or talk cards. Dropping a type, or deleting a
 * person from a card, prunes the result cards so they keep only persons still on a paired card.
 * Before a save, every card's data is collected back into its entry.
 */
package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * The recommendation pre-form: its meeting, talk and result cards and the persons they share.
 */
public class DemRecPreService {
    /**
     * Page cache keys of the meeting, talk and result card maps, in that order.
     */
    private static final String MEET_CACHE = "cache_decrecm_child_view";
    private static final String TALK_CACHE = "cache_decrect_child_view";
    private static final String RES_CACHE = "cache_decrecr_child_view";

    /**
     * Suffixes copied by addPer from a result card ("r" + suffix) to the new card (prefix +
     * suffix).
     */
    private static final String[] CARD_FIELDS = {"motiontypemode", "adminorg", "company", "position", "stposition",
        "job", "cadrecategory"};

    private static MotionPreService motionPreService() {
        return ServiceFactory.getService(MotionPreService.class);
    }

    /** Closes the cards kept under the cache key. */
    public void deleteChildCard(IFormView view, String panelKey, String cacheKey) {
        motionPreService().closeCards(view, cacheKey);
    }

    /** "0" meeting only, "1" talk only, "2" both, "" neither. */
    public String getDemRecType(IFormView view) {
        // Both checkbox values are unboxed, so each must hold a Boolean.
        boolean meet = (boolean) view.getModel().getValue("demrectypemeet");
        boolean talk = (boolean) view.getModel().getValue("demrectypetalk");
        // Meeting checked with talk unchecked gives "0"; both unchecked give "".
        return meet && talk ? "2" : meet ? "0" : talk ? "1" : "";
    }

    /**
     * A recommendation type was chosen: a card of that type ("m" meeting, "t" talk) is made for each result card
     * that has none, with the result card's position and persons.
     */
    public void addPer(IFormView view, String formId, String cacheKey, String prefix) {
        // The cards of the chosen type already open, used to skip result cards that are already
        // paired.
        Map<String, String> cards = MotionPreService.getCardCache(view.getPageCache(), cacheKey);
        String panelKey = prefix + "flexpanelap";
        for (Map.Entry<String, String> res : MotionPreService.getCardCache(view.getPageCache(), RES_CACHE).entrySet()) {
            IFormView resView = view.getView(res.getKey());
            // Result card "r12" is skipped when prefix "m" and the meeting map already holds
            // "m12", or when its view is no longer open.
            if (resView == null || cards.containsValue(prefix + res.getValue().substring(1))) {
                continue;
            }
            DynamicObject resCard = resView.getModel().getDataEntity(true);
            // formId names both the pre-form entry that gets the new row and the card form opened
            // for it.
            DynamicObject row = view.getModel().getDataEntity(true).getDynamicObjectCollection(formId).addNew();
            // With prefix "t", tposition takes rposition, tjob takes rjob, and so on.
            for (String f : CARD_FIELDS) {
                row.set(prefix + f, resCard.get("r" + f));
            }
            DynamicObjectCollection persons = row.getDynamicObjectCollection(prefix + "recsubentry");
            // Each person row carries its process flag along with the person.
            for (DynamicObject per : resCard.getDynamicObjectCollection("rrecsubentry")) {
                DynamicObject p = persons.addNew();
                p.set(prefix + "appremperson", per.get("rappremperson"));
                p.set(prefix + "isprocess", per.get("risprocess"));
            }
            motionPreService().openCard(view, row, panelKey, formId, cacheKey);
        }
    }

    /**
     * A recommendation type was dropped: its cards and rows go, and the result cards keep only the persons still on
     * a card of a chosen type.
     */
    public void deletePersonsWhenUnselectDemRecType(IFormView view, String demRecType) {
        // Only "0" and "2" keep meeting cards, so any other type, including "", closes them and
        // clears their entry.
        if (!"0".equals(demRecType) && !"2".equals(demRecType)) {
            motionPreService().closeCards(view, MEET_CACHE);
            view.getModel().deleteEntryData("soecadm_meetrecpjcard");
        }
        if (!"1".equals(demRecType) && !"2".equals(demRecType)) {
            motionPreService().closeCards(view, TALK_CACHE);
            view.getModel().deleteEntryData("soecadm_talkrecpjcard");
        }
        // With no type left, both card kinds are gone and the result cards are left as they are.
        if (demRecType.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> res : MotionPreService.getCardCache(view.getPageCache(), RES_CACHE).entrySet()) {
            IFormView resView = view.getView(res.getKey());
            if (resView == null) {
                continue;
            }
            // The union of persons on the meeting and talk cards paired with this result card.
            Set<Long> kept = new LinkedHashSet<>();
            kept.addAll(persons(view, MEET_CACHE, "m" + res.getValue().substring(1), "mrecsubentry", "mappremperson"));
            kept.addAll(persons(view, TALK_CACHE, "t" + res.getValue().substring(1), "trecsubentry", "tappremperson"));
            removePersons(resView, kept);
        }
    }

    private static Set<Long> persons(IFormView view, String cacheKey, String flexKey, String entryKey, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : MotionPreService.getCardCache(view.getPageCache(), cacheKey).entrySet()) {
            // Only the card whose panel key matches is read; a closed view is skipped.
            IFormView card = e.getValue().equals(flexKey) ? view.getView(e.getKey()) : null;
            if (card != null) {
                card.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).stream()
                    .filter(r -> r.getDynamicObject(field) != null).forEach(r -> ids.add(r.getLong(field + ".id")));
            }
        }
        return ids;
    }

    private static void removePersons(IFormView resView, Set<Long> kept) {
        DynamicObjectCollection rows = resView.getModel().getDataEntity(true).getDynamicObjectCollection("rrecsubentry");
        // Indexes are gathered first and deleted in one call, so deleting does not shift the
        // indexes still to be checked.
        List<Integer> gone = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (!kept.contains(rows.get(i).getLong("rappremperson.id"))) {
                gone.add(i);
            }
        }
        resView.getModel().deleteEntryRows("rrecsubentry", gone.stream().mapToInt(Integer::intValue).toArray());
        // Refreshes the result card grid after the rows are deleted.
        resView.updateView("rrecsubentry");
    }

    /**
     * A person was deleted from a meeting or talk card: he leaves the result card of that position, unless the card
     * of the other chosen type still has him.
     */
    public void deleteDemRecPerson(IFormView cardView, Long appRemPersonId, String demRecType, String cacheKey) {
        IFormView parent = cardView.getParentView();
        // The deleted person's card panel key; a card missing from the cache changes nothing.
        String flexKey = MotionPreService.getCardCache(parent.getPageCache(), cacheKey).get(cardView.getPageId());
        if (flexKey == null) {
            return;
        }
        boolean meet = MEET_CACHE.equals(cacheKey);
        // With both types chosen, a person still on the other type's paired card stays on the
        // result card. For example, deleting person 7 from "m12" while "t12" lists 7 returns here.
        if ("2".equals(demRecType) && (meet
            ? persons(parent, TALK_CACHE, "t" + flexKey.substring(1), "trecsubentry", "tappremperson")
            : persons(parent, MEET_CACHE, "m" + flexKey.substring(1), "mrecsubentry", "mappremperson"))
            .contains(appRemPersonId)) {
            return;
        }
        // MotionPreService finds the result card page paired with this panel key under the "r"
        // prefix.
        String resPageId = motionPreService().getDemRecPageId(parent.getPageCache(), RES_CACHE, flexKey, "r");
        IFormView resView = resPageId == null ? null : parent.getView(resPageId);
        if (resView != null) {
            // Keeping every current person except the deleted one removes only that person's rows.
            Set<Long> kept = new LinkedHashSet<>();
            resView.getModel().getDataEntity(true).getDynamicObjectCollection("rrecsubentry")
                .forEach(r -> kept.add(r.getLong("rappremperson.id")));
            kept.remove(appRemPersonId);
            removePersons(resView, kept);
        }
    }

    /** Before a save: the cards' data goes into the card entries. */
    public void initEntryDataBeforeSave(IFormView view) {
        // Meeting, talk and result cards are written into their three card entries.
        motionPreService().collectCards(view, MEET_CACHE, "soecadm_meetrecpjcard");
        motionPreService().collectCards(view, TALK_CACHE, "soecadm_talkrecpjcard");
        motionPreService().collectCards(view, RES_CACHE, "soecadm_recrescard");
    }
}
