// Stand-in for the product-layer class kd.sihc.soebs.business.domain.tempmanage.DispatchWordService: turns the data of a dispatch template into the values of its word file.
package kd.sihc.soebs.business.domain.tempmanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soebs.common.WordDownParam;

public class DispatchWordService {
    /** One text value per plain entry of the map, and one line per row of its appointment rows ("appreminfo"). */
    public List<WordDownParam> generateWordNeedMap(Map<String, Object> data) {
        List<WordDownParam> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() == null || "richtext".equals(e.getKey())) {
                continue;
            }
            if (e.getValue() instanceof List) {
                int row = 0;
                for (Object line : (List<?>) e.getValue()) {
                    params.add(param(e.getKey() + "." + row++, String.valueOf(line)));
                }
            } else {
                params.add(param(e.getKey(), String.valueOf(e.getValue())));
            }
        }
        return params;
    }

    private static WordDownParam param(String key, String value) {
        WordDownParam p = new WordDownParam();
        p.setKey(key);
        p.setValue(value);
        p.setType("1");
        return p;
    }
}
