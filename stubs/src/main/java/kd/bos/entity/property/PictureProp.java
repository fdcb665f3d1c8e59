// Stand-in for the platform class kd.bos.entity.property.PictureProp: a picture field holding the image path.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name, "picture", String.class, "");
    }
}
