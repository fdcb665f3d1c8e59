/*
 * Shows stored track groups in an entry that starts read-only, is unlocked by the modify operation
 * and is locked again by save. afterCreateNewData copies trackname and association from each
 * stored object into a new row. On save, every row must carry at least one association. The first
 * row without one cancels the operation and nothing is stored. Otherwise the whole entry
 * collection goes to AppRemTrackConfigService and the view returns to read-only mode.
 */
package kd.sihc.soecadm.formplugin.web.appremtrack;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.sihc.soecadm.business.domain.appremtrack.service.AppRemTrackConfigService;

@Deprecated
public class AppRemTrackConfigPlugin extends AbstractFormPlugin
        implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("modify", "save");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Starts in read-only mode: save is hidden and rows are locked, which leaves modify as the
        // only way into edit mode.
        this.getView().setVisible(false, "save");
        this.getView().setEnable(false, "entryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // the stored track groups are shown in the entry (their rows were read and dropped)
        for (DynamicObject track : AppRemTrackConfigService.getInstance().getTrackObjects()) {
            // Adds one row per stored object, in the order getTrackObjects returns them.
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("trackname", track.get("trackname"), row);
            this.getModel().setValue("association", track.get("association"), row);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (operateKey.equals("modify")) {
            // Besides switching to edit mode, modify opens a multi-select list of soecadm_subcheck
            // records.
            ListShowParameter listShowParameter =
                    ShowFormHelper.createShowListForm("soecadm_subcheck", true, 0, true);
            this.getView().showForm(listShowParameter);
            this.getView().setVisible(true, "save");
            this.getView().setVisible(false, "modify");
            this.getView().setEnable(true, "entryentity");
        }

        if (operateKey.equals("save")) {
            DynamicObjectCollection entryEntity =
                    this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryEntity) {
                DynamicObjectCollection collection =
                        dyn.getDynamicObjectCollection("association");
                // A null collection and an empty one both count as having no association.
                if (null == collection || collection.size() == 0) {
                    args.setCancel(true);
                    this.getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("请选择关联对象。",
	                            "AppRemTrackConfigPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                    return;
                }
            }
            // Reached only when every row has an association; all rows are passed in one call.
            AppRemTrackConfigService.getInstance().saveTrackObjects(entryEntity);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppRemTrackConfigPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
            this.getView().setVisible(false, "save");
            // Restores the same read-only mode that beforeBindData sets up.
            this.getView().setVisible(true, "modify");
            this.getView().setEnable(false, "entryentity");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        if (fieldName.equals("association")) {

        }
    }
}
