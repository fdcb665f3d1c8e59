// Stand-in for the product-layer interface kd.sihc.soebs.business.application.maprel.IMapRelService: maps a source bill to new target objects.
package kd.sihc.soebs.business.application.maprel;

import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

public interface IMapRelService {
    ResponseDTO<MapRelHandleResVal> getMappingObjList(String mapNum, String billNo);
}
