// Stand-in for the HR platform class kd.hr.hbp.business.service.diff.HRPluginProxy: calls an extension point; no extension is installed, so the default implementation answers.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** The answers of the installed extensions, or of the default implementation when none is installed. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultImpl));
        return results;
    }
}
