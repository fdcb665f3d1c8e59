/*
 * Holds one discussion decision's id, number, name, company and administrative organization, each
 * read and written through its own getter and setter. The object fields start as null and the id
 * starts at 0.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

/**
 * 免职提醒中的一条讨论决定：ID、编码、姓名及免职申请单主任职的公司和组织
 */
public class DiscDeciInfo {
    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String company;
    private String adminOrg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(String adminOrg) {
        this.adminOrg = adminOrg;
    }
}
