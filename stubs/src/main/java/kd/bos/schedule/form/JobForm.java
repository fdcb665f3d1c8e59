// Stand-in for the platform class kd.bos.schedule.form.JobForm: runs a job's task at once and, as its progress form closes, tells the form's plug-in named in the CloseCallBack ({"taskinfo": TaskInfo as JSON}).
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor()
                .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No task " + jobFormInfo.getJobInfo().getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobFormInfo.getJobInfo().getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(SerializationUtils.toJsonString(task.getCustomData()));
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        // When no plug-in has the callback's class name, this stub calls closedCallBack on every
        // plug-in of the view instead of only the named one.
        IFormPlugin target = ((FormView) view).plugin(callBack.getClassName());
        for (IFormPlugin plugin : target == null ? ((FormView) view).getPlugins() : Collections.singletonList(target)) {
            plugin.closedCallBack(e);
        }
    }
}
