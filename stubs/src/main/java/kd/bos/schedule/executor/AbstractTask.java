// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask: the base of job tasks; a task feeds data back to the form that runs it.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Data for the form that waits on the task. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
