/*
 * Adds a standard-form export to a bill list. The export button appears only when the service
 * finds Word templates for the view. The export operation is checked before it runs, and on
 * success a print-template selection page opens for the selected rows. When that page closes with
 * chosen template ids, each id is resolved to a Word template, expanded into download descriptors
 * for the rows selected at close time, and downloaded in one batch. The results are then handed
 * back to the service.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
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
 *      列表
 * </p>
 */
public class StandardFormTplList extends HRCoreBaseBillList implements CommonListSelectCheck {

    private static final Log LOG = LogFactory.getLog(StandardFormTplList.class);

    /**
     * Shared by every handler here for template lookup, the selection page, descriptor building
     * and post-download handling.
     */
    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);
    /**
     * 模板下载服务
     */
    private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // An empty result hides bar_stdtplexp, so a list without templates never offers the
        // export.
        DynamicObject[] wordTplByFormId = formTplService.getWordTplByView(getView());
        getView().setVisible(HRArrayUtils.isNotEmpty(wordTplByFormId), "bar_stdtplexp");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only the stdtplexport operation is checked; the row-count check runs only after the
        // service reports an enabled print template.
        if("stdtplexport".equals(operateKey)){
            // 判断是否有启用的云打印模板
            boolean flag = formTplService.hasEnablePrintTpl(args, getView());
            if(flag){
                // 判断是否最多选择二十条
                listSelectCountCheck(getView(), args,  getSelectedRows());
            }
        }
    }

    /**
     * Returns the twenty-row limit that the export check refers to.
     */
    public int getMaxCount() {
        return 20;
    }

    /**
     * Does nothing and does not call super, so toolbar clicks get no pre-click handling from this
     * plugin.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 不做处理
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        // Runs only when the export operation succeeded; the list has no entry data, so the last
        // two arguments stay null.
        if("stdtplexport".equals(operateKey) && evt.getOperationResult().isSuccess()){
            // 多标准模板下载
            List<Object> ids = this.getSelectedRows().stream()
                    .map(selectRow -> selectRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());

            String formId = formTplService.getFormIdByView(this.getView());
            // Passes this plugin so that the selection page's result reaches closedCallBack under
            // the action id soecadm_selectbosprint.
            formTplService.showPrintSelectPage(getView(), ids, this, formId, null, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        if("soecadm_selectbosprint".equals(actionId)){
            // 打印模板id bos 集合
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result means nothing was chosen, so no download happens.
            if(Objects.isNull(returnData)){
                return;
            }

            String stdFormId = formTplService.getFormIdByView(getView());
            List<Object> dataPkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // The selection page must return a List of Long print template ids; any other element
            // type fails here.
            List<Long> bosPrintIds = (List<Long>) returnData;
            List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);

            // Each template is handled on its own. For example, three chosen ids with one unmapped
            // id yield descriptors only for the other two.
            for (Long printTemplateId : bosPrintIds) {
                Pair<Long, List<String>> attachIdMapFields = downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM, printTemplateId);
                LOG.info("StandardFormTplList.closedCallBack attachIdMapFields = {},stdFormId = {}", attachIdMapFields, stdFormId);

                //拿到模板id
                if(Objects.isNull(attachIdMapFields)){
                    LOG.info("StandardFormTplList.queryTpl printTemplateId = {} is null", printTemplateId);
                    continue;
                }

                // The left of the pair is used as the Word template id; the whole pair and the
                // loaded template go to the descriptor builder.
                Long wordTplId = attachIdMapFields.getLeft();
                DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);

                List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBOList(dataPkIds, stdFormId, attachIdMapFields, wordTpl);
                downParams.addAll(downLoadWordBOList);
            }

            // 制式文件导出
            List<Map<String, Object>> results = downLoadWordDomainService.downLoadFile(downParams);

            // 导出后数据处理
            formTplService.afterUploadFiles(results, getView());
        }
    }

}
