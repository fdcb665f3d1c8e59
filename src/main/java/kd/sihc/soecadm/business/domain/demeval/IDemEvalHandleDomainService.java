/*
 * Contract for reading the anonymous account setup, generating anonymous accounts and checking
 * deletions; each result is wrapped in a ResponseDTO of success flag, message and data.
 */
package kd.sihc.soecadm.business.domain.demeval;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评处理领域服务：匿名账号与评价关系删除校验
 */
public interface IDemEvalHandleDomainService {
    ResponseDTO<DynamicObject> getAnonConfig();

    ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> params);

    ResponseDTO<Long> delDemevalPerPerVerify(List<Map<String, Object>> params);

    ResponseDTO<Long> delEvalPerVerify(List<Map<String, Object>> params);
}
