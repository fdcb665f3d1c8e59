// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs: the header columns of the export.
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
