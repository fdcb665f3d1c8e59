// Stand-in for the product-layer class kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl: the push-down maps of the pre-approval bills, built from the stored source bill.
package kd.sihc.soebs.business.application.impl.maprel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;

public class MapRelServiceImpl implements IMapRelService {
    private static final String[] CARD_FIELDS = {"motiontypemode", "adminorg", "company", "position", "stposition",
        "job", "cadrecategory"};

    @Override
    public ResponseDTO<MapRelHandleResVal> getMappingObjList(String mapNum, String billNo) {
        MapNumEnum map = MapNumEnum.of(mapNum);
        List<DynamicObject> found = Query.load(map.getSource(), new QFilter[] {new QFilter("billno", "=", billNo)},
            null);
        if (found.isEmpty()) {
            return new ResponseDTO<>(false, "No bill " + billNo + " of " + map.getSource(), null);
        }
        DynamicObject src = found.get(0);
        List<DynamicObject> targets = new ArrayList<>();
        switch (map) {
            case APP_MOT_DEM_MAP:
                targets.add(demRecPre(src));
                break;
            case APP_MOT_APPREM_MAP:
                motionCandidates(src, targets);
                break;
            case REM_MOT_APPREM_MAP:
                removals(src, targets);
                break;
            case APPT_MAP:
            case REM_MAP:
                postMaps(src, map, targets);
                break;
            default:
                recommended(src, targets);
                break;
        }
        MapRelHandleResVal val = new MapRelHandleResVal();
        val.getTgtFormObjPairList().add(Pair.of(map.getTarget(), targets));
        return new ResponseDTO<>(true, null, val);
    }

    /** The motion's cards: the meeting cards when the motion went to a meeting, else the position cards. */
    private static String[] cards(DynamicObject motion) {
        return motion.getBoolean("ismotionmeet") ? new String[] {"soecadm_motmeetpjcard", "m", "mmeetpsubentry",
            "mappremperson"} : new String[] {"soecadm_motionpjcard", "", "mpsubentry", "appremperson"};
    }

    /** One mapping record per post a registration appoints to (APPT_MAP) or removes from (REM_MAP, removed rows). */
    private static void postMaps(DynamicObject reg, MapNumEnum map, List<DynamicObject> targets) {
        String p = map == MapNumEnum.APPT_MAP ? "a" : "r";
        for (DynamicObject row : reg.getDynamicObjectCollection(p + "entryentity")) {
            if ("r".equals(p) && !"1".equals(row.getString("isremjob"))) {
                continue;
            }
            DynamicObject rel = Store.newObject(map.getTarget());
            rel.set("appremreg", reg.getPkValue());
            rel.set("mapnum", map.getCode());
            for (String f : new String[] {"company", "org", "position", "stposition", "job", "cadrecategory"}) {
                rel.set(f, row.get(p + f));
            }
            targets.add(rel);
        }
    }

    private static DynamicObject demRecPre(DynamicObject motion) {
        DynamicObject bill = Store.newObject("soecadm_demrecpre");
        bill.set("billno", "TJ" + motion.getString("billno"));
        bill.set("motionid", motion.getPkValue());
        bill.set("motionbillno", motion.getString("billno"));
        bill.set("motionmethod", motion.getString("motionmethod"));
        bill.set("demrecstatus", "A");
        for (DynamicObject auth : motion.getDynamicObjectCollection("authorityentry")) {
            bill.getDynamicObjectCollection("authorityentry").addNew().set("authorg", auth.get("authorg"));
        }
        String[] c = cards(motion);
        for (DynamicObject card : motion.getDynamicObjectCollection(c[0])) {
            DynamicObject res = bill.getDynamicObjectCollection("soecadm_recrescard").addNew();
            for (String f : CARD_FIELDS) {
                res.set("r" + f, card.get(c[1] + f));
            }
            res.set("motmeetpj", card.getPkValue());
            for (DynamicObject per : card.getDynamicObjectCollection(c[2])) {
                res.getDynamicObjectCollection("rrecsubentry").addNew().set("rappremperson", per.get(c[3]));
            }
        }
        return bill;
    }

    private static DynamicObject registration(Object person, Object motionId, Object position, String billNo,
        String appRemType) {
        DynamicObject reg = Store.newObject("soecadm_appremreg");
        reg.set("billno", billNo);
        reg.set("appremtype", appRemType);
        reg.set("appremper", person);
        DynamicObject per = reg.getDynamicObject("appremper");
        reg.set("employee", per == null ? null : per.get("employee"));
        reg.set("motionpre", motionId);
        reg.set("motpreposition", position);
        reg.set("appremstatus", "A");
        reg.set("billsource", "1");
        return reg;
    }

    private static void motionCandidates(DynamicObject motion, List<DynamicObject> targets) {
        String[] c = cards(motion);
        for (DynamicObject card : motion.getDynamicObjectCollection(c[0])) {
            for (DynamicObject per : card.getDynamicObjectCollection(c[2])) {
                targets.add(registration(per.get(c[3]), motion.getPkValue(), card.getPkValue(),
                    motion.getString("billno") + "-" + (targets.size() + 1), "1"));
            }
        }
    }

    private static void removals(DynamicObject motion, List<DynamicObject> targets) {
        boolean meet = motion.getBoolean("ismotionmeet");
        for (DynamicObject row : motion.getDynamicObjectCollection(meet ? "mmotionrentry" : "motionrentry")) {
            DynamicObject rel = row.getDynamicObject(meet ? "mempposrel" : "empposrel");
            if (rel == null || "0".equals(row.getString(meet ? "misremjob" : "isremjob"))) {
                continue;
            }
            List<DynamicObject> persons = Query.load("soecs_appremperson",
                new QFilter[] {new QFilter("employee", "=", rel.get("employee_id"))}, null);
            DynamicObject reg = registration(persons.isEmpty() ? null : persons.get(0), motion.getPkValue(), null,
                motion.getString("billno") + "-" + (targets.size() + 1), "2");
            // the removed employee is the row's, whether or not he is an appointment person yet
            reg.set("employee", rel.get("employee"));
            targets.add(reg);
        }
    }

    private static void recommended(DynamicObject demRec, List<DynamicObject> targets) {
        for (DynamicObject card : demRec.getDynamicObjectCollection("soecadm_recrescard")) {
            for (DynamicObject per : card.getDynamicObjectCollection("rrecsubentry")) {
                if (!"0".equals(per.getString("conclusion"))) {
                    targets.add(registration(per.get("rappremperson"), demRec.get("motionid"), card.get("motmeetpj"),
                        demRec.getString("billno") + "-" + (targets.size() + 1), "1"));
                }
            }
        }
    }
}
