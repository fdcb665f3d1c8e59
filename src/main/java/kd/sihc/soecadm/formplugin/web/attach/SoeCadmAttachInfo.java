/*
 * Holds the four values that identify a maintenance record. openForm serializes it to JSON for the
 * maintenance page, and SoeCadmAttachBaseEdit parses it back with fastjson through these getters
 * and setters.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import java.io.Serializable;

public class SoeCadmAttachInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据id
     */
    private Object id;

    /**
     * 单据实体标识
     */
    private String entityNumber;

    /**
     * 附件面板标识
     */
    private String attachKey;

    /**
     * 维护页面id
     */
    private String pageId;

    /**
     * Typed Object, so after the JSON round trip its Java type is whatever fastjson picks for the
     * stored value, not necessarily the type that was passed to openForm.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
