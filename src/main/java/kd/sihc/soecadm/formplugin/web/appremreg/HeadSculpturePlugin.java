/*
 * Adds a head-picture column to a bill list. A replacement data provider attaches a picture
 * property and an hrpi_person reference to each fetched page of rows and fills the reference by
 * querying the list entity. beforePackageData then copies the person's headsculpture onto each
 * row, so it relies on the hrperson values the provider has set.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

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

public class HeadSculpturePlugin extends HRCoreBaseBillList {

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection collection = event.getPageData();
        collection.forEach(temp -> {
            // Rows whose hrperson is not a loaded DynamicObject, or whose person has an empty
            // headsculpture, keep headsculpture unset.
            Object personObj = temp.get("hrperson");
            if (personObj instanceof DynamicObject) {
                DynamicObject person = temp.getDynamicObject("hrperson");
                if (person != null) {
                    if (!StringUtils.isEmpty(person.getString("headsculpture"))) {
                        temp.set("headsculpture", person.getString("headsculpture"));
                    }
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
                DynamicObjectCollection data = super.getData(start, limit);
                // Both properties are added to the page's dynamic type at runtime on every fetch;
                // hrperson is marked dbIgnore and is filled below from a separate query.
                PictureProp headsculpture = new PictureProp();
                headsculpture.setDefaultImgKey("/images/pc/emotion/default_person_82_82.png");
                headsculpture.setName("headsculpture");
                data.getDynamicObjectType().addProperty(headsculpture);
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName("hrperson");
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType("hrpi_person"));
                basedataProp.setDbIgnore(true);
                basedataProp.setRefIdPropName("hrpi_person_id");
                basedataProp.setDefaultValue(0);
                data.getDynamicObjectType().addProperty(basedataProp);
                String name = getEntityType().getName();
                // One query per page fetches id and hrperson for the page's ids. Each row then
                // scans the result for a matching id, and a row with no match keeps the default 0
                // reference.
                DynamicObject[] query = HRBaseServiceHelper.create(name).query("id,hrperson",
                        new QFilter("id", "in",
                                data.stream().map(dy -> dy.get("id")).collect(Collectors.toList()))
                                .toArray());
                data.forEach(dy -> {
                    Arrays.stream(query).filter(que -> que.getLong("id") == dy.getLong("id"))
                            .findFirst().ifPresent(qry -> dy.set("hrperson", qry.get("hrperson")));
                });
                return data;
            }
        });
    }
}
