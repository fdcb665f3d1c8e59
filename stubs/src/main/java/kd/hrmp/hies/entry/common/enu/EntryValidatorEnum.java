// Stand-in for the HR platform enum kd.hrmp.hies.entry.common.enu.EntryValidatorEnum: the validator slots of an entry import.
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
