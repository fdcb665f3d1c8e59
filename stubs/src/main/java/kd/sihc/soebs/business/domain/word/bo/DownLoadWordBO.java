// Stand-in for the product-layer class kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO: one word file to make: template, file name, field values.
package kd.sihc.soebs.business.domain.word.bo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DownLoadWordBO {
    private DynamicObject wordTpl;
    private String fileName;
    private Map<String, Object> data;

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
