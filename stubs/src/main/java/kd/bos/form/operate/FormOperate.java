// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation invoked on a form, source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        super(operateKey, operateType, option, view);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's "name" in the form metadata, else its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        String name = spec("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? getOperateKey() : name);
    }

    /** The operation's "permission" item in the form metadata, or null. */
    public String getPermissionItemId() {
        return spec("permission");
    }

    private String spec(String attr) {
        com.alibaba.fastjson.JSONObject ops = getView() instanceof kd.bos.mvc.form.FormView
            ? ((kd.bos.mvc.form.FormView) getView()).getMetadata().getRaw().getJSONObject("operations") : null;
        Object spec = ops == null ? null : ops.get(getOperateKey());
        return spec instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) spec).getString(attr)
            : null;
    }
}
