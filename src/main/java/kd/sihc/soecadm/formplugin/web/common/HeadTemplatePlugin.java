/*
 * Fills the header of a form from its "appremper" person reference: gender, ethnic group, age and
 * highest education, plus an attachment link, and hides each panel that has no value.
 * beforeBindData branches on the person's type. Type "1" takes its values directly from the
 * reference and its first attachment; other types look the person up through the cadre file query
 * service and the hrpi person services. The attachment URL is put in the page cache during binding
 * and read back in click, so the download label only works after a type "1" person with an
 * attachment has been bound. Binding also sets the created and modified time labels and then
 * clears the data-changed flag.
 */
package kd.sihc.soecadm.formplugin.web.common;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;
import kd.sihc.soecadm.business.queryservice.cadrefile.impl.QueryCadreFileImplQueryServiceImpl;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 排版模板-头屏更新 监听字段插件
 */
public class HeadTemplatePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(HeadTemplatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only receives events from controls registered here.
        this.addClickListeners("outattachment", "previewvectorap");
    }

    @Override
    public void beforeBindData(EventObject evt) {

        Object appremper = getModel().getValue("appremper");

        // With no person, the four info panels are hidden, and the early return also skips the
        // time labels and the data-changed reset.
        if (HRObjectUtils.isEmpty(appremper)) {
            setFlexInvisible();
            return;
        }

        DynamicObject appremer = (DynamicObject) appremper;
        String perSource = appremer.getString("type");
        if (StringUtils.isEmpty(perSource)) {
            setFlexInvisible();
            return;
        }

        if ("1".equals(perSource)) {
            //外部人员，性别、民族、年龄、最高学历
            setVal("flex_sex", "gender", appremer.get("gender"));
            setVal("flex_folk", "folk", appremer.get("nation"));
            setVal("flex_age", "age", appremer.get("age"));
            setVal("flex_education", "education", appremer.get("higedu"));

            //附件
            // 显示附件面板
            getView().setVisible(true, "flex_attachment");
            // 查询附件
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", appremer.getPkValue(), "attachmentpanelap");

            if (attachments.size() > 0) {
                // 获取附件的名称、url
                String name = (String) attachments.get(0).get("name");
                ((Label) this.getControl("outattachment")).setText(name);
                // Cached so click can download it without querying again.
                this.getView().getPageCache().put("outattachment", (String) attachments.get(0).get("url"));
            } else {
                // 隐藏附件面板
                getView().setVisible(false, "flex_attachment");
            }


        } else {
            //内部人员，性别、民族、年龄、最高学历
            long personId = appremer.getLong("person.id");
            IQueryCadreFileQueryService service = new QueryCadreFileImplQueryServiceImpl();
            List<DynamicObject> cadreFileList = service.getCadreFileListByPersonId(personId);

            // The unchecked cast relies on the service returning a map; its age, gender_id and
            // folk_id entries are used below.
            Map<String, Object> personMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonBaseInfo", new Object[]{personId});
            QFilter eduFilters = new QFilter("person", "=", personId);
            // 查询信息集 最高学历

            if (CollectionUtils.isEmpty(cadreFileList)) {
                setVal("flex_age", "age", personMap.get("age"));
                eduFilters.and(new QFilter("ishighestdegree", "=", "1"));
            } else {
                // 按干部档案中的出生日期计算年龄
                List<DynamicObject> cadFileNonTsPropList = service.getCadFileNonTsPropByPersonId(personId);
                if (CollectionUtils.isEmpty(cadFileNonTsPropList)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"flex_age"});
                } else {
                    Date birthday = cadFileNonTsPropList.get(0).getDate("birthday");
                    // The age is the year difference up to today; a null birthday yields "0",
                    // which setVal treats as empty and hides flex_age.
                    BigDecimal age = birthday == null ? BigDecimal.ZERO : BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
                    setVal("flex_age", "age", age.toString());
                }
                eduFilters.and(new QFilter("iscadrehighestdegree", "=", "1"));
            }


            setVal("flex_sex", "gender", personMap.get("gender_id"));
            setVal("flex_folk", "folk", personMap.get("folk_id"));
            // Queries hrpi_pereduexp for the filtered education rows; the first row's education id
            // fills the field, otherwise flex_education is hidden.
            DynamicObject[] edus = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{"education", eduFilters, "hrpi_pereduexp"});
            if (Objects.nonNull(edus) && edus.length != 0 && Objects.nonNull(edus[0].getDynamicObject("education"))) {
                getModel().setValue("education", edus[0].getDynamicObject("education").getLong("id"));
            } else {
                getView().setVisible(false, "flex_education");
            }
            //附件
            getView().setVisible(Boolean.FALSE, new String[]{"flex_attachment"});
        }
        setTimeLable();
        // The setValue calls above mark the model as changed; resetting the flag keeps merely
        // opening the form from counting as an edit.
        this.getModel().setDataChanged(false);

    }

    @ExcludeGeneratedReport
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label && "outattachment".equals(((Label) source).getKey())) {
            // Uses the URL cached in beforeBindData; nothing is cached unless a type "1" person
            // with an attachment was bound.
            this.getView().download(this.getPageCache().get("outattachment"));
        }
        if (source instanceof Vector && "previewvectorap".equals(((Vector) source).getKey())) {
            Object value = getModel().getValue("appremper");
            if (Objects.isNull(value) || !(value instanceof DynamicObject)) {
                return;
            }
            DynamicObject appremper = (DynamicObject) value;
            // Unlike the label download, preview queries the attachments again and shows the first
            // one.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", appremper.getPkValue(), "attachmentpanelap");
            if (attachments == null || attachments.size() == 0) {
                return;
            }
            logger.info("HeadTemplatePlugin attachments is{}", JSONArray.toJSONString(attachments));
            this.getView().previewAttachment((Map) attachments.get(0));
        }
    }

    /**
     * Both times are formatted with the createtime and modifytime field formats of
     * soecadm_activitypostpl.
     */
    private void setTimeLable() {
        Date createTime = (Date) getModel().getValue("createtime");
        Label createtimelabel = (Label) getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_activitypostpl", "createtime", createTime));

        Date modifyTime = (Date) getModel().getValue("modifytime");
        Label modifylabel = (Label) getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_activitypostpl", "modifytime", modifyTime));
    }

    /**
     * Shows the panel and sets the field only for a non-empty value; null, 0L, 0 and "0" hide the
     * panel and leave the field untouched. A zero of another type, such as BigDecimal.ZERO, still
     * counts as a value.
     */
    private void setVal(String box, String entity, Object value) {
        // 为空或者为0：不可见
        boolean hasValue = Objects.nonNull(value)
                && !Objects.equals(0L, value)
                && !Objects.equals("0", value)
                && !Objects.equals(0, value);
        getView().setVisible(hasValue, new String[]{box});
        if (hasValue) {
            getModel().setValue(entity, value);
        }
    }

    private void setFlexInvisible() {
        getView().setVisible(Boolean.FALSE, new String[]{"flex_sex"});
        getView().setVisible(Boolean.FALSE, new String[]{"flex_folk"});
        getView().setVisible(Boolean.FALSE, new String[]{"flex_age"});
        getView().setVisible(Boolean.FALSE, new String[]{"flex_education"});
    }

}
