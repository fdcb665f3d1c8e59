/*
 * Splits a person's position entry rows by the appremtype code of each row's appointment type.
 * Rows with "1" go to the appointment list and rows with "2" go to the removal list, both through
 * one private filter that builds a new collection.
 */
package kd.sihc.soecadm.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 事务性业务事件单据应用服务
 */
public class ActivityBillApplicationService {

    /**
     * 拟任职分录：任免类型为任命（appremtype 1）的人员任职行
     */
    public DynamicObjectCollection getAppEntryEntity(DynamicObjectCollection perPositionEntity) {
        return filterByAppremType(perPositionEntity, "1");
    }

    /**
     * 拟免职分录：任免类型为免职（appremtype 2）的人员任职行
     */
    public DynamicObjectCollection getRemEntryEntity(DynamicObjectCollection perPositionEntity) {
        return filterByAppremType(perPositionEntity, "2");
    }

    private DynamicObjectCollection filterByAppremType(DynamicObjectCollection perPositionEntity, String appremType) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // A null entry gives an empty collection rather than null, so callers can iterate the
        // result directly.
        if (perPositionEntity == null) {
            return rows;
        }
        for (DynamicObject row : perPositionEntity) {
            // Rows without an appointment type are left out of both lists, as are rows with any
            // other code such as "3".
            DynamicObject appointType = row.getDynamicObject("appointtype");
            if (appointType != null && HRStringUtils.equals(appointType.getString("appremtype"), appremType)) {
                rows.add(row);
            }
        }
        return rows;
    }
}
