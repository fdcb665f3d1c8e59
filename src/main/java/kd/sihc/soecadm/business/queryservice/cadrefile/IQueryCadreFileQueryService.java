package kd.sihc.soecadm.business.queryservice.cadrefile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 干部档案查询服务
 */
public interface IQueryCadreFileQueryService {

    /**
     * 人员的干部档案
     */
    List<DynamicObject> getCadreFileListByPersonId(long personId);

    /**
     * 人员干部档案的非时序信息（出生日期等）
     */
    List<DynamicObject> getCadFileNonTsPropByPersonId(long personId);
}
