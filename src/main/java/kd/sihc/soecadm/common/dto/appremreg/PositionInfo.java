/*
 * Mutable bean describing where a registered person moves. It holds the registration it belongs
 * to, the placement and post fields as ids, the post pattern as a string, and the actual transfer
 * date. Each field has a plain getter and setter with no validation or defaults, so any field
 * never set reads as null.
 */
package kd.sihc.soecadm.common.dto.appremreg;

import java.util.Date;

/**
 * The position a registered person is transferred to, with the actual transfer date.
 */
public class PositionInfo {
    /**
     * Links this position to its registration record; it is null until set.
     */
    private Long appRemRegId;

    private Long company;

    private Long org;

    /**
     * The post pattern is kept as a string code, unlike the placement fields, which are ids.
     */
    private String postPattern;

    private Long job;

    private Long position;

    private Long stPosition;

    /**
     * The Date is stored and returned by reference, so a caller who changes it changes this bean
     * too.
     */
    private Date actTranDate;

    private Long jobGrade;

    private Long jobLevel;

    /**
     * Boxed like the other ids, so unboxing an unset value into a long throws
     * NullPointerException.
     */
    private Long cadreCategory;

    public Long getAppRemRegId() {
        return appRemRegId;
    }

    public void setAppRemRegId(Long appRemRegId) {
        this.appRemRegId = appRemRegId;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getPostPattern() {
        return postPattern;
    }

    public void setPostPattern(String postPattern) {
        this.postPattern = postPattern;
    }

    public Long getJob() {
        return job;
    }

    public void setJob(Long job) {
        this.job = job;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Long getStPosition() {
        return stPosition;
    }

    public void setStPosition(Long stPosition) {
        this.stPosition = stPosition;
    }

    public Date getActTranDate() {
        return actTranDate;
    }

    public void setActTranDate(Date actTranDate) {
        this.actTranDate = actTranDate;
    }

    public Long getJobGrade() {
        return jobGrade;
    }

    public void setJobGrade(Long jobGrade) {
        this.jobGrade = jobGrade;
    }

    public Long getJobLevel() {
        return jobLevel;
    }

    public void setJobLevel(Long jobLevel) {
        this.jobLevel = jobLevel;
    }

    public Long getCadreCategory() {
        return cadreCategory;
    }

    public void setCadreCategory(Long cadreCategory) {
        this.cadreCategory = cadreCategory;
    }
}
