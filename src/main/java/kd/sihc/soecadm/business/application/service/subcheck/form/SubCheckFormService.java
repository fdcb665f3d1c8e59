/*
 * Runs the sub-check electronic form, where each check area has its own dynamic form embedded in
 * the parent view. All of them are tied to the registration id passed as the custom parameter
 * "appremregid". showAllForm opens each child form and fills it from the area's check bill. Later,
 * checkForm and saveForm find each child through a page id kept in the parent's page cache under
 * "cache" plus the area key, and read its solidate and verdate.
 */
package kd.sihc.soecadm.business.application.service.subcheck.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

/**
 * 凡提必核电子表单：各核查领域的动态表单的展示、必填检查与保存
 */
public class SubCheckFormService {
    /**
     * 核查领域动态表单共有的字段
     */
    private static final String[] FIELDS = {"solidate", "verdate"};

    private SubCheckFormService() {
    }

    private static String formId(SubCheckAreaEnum area) {
        return "soecadm_" + area.getAreaKey();
    }

    /**
     * Returns the area's check bill for the registration, or null when there is none.
     */
    private static DynamicObject record(SubCheckAreaEnum area, Object appRemRegId) {
        return new HRBaseServiceHelper(area.getEntityName())
            .loadDynamicObject(new QFilter("appremregid", "=", appRemRegId));
    }

    /**
     * 在电子表单中打开各核查领域的动态表单，带出核查单据上的值
     */
    public static void showAllForm(IFormView view) {
        Object appRemRegId = view.getFormShowParameter().getCustomParam("appremregid");
        for (SubCheckAreaEnum area : SubCheckAreaEnum.values()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId(area));
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            // Each area's form is placed in the container "flex_" plus its area key, so the parent
            // form needs one such container per area.
            parameter.getOpenStyle().setTargetKey("flex_" + area.getAreaKey());
            parameter.setCustomParam("appremregid", appRemRegId);
            // A parent opened for viewing opens read-only children; any other parent status opens
            // them for editing.
            parameter.setStatus(view.getFormShowParameter().getStatus() == OperationStatus.VIEW
                ? OperationStatus.VIEW : OperationStatus.EDIT);
            view.showForm(parameter);
            IFormView child = view.getView(parameter.getPageId());
            DynamicObject record = record(area, appRemRegId);
            if (child != null && record != null) {
                for (String field : FIELDS) {
                    // Each value is set inside beginInit/endInit, the model's initialising mode,
                    // so it loads as initial data rather than as an edit.
                    child.getModel().beginInit();
                    child.getModel().setValue(field, record.get(field));
                    child.getModel().endInit();
                }
            }
        }
    }

    private static IFormView child(IFormView view, SubCheckAreaEnum area) {
        // When there is no cache entry the area yields null, and both callers skip that area.
        String pageId = view.getPageCache().get("cache" + area.getAreaKey());
        return pageId == null ? null : view.getView(pageId);
    }

    /**
     * 未完成的核查领域（未填核查日期），以“、”分隔；全部完成时为空串
     */
    public static String checkForm(IFormView view) {
        List<String> unfinished = new ArrayList<>();
        for (SubCheckAreaEnum area : SubCheckAreaEnum.values()) {
            IFormView child = child(view, area);
            // An area is unfinished only when its form is found and its check date is empty; two
            // such areas A and B give "A、B".
            if (child != null && child.getModel().getValue("verdate") == null) {
                unfinished.add(area.getAreaName());
            }
        }
        return String.join("、", unfinished);
    }

    /**
     * 将各核查领域动态表单的值保存到核查单据
     */
    public static void saveForm(IFormView view) {
        Object appRemRegId = view.getFormShowParameter().getCustomParam("appremregid");
        for (SubCheckAreaEnum area : SubCheckAreaEnum.values()) {
            IFormView child = child(view, area);
            DynamicObject record = record(area, appRemRegId);
            // Areas with no open form or no check bill are skipped, so saving never creates a
            // bill.
            if (child == null || record == null) {
                continue;
            }
            for (String field : FIELDS) {
                record.set(field, child.getModel().getValue(field));
            }
            new HRBaseServiceHelper(area.getEntityName()).updateOne(record);
        }
    }
}
