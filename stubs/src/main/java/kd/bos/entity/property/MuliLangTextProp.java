// Stand-in for the platform class kd.bos.entity.property.MuliLangTextProp: a text field in several languages.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(String name) {
        super(name, "multilang", LocaleString.class, null);
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new kd.bos.dataentity.entity.OrmLocaleValue();
    }
}
