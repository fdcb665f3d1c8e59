package kd.sihc.soecadm.business.application.service.publication;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * Work on the publication batch form.
 */
public interface IPubBatApplicationService {
    /** Adds the people to publish to the batch's person rows (per_entity) and its person id list. */
    void setValueHandle(IFormView view, List<Long> pubPerIds);
}
