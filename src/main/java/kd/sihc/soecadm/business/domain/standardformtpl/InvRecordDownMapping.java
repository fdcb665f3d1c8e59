package kd.sihc.soecadm.business.domain.standardformtpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The values of the interview record (soecadm_invrecord) that its standard forms print.
 */
public class InvRecordDownMapping {
    /** The leaders of the interview group by name, joined by "、"; empty when none. */
    public String getIntvLeaderVal(DynamicObject intvRecord) {
        DynamicObjectCollection leaders = intvRecord.getDynamicObjectCollection("invleader");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject leader : leaders) {
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(leader.getDynamicObject("fbasedataid").getString("name"));
        }
        return sb.toString();
    }
}
