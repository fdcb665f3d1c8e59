/*
 * Gives list plugins two default hooks: fixColumn pins the "fullname" and "headsculpture" columns,
 * and calcSlaColumn fills the display text of the "sla" column for each row. The text is computed
 * from the current time and the row's "endtime" by DateUtils.getDateDiffStr.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.DateUtils;

/**
 * 列表页需要特殊处理的动态列公共接口
 * 1. 特殊动态列计算 2:动态列固定
 */
public interface DynamicCalcColumn {
    // sla动态列字段名
    String SLA_DYNAMIC_COLUMN_NAME = "sla";

    /**
     * 列表固定列
     */
    default void fixColumn(BeforeCreateListColumnsArgs args) {
        // Pins every column whose list field key equals either name; other columns are left as
        // they are.
        args.getListColumns().stream().filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullname") ||
                        HRStringUtils.equals(column.getListFieldKey(), "headsculpture"))
                .forEach(column -> column.setFixed(true));
    }

    /**
     * 为sla动态列计算值并赋值
     */
    default void calcSlaColumn(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();

        // Rows whose data lacks "activitystatus" are left alone, so lists without that property
        // are unaffected.
        boolean containActivityStatusProp = rowData.containsProperty("activitystatus");
        if (!containActivityStatusProp) {
            return;
        }
        // 活动状态
        String activityStatus = rowData.getString("activitystatus");
        // 活动状态为1或2时不计算
        if ("1".equals(activityStatus) || "2".equals(activityStatus)) {
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldName = columnDesc.getFieldKey();
        // Only the "sla" column gets a computed value; other columns keep their normal display.
        if(SLA_DYNAMIC_COLUMN_NAME.equals(fieldName)){
            // 计算时差
            Date nowTime = new Date();
            Date endTime = rowData.getDate("endtime");
            // When "endtime" is null the cell keeps its default formatting.
            Optional.ofNullable(endTime).ifPresent(time -> {
                // 赋值动态列
                e.setFormatValue(DateUtils.getDateDiffStr(nowTime,time));
            });
        }
    }

}
