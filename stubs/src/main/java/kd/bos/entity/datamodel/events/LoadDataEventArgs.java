// Stand-in for the platform class kd.bos.entity.datamodel.events.LoadDataEventArgs: a stored bill is about to be loaded.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
