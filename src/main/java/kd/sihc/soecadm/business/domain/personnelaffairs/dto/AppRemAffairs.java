/*
 * Carries one affairs record to AppRemAffairsService.saveBills, which copies each field to a bill
 * column. It is a plain mutable holder: every field starts null and no setter checks its value.
 */
package kd.sihc.soecadm.business.domain.personnelaffairs.dto;

import java.util.Date;

/**
 * One appointment ("1") or removal ("2") of a person that a submitted registration brings about.
 */
public class AppRemAffairs {
    /**
     * Id of the registration behind this record; saveBills stores it in appremreg.
     */
    private Long appRemRegId;
    /**
     * Stored in the employee column.
     */
    private Long employeeId;
    /**
     * Stored in affairstype.
     */
    private String affairsType;
    private Long company;
    /**
     * Stored in adminorg, not in a column named org.
     */
    private Long org;
    private String postPattern;
    /**
     * Stored in position; stdPosition and job go to their own columns.
     */
    private Long position;
    private Long stdPosition;
    private Long job;
    /**
     * Stored in postype.
     */
    private Long posType;
    /**
     * Kept as a string and stored in isprimary.
     */
    private String mainPost;
    /**
     * Stored in empposorgrelid.
     */
    private Long empPosOrgRelId;
    /**
     * Stored in effectdate; the setter keeps the Date object it is given, not a copy.
     */
    private Date effectDate;

    public Long getAppRemRegId() {
        return appRemRegId;
    }

    public void setAppRemRegId(Long appRemRegId) {
        this.appRemRegId = appRemRegId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getAffairsType() {
        return affairsType;
    }

    public void setAffairsType(String affairsType) {
        this.affairsType = affairsType;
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

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Long getStdPosition() {
        return stdPosition;
    }

    public void setStdPosition(Long stdPosition) {
        this.stdPosition = stdPosition;
    }

    public Long getJob() {
        return job;
    }

    public void setJob(Long job) {
        this.job = job;
    }

    public Long getPosType() {
        return posType;
    }

    public void setPosType(Long posType) {
        this.posType = posType;
    }

    public String getMainPost() {
        return mainPost;
    }

    public void setMainPost(String mainPost) {
        this.mainPost = mainPost;
    }

    public Long getEmpPosOrgRelId() {
        return empPosOrgRelId;
    }

    public void setEmpPosOrgRelId(Long empPosOrgRelId) {
        this.empPosOrgRelId = empPosOrgRelId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
