// Stand-in for the HR platform's EntryValidatorEnum: the kinds of validators a multi-entry import runs.
package kd.hrmp.hies.multientry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
