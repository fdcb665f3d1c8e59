// Stand-in for the product-layer class kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal: the target objects a map made, by target form.
package kd.sihc.soebs.common.constants.dto.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;

public class MapRelHandleResVal implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Pair<String, List<DynamicObject>>> tgtFormObjPairList = new ArrayList<>();

    public List<Pair<String, List<DynamicObject>>> getTgtFormObjPairList() {
        return tgtFormObjPairList;
    }
}
