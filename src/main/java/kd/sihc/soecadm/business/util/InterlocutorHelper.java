/*
 * Copies interlocutor data from an input form onto a bill. It sets the two header fields, then
 * rebuilds the internal interlocutor entry row by row.
 */
package kd.sihc.soecadm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 谈话人信息：谈话人类别、内部谈话人分录、拼接的谈话人姓名
 */
public class InterlocutorHelper {

    /**
     * 把输入页面的谈话人信息写到单据上，单据原有的内部谈话人分录被替换
     *
     * @param target 单据
     * @param source 输入页面数据
     */
    public static void setInterlocutorValue(DynamicObject target, DynamicObject source) {
        target.set("percategory", source.get("percategory"));
        target.set("jconvoperson", source.get("jconvoperson"));
        DynamicObjectCollection targetEntry = target.getDynamicObjectCollection("convopersonentry");
        // The entry is cleared first, so the bill ends up with exactly the source rows. Only
        // inconvoperson and empposorgrel are copied into each new row.
        targetEntry.clear();
        for (DynamicObject row : source.getDynamicObjectCollection("convopersonentry")) {
            DynamicObject newRow = targetEntry.addNew();
            newRow.set("inconvoperson", row.get("inconvoperson"));
            newRow.set("empposorgrel", row.get("empposorgrel"));
        }
    }
}
