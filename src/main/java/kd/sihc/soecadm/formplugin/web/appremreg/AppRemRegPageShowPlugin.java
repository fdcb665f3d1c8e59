/*
 * Lays out the appointment and removal registration form each time it binds data. beforeBindData
 * warns about license counts on new bills and hides a fixed set of fields. setPageModuleShow then
 * sets read-only state and visibility by billstatus, treating "A" apart from every other status.
 * Form-service calls and the open status then adjust further fields and buttons, and the time
 * labels are filled. afterBindData titles the form with the person's name when the status is not
 * "A". Later setVisible calls override earlier ones, so the order of steps in beforeBindData
 * decides the final layout.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * 任免登记
 *
 */
public class AppRemRegPageShowPlugin extends AbstractFormPlugin implements AppRemRegConstants {

    /**
     * Shared form service that sets field visibility and required flags and shows the flow panel
     * for a view.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 如果为新增状态，校验许可数量
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            // The license check runs only for new bills; a tip appears when the check succeeded
            // but its result is not the NORMAL name, and a failed check shows nothing.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            CertResDTO<String> certResDTO = (ServiceFactory.getService(SIHCCertApplicationServiceImpl.class)).verifyCertCount(appId, getView().getEntityId());
            if (certResDTO.getSuccess() && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())){
                getView().showTipNotification(certResDTO.getMessage());
            }
        }
        // These keys start hidden; later steps here and in setPageModuleShow show some of them
        // again, so this must run first.
        String[] keys = {"isacrpersonnel", "appremtype", "outperpanelap", "appremflowflex","currentinfoflex","prodismissalflex","propositionflex","changepositionflex","viewinfoflex", "billinfoflex"};
        // 默认隐藏字段
        getView().setVisible(Boolean.FALSE, keys);
        // 获取表单的单据状态
        String billStatus = (String) getView().getModel().getValue("billstatus");
        // 设置页面模块显隐
        this.setPageModuleShow(billStatus);
        // 设置 --获得编制确认相关字段显隐
        APP_REM_REG_FORM_SERVICE.accRemTypeSetVisMust(getView());
        // 设置-- 获得是否有开展组织拟任免人选
        APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(getView());
        // 设置-- 获得提交是否必录
        APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(getView());
        // 判断当前登录人是否拥有权限
        APP_REM_REG_FORM_SERVICE.isRecEnter(getView());
        // The open status drives the buttons: ADDNEW hides the initiate-flow label, VIEW hides
        // presubmit and the entry operation bar, and EDIT hides neither.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 新增态隐藏发起流程按钮
        if (OperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"initiatelab"});
        } else if (OperationStatus.VIEW.equals(status)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_presubmit", "aentryentityopflex"});
        }

        // Fills the created and modified labels from the model's timestamps.
        setTimeLable();
        // 获取是否开展组织任免人选
        String isAcrpersonel = (String) this.getModel().getValue("isacrpersonnel");
        // Runs after setPageModuleShow, so when isacrpersonnel is "1" the change-position module
        // stays hidden even if centryentity has rows.
        if ( HRStringUtils.equals(isAcrpersonel,"1")){
            // 隐藏改派信息模块
            this.getView().setVisible(Boolean.FALSE, new String[]{"changepositionflex"});
        }
        
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置界面标题
        String billStatus = (String)this.getView().getModel().getValue("billstatus");
        // With status "A" the default title is kept.
        if (!"A".equals(billStatus)){
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity().getDynamicObject("appremper");
            // A missing name leaves only the prefix, so the title becomes "任免登记单-".
            String title = dynamicObject.get("name") != null ? dynamicObject.getString("name") : "";
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("任免登记单-", "AppRemRegPageShowPlugin_0", "sihc-soecadm-formplugin", new Object[0])+title));
        }
    }

    /**
     * Formats createtime and modifytime with the soecadm_appremreg field settings and writes them
     * into two labels, which must both exist on the form.
     */
    private void setTimeLable(){
        // 创建时间
        Date createTime = (Date) this.getModel().getValue("createtime");
        Label createtimelabel = (Label)this.getView().getControl("createtimelabel");

        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg","createtime", createTime));
        // 更新时间
        Date modifyTime = (Date) this.getModel().getValue("modifytime");
        Label modifylabel = (Label)this.getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg","modifytime",modifyTime));
    }


