package kd.sihc.soecadm.business.application.service.validate;

import java.util.List;

import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

/**
 * 实际生效日期校验
 */
public interface IDateValidateApplicationService {
    /**
     * 二次校验（警告）：每条数据一个结果；不通过的结果带提示和单据id。
     */
    List<ResponseDTO<?>> secondFormHandle(List<DateValidateDTO> dateValidateDTOList);
}
