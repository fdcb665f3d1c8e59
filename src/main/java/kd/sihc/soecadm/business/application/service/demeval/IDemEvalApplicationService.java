/*
 * Declares the democratic evaluation actions that a form calls with the bill and its view. Each
 * action either changes the bill, its evaluation task and its persons, or reports on the
 * evaluators who have not yet submitted an answer.
 */
package kd.sihc.soecadm.business.application.service.demeval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评应用服务
 */
public interface IDemEvalApplicationService {
    void saveDemEval(DynamicObject demEval, IFormView view);

    void initDemEval(DynamicObject demEval, IFormView view);

    void viewDemEval(DynamicObject demEval, IFormView view);

    void compDemEval(List<DynamicObject> demEvalList, IFormView view);

    ResponseDTO<List<String>> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view);

    ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view);

    void adjEndDate(DynamicObject demEval, IFormView view);

    void terDemEval(DynamicObject demEval, IFormView view);

    void adjEvalRlt(DynamicObject demEval, IFormView view);
}
