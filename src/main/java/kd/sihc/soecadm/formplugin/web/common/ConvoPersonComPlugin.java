/*
 * Manages the interviewer section that several forms share, where "percategory" chooses between an
 * entry of employee rows ("convopersonentry"), a text field whose key depends on the form id, or
 * both. Binding fills each employee row's "empposorgrel" from AppRemHRPIService and then clears
 * the dirty flag. A toolbar item opens an employee picker that leaves out employees already
 * listed, and its callback appends rows up to a total of 200. Changing the category shows or hides
 * the two panels and clears the data of the side that is dropped. Before any operation the names
 * are joined into "jconvoperson".
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 谈话人通用插件
 */
public class ConvoPersonComPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    // key：formId value：外部谈话人字段key
    private static Map<String,String> OUT_PER_KEY_MAP = new HashMap<>(16);
    static {
        // Form ids not listed here give a null field key in categoryChange and beforeDoOperation.
        OUT_PER_KEY_MAP.put("soecadm_intconvo","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_intconvosingle","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_intconvobatch","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_rec_intconvo","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_convo","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_inpconvo_single","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_inpconvo_multi","convoperson");
        OUT_PER_KEY_MAP.put("soecadm_rec_convo","convoperson");

        OUT_PER_KEY_MAP.put("soecadm_outaudit","auditleader");
        OUT_PER_KEY_MAP.put("soecadm_outaudit_single","auditleader");
        OUT_PER_KEY_MAP.put("soecadm_outaudit_multi","auditleader");
        OUT_PER_KEY_MAP.put("soecadm_rec_outaudit","auditleader");

        OUT_PER_KEY_MAP.put("soecadm_announce","announceper");
        OUT_PER_KEY_MAP.put("soecadm_announce_info","announceper");
        OUT_PER_KEY_MAP.put("soecadm_inputanno_single","announceper");
        OUT_PER_KEY_MAP.put("soecadm_inputanno_multi","announceper");
        OUT_PER_KEY_MAP.put("soecadm_rec_announce","announceper");
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars are registered, but itemClick reacts only to the "add_icper" item.
        super.registerListener(e);
        // 注册工具栏点击事件
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置谈话人类别默认值
        String pCategory = this.getModel().getDataEntity().getString("percategory");
        // A blank category defaults to "A" before the entry rows are processed.
        if(ObjectUtils.isEmpty(pCategory)){
            this.getModel().setValue("percategory","A");
        }
        // 表单加载时设置 empposorgrel到谈话人分录中
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("convopersonentry");
        if( ObjectUtils.isNotEmpty(entryEntity)) {
            // Each row must have "inconvoperson" set, because its id is read without a null check;
            // all ids go to the service in a single lookup.
            List<Long> empIdList = entryEntity.stream().map(dynamicObject -> {
                // 获取内部谈话人字段对应的员工id
                DynamicObject inPerson = dynamicObject.getDynamicObject("inconvoperson");
                return inPerson.getLong("id");
            }).collect(Collectors.toList());
            Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject value = (DynamicObject)this.getModel().getValue("inconvoperson", i);
                // Rows are matched by index, so row i gets the value mapped to its own employee
                // id; an id missing from the map writes null.
                getModel().setValue("empposorgrel",empposorgrelMapByEmpId.get(value.getLong("id")),i);
            }
        }
        // 绑定数据时 重置脏标记
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the category defaulted in beforeBindData is already in effect;
        // for "C" neither panel is hidden here.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String pCategory = dataEntity.getString("percategory");
        if ("A".equals(pCategory)){
            // 仅内部人员,隐藏外部人员
            this.getView().setVisible(false,"outperflex");
        } else if("B".equals(pCategory)){
            // 仅外部人员,隐藏内部人员
            this.getView().setVisible(false,"inperflex");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("percategory".equals(name)){
            // 谈话人类别变化时触发该动作
            this.categoryChange(e);
        }
    }

    /**
     * 更改谈话人所在字段信息，显示或隐藏
     * @param e 更改记录
     */
    private void categoryChange(PropertyChangedArgs e) {
        // 根据最新的数据类型确定谈话人位置
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        // Only the first change in the change set is read.
        String outPerKey = OUT_PER_KEY_MAP.get(this.getView().getFormShowParameter().getFormId());
        if ("A".equals(newValue)){
            // 仅内部人员 隐藏外部谈话人
            this.getView().setVisible(false,"outperflex");
            this.getView().setVisible(true,"inperflex");
            // Switching to "A" clears the external field for this form.
            this.getModel().setValue(outPerKey,null);
        }else if("B".equals(newValue)){
            // 仅外部人员 隐藏内部谈话人
            this.getView().setVisible(false,"inperflex");
            this.getView().setVisible(true,"outperflex");
            // Switching to "B" removes every internal row.
            this.getModel().deleteEntryData("convopersonentry");
        }else if("C".equals(newValue)){
            // 内外部同时
            this.getView().setVisible(true,"inperflex","outperflex");
        }else{
            // 没有选择谈话人类别 隐藏谈话人信息
            this.getView().setVisible(false,"inperflex","outperflex");
            // Any other value, including empty, hides both panels and clears both sides.
            this.getModel().deleteEntryData("convopersonentry");
            this.getModel().setValue(outPerKey,null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Opens the employee list as a multi-select picker under the "hrcs_querylistf7" form, with
        // a close callback tagged "add_icper" so closedCallBack knows where the selection came
        // from.
        String itemKey = evt.getItemKey();
        if("add_icper".equals(itemKey)){
            // 点击添加内部谈话人，打开员工选择列表
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employeef7redlist", true, 0,true);
            showListForm.setFormId("hrcs_querylistf7");
            showListForm.setCustomParam("nameKey","person.name");
            showListForm.setCustomParam("numberKey", "person.number");
            CloseCallBack closeCallBack = new CloseCallBack(this,"add_icper");
            showListForm.setCloseCallBack(closeCallBack);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("convopersonentry");
            if( ObjectUtils.isNotEmpty(entryEntity)) {
                List<Long> collect = entryEntity.stream().map(dynamicObject -> {
                    // 获取内部谈话人字段对应的员工id
                    return dynamicObject.getLong("inconvoperson.id");
                }).collect(Collectors.toList());

                List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
                // Employees already in the entry are left out of the picker, which prevents
                // duplicate rows.
                qFilters.add(new QFilter("id", "not in",collect));
            }
            this.getView().showForm(showListForm);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return, such as a dialog closed without choosing, ends the handler.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if ("add_icper".equals(actionId)){
            // 选择员工后添加内部谈话人，最多200条
            if(returnData == null){
                return;
            }
            // 查询人员对应的主岗id以供保存
            List<Long> empIdList = returnData.stream().map(listSelectedRow -> (Long) listSelectedRow.getPrimaryKeyValue()) .collect(Collectors.toList());
            Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);
            // Appends rows until the entry holds 200. For example, 190 existing rows and 15 picked
            // employees add the first 10 picks, then the tip shows because 15 + 190 > 200.
            int selectedSize = this.getModel().getEntryEntity("convopersonentry").size();
            for (int i = 0; i < returnData.size(); i++) {
                if(i < 200 - selectedSize) {
                    Long primaryKeyValue = (Long) returnData.get(i).getPrimaryKeyValue();
                    int newEntryRow = this.getModel().createNewEntryRow("convopersonentry");
                    this.getModel().setValue("inconvoperson", primaryKeyValue, newEntryRow);
                    this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(primaryKeyValue),newEntryRow);
                }
            }
            if(returnData.size() + selectedSize > 200){
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "ConvoPersonComPlugin_0", "sihc-soecadm-formplugin", new Object[] {200}));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作前根据谈话人类别拼接 jconvoperson 用于展示
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String pCategory = dataEntity.getString("percategory");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("convopersonentry");
        String outPerKey = OUT_PER_KEY_MAP.get(this.getView().getFormShowParameter().getFormId());
        // Reads the external text from the field mapped to this form id.
        String outPer = dataEntity.getString(outPerKey);

        if("A".equals(pCategory)){
            this.getModel().setValue("jconvoperson",this.getJoinConvoPerson(entryEntity,outPer));
        }else if ("B".equals(pCategory)){
            this.getModel().setValue("jconvoperson",outPer);
        }else if("C".equals(pCategory)){
            this.getModel().setValue("jconvoperson",this.getJoinConvoPerson(entryEntity,outPer));
        }else {
            this.getModel().setValue("jconvoperson",null);
        }

    }

    /***
     * 拼接内部谈话人和外部谈话人姓名
     * @param inPerEntry 内部谈话人分录
     * @param outPer 外部谈话人信息
     * @return 拼接后结果
     */
    private String getJoinConvoPerson(DynamicObjectCollection inPerEntry,String outPer){
        // Joins the employee names with a full-width semicolon and appends the external text after
        // one more separator. For example, rows P and Q with external text R give "P；Q；R", and no
        // rows with R give "R".
        List<String> inPerNameList = inPerEntry.stream().map(dynamicObject -> {
            // 获取内部谈话人字段对应的員工姓名
            DynamicObject inPerson = dynamicObject.getDynamicObject("inconvoperson");
            return inPerson.getString("person.name");
        }).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inPerNameList.size(); i++) {
            sb.append(inPerNameList.get(i));
            if(i != inPerNameList.size() - 1){
                sb.append("；");
            }
        }
        // The separator goes in only when both the name list and the external text are non-empty,
        // so neither side ever gets a leading or trailing separator.
        if(ObjectUtils.isNotEmpty(outPer)){
            if(ObjectUtils.isNotEmpty(sb.toString())){
                sb.append("；");
            }
            sb.append(outPer);
        }
        return sb.toString();
    }
}
