package kd.sihc.soecadm.business.application.service.disp;

/**
 * Operations on dispatch batches; the batch form holds it but calls none of them.
 */
public class DispBatchApplicationService {
}
