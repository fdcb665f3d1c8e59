// Stand-in for the platform class kd.bos.entity.property.PictureProp: a picture field holding the image path.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    private String defaultImgKey;

    public PictureProp() {
        this(null);
    }

    public PictureProp(String name) {
        super(name, "picture", String.class, "");
    }

    /** The image shown when the field holds none. */
    public void setDefaultImgKey(String defaultImgKey) {
        this.defaultImgKey = defaultImgKey;
    }
}
