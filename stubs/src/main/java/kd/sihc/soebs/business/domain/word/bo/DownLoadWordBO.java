// Stand-in for the product-layer class kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO: one word file to make: template, file name, field values.
package kd.sihc.soebs.business.domain.word.bo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DownLoadWordBO {
    private DynamicObject wordTpl;
    private String fileName;
    private Map<String, Object> data;
    private kd.sihc.soebs.common.enums.BizScenarioEnum bizScenario;

    public DownLoadWordBO() {
    }

    /** A file of a stored word template (soebs_wordfiletmp) for a bill, filled with the given values. */
    public DownLoadWordBO(Long wordTplId, String fileName, Long billId, String billNo,
        java.util.List<kd.sdk.sihc.soebs.common.WordDownParam> params) {
        this.wordTpl = kd.bos.host.Store.load("soebs_wordfiletmp", wordTplId);
        this.fileName = fileName;
        this.data = new java.util.LinkedHashMap<>();
        params.forEach(p -> data.put(p.getKey(), p.getValue()));
    }

    public void setBizScenario(kd.sihc.soebs.common.enums.BizScenarioEnum bizScenario) {
        this.bizScenario = bizScenario;
    }

    public DynamicObject getWordTpl() {
        return wordTpl;
    }

    public void setWordTpl(DynamicObject wordTpl) {
        this.wordTpl = wordTpl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
