// Stand-in for the HR platform enum kd.hr.impt.common.enu.ValidatorOrderEnum: whether a custom validator runs before or after the platform's own checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
