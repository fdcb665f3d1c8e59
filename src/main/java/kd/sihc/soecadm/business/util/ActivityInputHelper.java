/*
 * Fills an input form's entry with bills still to be handled. It first collects the bill ids
 * already on the entry. It then queries the given bills that are pending (activitystatus 0),
 * newest first, and appends a row with id, fullname and fullnumber for each bill not yet present.
 */
package kd.sihc.soecadm.business.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动单据的填写页面（多条）：分录每行是一张待处理的单据
 */
public class ActivityInputHelper {

    /**
     * 把待处理（activitystatus 为 0）且分录中还没有的单据加到分录末尾，新的在前
     *
     * @param view 填写页面
     * @param entityNumber 单据标识
     * @param entryKey 分录标识
     * @param idKey 分录上记单据id的字段
     * @param billIds 单据id
     */
    public static void addBillRows(IFormView view, String entityNumber, String entryKey, String idKey,
                                   List<Long> billIds) {
        // These are the ids already on the entry, so calling again with the same ids adds no
        // duplicate rows.
        Set<Long> existIds = view.getModel().getEntryEntity(entryKey).stream()
            .map(row -> row.getLong(idKey)).collect(Collectors.toSet());
        DynamicObject[] bills = new HRBaseServiceHelper(entityNumber).query("id,fullname,fullnumber,createtime",
            new QFilter[]{new QFilter("id", "in", billIds), new QFilter("activitystatus", "=", "0")}, "createtime desc");
        for (DynamicObject bill : bills) {
            if (existIds.contains(bill.getLong("id"))) {
                continue;
            }
            // Rows are added in the query's createtime desc order, so among the new rows the
            // newest bill comes first.
            int row = view.getModel().createNewEntryRow(entryKey);
            view.getModel().setValue(idKey, bill.getLong("id"), row);
            view.getModel().setValue("fullname", bill.getString("fullname"), row);
            view.getModel().setValue("fullnumber", bill.getString("fullnumber"), row);
        }
    }
}
