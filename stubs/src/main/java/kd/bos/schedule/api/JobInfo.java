// Stand-in for the platform class kd.bos.schedule.api.JobInfo: a job to run: its task class and parameters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params;
    private Lang runByLang;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The app id, name, job type and run language are stored but read by nothing in this stub;
     * dispatch uses only the task class and parameters.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
