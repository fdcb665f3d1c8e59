/*
 * Card form with an entry grid whose selected rows are exported as standard-form files. Before
 * binding, the export button is shown only when Word templates exist and the current or parent
 * record id is nonzero. For soecadm_demrecpre the form also shows the entry toolbar and turns on
 * row checkboxes. Before export it checks, in order: permission, an enabled print template, the
 * entry name, the selection count, a non-empty selection and the presence of each selected entry.
 * On success a template selection page opens for the selected entries, and its result drives a
 * batch download. The first entry property name is looked up once and kept in the page cache.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 *  STANDARD_FORM
 *      单据页面跳转
 * </p>
 */
public class StdFilePreLinkPlugin extends HRCoreBaseBillEdit implements CommonListSelectCheck {

    private static final Log LOG = LogFactory.getLog(StdFilePreLinkPlugin.class);

    /**
     * Page cache key under which getFirstEntryControlName stores the entry property name.
     */
    private static final String CACHE_ENTRY_NAME = "cacheEntryName";

    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);

    /**
     * 模板下载服务
     */
    private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject[] wordTplByFormId = formTplService.getWordTplByView(getView());

        // Both conditions are needed. For example, templates present but getParentModelId
        // returning 0 still hides the export.
        boolean isShowExp = HRArrayUtils.isNotEmpty(wordTplByFormId) && this.getParentModelId() != 0L;

        getView().setVisible(isShowExp, "bar_stdtplexp");

        //ap变动列表
        String formIdByView = formTplService.getFormIdByView(getView());
        // Only this form gets the entry toolbar and selection checkboxes; for other forms only
        // bar_stdtplexp changes.
        if("soecadm_demrecpre".equals(formIdByView)){
            getView().setVisible(isShowExp, "entrytoolap");

            if(isShowExp){
                Map<String, Object> ctrl = Maps.newHashMapWithExpectedSize(8);
                // The key is written as the grid metadata expects it; the map is applied to the
                // first entry control.
                ctrl.put("selchexkbox", true);

                String entryControlName = this.getFirstEntryControlName();
                getView().updateControlMetadata(entryControlName, ctrl);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The checks below stop at the first failure. Each failure except the missing print
        // template also cancels the operation.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if("stdtplexport".equals(operateKey)){
            // 判断制式文件导出权限
            String parentFormId = formTplService.getFormIdByView(getView());
            // The permission is checked against the parent form id in the soecadm app for the
            // current user.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", parentFormId,"4=D3F9QGMJ/V");
            if (!hasPerm) {
                LocaleString formDisPlayName = formTplService.getFormDisPlayName(getView());
                // Locale.ROOT keeps the formatting independent of the server locale; the form's
                // display name fills the placeholder.
                String err = String.format(Locale.ROOT,
                        ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。", "SelectPriTplDownLoadPlugin_3", "sihc-soecadm-formplugin"),
                        formDisPlayName.getLocaleValue());
                getView().showErrorNotification(err);
                args.setCancel(true);
                return;
            }

            // 判断是否有启用的云打印模板
            boolean hasEnablePrintTpl = formTplService.hasEnablePrintTpl(args, getView());
            if(!hasEnablePrintTpl){
                return;
            }

            // 提交 验证是否选中数据
            String entryControlName = this.getFirstEntryControlName();

            // Without any entry property there is nothing to select, so the operation is cancelled
            // with only a log line.
            if(HRStringUtils.isEmpty(entryControlName)){
                LOG.info("StdFilePreLinkPlugin.beforeDoOperation entryControlName is null");
                args.setCancel(true);
                return;
            }

            EntryGrid entryGrid = this.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();

            // The lambda cancels the operation when the limit is exceeded; a true result ends the
            // checks there.
            boolean selectCount = listSelectCountCheck(getView(), selectRows.length, () -> {
                args.setCancel(true);
            });

            // 限制选中的数量不能大于 当前限定的数量
            if(selectCount){
                return;
            }

            if(selectRows.length == 0){
                // 请选择要执行的数据。
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MotionPreFormPlugin_6", "sihc-soecadm-formplugin"));
                args.setCancel(true);
                return;
            }

            // An empty entry object at a selected index stops the export and asks the user to save
            // first.
            List<DynamicObject> selectEntryIds = this.getSelectEntry();
            for (DynamicObject selectEntry : selectEntryIds) {
                if(HRObjectUtils.isEmpty(selectEntry)){
                    getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请保存后重新操作制式文件导出。", "StdFilePreLinkPlugin_0", "sihc-soecadm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        if("stdtplexport".equals(operateKey) && evt.getOperationResult().isSuccess()){
            // This form id from the view, not the entity id, is what the selection page and the
            // permission check use.
            String formId = formTplService.getFormIdByView(getView());
            List<DynamicObject> selectEntryIds = this.getSelectEntry();
            // Entry keys, not the card key, become the data ids passed to the selection page,
            // together with soecs_appremperson and the entries.
            List<Object> dataPkIds = selectEntryIds.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

            formTplService.showPrintSelectPage(getView(), dataPkIds, this, formId, "soecs_appremperson", selectEntryIds);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        if("soecadm_selectbosprint".equals(actionId)){
            // 打印模板id bos 集合
            Object returnData = closedCallBackEvent.getReturnData();
            if(Objects.isNull(returnData)){
                return;
            }

            Map<String, Object> param = Maps.newHashMapWithExpectedSize(6);
            String parentStdFormId = formTplService.getFormIdByView(getView());
            // Two ids travel together: the form id from the view as pre_standardFormId and this
            // entity's id as standardFormId.
            param.put("pre_standardFormId", parentStdFormId);
            param.put("standardFormId", this.getView().getEntityId());

            List<DynamicObject> selectEntries = this.getSelectEntry();
            // The entries are re-read from the grid here, so the selection at close time decides
            // which rows are exported.
            List<Object> dataPkIds = selectEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            param.put("pkids", dataPkIds);

            // 卡片数据entityId
            long cardDataId = (long) this.getModel().getDataEntity().getPkValue();
            param.put("pre_card_id", cardDataId);
            
            // 单据列表id是没有主实体的
            IFormView parentView = this.getView().getParentView();
            // Without a parent view, pre_main_id is simply absent from the map.
            if(Objects.nonNull(parentView)){
                // 列表数据
                long parentDataId = (long) parentView.getModel().getDataEntity().getPkValue();
                param.put("pre_main_id", parentDataId);
            }
            param.put("pre_entry_name", this.getFirstEntryControlName());

            List<Long> bosPrintIds = (List<Long>) returnData;
            List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);

            // The same param map is passed for every chosen template; templates with no Word
            // mapping are logged and skipped.
            for (Long printTemplateId : bosPrintIds) {
                Pair<Long, List<String>> attachIdMapFields = downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM, printTemplateId);
                LOG.info("StdFilePreLinkPlugin.closedCallBack attachIdMapFields = {},parentStdFormId = {}", attachIdMapFields, parentStdFormId);

                //拿到模板id
                if(Objects.isNull(attachIdMapFields)){
                    LOG.info("StdFilePreLinkPlugin.queryTpl printTemplateId = {} is null", printTemplateId);
                    continue;
                }

                Long wordTplId = attachIdMapFields.getLeft();
                DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);

                List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBOListForPre(param, attachIdMapFields, wordTpl);
                downParams.addAll(downLoadWordBOList);
            }

            // 制式文件导出
            List<Map<String, Object>> results = downLoadWordDomainService.downLoadFile(downParams);

            // 导出后数据处理
            formTplService.afterUploadFiles(results, getView());

        }
    }

    /**
     * Returns the cached name when present. Otherwise it takes the first EntryProp in the entity's
     * property order and caches it. When no entry property exists it returns null, which is not
     * cached, so the scan repeats on each call.
     */
    private String getFirstEntryControlName(){
        String fieldName = getView().getPageCache().get(CACHE_ENTRY_NAME);
        if(HRStringUtils.isNotEmpty(fieldName)){
            return fieldName;
        }

        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if(property instanceof EntryProp){
                fieldName = property.getName();
                getView().getPageCache().put(CACHE_ENTRY_NAME, fieldName);
                return fieldName;
            }
        }
        return null;
    }

    /**
     * 获取当前数据的主键，没有id属性时取父页面数据的主键，都没有时返回 0
     * @return long
     */
    private long getParentModelId(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if(dataEntity.containsProperty("id")){
            return (long) dataEntity.getPkValue();
        }

        IFormView parentView = this.getView().getParentView();
        long parentModelId = 0L;

        if(Objects.nonNull(parentView)){
            parentModelId = (long) parentView.getModel().getDataEntity().getPkValue();
        }

        return parentModelId;
    }


    /**
     * Maps the grid's selected indexes to model rows in the same order. For example, selected rows
     * [0, 2] on a three-row entry give rows 0 and 2.
     */
    private List<DynamicObject> getSelectEntry(){
        String entryControlName = this.getFirstEntryControlName();
        EntryGrid entryGrid = this.getControl(entryControlName);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryControlName);

        List<DynamicObject> ids = Lists.newArrayListWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entry = entryEntity.get(selectRow);
            ids.add(entry);
        }

        return ids;
    }

    /**
     * Returns the twenty-row selection limit used by the count check before export.
     */
    public int getMaxCount() {
        return 20;
    }
}
