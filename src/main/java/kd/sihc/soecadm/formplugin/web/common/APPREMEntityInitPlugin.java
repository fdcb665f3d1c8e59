/*
 * Rebuilds two display entries from the bill's "perpositionentity" rows and sets which fields show
 * and which are required. On bind, innitEntry asks ActivityBillApplicationService to split the
 * source rows into app rows and rem rows. App rows fill "aentryentity" one row at a time, and rem
 * rows fill "rentryentity" in a single batch. Each side shows its position, standard position and
 * job columns according to the postpattern values present, and its panel is hidden when that side
 * has no rows. setVisble then makes "appremmethod" required whenever it has a value; when that
 * value is "0", it hides each aentryentity column whose first row is empty.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.enums.PostPatterEnum;
import kd.sihc.soecadm.business.application.service.activity.ActivityBillApplicationService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.PropUtils;

/**
 * 任免申请单-实体
 */
public class APPREMEntityInitPlugin extends HRCoreBaseBillEdit {
    @Override
    public void afterLoadData(EventObject eventObject){
        // Here setVisble runs on the freshly loaded model, before afterBindData rebuilds the
        // entries.
        super.afterLoadData(eventObject);
        setVisble();
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // innitEntry must run before setVisble, because setVisble reads the first row of
        // aentryentity, and that row exists only after the rebuild.
        innitEntry();
        setVisble();
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "save" operation key refreshes the whole view; every other operation leaves the
        // view as it is.
        if(HRStringUtils.equals(operateKey,"save")){
            getView().updateView();
        }
    }
    @ExcludeGeneratedReport
    public void innitEntry(){
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("perpositionentity");
        ActivityBillApplicationService activityBillApplicationService = ServiceFactory.getService(ActivityBillApplicationService.class);
        // Both collections come from the same source entry, so one source row may end up in the
        // app list, the rem list, or neither, as the service decides.
        DynamicObjectCollection appEntryEntity = activityBillApplicationService.getAppEntryEntity(entryentity);
        DynamicObjectCollection remEntryEntity = activityBillApplicationService.getRemEntryEntity(entryentity);
        // The target entry is cleared before rows are appended, so binding again does not leave
        // duplicate rows from an earlier pass.
        this.getModel().deleteEntryData("aentryentity");
        // Each flag starts false and only turns true, so a column shows if at least one row uses
        // its pattern. For example, rows with POSITION and JOB show aposition and ajob but hide
        // astposition.
        boolean aPositionTag = false;
        boolean aStdPositionTag = false;
        boolean aJobTag = false;
        for (DynamicObject entry : appEntryEntity) {
            // createNewEntryRow returns the new row's index, and every setValue below writes into
            // that index.
            int rowNum = this.getModel().createNewEntryRow("aentryentity");
            //实体id
            this.getModel().setValue("aentityid", entry.getPkValue(), rowNum);
            //公司
            this.getModel().setValue("acompany", entry.get("company"), rowNum);
            //行政组织
            this.getModel().setValue("aorg", entry.get("adminorg"), rowNum);
            //岗位
            this.getModel().setValue("aposition", entry.get("position"), rowNum);
            //标准岗位
            this.getModel().setValue("astposition", entry.get("stposition"), rowNum);
            //职务
            this.getModel().setValue("ajob", entry.get("job"), rowNum);
            //职务级别
            this.getModel().setValue("ajoblevel", entry.get("joblevel"), rowNum);
            //职务层级
            this.getModel().setValue("ajobgrade", entry.get("jobgrade"), rowNum);
            //编制类别
            this.getModel().setValue("apostype", entry.get("postype"), rowNum);
            //是否主任职
            this.getModel().setValue("isamainpost", entry.get("ismainpost"), rowNum);
            //任职类型
            this.getModel().setValue("aappointtype", entry.get("appointtype"), rowNum);
            //任免理由
            this.getModel().setValue("aapptreasongroup", entry.get("apptreasongroup"), rowNum);
            //拟任用干部类别
            this.getModel().setValue("acadrecategory", entry.get("cadrecategory"), rowNum);
            //按任职方式控制岗位、标准岗位、职务的显示
            String postpattern = entry.getString("postpattern");
            // A postpattern that is null or matches none of the three enum numbers sets no flag,
            // so that row does not reveal any of the three columns.
            if(HRStringUtils.equals(postpattern,PostPatterEnum.POSITION.getNumber())){
                aPositionTag=true;
            }else if(HRStringUtils.equals(postpattern,PostPatterEnum.JOB.getNumber())){
                aJobTag=true;
            }else if(HRStringUtils.equals(postpattern,PostPatterEnum.STDPOSITION.getNumber())){
                aStdPositionTag=true;
            }
        }
        // Visibility is applied once, after the loop, from the combined flags of all app rows.
        // With no app rows, all three columns are hidden.
        this.getView().setVisible(aPositionTag,new String[]{"aposition"});
        this.getView().setVisible(aJobTag,new String[]{"ajob"});
        this.getView().setVisible(aStdPositionTag,new String[]{"astposition"});

        boolean positionTag = false;
        boolean stdPositionTag = false;
        boolean jobTag = false;
        // The rem entry is cleared here as well, so the batch insert at the end replaces its rows
        // instead of adding to them.
        this.getModel().deleteEntryData("rentryentity");
        //使用TableValueSetter批量赋值
        TableValueSetter remEntrySetter = new TableValueSetter();
        // Referenced fields are read as long ids through the path PropUtils.getIdDot builds, while
        // ismainpost is read as a string. Every addField call in one iteration adds a value for
        // the same row.
        for (DynamicObject entry : remEntryEntity) {
            //公司	rcompany
            remEntrySetter.
                    addField("rcompany", new Object[]{entry.getLong(PropUtils.getIdDot("company"))}).
                    //行政组织	rorg
            addField("rorg", new Object[]{entry.getLong(PropUtils.getIdDot("adminorg"))}).
                    //岗位	rposition
            addField("rposition", new Object[]{entry.getLong(PropUtils.getIdDot("position"))}).
                    //标准岗位	rstposition
            addField("rstposition", new Object[]{entry.getLong(PropUtils.getIdDot("stposition"))}).
                    //职务	rjob
            addField("rjob", new Object[]{entry.getLong(PropUtils.getIdDot("job"))}).
                    //职务级别	rjoblevel
            addField("rjoblevel", new Object[]{entry.getLong(PropUtils.getIdDot("joblevel"))}).
                    //职务层级	rjobgrade
            addField("rjobgrade", new Object[]{entry.getLong(PropUtils.getIdDot("jobgrade"))}).
                    //编制类别	rpostype
            addField("rpostype", new Object[]{entry.getLong(PropUtils.getIdDot("postype"))}).
                    //是否主任职	isrmainpost
            addField("isrmainpost", new Object[]{entry.getString("ismainpost")}).
                    //任职类型	rappointtype
            addField("rappointtype", new Object[]{entry.getLong(PropUtils.getIdDot("appointtype"))}).
                    //免职理由	rapptreasongroup
            addField("rapptreasongroup", new Object[]{entry.getLong(PropUtils.getIdDot("apptreasongroup"))});

            // This uses the same pattern flag rule as the app side, applied to the rposition, rjob
            // and rstposition columns.
            String postpattern = entry.getString("postpattern");
            if(HRStringUtils.equals(postpattern,PostPatterEnum.POSITION.getNumber())){
                positionTag=true;
            }else if(HRStringUtils.equals(postpattern,PostPatterEnum.JOB.getNumber())){
                jobTag=true;
            }else if(HRStringUtils.equals(postpattern,PostPatterEnum.STDPOSITION.getNumber())){
                stdPositionTag=true;
            }
        }
        this.getView().setVisible(positionTag,new String[]{"rposition"});
        this.getView().setVisible(jobTag,new String[]{"rjob"});
        this.getView().setVisible(stdPositionTag,new String[]{"rstposition"});

        // An empty app list hides the whole "propositionflex" panel. Its three pattern columns are
        // already hidden, since no flag was set.
        if(appEntryEntity.size()==0 ){
            this.getView().setVisible(Boolean.FALSE,new String[]{"propositionflex"});
        }
        // The batch insert runs only when rem rows exist. Otherwise the "prodismissalflex" panel
        // is hidden and the collected setter is never used.
        if(remEntryEntity.size()==0 ){
            this.getView().setVisible(Boolean.FALSE,new String[]{"prodismissalflex"});
        }else{
            // The cast is needed because batchCreateNewEntryRow is called on
            // AbstractFormDataModel, not on the model interface.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            //批量创建行数据
            model.batchCreateNewEntryRow("rentryentity", remEntrySetter);
        }
        // Clears the model's changed flag, so the rows written above are not counted as unsaved
        // edits.
        this.getModel().setDataChanged(false);
    }

