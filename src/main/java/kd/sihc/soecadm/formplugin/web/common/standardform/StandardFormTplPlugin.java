/*
 * Edit form that previews a standard-form template. On creation it picks a default print template,
 * using any id cached under printTemplateId, stores it in printtemplate and previews it. The title
 * label is filled from the rptTitle show parameter. F7 filtering and every property change are
 * handed to the template service, which keeps the preview in step with the chosen template.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 *  STANDARD_FORM
 *      单独的编辑
 * </p>
 */
public class StandardFormTplPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");

        BasedataEdit printTemplate = this.getView().getControl("printtemplate");
        printTemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The cached id may be absent; the service decides the default in that case.
        String cachePrintTemplateId = this.getView().getPageCache().get("printTemplateId");
        Pair<Long, String> tplAndMeta = formTplService.defaultPrintTplDataByView(getView(), cachePrintTemplateId);
        // With no default template the field stays empty and no preview is shown.
        if(Objects.nonNull(tplAndMeta)){
            this.getModel().setValue("printtemplate", tplAndMeta.getLeft());
            formTplService.previewStandardFormTpl(getView(), tplAndMeta.getRight());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An absent rptTitle parameter leaves the label text null.
        String titleName = (String) this.getView().getFormShowParameter().getCustomParam("rptTitle");
        Label titleLabel = (Label) this.getControl("labelap");

        titleLabel.setText(titleName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // Every F7 field on the form goes through the service, which filters by property name.
        formTplService.filterPrintTpl(name, evt, this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Only the refresh toolbar item is handled here, by running the form's refresh operation.
        if("refresh".equals(itemKey)){
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        String name = evt.getProperty().getName();
        // Every changed property is passed on, so the service must ignore fields other than the
        // print template.
        formTplService.changePrintTpl(name, evt, getView(), true);
    }
}
