// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs: the header columns of the template.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {
    private final List<KeyValue> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
