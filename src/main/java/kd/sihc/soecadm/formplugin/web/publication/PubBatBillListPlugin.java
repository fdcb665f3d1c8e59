/*
 * Drives the publication batch list: it narrows rows by optional appremregid and org show
 * parameters, shows the push column and push button only when document-system integration is on,
 * and formats three columns per row. beforePackageData loads the full batch records for the
 * current page into the pubBatList field, and packageData then looks up each cell's batch by id,
 * so the two must run in that order for each page. Clicking a bill number opens the batch in edit
 * or view mode depending on permission. A confirmed push re-selects the cached batch ids and
 * reruns the push with is_push set, and successful operations go to the shared operate service.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soebs.business.domain.integration.IntegrateDocSysService;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.domain.repository.permission.PermissionRepository;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发布批列表插件
 *
 *
 * */
public class PubBatBillListPlugin extends HRDataBaseList {
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();
    private static final IPubQueryService pubQueryService = new PubQueryService();

    //发布信息批
    private List<DynamicObject> pubBatList = new ArrayList<>();

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        //是否存在既定id
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        // When appremregid is given, the list is limited to the batch that holds that
        // registration's person.
        if (Objects.nonNull(appRemRegId)) {
            // The parameter is cast to Long, so it must arrive as a Long.
            DynamicObject pubPer = pubQueryService.getPubPerByAppRemRegId((Long) appRemRegId);
            QFilter qFilter;

            //是否存在既定人员
            if (Objects.isNull(pubPer)) {
                qFilter = new QFilter("id", "=", 0L);
            } else {
                qFilter = new QFilter("id", "=", pubPer.getLong("pubbatid"));
            }
            event.getQFilters().add(qFilter);
        }

