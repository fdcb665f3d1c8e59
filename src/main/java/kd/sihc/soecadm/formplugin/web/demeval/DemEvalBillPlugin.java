/*
 * Drives the edit form of a democratic evaluation bill, reacting to platform events in order:
 * listener registration, form opening, data binding, F7 selection, field changes, operations and
 * confirm-dialog callbacks. The realorcryptonym and setexternaleval fields decide which evaluator
 * controls are shown and which checks run before save, bar_initdemeval and bar_view. The
 * generateaccount operation fetches the anonymous-account configuration and fills the anonentry
 * grid with the returned accounts. Confirm dialogs guard field switches that wipe data. One-shot
 * page-cache flags let a reverting or clearing setValue pass through propertyChanged without
 * opening a second dialog.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.formservice.demeval.DemEvalService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

public class DemEvalBillPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, DemEvalConstants {
    private static final Log LOG = LogFactory.getLog(DemEvalBillPlugin.class);

    /**
     * One domain-service instance shared by every plugin instance; it supplies the anonymous
     * configuration and generates the accounts.
     */
    private static final IDemEvalHandleDomainService DEMEVAL_HANDLEDOMAIN_SERVICE = new DemEvalHandleDomainServiceImpl();

    private static final DemEvalService DEMEVAL_SERVICE = ServiceFactory.getService(DemEvalService.class);

    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit evalTemp = this.getView().getControl("evaltemp");
        evalTemp.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        //标题
        if (OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            String message = ResManager.loadKDString("新增民主测评", "DemEvalBillPlugin_6", "sihc-soecadm-formplugin", new Object[0]);
            formShowParameter.setCaption(message);
        }

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        MOTIONPRE_SERVICE.setTimeLable(this.getView());
        initVisible();
        readConfig();
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows the evaltemp picker by three ANDed conditions: templates the org may use as base
        // data, scenarios in TEMP_EVALSCEN_ID, and evalobjcat equal to "1". The org field must
        // already hold a value, because its id is read without a check.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("evaltemp".equals(name)) {
            QFilter qFilter = BaseDataServiceHelper
                    .getBaseDataFilter("soeem_evaltemp", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            QFilter tempFilter = new QFilter("evalscen.fbasedataid.id", "in", TEMP_EVALSCEN_ID);
            tempFilter.and(new QFilter("evalobjcat", "=", "1"));
            tempFilter.and(qFilter);
            beforeF7SelectEvent.addCustomQFilter(tempFilter);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel already set by the parent plugin ends processing, so its message is not
        // followed by this plugin's checks.
        if (args.isCancel()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Account generation needs a non-zero evaluatornummax, because afterDoOperation uses that
        // value as the number of accounts to create.
        if ("generateaccount".equals(operateKey)) {
            //评价者人数上限
            if (((Integer) getModel().getValue("evaluatornummax")).intValue() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“评价者人数上限”。", "DemEvalBillPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("save".equals(operateKey) || "bar_initdemeval".equals(operateKey) || "bar_view".equals(operateKey)) {
            // For these three operations the evaluator checks run only when realorcryptonym is
            // "2"; any other value passes unchecked.
            String realOrCryptonym = (String) this.getModel().getValue("realorcryptonym");
            if ("2".equals(realOrCryptonym)) {
                DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
                if (CollectionUtils.isEmpty(extEvaluatorEntity)) {

                    // An empty external-evaluator grid blocks the operation only when
                    // setexternaleval is "1" and the operation is not a plain save, so a draft can
                    // be saved before external evaluators are added.
                    if ("1".equals(this.getModel().getDataEntity(true).getString("setexternaleval")) && !"save".equals(operateKey)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请添加外部评价者。", "DemEvalBillPlugin_11", "sihc-soecadm-formplugin", new Object[0])));
                        args.setCancel(true);
                        return;
                    }

                } else {
                    // checkOutPersons returns an empty string when the rows pass, otherwise one
                    // problem per CRLF-separated line. A single line is shown as a tip, several
                    // lines in a message box.
                    String outPersons = DEMEVAL_SERVICE.checkOutPersons(extEvaluatorEntity);
                    if (HRStringUtils.isNotEmpty(outPersons)) {
                        if (outPersons.split("\r\n").length == 1) {
                            this.getView().showTipNotification(outPersons);
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalRelateSetOutPlugin_2", "sihc-soecadm-formplugin", new Object[0]),
                                    outPersons, MessageTypes.Default);
                        }
                        args.setCancel(true);
                        return;
                    }

                }
                // The external grid may be empty here (plain save, or external evaluation off), in
                // which case it adds nothing to the total.
                MulBasedataDynamicObjectCollection mulPersonField = (MulBasedataDynamicObjectCollection) this.getModel()
                        .getValue("mulpersonfield");
                //评价者总人数与评价者人数上限
                int allPer = mulPersonField.size() + extEvaluatorEntity.size();
                // Total evaluators is the count of selected persons plus external rows, and a
                // total of zero skips the check. Example: 3 persons plus 2 external rows gives 5,
                // which passes only if evaluatornummax is 5.
                if (allPer != 0 && allPer != ((Integer) this.getModel().getValue("evaluatornummax")).intValue()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("评价者范围总数与人数上限不一致，请调整评价者范围或人数上限。", "DemEvalBillPlugin_12",
                            "sihc-soecadm-formplugin", new Object[0]), 500));
                    args.setCancel(true);
                    return;
                }
                String anonMode = (String) this.getModel().getValue("anonmode");
                //账号模式
                if (!"save".equals(operateKey) && "1".equals(anonMode)) {
                    DynamicObjectCollection anonEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("anonentry");

                    if (CollectionUtils.isEmpty(anonEntry)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请生成账号信息。", "DemEvalBillPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        if (anonEntry.size() != ((Integer) this.getModel().getValue("evaluatornummax")).intValue()) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("已生成的账号总数与评价者人数上限不一致，请重新生成账号或调整评价者人数上限。", "DemEvalBillPlugin_3",
                                            "sihc-soecadm-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }

                }
            }
        } else if ("export_entrydata_hr".equals(operateKey)) {
            // Exporting entry data requires the bill's name to have text in the current locale.
            OrmLocaleValue demEvalName = ((OrmLocaleValue) this.getModel().getValue("name"));
            if (HRStringUtils.isEmpty(demEvalName.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“名称”。", "DemEvalBillPlugin_8", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after account generation. The configuration fetch and account generation must both
        // report success; a failure at either step falls through to the failure tip below.
        if ("generateaccount".equals(args.getOperateKey())) {
            //读取匿名配置
            ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
            //判断是否成功

            if (anonConfig.getSuccess()) {
                //按账户参数生成账户
                ResponseDTO<List<Map<String, Object>>> listResponseDTO = DEMEVAL_HANDLEDOMAIN_SERVICE
                        .generateAnonAccount(getAnonAccountParams(anonConfig.getResult(), true));
                //判断成功
                if (listResponseDTO.getSuccess()) {
                    // On success the accounts replace the grid and the method returns before the
                    // failure tip.
                    initAnonentry(listResponseDTO.getResult());
                    return;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("生成账号失败。", "DemEvalBillPlugin_1", "sihc-soecadm-formplugin", new Object[0]));

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only the first change in the change set is examined, so its new value stands for the
        // whole edit.
        ChangeData changeData = args.getChangeSet()[0];
        String name = args.getProperty().getName();
        if ("anonmode".equals(name)) {
            // Switching the account mode discards accounts generated under the previous mode.
            this.getModel().deleteEntryData("anonentry");
        }
        //外部评价者
        else if ("setexternaleval".equals(name)) {

            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            DynamicObjectCollection outpelentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
            // The switch goes through without a prompt in four cases. The one-shot flag is set
            // because the change came from confirmCallBack or clearData. The field is turned on to
            // "1", which deletes nothing. Or the grid that would be cleared for the current
            // realorcryptonym value is already empty. isShouldReturn is evaluated first, so the
            // flag is always consumed.
            if (isShouldReturn("changeSetExternalEval") || HRStringUtils.equals("1", (String)
                    changeData.getNewValue())
                    || (CollectionUtils.isEmpty(extEvaluatorEntity) && "2".equals(this.getModel().getValue("realorcryptonym")))
                    || (CollectionUtils.isEmpty(outpelentry) && "1".equals(this.getModel().getValue("realorcryptonym")))) {
                initVisible();
                return;
            }
            // Otherwise the user must confirm; the "changeSetExternalEval" callback then clears
            // the data or restores "1".
            this.getView().showConfirm(ResManager.loadKDString("切换不需要外部评价者后，将清空外部评价者相关信息，是否确认切换？", "DemEvalBillPlugin_7",
                            "sihc-soecadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("changeSetExternalEval"));

        }
        //实名制
        else if ("realorcryptonym".equals(name)) {
            // The changeCancel flag marks a value restored after the user cancelled; consuming it
            // here keeps that restore from opening another dialog.
            if (isShouldReturn("changeCancel")) {
                return;
            }

            // Only the prompt text depends on the new value; both branches are resolved by the
            // same "changeMode" callback.
            if (HRStringUtils.equals("1", (String)
                    changeData.getNewValue())) {
                this.getView().showConfirm(
                        ResManager.loadKDString("切换实名后，将清空匿名评价配置信息，是否确认切换？", "DemEvalBillPlugin_5", "sihc-soecadm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeMode"));
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("切换匿名后，将清空评价者信息，是否确认切换？", "DemEvalBillPlugin_13", "sihc-soecadm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeMode"));

            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // At this point the field already holds the new value, because the dialog was opened from
        // propertyChanged.
        if ("changeMode".equals(callBackId)) {
            String realOrCryptonym = (String) this.getModel().getValue("realorcryptonym");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The flag is set before clearData because clearData writes "0" to
                // setexternaleval; the flag lets propertyChanged skip its confirm for that write.
                getPageCache().put("changeSetExternalEval", "1");
                //清空数据
                clearData();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put("changeCancel", "1");
                // Restores the previous value as the opposite of the current one. Example: the
                // current "1" restores "2". Any other current value restores "1".
                String oldValue = "1".equals(realOrCryptonym) ? "2" : "1";
                this.getModel().setValue("realorcryptonym", oldValue);
            }
            // Visibility is refreshed for Yes, Cancel and any other result, so the panels match
            // whatever value the field ends with.
            initVisible();
        } else if ("changeSetExternalEval".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Confirmed: both external-evaluator grids are emptied and their panel hidden,
                // leaving setexternaleval at its new value.
                this.getModel().deleteEntryData("extevaluatorentity");
                this.getModel().deleteEntryData("outpelentry");
                this.getView().setVisible(Boolean.FALSE, "extevaluatorap");
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // Cancelled: the flag is set before writing "1" back, so propertyChanged consumes
                // it and skips its prompt for this write.
                getPageCache().put("changeSetExternalEval", "1");
                this.getModel().setValue("setexternaleval", "1");
                this.getView().setVisible(Boolean.TRUE, "extevaluatorap");
            }
            initVisible();
        }
    }

    private void readConfig() {
        //读取匿名配置并回填匿名模式
        ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
        //判断是否成功
        if (anonConfig.getSuccess()) {
            // With isSet false only anonmode is written to the model; the returned parameter map
            // is discarded.
            getAnonAccountParams(anonConfig.getResult(), false);
        }

    }

    private void initVisible() {
        // A realorcryptonym of "1" shows the evaluator controls and hides flexpanelap. Any other
        // value, including null, does the opposite and renames the advconap panel to drop the
        // evaluator wording.
        String realOrCryptonym = (String) this.getModel().getValue("realorcryptonym");
        Map<String, Object> advconapMap = new HashMap<>(16);
        if ("1".equals(realOrCryptonym)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"evaluator", "deleteevalp"});
            this.getView().setVisible("0".equals(this.getModel().getValue("setexternaleval")), new String[]{"setinner"});
            this.getView().setVisible("1".equals(this.getModel().getValue("setexternaleval")), new String[]{"addevalp"});

            advconapMap.put("text", new LocaleString(
                    ResManager.loadKDString("被测评对象与评价者", "DemEvalBillPlugin_9", "sihc-soecadm-formplugin", new Object[0])));
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"evaluator", "setinner", "deleteevalp", "addevalp"});
            advconapMap.put("text", new LocaleString(
                    ResManager.loadKDString("被测评对象", "DemEvalBillPlugin_10", "sihc-soecadm-formplugin", new Object[0])));

        }
        this.getView().updateControlMetadata("advconap", advconapMap);
        // The external-evaluator panel follows setexternaleval in both modes, and the staginglb
        // control is hidden only while the bill is being added.
        this.getView().setVisible("1".equals(this.getModel().getValue("setexternaleval")),
                new String[]{"extevaluatorap"});
        this.getView().setVisible(
                !OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()), new String[] {"staginglb"});
    }

    private boolean isShouldReturn(String cacheFlag) {
        // One-shot flag: a set flag is removed as it is read, so it returns true once and false on
        // the next call for the same key.
        String cacheFlagNotUpdate = getPageCache().get(cacheFlag);
        if (!HRStringUtils.isEmpty(cacheFlagNotUpdate)) {
            getPageCache().remove(cacheFlag);
            return true;
        }
        return false;
    }

    private void clearData() {

        // Evaluator fields are blanked on each evalrealentry row and the rows themselves are kept.
        // The values are set on the row objects directly, so the grid is refreshed explicitly.
        DynamicObjectCollection evalrealEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("evalrealentry");
        if (CollectionUtils.isNotEmpty(evalrealEntry)) {
            evalrealEntry.forEach(entry -> {
                entry.set("employees", null);
                entry.set("evaluatorrealid", null);
                entry.set("evaluatorrealid" + "_tag", null);
                entry.set("evaluator", null);
                entry.set("evaluator" + "_tag", null);
                entry.set("allevalnum", null);
            });
            this.getView().updateView("evalrealentry");
        }
        this.getModel().deleteEntryData("outpelentry");
        // Resets all evaluator-related data: the outer and external grids, generated accounts, the
        // person list and the upper limit. setexternaleval goes to "0", whose propertyChanged call
        // is silenced by the flag the caller set.
        this.getModel().setValue("evaluatornummax", null);
        this.getModel().setValue("mulpersonfield", null);
        this.getModel().setValue("setexternaleval", "0");
        this.getModel().deleteEntryData("anonentry");
        this.getModel().deleteEntryData("extevaluatorentity");
    }

    /**
     * With isSet true, this builds the generation parameters and copies each configuration field
     * into both the map and the model. evalmainbody is fixed to "20" and accountsize comes from
     * evaluatornummax. With isSet false the map stays empty.
     */
    private Map<String, Object> getAnonAccountParams(DynamicObject configDyn, boolean isSet) {
        Map<String, Object> paramMap = new HashMap<>(16);

        if (isSet) {
            paramMap.put("evalmainbody", "20");
            paramMap.put("accountsize", this.getModel().getValue("evaluatornummax"));
            paramMap.put("accountletter", configDyn.get("accountletter"));
            this.getModel().setValue("accountletter", configDyn.get("accountletter"));
            paramMap.put("accountnumdigit", configDyn.get("accountnumdigit"));
            this.getModel().setValue("accountnumdigit", configDyn.get("accountnumdigit"));
            paramMap.put("pwdletter", configDyn.get("pwdletter"));
            this.getModel().setValue("pwdletter", configDyn.get("pwdletter"));
            paramMap.put("pwdspecialsymbol", configDyn.get("pwdspecialsymbol"));
            this.getModel().setValue("pwdspecialsymbol", configDyn.get("pwdspecialsymbol"));
            paramMap.put("pwdnumdigit", configDyn.get("pwdnumdigit"));
            this.getModel().setValue("pwdnumdigit", configDyn.get("pwdnumdigit"));
        }
        // A configuration anonmode of "10" maps to form value "1"; every other value, including
        // null, maps to "2". This write happens for both isSet values. If it changes anonmode,
        // propertyChanged clears anonentry, which happens before initAnonentry refills it.
        if ("10".equals(configDyn.get("anonmode"))) {
            this.getModel().setValue("anonmode", "1");
        } else {
            this.getModel().setValue("anonmode", "2");
        }

        return paramMap;
    }

    private void initAnonentry(List<Map<String, Object>> accountList) {
        // A null or empty result leaves any existing accounts untouched. Otherwise the grid is
        // replaced: with 3 maps, rows 0 to 2 are created and each gets its map's account and
        // accountPwd.
        if (CollectionUtils.isNotEmpty(accountList)) {
            this.getModel().deleteEntryData("anonentry");
            this.getModel().batchCreateNewEntryRow("anonentry", accountList.size());
            for (int index = 0; index < accountList.size(); index++) {
                this.getModel().setValue("accountanon", accountList.get(index).get("account"), index);
                this.getModel().setValue("passwordanon", accountList.get(index).get("accountPwd"), index);
            }
        }
    }
}
