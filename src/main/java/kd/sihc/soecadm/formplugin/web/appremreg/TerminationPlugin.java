/*
 * Lets the user enter a termination explanation and hands it back to the opening form. The OK
 * button is wired to this plugin's click handler, which puts the text, and the caller's id if one
 * was given, into a map. It then returns the map to the parent and closes.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 终止说明
 *
 */
public class TerminationPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button okBtn = (Button)this.getControl("btnok");
        okBtn.addClickListener(this);

    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String,Object> returnMap = new HashMap<>();
        //点击确定按钮时，关闭表单并将终止说明内容返回
        if (HRStringUtils.equals(key,"btnok")){
            if(this.getView().getFormShowParameter().getCustomParam("id") != null){
                returnMap.put("id",this.getView().getFormShowParameter().getCustomParam("id"));
            }
            // The field holds multilingual text, so the whole OrmLocaleValue is returned under
            // "plain" rather than a single string.
            OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue("terminationexplain");
            returnMap.put("plain",value);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
