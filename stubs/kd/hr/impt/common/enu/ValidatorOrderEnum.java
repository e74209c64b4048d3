// Stand-in for the HR platform's ValidatorOrderEnum: where an import validator runs among the others.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    DEFAULT
}