        //过滤执行单位
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // An org value that is neither Long nor Integer, e.g. a String, is ignored rather than
        // causing a failure.
        if (Objects.nonNull(org) && (org instanceof Long || org instanceof Integer)) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }

    }

    /**
     * 新建数据后，从跟踪页面打开时隐藏关闭按钮
     *
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        Boolean isFromTrackPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // The null check guards the unboxing, so a missing isTrackDetails leaves the close buttons
        // visible.
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            this.getView().setVisible(Boolean.FALSE, "tblclose", "tbl_close", "close");
        }
    }

    @Override
    public void beforeBindData(EventObject obj) {
        super.beforeBindData(obj);

        //是否集成发文系统
        Boolean integrationOASys = IntegrateDocSysService.getInstance().isIntegrationPubSys();
        // One flag controls both the pushstatus column and the push operation's control; with
        // integration off, neither is shown.
        this.getView().setVisible(integrationOASys, "pushstatus", PubOperateEnum.TBL_PUSHPUB.getCode());
    }

    /**
     * 打包数据前，查询当前页的发布批
     *
     * @param evt
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        //获取所有的批数据
        DynamicObjectCollection pageDataList = evt.getPageData();
        // Only ids on the current page are collected, so the query covers one page, not the whole
        // list.
        List<Long> idList = pageDataList.stream().map(pageData -> pageData.getLong("id")).collect(Collectors.toList());

        // The field is replaced on every page load; packageData below finds each row's batch in
        // it.
        pubBatList = pubQueryService.getPubBatByIdList(idList);
    }

    /**
     * 格式化解析数据
     *
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        String fieldKey = columnDesc.getFieldKey();

        //通过id获取
        DynamicObject pubBat = pubBatList.stream().filter(staticPubBat -> evt.getRowData().getLong("id") == staticPubBat.getLong("id")).findFirst().orElse(null);
        // ispubtmpl decides both whether the view column shows the template name and whether the
        // file column shows the attachment count.
        boolean isPubTmpl = pubBat.getBoolean("ispubtmpl");
        //按列格式化显示内容
        if ("pubpername".equals(fieldKey)) {
            DynamicObjectCollection perList = pubBat.getDynamicObjectCollection("per_entity");
            // Joins the names of all persons in the batch, e.g. two persons named A and B give
            // "A,B".
            String pubPerNameStr = perList.stream().map(per -> per.getString("pubpername")).collect(Collectors.joining(","));
            evt.setFormatValue(pubPerNameStr);
        } else if ("pub_view".equals(fieldKey)) {
            List<OperationColItem> formatValue = (List<OperationColItem>) evt.getFormatValue();
            // Only the first item of the operation column is renamed.
            OperationColItem operationColItem = formatValue.get(0);
            String tmplName = pubBat.getString("pubtmpl.name");
            // A single space becomes the caption when the template name is empty or the batch is
            // not template-based, so the link text is blank.
            String titleName = StringUtils.isEmpty(tmplName) || !isPubTmpl ? " " : tmplName;
            operationColItem.setOperationName(new LocaleString(titleName));
        } else if ("pub_file".equals(fieldKey)) {
            List<OperationColItem> formatValue = (List<OperationColItem>) evt.getFormatValue();
            OperationColItem operationColItem = formatValue.get(0);
            //发布批的附件
            List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments("soecadm_pubbat", pubBat.getLong("id"), "attachmentpanelap");
            // The count appears only for batches without a template; e.g. three attachments put 3
            // in place of %s in the localized text.
            if (!isPubTmpl && CollectionUtils.isNotEmpty(attachmentList)) {
                String titleName = String.format(ResManager.loadKDString("附件%s", "AttachmentBchDLListPlugin_0", "sihc-soecadm-formplugin", new Object[0]), attachmentList.size());
                operationColItem.setOperationName(new LocaleString(titleName));
            } else {
                operationColItem.setOperationName(new LocaleString(" "));
            }
        }
    }

    /**
     * 关闭
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("close".equals(evt.getOperationKey())) {
            // The parent view is used without a null check, so close needs this list to have a
            // parent view.
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            // 子页面触发父页面刷新操作。
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 点击发布批编码，打开发布批表单界面
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Other hyperlink columns keep the default behaviour; only billno clicks are taken over
        // and cancelled.
        if (!"billno".equals(args.getFieldName())) {
            return;
        }
        args.setCancel(true);
        // Permission item QXX0009 on soecadm_pubbat decides between EDIT and VIEW status.
        boolean isPermExists = PermissionRepository.getInstance().checkOperatePermission("soecadm_pubbat", "QXX0009");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(isPermExists ? OperationStatus.EDIT : OperationStatus.VIEW);
        ListView view = (ListView) this.getView();
        showParameter.setFormId(view.getBillFormId());
        // The opened bill's pkId comes from the selected row, while the page id below is built
        // from the focused row.
        Object pubBatId = view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        showParameter.setPkId(pubBatId);
        Long temManageId = (Long) this.getFocusRowPkId();
        // The page id is built from the focused row's id, the soecadm app, the bill form id and
        // the root page id; the cast needs a Long key.
        showParameter.setPageId(PageUtils.getPageId(temManageId.toString(), "soecadm", view.getBillFormId(), this.getView().getFormShowParameter().getRootPageId()));
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        // If getOpenStyle returns null, the show type is left unchanged.
        Optional.ofNullable(showParameter.getOpenStyle()).ifPresent(style -> style.setShowType(ShowType.MainNewTabPage));
        this.getView().showForm(showParameter);
    }

    /**
     * 确认回调
     *
     * @param evt
     */
    @ExcludeGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        //推送确认
        if (PubOperateEnum.TBL_PUSHPUB.getCode().equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The cache must hold the ids as a comma-separated string; it is cleared right away so
            // a later confirmation cannot reuse them.
            String pubBatIdStr = this.getPageCache().get("pubbatid");
            this.getPageCache().remove("pubbatid");
            ListSelectedRowCollection selectedRowList = this.getSelectedRows();
            // Each cached id is added to the current selection before the push is invoked; e.g.
            // "5,8" adds rows 5 and 8.
            Arrays.stream(pubBatIdStr.split(",")).forEach(pubBatId -> {
                ListSelectedRow row = new ListSelectedRow(Long.valueOf(pubBatId));
                selectedRowList.add(row);
            });
            OperateOption option = OperateOption.create();
            option.setVariableValue("is_push", "1");
            this.getView().invokeOperation(PubOperateEnum.TBL_PUSHPUB.getCode(), option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Unlike the entry plugins, refresh is not filtered out here, so every successful
        // operation reaches the service.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            operateService.pubBatOperationExecution(args, this.getView());
        }
    }
}
