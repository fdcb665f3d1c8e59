/*
 * Fills a read-only person header on a form from the soecadm_appremreg record whose id is in the
 * model field appremregid. beforeBindData loads that record's appremper person. When its type is
 * "1", it copies gender, nation, age, higedu, name and number from that person and shows the first
 * attachment's name. Otherwise it reads base data from the hrpi person services, the cadre file
 * and the person's education records. Each detail goes through setVal, which hides its panel when
 * the value is null or zero. click() later downloads the URL that beforeBindData cached, or
 * previews the first attachment.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soecadm.business.queryservice.cadrefile.IQueryCadreFileQueryService;
import kd.sihc.soecadm.business.queryservice.cadrefile.impl.QueryCadreFileImplQueryServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

public class HeadTemplatePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(HeadTemplatePlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here, or click() never receives events from the attachment
        // label and the preview vector.
        this.addClickListeners("outattachment", "previewvectorap");
    }

    public void beforeBindData(EventObject evt) {

        Long appremregid = (Long) this.getModel().getValue("appremregid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
        // Only the listed appremper fields and org are loaded, so any further person field read
        // below must be added to this select string.
        DynamicObject appRemDyn = serviceHelper.queryOne("appremper.id,appremper.type,appremper.gender,appremper.nation,appremper.age,appremper.higedu,appremper.name,appremper.number,appremper.person.id,org", appremregid);
        Object appremper = appRemDyn.get("appremper");
        // 为空不显示
        if (HRObjectUtils.isEmpty(appremper)) {
            setFlexInvisible();
            return;
        }
        DynamicObject appremer = (DynamicObject) appremper;
        // org is copied before the type check, so it is set even when the detail panels are then
        // hidden.
        this.getModel().setValue("org", appRemDyn.get("org"));

        String perSource = appremer.getString("type");
        // 为空不显示
        if (StringUtils.isEmpty(perSource)) {
            setFlexInvisible();
            return;
        }

        if ("1".equals(perSource)) {
            // 人员外部来源
            setVal("flex_sex", "gender", appremer.get("gender"));
            setVal("flex_folk", "folk", appremer.get("nation"));
            setVal("flex_age", "age", appremer.get("age"));
            setVal("flex_education", "education", appremer.get("higedu"));

            getModel().setValue("fullname", appremer.get("name"));
            getModel().setValue("fullnumber", appremer.get("number"));

            // The attachment panel is shown first and hidden again only when the query returns no
            // rows, so it ends up visible only if an attachment exists.
            this.getView().setVisible(Boolean.TRUE, "flex_attachment");
            List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", (Object)appremer.getPkValue(), "attachmentpanelap");
            if(!attachments.isEmpty()) {
                String name = (String)attachments.get(0).get("name");
                ((Label)this.getControl("outattachment")).setText(name);
                // The URL is cached because click() runs in a later request and reads this page
                // cache entry back for the download.
                this.getView().getPageCache().put("outattachment", (String)attachments.get(0).get("url"));
            } else {
                this.getView().setVisible(Boolean.FALSE, "flex_attachment");
            }

        } else {
            // 人员内部来源
            long personId = appremer.getLong("person.id");
            IQueryCadreFileQueryService service = new QueryCadreFileImplQueryServiceImpl();
            List<DynamicObject> cadreFileList = service.getCadreFileListByPersonId(personId);
            // This map supplies age, name, number, gender_id and folk_id below, whether or not a
            // cadre file exists.
            Map<String, Object> personMap =
                    (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonBaseInfo", new Object[]{personId});

            // 构造学历查询条件
            QFilter eduFilters = new QFilter("person", "=", personId);
            // 没有干部档案，年龄直接取人员基本信息
            if (CollectionUtils.isEmpty(cadreFileList)) {
                setVal("flex_age", "age", personMap.get("age"));
                // 学历查询条件-最高学历
                eduFilters.and(new QFilter("ishighestdegree", "=", "1"));
            }
            // 有干部档案，按档案中的出生日期计算年龄
            else {
                List<DynamicObject> cadFileNonTsPropList =
                        service.getCadFileNonTsPropByPersonId(personId);
                if (CollectionUtils.isEmpty(cadFileNonTsPropList)) {
                    this.getView().setVisible(Boolean.FALSE, "flex_age");
                } else {
                    Date birthday = cadFileNonTsPropList.get(0).getDate("birthday");
                    // A missing birthday yields zero, and age.toString() gives "0", which setVal
                    // treats as empty and so hides flex_age. A birthday 40 years back gives "40",
                    // which is shown.
                    BigDecimal age  = birthday == null
                            ? BigDecimal.ZERO
                            : BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
                    setVal("flex_age", "age", age.toString());
                }
                // 学历查询条件-干部最高学历
                eduFilters.and(new QFilter("iscadrehighestdegree", "=", "1"));
            }
            this.getModel().setValue("fullname", personMap.get("name"));
            this.getModel().setValue("fullnumber", personMap.get("number"));
            setVal("flex_sex", "gender", personMap.get("gender_id"));
            setVal("flex_folk", "folk", personMap.get("folk_id"));

            // 从人员教育经历中获取学历并设值
            DynamicObject[] edus = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi",
                    "IHRPIPersonSyncService",
                    "listFieldsFilterInfo",
                    new Object[]{"education", eduFilters, "hrpi_pereduexp"});
            // Only the first matching education row is used. The panel is hidden when there are no
            // rows or that row has no education reference.
            if (Objects.nonNull(edus) && edus.length != 0 && Objects.nonNull(edus[0].getDynamicObject("education"))) {
                getModel().setValue("education", edus[0].getDynamicObject("education").getLong("id"));
            } else {
                this.getView().setVisible(Boolean.FALSE, "flex_education");
            }

            // Persons of this type never show the attachment label, whatever attachments their
            // record has.
            this.getView().setVisible(Boolean.FALSE, "flex_attachment");
        }


        // Resetting the changed flag means the values filled in above are not treated as pending
        // user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();

        if (source instanceof Label && "outattachment".equals(((Label)source).getKey())) {
            // The value read here is the URL that beforeBindData stored under the same key when an
            // attachment was found.
            getView().download((String)getPageCache().get("outattachment"));
        }

        if (source instanceof Vector && "previewvectorap".equals(((Vector)source).getKey())) {
            // Preview queries the attachments again by the bound appremper id instead of using the
            // cached URL, and opens only the first one.
            long appremperId = getModel().getDataEntity().getLong("appremper.id");
            List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", (Object)appremperId, "attachmentpanelap");
            if (attachments != null && attachments.size() != 0) {
                logger.info("HeadTemplatePlugin attachments is{}",JSONArray.toJSONString(attachments));
                getView().previewAttachment(attachments.get(0));
            }
        }

    }

    /**
     * Shows or hides boxName and writes value to fieldName only when shown. Null, Long 0L, Integer
     * 0 and the string "0" all count as empty. For example, a gender_id of 0L hides flex_sex and
     * leaves gender unchanged.
     */
    private void setVal(String boxName, String fieldName, Object value) {
        boolean isDisPlayFlag =
                Objects.nonNull(value) && !Objects.equals(Long.valueOf(0L), value) && !Objects.equals("0", value) && !Objects.equals(0, value);
        this.getView().setVisible(isDisPlayFlag, boxName);
        if (isDisPlayFlag) {
            getModel().setValue(fieldName, value);
        }
    }

    /**
     * Hides only the four detail panels. The attachment panel and the name fields are left as they
     * are.
     */
    private void setFlexInvisible() {
        this.getView().setVisible(Boolean.FALSE, "flex_sex");
        this.getView().setVisible(Boolean.FALSE, "flex_folk");
        this.getView().setVisible(Boolean.FALSE, "flex_age");
        this.getView().setVisible(Boolean.FALSE, "flex_education");
    }
}
