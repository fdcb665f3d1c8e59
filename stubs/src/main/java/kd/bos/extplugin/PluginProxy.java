// Stand-in for the platform class kd.bos.extplugin.PluginProxy: calls the extension plug-ins registered for a point; none are registered in the stand-in, so the default runs.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the plug-ins called, one each. */
    public <R> java.util.List<R> callReplaceIfPresent(Function<T, R> call) {
        return new java.util.ArrayList<>(java.util.Collections.singletonList(call.apply(defaultPlugin)));
    }
}
