// Stand-in for the HR platform's AbstractEntryValidateHandler: a validator of a multi-entry import; it
// writes a row message into the import log for each row it refuses.
package kd.hrmp.hies.multientry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public abstract class AbstractEntryValidateHandler {

    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<EntryImptBillData> rows, ImportLog importLog);
}
