/*
 * Extends the publication-person list with parameter-driven filters and with checks and follow-up
 * for the input-publication operation. setFilter and filterContainerInit narrow rows by the
 * "appremregid" and "org" custom parameters that the hosting tab page passes in. Before TBL_INPPUB
 * runs, inputHandle cancels it for more than MAX_SELECTED_LIST rows or for rows spanning several
 * organisations. After it succeeds for at least one row, showFormHandle opens
 * "soecadm_pubbat_inppub" in a new main tab carrying the successful ids.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

public class PubPerBillList extends HRDataBaseList {

    /**
     * Upper bound on selected rows for input publication: 200 passes, 201 cancels the operation
     * with a tip.
     */
    private static final Integer MAX_SELECTED_LIST = 200;
    private static final IPubQueryService pubQueryService = new PubQueryService();

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //根据参数过滤
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        // The activity-status limit to "0".."3" is applied only together with an appremregid
        // filter.
        if(Objects.nonNull(appRemRegId)){
            QFilter qFilter = new QFilter("appremregid","=",appRemRegId)
                    .and("activitystatus","in", Lists.newArrayList("0","1","2","3"));
            event.getQFilters().add(qFilter);
        }
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // Only a Long or Integer org adds a query filter here, while filterContainerInit presets
        // the org column for any non-null value.
        if(Objects.nonNull(org) && ((org instanceof Long)||org instanceof Integer)){
            QFilter qFilter = new QFilter("org","=",org);
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if(Objects.nonNull(org)){
            FilterColumn filterColumn = args.getFilterColumn("org.number");
            // The org value is written as its string form into the "org.number" filter column
            // default.
            filterColumn.setDefaultValue(String.valueOf(org));
        }

        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if(Objects.nonNull(appRemRegId)){
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0","1","2","3"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "close" closes the parent view, the hosting tab page, and sends its actions so the
        // client applies the close.
        if("close".equals(evt.getOperationKey())){
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if(PubOperateEnum.TBL_INPPUB.getCode().equals(operate.getOperateKey())){
            inputHandle(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (PubOperateEnum.TBL_INPPUB.getCode().equals(args.getOperateKey())) {
            // With any successful id the platform message is suppressed and the batch form opens;
            // with none, the result messages are converted through OperateResultNumberConvertName
            // for "soecadm_pubper".
            if (0 != args.getOperationResult().getSuccessPkIds().size()){
                args.getOperationResult().setShowMessage(false);
                showFormHandle(args);
            } else {
                OperateResultNumberConvertName.processOperateInfoMessage(args,"soecadm_pubper");
            }
        }
    }

    private void showFormHandle(AfterDoOperationEventArgs args){
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIdList = operationResult.getSuccessPkIds();
        ListView listView = (ListView)this.getView();
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // Primary keys are cast to Long, so the list's keys must be Long values.
        List<Long> selectedIdList = selectedRowList.stream().map(selectedRow ->
                (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyle openStyle = showParameter.getOpenStyle();
        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.MainNewTabPage));
        // Passing this list's page id lets the opened batch form refer back to this list view.
        showParameter.setCustomParam("pageId",this.getView().getPageId());
        showParameter.setStatus(OperationStatus.EDIT);
        // A size mismatch means some selected rows failed: e.g. 5 selected and 3 succeeded sets
        // "is_filter", and "pubper_id" becomes the 3 ids joined by commas.
        if(selectedIdList.size() != successPkIdList.size()){
            showParameter.setCustomParam("is_filter",Boolean.TRUE);
        }
        showParameter.setFormId("soecadm_pubbat_inppub");
        showParameter.setCustomParam("pubper_id", Joiner.on(",").join(successPkIdList));
        this.getView().showForm(showParameter);
    }

    private void inputHandle(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate) args.getSource();
        ListView listView = (ListView)this.getView();
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // The size check runs before any query, so oversized selections never reach
        // pubQueryService.
        if(MAX_SELECTED_LIST< selectedRowList.size()){
            listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。","OperateExecutionApplicationService_0","sihc-soecadm-business",MAX_SELECTED_LIST));
            args.setCancel(true);
            return;
        }

        List<Long> selectedIdList = selectedRowList.stream().map(selectedRow ->
                (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        List<DynamicObject> pubPerList = pubQueryService.getPubPerByIdList(selectedIdList);
        // Counts distinct org ids of the selected records: orgs 10, 10, 20 give 2 and cancel the
        // operation; an empty selection gives 0 and passes.
        long orgCount = pubPerList.stream().map(pubPer -> pubPer.get("org.id")).distinct().count();
        if(orgCount > 1L){
            this.getView().showErrorNotification(ResManager.loadKDString("待公示人员的人事管理组织不同，无法%s。","InpPubPerApplicationService_0","sihc-soecadm-business",formOperate.getOperateName()));
            args.setCancel(true);
        }
    }


}