    private void setVisble(){
        // The must-input rule below follows the current value: an empty method makes the combo
        // optional, and any value makes it required.
        String appremMethod = (String)this.getModel().getValue("appremmethod");
        ComboEdit appremMethodControl = (ComboEdit) this.getView().getControl("appremmethod");
        //"任免执行方式"有值时设为必录
        if(HRStringUtils.isEmpty(appremMethod)){
            appremMethodControl.setMustInput(false);
        }else{
            appremMethodControl.setMustInput(true);
        }
        // Only the method value "0" triggers the per-column hiding. For any other value, the
        // column visibility set by innitEntry stays as it was.
        if(HRStringUtils.equals(appremMethod,"0")){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
            // With no app rows the method returns early, so the must-input setting above still
            // applies but no column visibility changes.
            if(entryEntity==null || entryEntity.size()==0){
                return;
            }
            // Only the first row decides visibility. A field that is empty there is hidden even if
            // later rows hold a value.
            DynamicObject entry = (DynamicObject)entryEntity.get(0);
            //公司
            Object acompany = entry.get("acompany");
            //行政组织
            Object aorg = entry.get("aorg");
            //职务级别
            Object ajoblevel = entry.get("ajoblevel");
            //职务层级
            Object ajobgrade = entry.get("ajobgrade");
            //编制类别
            Object apostype = entry.get("apostype");
            //岗位
            Object aposition = entry.get("aposition");
            //职务
            Object ajob = entry.get("ajob");
            //是否主任职
            Object isamainpost = entry.get("isamainpost");

            //按首行字段是否有值控制显示
            this.getView().setVisible(!HRObjectUtils.isEmpty(acompany),new String[]{"acompany"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(aorg),new String[]{"aorg"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(ajoblevel),new String[]{"ajoblevel"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(ajobgrade),new String[]{"ajobgrade"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(apostype),new String[]{"apostype"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(isamainpost),new String[]{"isamainpost"});
            // When afterBindData runs this after innitEntry, these two calls override the
            // aposition and ajob visibility that innitEntry derived from postpattern.
            this.getView().setVisible(!HRObjectUtils.isEmpty(aposition),new String[]{"aposition"});
            this.getView().setVisible(!HRObjectUtils.isEmpty(ajob),new String[]{"ajob"});
        }
    }
}
