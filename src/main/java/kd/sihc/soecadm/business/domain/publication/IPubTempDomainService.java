package kd.sihc.soecadm.business.domain.publication;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * The publication template of a batch: its parameters and the page that shows the filled template.
 */
public interface IPubTempDomainService {
    /** Shows the batch's template, filled with the batch's values, in the template panel. */
    void showTempFormHandle(IFormView view, boolean isView);

    /** The values the template is filled with: the batch's fields, its people (accperinfo) and the template text. */
    Map<String, Object> customParamHandle(IFormView view, boolean isView);
}