    /**
     * 功能描述： 设置页面模块显隐
     **/
    private void setPageModuleShow(String billStatus){
        // For any status other than "A", the main modules are made read-only, the flow, view and
        // bill-info panels are shown, the editing areas are hidden, and the flow panel is loaded.
        if (!"A".equals(billStatus)) {
            // 任免登记单，现任职务信息，拟免信息，拟任信息 模块页面只读
            this.getView().setEnable(Boolean.FALSE, new String[]{"appremflex", "currentinfoflex", "prodismissalflex",
                    "propositionflex"});
            // 任免流程模块页面设为显示
            this.getView().setVisible(Boolean.TRUE, new String[]{"appremflowflex","viewinfoflex", "billinfoflex", "bar_refresh"});
            // 编辑模块页面设为隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"aentryentityopflex", "emptypromptflex","currentinfoflex"});
            // 判断改派信息是否有分录数据
            DynamicObject billObj = getModel().getDataEntity(true);
            // The change-position module is shown only when centryentity has at least one row;
            // with none it stays hidden from beforeBindData.
            DynamicObjectCollection CEntryEntity = billObj.getDynamicObjectCollection("centryentity");
            if (CEntryEntity.size() > 0) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"changepositionflex"});
            }
            // 拟任，拟免具体任职设置
            setPenMobInfoVis();

            // The saved bill id tells the flow panel which bill to show.
            long billId = this.getView().getModel().getDataEntity().getLong("id");

            // Tags the close of the flow view with the action id "flowflag".
            CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");

            // 任免流程
            APP_REM_REG_FORM_SERVICE.showFlowConfirm(this.getView(),"billDetail",billId, closeCallBack);
        } else {
            // 刷新按钮设为隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_refresh"});
            // 判断页面是修改状态还是查看状态
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // For status "A", edit and view modes hide the empty prompt and show bill info, while
            // ADDNEW leaves them as they were.
            if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"emptypromptflex"});
                // '查看信息模块'设为显示
                this.getView().setVisible(Boolean.TRUE, new String[]{"billinfoflex"});
            }
        }
    }


    /**
     * 功能描述： 拟任，拟免具体任职设置
     **/
    @ExcludeGeneratedReport
    private void setPenMobInfoVis(){
        // 拟任任职方式
        Object pPostPattern = this.getView().getModel().getValue("ppostpattern");
        // 拟任单位
        Object pCompany = this.getView().getModel().getValue("pcompany");
        // 任免类型
        String appremType = (String) this.getModel().getValue("appremtype");
        // 隐藏内容
        this.getView().setVisible(Boolean.FALSE, new String[]{"ppostpattern"});
        // The proposed-appointment module shows only when pcompany is not empty, ppostpattern is
        // not blank and appremtype is not "1". Inside it, the three position fields are hidden
        // first so exactly one appears: pattern "0" shows pstposition, "1" shows pposition, and
        // any other value shows pjob.
        if (HRObjectUtils.isEmpty(pCompany) || pPostPattern == null || StringUtils.isEmpty(pPostPattern.toString())
            || HRStringUtils.equals(appremType,"1")) {
            // 拟任单位或任职方式为空，或任免类型为1时 隐藏拟任模块
            this.getView().setVisible(Boolean.FALSE, new String[]{"penpositionflex"});
        } else {
            // 显示拟任模块
            this.getView().setVisible(Boolean.TRUE, new String[]{"penpositionflex"});
            // 隐藏岗位动态容器模块
            this.getView().setVisible(Boolean.FALSE, new String[]{"pstposition", "pposition", "pjob"});
            // 按任职方式显示对应字段
            if ("0".equals(pPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pstposition"});
            } else if ("1".equals(pPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pposition"});
            } else {
                // Reached for any pattern other than "0" and "1".
                this.getView().setVisible(Boolean.TRUE, new String[]{"pjob"});
            }
        }
        // 获取拟免任职方式
        Object mPostPattern = this.getView().getModel().getValue("mpostpattern");
        // 隐藏内容
        this.getView().setVisible(Boolean.FALSE, new String[]{"mpostpattern"});
        // The removal side follows the same rule but depends only on mpostpattern, with no company
        // or type check.
        if (mPostPattern == null || StringUtils.isEmpty(mPostPattern.toString())) {
            // 拟免任职方式为空时 隐藏拟免模块
            this.getView().setVisible(Boolean.FALSE, new String[]{"mobilizeflex"});
        } else {
            // 显示拟免模块
            this.getView().setVisible(Boolean.TRUE, new String[]{"mobilizeflex"});
            // 隐藏岗位动态容器模块
            this.getView().setVisible(Boolean.FALSE, new String[]{"mstposition", "mposition", "mjob"});
            // 按任职方式显示对应字段
            if ("0".equals(mPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mstposition"});
            } else if ("1".equals(mPostPattern.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mposition"});
            } else {
                // Reached for any pattern other than "0" and "1".
                this.getView().setVisible(Boolean.TRUE, new String[]{"mjob"});
            }
        }
    }
}
