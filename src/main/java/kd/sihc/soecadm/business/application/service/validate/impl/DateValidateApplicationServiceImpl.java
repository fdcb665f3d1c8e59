/*
 * Checks each record's effect date against the date the repository returns for that person and
 * bill, and returns one result per record in input order. A record whose date is earlier gets a
 * warning that the user may confirm.
 */
package kd.sihc.soecadm.business.application.service.validate.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

/**
 * 实际生效日期不应早于该人员最近一张已完成任免协作单的实际生效日期；早于时给出警告，由用户确认。
 */
public class DateValidateApplicationServiceImpl implements IDateValidateApplicationService {
    @Override
    public List<ResponseDTO<?>> secondFormHandle(List<DateValidateDTO> dateValidateDTOList) {
        List<ResponseDTO<?>> responseList = new ArrayList<>(dateValidateDTOList.size());
        for (DateValidateDTO dto : dateValidateDTOList) {
            Date lastDate = AppRemCollRepository.getInstance().queryLastFinishedEffectDate(dto.getPersonId(), dto.getBillId());
            // Only strictly earlier dates warn; the same day passes, and so does a missing date on
            // either side. For example, day 1 against a last date of day 10 warns and shows day 10
            // as yyyy-MM-dd.
            if (dto.getEffectDate() != null && lastDate != null && dto.getEffectDate().before(lastDate)) {
                String message = ResManager.loadKDString("%1$s的实际生效日期早于其最近一次已完成任免的实际生效日期%2$s，确定继续吗？",
                        "DateValidateApplicationServiceImpl_0", "sihc-soecadm-business", dto.getName(),
                        new SimpleDateFormat("yyyy-MM-dd").format(lastDate));
                // Every result carries the bill id, pass or fail, so callers can match results to
                // bills.
                responseList.add(new ResponseDTO<>(false, message, dto.getBillId()));
            } else {
                responseList.add(new ResponseDTO<>(true, null, dto.getBillId()));
            }
        }
        return responseList;
    }
}
