// Stand-in for the HR platform's StaffQueryOutParamMap: staffing answers keyed by the query key of a bill.
package kd.hr.hbp.common.model.org.staff;

import java.util.HashMap;

public class StaffQueryOutParamMap extends HashMap<String, StaffQueryOutParam> {

    private static final long serialVersionUID = 1L;
}
