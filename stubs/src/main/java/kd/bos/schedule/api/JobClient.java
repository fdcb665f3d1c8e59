// Stand-in for the platform class kd.bos.schedule.api.JobClient: dispatches a background job; here its task runs at once on the calling thread.
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class JobClient {
    private JobClient() {
    }

    /** Runs the job's task with its parameters; the job's id. */
    public static String dispatch(JobInfo jobInfo) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor()
                .newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No task " + jobInfo.getTaskClassname(), e);
        }
        return jobInfo.getId();
    }
}
