// Stand-in for the product-layer class kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person: one person of the appointment and removal form (任免审批表).
package kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common;

import java.io.Serializable;

public class Person implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long billId;
    private String xingMing;
    private String xianRenZhiWu;
    private String niRenZhiWu;
    private String niMianZhiWu;
    private String jianLi;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getXingMing() {
        return xingMing;
    }

    public void setXingMing(String xingMing) {
        this.xingMing = xingMing;
    }

    public String getXianRenZhiWu() {
        return xianRenZhiWu;
    }

    public void setXianRenZhiWu(String xianRenZhiWu) {
        this.xianRenZhiWu = xianRenZhiWu;
    }

    public String getNiRenZhiWu() {
        return niRenZhiWu;
    }

    public void setNiRenZhiWu(String niRenZhiWu) {
        this.niRenZhiWu = niRenZhiWu;
    }

    public String getNiMianZhiWu() {
        return niMianZhiWu;
    }

    public void setNiMianZhiWu(String niMianZhiWu) {
        this.niMianZhiWu = niMianZhiWu;
    }

    public String getJianLi() {
        return jianLi;
    }

    public void setJianLi(String jianLi) {
        this.jianLi = jianLi;
    }
}
