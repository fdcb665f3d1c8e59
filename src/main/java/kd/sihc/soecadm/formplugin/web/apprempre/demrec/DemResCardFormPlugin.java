/*
 * Controls the person-card page built around the "rrecsubentry" entry. Two buttons fold and unfold
 * the "perenrtyflex" panel. A package-data listener hides and locks the "risprocess" action on
 * rows whose flag is false. Batch fill, initial fold state, process visibility and process lookup
 * are delegated to the shared MotionPreService. After "risprocess" runs on a row, that employee's
 * in-process info is fetched and shown in a modal tip page when it is present.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;

/**
 * @class: DemResCardFormPlugin
 * @description: 人员卡片界面插件
 */
public class DemResCardFormPlugin extends AbstractFormPlugin implements DemRecPreConstants {

    /**
     * One service instance shared across instances; every entry-specific behaviour below goes
     * through it.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //折叠、展开按钮
        addClickListeners(new String[]{"btn_up", "btn_down"});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Before data is bound, the service sets visibility of the entry's "risprocess" item and
        // applies the initial fold state "0" to the entry.
        MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(getView(), "rrecsubentry", "risprocess", true);
        MOTIONPRE_SERVICE.initEntryFold("0", "rrecsubentry", getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        if (HRStringUtils.equals(key, "resbatchfill")) {
            // The event args are passed along so the service can act on this operation, for
            // example by cancelling it while it opens the batch fill page.
            MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "risprocess")) {
            // The operation acts on the entry's current row, so the row focused when "risprocess"
            // ran decides which employee is looked up.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("rrecsubentry");
            DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("rrecsubentry").get(entryCurrentRowIndex);
            Long employeeId = dynamicObject.getLong("rappremperson.employee.id");
            // Process info is taken from the parent view's page cache under "processData", or
            // queried, for this employee and "soecadm_demrecpre".
            String caheOrQuery = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(), "processData", employeeId, "soecadm_demrecpre");

            // An empty result means no process is running, and no tip is shown.
            if (HRStringUtils.isNotEmpty(caheOrQuery)) {
                // 打开流程处理中提示页面
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("soecadm_processingtip");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("processInfo", caheOrQuery);
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Each button hides itself and shows the other, so only one is visible at a time;
        // "btn_down" expands the panel and "btn_up" collapses it.
        if ("btn_down".equals(key)) {
            getView().setVisible(Boolean.TRUE, new String[]{"btn_up"});
            getView().setVisible(Boolean.FALSE, new String[]{"btn_down"});
            getView().setVisible(Boolean.TRUE, new String[]{"perenrtyflex"});
        } else if ("btn_up".equals(key)) {
            getView().setVisible(Boolean.FALSE, new String[]{"btn_up"});
            getView().setVisible(Boolean.TRUE, new String[]{"btn_down"});
            getView().setVisible(Boolean.FALSE, new String[]{"perenrtyflex"});
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // 不在流程中的行隐藏并锁定流程操作项
        EntryGrid entryGrid = this.getControl("rrecsubentry");
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationprocess".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                // The formatted value of an operation column cell is its list of action items;
                // changing them alters how that row alone is rendered.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("risprocess".equalsIgnoreCase(operationColItem.getOperationKey())
                            && !pkEvent.getRowData().getBoolean("risprocess")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

}
