// Stand-in for the platform class kd.bos.entity.devportal.AppMenuElement: one menu of an application, visible as "true"/"false".
package kd.bos.entity.devportal;

public class AppMenuElement {
    private String id;
    private String parentId;
    private String formNumber;
    private String visible;

    public AppMenuElement(String id, String parentId, String formNumber, String visible) {
        this.id = id;
        this.parentId = parentId;
        this.formNumber = formNumber;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
