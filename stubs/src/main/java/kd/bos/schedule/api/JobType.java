// Stand-in for the platform enum kd.bos.schedule.api.JobType: how a job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
