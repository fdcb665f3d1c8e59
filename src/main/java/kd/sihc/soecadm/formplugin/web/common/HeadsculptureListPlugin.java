/*
 * Adds a person photo column to a bill list. A custom ListDataProvider adds two runtime properties
 * to each page's row type: "headsculpture", a picture with a default image, and "person", an
 * hrpi_person reference that is not stored. It then fills person by querying the list's own entity
 * for the page's ids. beforePackageData relies on those person values and copies each person's
 * headsculpture into the row's picture field.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * @className: HeadsculptureListPlugin
 * @description: 显示人员头像的列表插件
 */
public class HeadsculptureListPlugin extends HRCoreBaseBillList {
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Rows with no person object or an empty headsculpture keep the field unset, so the
        // default image key applies.
        DynamicObjectCollection collection = e.getPageData();
        collection.forEach(temp -> {
            Object personObj = temp.get("person");
            if (personObj instanceof DynamicObject) {
                DynamicObject person = temp.getDynamicObject("person");
                if (person != null && !StringUtils.isEmpty(person.getString("headsculpture"))) {
                    temp.set("headsculpture", person.getString("headsculpture"));
                }
            }
        });
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The properties are added to the data type of the returned page, so they exist
                // only for rows loaded through this provider.
                DynamicObjectCollection data = super.getData(start, limit);
                // 1.注册头像字段
                PictureProp headsculpture = new PictureProp();
                headsculpture.setDefaultImgKey("/images/pc/emotion/default_person_82_82.png");
                headsculpture.setName("headsculpture");
                data.getDynamicObjectType().addProperty(headsculpture);
                // 2.注册人员字段
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName("person");
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType("hrpi_person"));
                // Ignored by the database read, so the value must be set by the query below.
                basedataProp.setDbIgnore(true);
                basedataProp.setRefIdPropName("hrpi_person_id");
                basedataProp.setDefaultValue(0);
                data.getDynamicObjectType().addProperty(basedataProp);
                String formId = getEntityType().getName();
                HRBaseServiceHelper helper = HRBaseServiceHelper.create(formId);
                // A single query per page fetches id and person for every row on the page.
                DynamicObject[] _data = helper.query("id,person",
                        new QFilter("id", "in", data.stream().map(dy -> dy.get("id")).collect(Collectors.toList())).toArray());
                data.forEach(dy -> {
                    // Each row is matched to the query result by id with a linear scan; a row with
                    // no match keeps the default value 0.
                    Arrays.stream(_data).filter(que -> que.getLong("id") == dy.getLong("id")).findFirst().ifPresent(qry -> dy.set("person", qry.get("person")));
                });
                return data;
            }
        });
    }
}
