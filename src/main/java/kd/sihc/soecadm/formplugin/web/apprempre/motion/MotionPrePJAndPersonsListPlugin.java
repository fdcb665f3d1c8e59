/*
 * Fills a computed list column with text for each motion: either the persons named on it, or its
 * recommended category, or organisation and position text. A custom data provider wraps each page
 * load. After the normal page query it re-reads the same bills with their entry fields, builds a
 * map from bill id to display text, and stores that map as JSON in the page cache. packageData
 * later reads the cache for the motionpjorperson column and formats each row by its id, so it
 * depends on getData having already run for the current page.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.FieldMontageUtils;

/**
 *@description: 动议(预备会) 列表动态字段(推荐人员(类别)、人员姓名)
 */
public class MotionPrePJAndPersonsListPlugin extends HRCoreBaseBillList  {

    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);
    /**
     * Page-cache key shared by getData, which writes the id-to-text map, and packageData, which
     * reads it.
     */
    private static final String CACHE_MOTION_PJNAMES = "cache_motion_pjnames";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IPageCache pageCache = this.getPageCache();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Only the rows of the requested page (start, limit) are enriched, so the cached
                // map is rebuilt on every page load and holds only that page's ids.
                DynamicObjectCollection data = super.getData(start, limit);
                List<Long> idCollect = data.stream().map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
                // A single IN query loads every bill of the page together instead of one query per
                // row.
                QFilter qFilter = new QFilter("id", QCP.in, idCollect);
                String selectProperties = "id,motiontype,motionmethod,mmotionrentry.mempposrel,soecadm_motmeetpjcard.mcadrecategory,soecadm_motmeetpjcard.madminorg," +
                        "soecadm_motmeetpjcard.mmotiontypemode,soecadm_motmeetpjcard.mstposition,soecadm_motmeetpjcard.mposition,soecadm_motmeetpjcard.mjob";
                DynamicObject[] dynamicObjects = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectsWithPropertiesByFilters(selectProperties, qFilter.toArray());
                //存放id与姓名
                Map<String, String> dealMotionPersonMap = new HashMap<>(16);
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    // Motion type 2 shows the persons from the person entry; for any other type,
                    // the text depends on the motion method.
                    String motionType = dynamicObject.getString("motiontype");
                    if ("2".equals(motionType)) {
                        DynamicObjectCollection mRCollection = dynamicObject.getDynamicObjectCollection("mmotionrentry");
                        //人员(多个逗号分隔)
                        String objsNames = FieldMontageUtils.getObjsNames(mRCollection, "mempposrel", "，");
                        // Keys are the bill id as a string, because the map goes through JSON and
                        // packageData looks rows up with the same string form.
                        dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")), objsNames);
                    } else {
                        String motionMethod = dynamicObject.getString("motionmethod");
                        DynamicObjectCollection mCollection = dynamicObject.getDynamicObjectCollection("soecadm_motmeetpjcard");
                        // Method 0 shows only the category name of the first card row; with no
                        // card rows nothing is put, so that bill's cell gets no value.
                        if ("0".equals(motionMethod)) {
                            //推荐人员(类别)
                            if (!CollectionUtils.isEmpty(mCollection)) {
                                DynamicObject cObject = mCollection.get(0);
                                dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")), cObject.getString("mcadrecategory.name"));
                            }
                        } else {
                            //行政组织(多个逗号分隔):任免类型.岗位
                            String adminOrgNamesAndPJNames = FieldMontageUtils.getAdminOrgNamesAndPJNames(mCollection, "m");
                            dealMotionPersonMap.put(String.valueOf(dynamicObject.getLong("id")), adminOrgNamesAndPJNames);
                        }
                    }
                });
                // The new map replaces whatever an earlier page stored; the page data itself is
                // returned unchanged, and the cache write is the only side effect.
                pageCache.put(CACHE_MOTION_PJNAMES, SerializationUtils.toJsonString(dealMotionPersonMap));
                return data;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) dataEvent.getSource();
        String key = columnDesc.getKey();
        // Only the motionpjorperson column is formatted; all other columns keep their default
        // values.
        if (HRStringUtils.equals(key, "motionpjorperson")) {
            //存放id与姓名
            String motionPjNames = this.getPageCache().get(CACHE_MOTION_PJNAMES);
            // An empty cache leaves the cell without a format value.
            if (!HRStringUtils.isEmpty(motionPjNames)) {
                Map<String, String> dealMotionPersonMap = SerializationUtils.fromJsonString(motionPjNames, Map.class);
                if (dealMotionPersonMap != null) {
                    // A bill missing from the map, for example method 0 with no card rows, gets
                    // null as its format value.
                    dataEvent.setFormatValue(dealMotionPersonMap.get(String.valueOf(dataEvent.getRowData().getLong("id"))));
                }
            }
        }
    }
}
