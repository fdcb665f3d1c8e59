/*
 * Edit form for the single appointment and removal affairs configuration, whose entry "sence"
 * holds named scenes, each with a JSON filter condition over soecadm_appremreg. One filter grid,
 * filtergridap, is shared by all scene rows. entryRowClick writes the grid's condition into the
 * row selected before and loads the clicked row's condition. The page cache key "lastRowIndex"
 * remembers that earlier row. Save first stores the current row's condition, then validates length
 * and drops unnamed rows. Toolbar and status switch between view (after save) and edit (after
 * modify), and the filter grid is disabled in view status.
 */
package kd.sihc.soecadm.formplugin.web.conf;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soecadm.business.domain.conf.AppRemAffairsConfigService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * @description 任免事务配置页面编辑界面
 */
public class AppRemAffairsConfEdit extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Shared static service used to read the one existing configuration when the form opens.
     */
    private static final AppRemAffairsConfigService affairsConfigService  = ServiceFactory.getService(AppRemAffairsConfigService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        //如果不存在配置，则进入新增界面，如果存在配置，则进入查看界面
        DynamicObject config = this.affairsConfigService.getConfig();
        if (!HRObjectUtils.isEmpty(config)) {
            // Opening the existing record by primary key in view status means at most one
            // configuration is edited through this form.
            BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
            baseShowParameter.setPkId(config.getPkValue());
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setCaption(ResManager.loadKDString("任免事务配置","AppRemAffairsConfEdit_0","sihc-soecadm-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Toolbar clicks and row clicks on the scene entry drive the close handling and the
        // condition swapping in entryRowClick.
        this.addItemClickListeners(new String[]{"tbmain"});
        EntryGrid entryGrid = this.getView().getControl("sence");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("close".equals(evt.getOperationKey())) {
            // "close" shuts the parent view rather than this one; sendFormAction pushes that close
            // to the parent.
            IFormView view = this.getView().getParentView();
            view.close();
            getView().sendFormAction(view);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The filter grid columns must be set up before data binds, so that stored conditions can
        // be shown in it.
        setCondition();
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("任免事务配置","AppRemAffairsConfEdit_0","sihc-soecadm-formplugin")));
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObjectCollection senceColl = (DynamicObjectCollection) this.getModel().getValue("sence");
        // Starts in view mode with save hidden; the "modify" operation shows it again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        this.setSenceVisable(senceColl.size() > 0);
        //默认选中第一行
        if( senceColl.size() > 0){
            EntryGrid entryGrid = getControl("sence");
            entryGrid.selectRows(0);
        }
        // Clears the changed flag raised by the setup above, so opening the form alone is not
        // treated as an edit.
        this.getModel().setDataChanged(false);
        String radiogroup = (String) this.getModel().getValue("radiogroup");
        // For radiogroup "1" or "2" the scene name is optional, matching save, which only demands
        // scenes for "3" and "4".
        if(HRStringUtils.equals("1", radiogroup) || HRStringUtils.equals("2", radiogroup)){
            FieldEdit control1 = this.getControl("sencenameview");
            control1.setMustInput(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(HRStringUtils.equals("save", operateKey)){
            DynamicObjectCollection sences = getModel().getEntryEntity("sence");
            String radiogroup =(String) this.getModel().getValue("radiogroup");
            // Scenes are mandatory only when radiogroup is "3" or "4"; for other values an empty
            // entry saves without further checks.
            if(sences.size() == 0 && (HRStringUtils.equals("3", radiogroup) || HRStringUtils.equals("4", radiogroup))){
                getView().showErrorNotification(ResManager.loadKDString("请至少添加一种场景。","AppRemAffairsConfEdit_2","sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }

            if(sences.size() == 0){
                return;
            }

            // No selected row means no condition to take from the grid, so save proceeds without
            // the length check or the removal of unnamed rows.
            int rowIndex = getModel().getEntryCurrentRowIndex("sence");
            if(rowIndex < 0){
                return;
            }

            // The grid holds unsaved edits for the selected row, since entryRowClick stores a
            // condition only when the user moves to another row; this write makes the save include
            // them.
            FilterGrid filterGrid = getView().getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            String fcString = SerializationUtils.toJsonString(filterCondition);
            //保存条件
            getModel().setValue("condition", fcString,rowIndex);

            StringBuilder exceedLengthSenceName =  new StringBuilder();

            //获取场景名称为空的行，并移除
            DynamicObjectCollection coll = new DynamicObjectCollection();
            // One pass both gathers rows with empty names for removal and collects names of rows
            // whose condition is longer than 2000 characters.
            for (DynamicObject sence: sences) {
                String sencename = sence.getString("sencename");
                if(HRStringUtils.isEmpty(sencename)){
                    coll.add(sence);
                }

                //校验长度
                String conditionStr = sence.getString("condition");
                // Example: scenes A at 2100 characters, B at 100 and C at 2500 give "A C", with
                // names separated by single spaces.
                if(!HRStringUtils.isEmpty(conditionStr) && conditionStr.length() > 2000){
                    if(exceedLengthSenceName.length() == 0){
                        exceedLengthSenceName.append(sencename);
                    }
                    else {
                        exceedLengthSenceName.append(" ").append(sencename);
                    }
                }
            }

            if(exceedLengthSenceName.length() > 0){
                // With one scene the message omits names, since only that scene can be too long.
                if(sences.size() == 1){
                    getView().showErrorNotification(ResManager.loadKDString("场景条件最多支持2000个字符，请重新输入。","AppRemAffairsConfEdit_3","sihc-soecadm-formplugin"));
                }
                else {
                    getView().showErrorNotification(ResManager.loadKDString("场景条件最多支持2000个字符，请重新输入，超长场景条件的场景有：%s","AppRemAffairsConfEdit_4","sihc-soecadm-formplugin", exceedLengthSenceName.toString()));
                }
                args.setCancel(true);
                return;
            }

            // Unnamed rows are dropped only after the length check passes, so a cancelled save
            // keeps them in the entry.
            sences.removeAll(coll);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if(HRStringUtils.equals("newentry", operateKey) || HRStringUtils.equals("deleteentry", operateKey)){
            int entryRowCount = this.getModel().getEntryRowCount("sence");
            // The scene panel is shown while rows remain; with none, setSenceVisable shows the
            // empty-state panel and clears the name mirror.
            this.setSenceVisable(entryRowCount > 0);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("sence");

            // After a delete that leaves row 0 current, the row is selected again in the grid.
            if(0 == entryCurrentRowIndex && HRStringUtils.equals("deleteentry", operateKey)){
                EntryGrid entryGrid = getControl("sence");
                entryGrid.selectRows(entryCurrentRowIndex);
            }

        }else if(HRStringUtils.equals("save", operateKey)){
            // Save switches to view status, swaps save for modify and disables the filter grid;
            // modify reverses all three.
            formShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            getView().setEnable(false, new String[]{"filtergridap"});
            this.getView().updateView();
        }else if(HRStringUtils.equals("modify", operateKey)){
            formShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            getView().setEnable(true, new String[]{"filtergridap"});
        }

        //删除单据体行时清空超级过滤条件
        if(HRStringUtils.equals(operateKey, "deleteentry")){
            // After a delete, the grid is emptied and the remembered row is cleared, so the next
            // row click does not write the grid into a row whose index may now point at a
            // different scene.
            clearFilterGrid();
            getPageCache().put("lastRowIndex",(String) null);
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // sencenameview is a header field mirroring the selected row's name; edits to it are
        // copied into that row's sencename.
        if (HRStringUtils.equals(propName, "sencenameview")) {
            DynamicObjectCollection sence = (DynamicObjectCollection) this.getModel().getEntryEntity("sence");
            if(sence.size() == 0){
                return;
            }

            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue(propName);
            int rowIndex = this.getModel().getEntryCurrentRowIndex("sence");
            if(rowIndex < 0){
                return;
            }
            getModel().setValue("sencename", name, rowIndex);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        OperationStatus status = getView().getFormShowParameter().getStatus();

        //当前场景名称
        int rowIndex = this.getModel().getEntryCurrentRowIndex("sence");
        OrmLocaleValue sencename = (OrmLocaleValue) getModel().getValue("sencename", rowIndex);
        // Copies the clicked row's name into the mirror field, which propertyChanged then writes
        // back to the same row.
        getModel().setValue("sencenameview", sencename);

        //获取上一个场景已选的超级过滤条件
        FilterGrid filterGrid = getView().getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String fcString = SerializationUtils.toJsonString(filterCondition);
        String lastRowIndexString = getPageCache().get("lastRowIndex");
        //如果是第一次点击单据体，则不保存上一行选择的条件
        if (!HRStringUtils.isEmpty(lastRowIndexString)){
            int lastRowIndex = Integer.parseInt(lastRowIndexString);
            //如果当前选中行和上一次选中行是一行，并且没有删除操作，则执行if代码块内逻辑
            if(lastRowIndex == rowIndex) {
                // Clicking the same row again re-applies the grid's own condition and leaves the
                // cache unchanged.
                setConditionValue(fcString);
                return;
            }
            //获取场景单据体的数据
            DynamicObjectCollection senceList = getModel().getEntryEntity("sence");
            // An index equal to the row count points past the last row, so the write is skipped.
            // Example: rows 0 to 2 with last row 1 and click on 2 store the grid into row 1.
            if (senceList.size() != lastRowIndex){
                //保存上一个场景选择的条件
                getModel().setValue("condition", fcString,lastRowIndex);
            }
        }

        // The clicked row becomes the row whose condition is stored on the next switch.
        getPageCache().put("lastRowIndex", String.valueOf(rowIndex));

        //获取当前场景已选的条件
        String condition = (String) this.getModel().getValue("condition", rowIndex);
        // A row without a stored condition gets an empty grid, so the previous row's filter is not
        // carried over.
        if (HRStringUtils.isNotEmpty(condition)) {
            setConditionValue(condition);
        }else {
            clearFilterGrid();
        }
        // Loading a condition can leave the grid enabled, so it is disabled again while the form
        // is in view status.
        if(status.equals(OperationStatus.VIEW)){
           getView().setEnable(false, new String[]{"filtergridap"});
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // sencenameview is handed to FormBizChangeUtils, then the changed flag is cleared before
        // the close proceeds.
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(),new String[]{"sencenameview"});
        this.getModel().setDataChanged(false);
    }

    /**
     * 场景visable
     */
    private void setSenceVisable(boolean visable){
        // With no scenes, the name mirror is cleared so it does not keep the last deleted row's
        // name.
        if (!visable){
            this.getModel().setValue("sencenameview", null);
        }
        this.getView().setVisible(visable, new String[]{"senceconf"});
        this.getView().setVisible(!visable, new String[]{"nonedata"});
    }


    /**
     * 配置任免事务超级过滤控件条件
     */
    private void setCondition(){
        FilterGrid filterGrid = getView().getControl("filtergridap");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("soecadm_appremreg");
        List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(dataEntityType);
        List<String> filterKeys = this.getFilterKeys();
        // Keeps only the soecadm_appremreg filter columns whose fieldName is one of the four keys.
        List<Map<String, Object>> filters = filterColumns.stream().filter(colum -> filterKeys.contains((String)colum.get("fieldName"))).collect(Collectors.toList());
        //组织名称字段使用固定标题
        for (Map<String, Object> filter:filters){
            String fieldName = (String) filter.get("fieldName");
            if(HRStringUtils.equals("org.name",fieldName)){
                filter.put("fieldCaption", ResManager.loadKDString("人事管理组织","AppRemAffairsConfEdit_1","sihc-soecadm-formplugin"));
            }
        }
        // Existing columns are cleared first so that only the filtered set is shown.
        filterGrid.getFieldColumns().clear();
        filterGrid.setFieldColumns(filters);
        filterGrid.setFilterFieldKeys(filterKeys);
        filterGrid.setFilterColumns(filters);
        filterGrid.setEntityNumber("soecadm_appremreg");
        this.getView().updateView("filtergridap");
    }

    private List<String> getFilterKeys(){
        // Four keys: appointment type, isacrpersonnel, org.name and positionchangetype;
        // setCondition uses them to choose columns.
        List<String> keys = Lists.newArrayListWithCapacity(16);
        keys.add("appremtype");
        keys.add("isacrpersonnel");
        keys.add("org.name");
        keys.add("positionchangetype");
        return keys;
    }

    /**
     * 设置超级过滤条件数据
     * @param condition 超级过滤条件
     */
    private void setConditionValue(String condition){
        FilterGrid filterGrid = getView().getControl("filtergridap");
        // Stored conditions are JSON made by SerializationUtils in save or on a row switch; this
        // is the reverse step.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        filterGrid.SetValue(filterCondition);
    }

    /**
     * 清空超级过滤条件值
     */
    private void clearFilterGrid(){
        // The grid is given an empty condition and then null before the refresh, so it shows no
        // condition afterwards.
        FilterCondition filterCondition = new FilterCondition();
        FilterGrid filterGrid = getView().getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("filtergridap");
    }

}
