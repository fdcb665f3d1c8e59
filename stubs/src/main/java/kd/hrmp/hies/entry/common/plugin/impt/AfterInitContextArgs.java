// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs: the import's settings a plug-in may change.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AfterInitContextArgs {
    private Map<String, String> f7formatCfg = new HashMap<>();
    private List<String> ignoreValidateField = new ArrayList<>();

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
