/*
 * Handles the attachment action on entry rows of the two card bills listed in ENTRY_MAP. After the
 * opt_attach operation, it opens the mapped attachment form as a modal for the current entry row
 * and passes that row's attachtext value as key_attach. When that form closes under action_attach,
 * the returned list of attachment maps is written to the same row's attachtext as a JSON string.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 任前审批-谈话推荐和动议白卡附件事件
 */
public class AppRemPreAttachEdit extends AbstractFormPlugin {

    /**
     * 键：动议白卡或谈话推荐单据标识；值 Pair<左：分录标识，右：附件实体>
     */
    private static final Map<String, Pair<String, String>> ENTRY_MAP = new HashMap<>();

    static {
        // Each key is a bill's entity name. The current form's entity name must be one of these
        // keys, otherwise the lookups below get null.
        ENTRY_MAP.put("soecadm_motionpjcard", Pair.of("mpsubentry", "soecadm_mpsubattch"));
        ENTRY_MAP.put("soecadm_talkrecpjcard", Pair.of("trecsubentry", "soecadm_trecsubattch"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String formName = getModel().getDataEntity(true).getDynamicObjectType().getName();

        if ("opt_attach".equals(args.getOperateKey())) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setStatus(getView().getFormShowParameter().getStatus());
            showParameter.setFormId(ENTRY_MAP.get(formName).getRight());
            // The row index and the row id both come from the mapped entry. A nonzero row id
            // becomes the opened form's primary key.
            int currRow = getModel().getEntryCurrentRowIndex(ENTRY_MAP.get(formName).getLeft());
            long poolId = ((DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_MAP.get(formName).getLeft()).get(currRow)).getLong("id");
            //行id不为0，说明存在行数据，以行id作为附件明细的主键
            if (0L != poolId) {
                showParameter.setPkId(poolId);
            }
            //携带附件信息，取明细中带入的值
            showParameter.setCustomParam("key_attach", getModel().getValue("attachtext", currRow));
            // The callback id action_attach routes the close event to closedCallBack below.
            showParameter.setCloseCallBack(new CloseCallBack(this, "action_attach"));
            // The open style may be null, so modal display is set only when one exists.
            Optional.ofNullable(showParameter.getOpenStyle()).ifPresent(openStyle -> openStyle.setShowType(ShowType.Modal));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String formName = getModel().getDataEntity(true).getDynamicObjectType().getName();

        if ("action_attach".equals(evt.getActionId())) {
            // The current row is read again at close time, so the result goes to whichever row is
            // current then.
            int currRow = getModel().getEntryCurrentRowIndex(ENTRY_MAP.get(formName).getLeft());
            List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) evt.getReturnData();
            // Null return data leaves the row's attachtext unchanged.
            if (Objects.isNull(attachmentDataList)) {
                return;
            }
            // An empty list clears attachtext to null instead of storing an empty JSON array.
            if (0 == attachmentDataList.size()) {
                getModel().setValue("attachtext", null, currRow);
                return;
            }
            String str = JSONArray.toJSONString(attachmentDataList);
            getModel().setValue("attachtext", str, currRow);
        }
    }

}
