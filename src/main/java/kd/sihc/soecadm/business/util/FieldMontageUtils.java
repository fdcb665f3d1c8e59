package kd.sihc.soecadm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Joins names of the rows of an entry into one text for list columns.
 */
public class FieldMontageUtils {
    private static final String[] PJ_FIELDS = {"stposition", "position", "job", "cadrecategory"};

    /** The names of a basedata field over the rows, joined by the separator. */
    public static String getObjsNames(DynamicObjectCollection rows, String field, String separator) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : rows) {
            String name = row.getDynamicObject(field) == null ? null : row.getString(field + ".name");
            if (HRStringUtils.isNotEmpty(name)) {
                names.add(name);
            }
        }
        return String.join(separator, names);
    }

    /**
     * For each card row (its fields under the prefix): the admin organization and the position, standard position,
     * job or cadre category its motiontypemode names, as "org：pj", joined by "，".
     */
    public static String getAdminOrgNamesAndPJNames(DynamicObjectCollection rows, String prefix) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : rows) {
            String mode = row.getString(prefix + "motiontypemode");
            String pjField = HRStringUtils.isEmpty(mode) || !mode.matches("[0-3]") ? null
                : prefix + PJ_FIELDS[Integer.parseInt(mode)];
            String pj = pjField == null || row.getDynamicObject(pjField) == null ? "" : row.getString(pjField + ".name");
            String org = row.getDynamicObject(prefix + "adminorg") == null ? ""
                : row.getString(prefix + "adminorg.name");
            texts.add(HRStringUtils.isEmpty(org) ? pj : org + "：" + pj);
        }
        return String.join("，", texts);
    }
}
