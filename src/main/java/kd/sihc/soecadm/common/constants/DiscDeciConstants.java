package kd.sihc.soecadm.common.constants;

/**
 * 讨论决定（soecadm_discdeci）常量
 */
public interface DiscDeciConstants {
}
