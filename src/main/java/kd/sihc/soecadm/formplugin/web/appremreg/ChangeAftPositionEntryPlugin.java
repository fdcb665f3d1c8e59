/*
 * Fills the centryentity grid of post positions after appointment or removal when the bill is
 * submitted, and shows or hides its post columns by post pattern. On "presubmit",
 * setFlexChangeInfo builds a working list from the appointment and removal records or from copies
 * of the proposed-removal records. For types "0" and "1" it adds the appointment rows that have a
 * company. It then writes the list into centryentity as fresh rows. The column-visibility helper
 * runs before data binding and again after each write.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * @Description: 任免审批单 任免后岗位变更及绩效考核
 */
public class ChangeAftPositionEntryPlugin extends AbstractFormPlugin implements AppRemRegConstants {
    /**
     * These are the target fields of centryentity, in the same order as the values in each addRow
     * call; the two lists must stay aligned.
     */
    private static final String[] field = {"ccompany", "corg", "cpostpattern", "cposition", "cstposition", "cjob", "cpostype", "iscmainpost"};
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 按岗位体系动态显示岗位字段
        CEntryEntityVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        //提交时生成任免后岗位变更及绩效考核
        if (HRStringUtils.equals("presubmit", operateKey)) {
            setFlexChangeInfo();
        }
    }
    
    /**
     * Rows taken by appremtype: "0" gives rentryentity rows plus aentryentity rows, "1" gives
     * ientryentity copies plus aentryentity rows, "2" gives rentryentity rows only, and any other
     * value gives ientryentity copies only.
     */
    private void setFlexChangeInfo(){
        DynamicObject billObj = getModel().getDataEntity(true);
        // 任免记录
        DynamicObjectCollection dEntryEntity = billObj.getDynamicObjectCollection("rentryentity");
        // 拟免职记录
        DynamicObjectCollection iEntryEntity = billObj.getDynamicObjectCollection("ientryentity");
        DynamicObjectCollection takeEntryCollection = new DynamicObjectCollection();
        String appRemType = (String)this.getView().getModel().getValue("appremtype");
        if ("0".equals(appRemType) || "2".equals(appRemType)){
            //任免类型为0或2时，获取任免记录中“是否兼职”不为1的记录
            for (DynamicObject dynamicObject : dEntryEntity) {
                // Rows whose isremjob is "1" are left out; the kept rows are the bill's own
                // objects, not copies, which matters for the flag changes below.
                if(!HRStringUtils.equals("1",dynamicObject.getString("isremjob"))){
                    takeEntryCollection.add(dynamicObject);
                }
            }
        }else {
            //其他任免类型时，获取拟免职记录
            for (DynamicObject iEntry : iEntryEntity) {
                // Each removal row is copied into a new object of the rentryentity type, mapping
                // i-prefixed fields to r-prefixed names, so the write loop can read every row by
                // the same keys.
                DynamicObject dynamicObject = new DynamicObject(dEntryEntity.getDynamicObjectType());
                dynamicObject.set("rcompany", iEntry.get("icompany"));
                dynamicObject.set("rorg", iEntry.get("iorg"));
                dynamicObject.set("rposition", iEntry.get("iposition"));
                dynamicObject.set("rstposition", iEntry.get("istposition"));
                dynamicObject.set("rjob", iEntry.get("ijob"));
                dynamicObject.set("rpostype", iEntry.get("ipostype"));
                dynamicObject.set("isrmainpost", iEntry.get("isimainpost"));
                dynamicObject.set("rpostpattern", iEntry.get("ipostpattern"));
                takeEntryCollection.add(dynamicObject);
            }
        }
        List<DynamicObject> changedDyn = Lists.newArrayListWithCapacity(16);
        //任免类型为0或1时，将任职记录中有公司的记录赋值给任免后岗位信息及绩效考核
        if("0".equals(appRemType) || "1".equals(appRemType)){
            DynamicObjectCollection aEntryEntity = billObj.getDynamicObjectCollection("aentryentity");
            // Rows without acompany are skipped entirely.
            for (int index = 0 ; index < aEntryEntity.size() ; index++) {
                DynamicObject dynamicObject = new DynamicObject(dEntryEntity.getDynamicObjectType());
                if(((DynamicObject)aEntryEntity.get(index)).get("acompany") != null){
                    dynamicObject.set("rcompany", ((DynamicObject)aEntryEntity.get(index)).get("acompany"));
                    dynamicObject.set("rorg", ((DynamicObject)aEntryEntity.get(index)).get("aorg"));
                    dynamicObject.set("rposition", ((DynamicObject)aEntryEntity.get(index)).get("aposition"));
                    dynamicObject.set("rstposition", ((DynamicObject)aEntryEntity.get(index)).get("astposition"));
                    dynamicObject.set("rjob", ((DynamicObject)aEntryEntity.get(index)).get("ajob"));
                    dynamicObject.set("rpostype", ((DynamicObject)aEntryEntity.get(index)).get("apostype"));
                    dynamicObject.set("isrmainpost", ((DynamicObject)aEntryEntity.get(index)).get("isamainpost"));
                    dynamicObject.set("rappointtype", ((DynamicObject)aEntryEntity.get(index)).get("aappointtype"));
                    dynamicObject.set("rapptreasongroup", ((DynamicObject)aEntryEntity.get(index)).get("aapptreasongroup"));
                
                    // The post pattern comes from the bill header's apostpattern, not from the
                    // row.
                    dynamicObject.set("rpostpattern", this.getModel().getDataEntity().get("apostpattern"));
                    // 如果要更换主任职,先将原来的主任职置为否，然后添加主任职
                    String isMainPost = (String)((DynamicObject)aEntryEntity.get(index)).get("isamainpost");
                    // A new main post clears earlier main flags (types 0 and 1). The rows it
                    // changes are kept so the flags can be restored after the write.
                    if(HRStringUtils.equals("1", isMainPost)){
                        // The matching rows are collected before their flags are cleared, since
                        // after the clearing the same filter would find none.
                        changedDyn.addAll(takeEntryCollection.stream().filter(dyn -> HRStringUtils.equals("1", dyn.getString("isrmainpost"))).collect(Collectors.toList()));
                        takeEntryCollection.stream().filter(dyn -> HRStringUtils.equals("1", dyn.getString("isrmainpost"))).forEach(dyn -> dyn.set("isrmainpost", "0"));
                    }
                    // Example: with one earlier row flagged "1" and a new main post, the earlier
                    // row is written as "0" and the new row as "1".
                    takeEntryCollection.add(dynamicObject);
                }
            }
        }
        // 没有数据时，隐藏岗位变更面板
        if (takeEntryCollection.isEmpty()){
            getView().setVisible(Boolean.FALSE, "changepositionflex");
            return;
        }
        // Existing rows are deleted first, so each submit rebuilds the grid instead of appending
        // to it.
        getView().getModel().deleteEntryData("centryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The rows are created as one batch through the TableValueSetter, between beginInit and
        // endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String name : field) {
            vs.addField(name, new Object[0]);
        }

        for(int index = 0;index < takeEntryCollection.size();++index) {
            // Base-data fields are passed as ids ("rcompany.id" and so on), while the post pattern
            // and the main-post flag are passed as plain values.
            vs.addRow(new Object[]{
                    takeEntryCollection.get(index).get("rcompany.id"),
                    takeEntryCollection.get(index).get("rorg.id"),
                    takeEntryCollection.get(index).get("rpostpattern"),
                    takeEntryCollection.get(index).get("rposition.id"),
                    takeEntryCollection.get(index).get("rstposition.id"),
                    takeEntryCollection.get(index).get("rjob.id"),
                    takeEntryCollection.get(index).get("rpostype.id"),
                    takeEntryCollection.get(index).getString("isrmainpost")});
        }
        model.batchCreateNewEntryRow("centryentity", vs);
        model.endInit();
        getView().updateView("centryentity");
        // 按岗位体系动态显示岗位字段
        CEntryEntityVisible();
        getView().updateView("centryentity");
        // Setting the flags back to "1" after the grid is written undoes the earlier clearing on
        // the collected rows. For type "0" these are the bill's own rentryentity rows, so they
        // keep their original flag while centryentity shows the cleared one.
        for (DynamicObject dynamicObject : changedDyn) {
            dynamicObject.set("isrmainpost", "1");
        }
    }
    /**
     * Visibility is set per column, not per row: all three post columns are hidden, then each row
     * reveals one, so the result is the union over rows. Pattern "0" shows cstposition, "1" shows
     * cposition, and any other value, including null, shows cjob; an empty grid leaves all three
     * hidden.
     */
    private void CEntryEntityVisible() {
        DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("centryentity");
        this.getView().setVisible(Boolean.FALSE, new String[]{"cposition", "cstposition", "cjob"});

        for(DynamicObject entry : iEntryEntity) {
            String postPattern = entry.getString("cpostpattern");
            if ("0".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"cstposition"});
            } else if ("1".equals(postPattern)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"cposition"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"cjob"});
            }
        }

    }
}
