/*
 * Provides the list plugin for democratic evaluation bills. setFilter hides WAIT (draft) bills
 * that other users last modified. When the list is opened with an appremregid, setFilter narrows
 * the rows to the single evaluation linked to it, and filterContainerInit presets the org and
 * status filters. Clicking a hyperlink opens a WAIT bill in its own form, in edit or view mode
 * depending on permission. Any other bill opens the tracking list of its task. When the list is
 * reached from track details, the close controls are hidden, and the close item closes the parent
 * view instead.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;
import kd.sihc.soecadm.common.enums.demeval.DemEvalStatusEnum;

/**
 * 民主测评单据列表插件
 */
public class DemEvalBillList  extends HRCoreBaseBillList implements DemEvalConstants {

    /**
     * Both query services are fetched once from ServiceFactory and shared by every instance of the
     * plugin.
     */
    private static final DemEvalQueryServiceImpl DEMEVAL_QUERYSERVICE = ServiceFactory.getService(DemEvalQueryServiceImpl.class);
    private static final DemEvalPerQueryServiceImpl DEMEVAL_PER_QUERY_SERVICE = ServiceFactory.getService(DemEvalPerQueryServiceImpl.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The resulting filter is: status ≠ WAIT, or (status = WAIT and modifier = current user).
        // A WAIT bill modified by another user is therefore not listed.
        QFilter statusFilter = new QFilter("evaltaskstatus", QCP.not_equals,DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
        QFilter saveStatus = new QFilter("evaltaskstatus", QCP.equals,DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
        QFilter modifierFilter = new QFilter("modifier", QCP.equals, RequestContext.get().getCurrUserId());
        saveStatus.and(modifierFilter);
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);


        Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            // The parameter is cast to Long, so a caller must pass it as a Long.
            DynamicObject demEvalPer = DEMEVAL_PER_QUERY_SERVICE.getDemEvalPerByAppRemRegId((Long) appRemRegId);
            QFilter qFilter;
            if (Objects.isNull(demEvalPer)){
                // With no linked demevalper record, filtering on id 0 leaves the list empty
                // instead of showing every bill.
                qFilter = new QFilter("id", QCP.equals,0L);
            }else {
                // The list is restricted to the evaluation that the demevalper record points at
                // through demevalid.
                qFilter = new QFilter("id", QCP.equals,demEvalPer.getLong("demevalid"));
            }
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if (Objects.nonNull(org)){
            FilterColumn filterColumn = args.getFilterColumn("org.number");
            // The org parameter is converted to a string and used as the default for the
            // org.number filter column.
            filterColumn.setDefaultValue(String.valueOf(org));
        }
        Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)){
            FilterColumn filterColumn = args.getFilterColumn("evaltaskstatus");
            // When the list is opened for a specific appremregid, the status filter defaults to
            // the four values "1" to "4".
            filterColumn.setDefaultValues(new Object[]{"1","2","3","4"});
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink handling is cancelled so that this method decides which form
        // opens.
        args.setCancel(true);
        IListView listview = (IListView)this.getView();
        // This assumes that a focused row exists and that its primary key is a Long.
        long billId = (Long) listview.getFocusRowPkId();
        DynamicObject bill = DEMEVAL_QUERYSERVICE.getDemEvalById(billId);
        // The bill may have been deleted since the list was loaded, so the user is asked to
        // refresh.
        if(bill == null){
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",   "DemEvalBillList_0", "sihc-soecadm-formplugin"));
            return;
        }
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin",bill.getString("billno"));
        // WAIT bills open in the bill form itself. All other statuses open the task tracking list.
        if (DemEvalStatusEnum.DEMEVAL_WAIT.getKey().equals(bill.getString("evaltaskstatus"))) {
            //当测评任务状态是暂存时只能修改人自己的单据进行查看修改
            if(bill.getDynamicObject("modifier").getLong("id") != UserServiceHelper.getCurrentUserId()){
                // This repeats the modifier rule from setFilter at click time and stops before
                // opening anything.
                getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看修改。", "DemEvalPerList_2", "sihc-soecadm-formplugin"));
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id combines this page's id, the form id and the bill id, so each bill gets
            // a distinct, repeatable page id.
            showParameter.setPageId(getView().getPageId()+"soecadm_demeval"+billId);
            showParameter.setPkId(billId);
            showParameter.setFormId("soecadm_demeval");
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_demeval", "4715a0df000000ac");
            // The form starts in EDIT mode and drops to VIEW when the permission check for
            // soecadm_demeval fails.
            showParameter.setStatus(OperationStatus.EDIT);
            if (!modifyPerm){
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.setCaption(caption);
            getView().showForm(showParameter);

        } else {
            caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin",bill.getString("billno"));
            FormShowParameter  showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("soecadm_evaltracklist");
            // The page id is built the same way, but with the tracking form id.
            showParameter.setPageId(getView().getPageId()+"soecadm_evaltracklist"+billId);
            // The tracking list receives the id of the bill's evaluation task as "taskid".
            showParameter.setCustomParam("taskid",bill.getLong("evaltask.id"));
            showParameter.setCaption(caption);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        //是否从跟踪明细进入的标志位
        Boolean isFromTrackPage = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // The flag is null-checked before unboxing, so a missing parameter counts as false.
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage){
            // Hides three close-related controls when the list is opened from the tracking details
            // page.
            getView().setVisible(Boolean.FALSE, "tblclose", "tbl_close", "close");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Closing is aimed at the parent view, and sendFormAction delivers the close to the
        // client. This relies on the list having a parent view.
        if("close".equals(evt.getOperationKey())){
            IFormView parentView = getView().getParentView();
            parentView.close();
            getView().sendFormAction(parentView);
        }
    }

}
