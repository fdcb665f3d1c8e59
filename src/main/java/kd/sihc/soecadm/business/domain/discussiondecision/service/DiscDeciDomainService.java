package kd.sihc.soecadm.business.domain.discussiondecision.service;

/**
 * Rules of the discussion and decision activity (soecadm_discdeci); the appointment form plug-ins
 * hold it but call none of them.
 */
public class DiscDeciDomainService {
}
