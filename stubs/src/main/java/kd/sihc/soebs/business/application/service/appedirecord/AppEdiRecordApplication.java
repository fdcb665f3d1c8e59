// Stand-in for the product-layer class kd.sihc.soebs.business.application.service.appedirecord.AppEdiRecordApplication: the edited appointment forms kept per bill (soebs_appedirecord).
package kd.sihc.soebs.business.application.service.appedirecord;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

public class AppEdiRecordApplication {
    /** The persons of the edit records that meet the filter. */
    public List<Person> getPersonFromAppEdiRecord(QFilter filter) {
        List<Person> out = new ArrayList<>();
        for (DynamicObject r : Query.load("soebs_appedirecord", new QFilter[] {filter}, null)) {
            Person p = new Person();
            p.setBillId(r.getLong("billid"));
            p.setXingMing(r.getString("xingming"));
            p.setXianRenZhiWu(r.getString("xianrenzhiwu"));
            p.setNiRenZhiWu(r.getString("nirenzhiwu"));
            p.setNiMianZhiWu(r.getString("nimianzhiwu"));
            p.setJianLi(r.getString("jianli"));
            out.add(p);
        }
        return out;
    }
}
