/*
 * Lets the user pick print templates for a standard form and returns their print template ids to
 * the form that opened it. Before binding, it embeds a head picture form in the headflexap
 * container and fills the entry grid with the form's templates, newest first. On the ok operation
 * it checks the export permission and the selection. It also checks that every picked template is
 * still among those returned by StandardFormTplService. Any failure shows a tip and cancels the
 * operation; otherwise the ids go back to the parent and the view closes.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 标准表单打印
 */
public class SelectPriTplDownLoadPlugin extends AbstractFormPlugin {

    private final StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        loadPersonHeadPics();
        loadBosPrintTpls();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the ok operation key is handled here; other operations continue unchanged after the
        // super call.
        FormOperate operate = (FormOperate) args.getSource();
        if ("ok".equals(operate.getOperateKey())) {
            String formId = (String)this.getView().getFormShowParameter().getCustomParam("standardFormId");
            // Permission is checked for the current user against the form id from the
            // standardFormId custom parameter, within the soecadm app. Without it the operation is
            // cancelled before any row is inspected.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", formId, "4=D3F9QGMJ/V");
            if (!hasPerm) {
                LocaleString formDisPlayName = formTplService.getFormDisPlayName(this.getView());
                String err = String.format(Locale.ROOT, ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。", "SelectPriTplDownLoadPlugin_3", "sihc-soecadm-formplugin", new Object[0]), formDisPlayName.getLocaleValue());
                this.getView().showErrorNotification(err);
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (Objects.isNull(selectRows) || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SelectPriTplDownLoadPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int selectCount=selectRows.length;
            // realCount starts at the number of selected rows and drops by one for each selected
            // row whose wordtpl is empty. Example: 3 rows selected with one empty gives realCount
            // 2, which differs from 3 and triggers the data-changed tip. All 3 empty gives 0,
            // which triggers the no-template tip.
            int realCount=selectCount;
            List<Long> bosPrintIds= Lists.newArrayListWithExpectedSize(selectRows.length);

            for(int selectRow:selectRows){
                DynamicObject entry = (DynamicObject)entryEntity.get(selectRow);
                DynamicObject wordTpl = entry.getDynamicObject("wordtpl");
                if(HRObjectUtils.isEmpty(wordTpl)){
                    realCount--;
                }else {
                    bosPrintIds.add(wordTpl.getLong("bosprinttemplate.id"));
                }
            }
            if(realCount==0){
                this.getView().showTipNotification(ResManager.loadKDString("没有启用的制式文件导出模板，请调整。", "SelectPriTplDownLoadPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }else if(realCount!=selectCount){
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请重新操作。", "SelectPriTplDownLoadPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Templates are queried again so that a template no longer returned for this form
            // since the grid was filled is caught. Every selected print template id must appear in
            // the fresh list, or the operation is cancelled.
            DynamicObject[] wordTpls=formTplService.getWordTplByFormId(formId);
            if(HRArrayUtils.isEmpty(wordTpls)){
                this.getView().showTipNotification(ResManager.loadKDString("没有启用的制式文件导出模板，请调整。", "SelectPriTplDownLoadPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            List<Long> queryBosPrintIds=Arrays.stream(wordTpls).map(wt->wt.getLong("bosprinttemplate.id")).collect(Collectors.toList());
            if(!queryBosPrintIds.containsAll(bosPrintIds)){
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请重新操作。", "SelectPriTplDownLoadPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The parent receives a List<Long> of print template ids in the order of the selected
            // row indexes, and then this view closes itself.
            this.getView().returnDataToParent(bosPrintIds);
            this.getView().close();

        }
    }


    /**
     * 人员头像
     */
    private void loadPersonHeadPics() {
        // Builds the show parameters for the soecadm_headpic form embedded in headflexap. It
        // passes the same pkids and standardFormId keys that HeadShowFormPlugin reads.
        List<Long> pkIds = (List<Long>) getView().getFormShowParameter().getCustomParam("pkids");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_headpic");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("headflexap");
        List<Long> personIds = (List<Long>) getView().getFormShowParameter().getCustomParam(
                "pre_person_id");
        // A non-empty pre_person_id replaces pkids as the ids sent to the child form. In the same
        // way, a non-empty pre_standardFormId replaces standardFormId.
        if (HRCollUtil.isNotEmpty(personIds)) {
            formShowParameter.setCustomParam("pkids", personIds);
        } else {
            formShowParameter.setCustomParam("pkids", pkIds);
        }
        //兼容动态参数，需继承。
        String standardFormId = (String) getView().getFormShowParameter().getCustomParam("pre_standardFormId");
        if (HRStringUtils.isEmpty(standardFormId)) {
            standardFormId =
                    (String) getView().getFormShowParameter().getCustomParam("standardFormId");
        }
        formShowParameter.setCustomParam("standardFormId", standardFormId);
        getView().showForm(formShowParameter);
    }


    /**
     * 填充所有的模板
     */
    private void loadBosPrintTpls() {
        String formId = (String) getView().getFormShowParameter().getCustomParam("standardFormId");
        DynamicObject[] wordTpls = formTplService.getWordTplByFormId(formId);
        //按照创建时间降序
        List<DynamicObject> sortWordTpls = Arrays.stream(wordTpls).sorted((o1, o2) -> {
            // Newest createtime first. Templates with a null createtime come last.
            if(null != o2.getDate("createtime") && null != o1.getDate("createtime")){
                return o2.getDate("createtime").compareTo(o1.getDate("createtime"));
            } else if (null == o1.getDate("createtime") && null == o2.getDate("createtime")) {
                return 0;
            } else {
                return null == o1.getDate("createtime") ? 1 : -1;
            }
        }).collect(Collectors.toList());

        // An empty template list leaves the grid without rows. The row count uses the array
        // length, which equals the sorted list size, so each created row receives exactly one
        // template.
        if (HRArrayUtils.isEmpty(wordTpls)) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Row creation and value setting are bracketed by beginInit and endInit, and updateView
        // then refreshes entryentity on the client.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", wordTpls.length);
        for (int index = 0; index < sortWordTpls.size(); index++) {
            this.getModel().setValue("wordtpl", sortWordTpls.get(index), index);
        }
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }


}
