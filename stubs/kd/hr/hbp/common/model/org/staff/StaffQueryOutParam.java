// Stand-in for the HR platform's StaffQueryOutParam: whether a staffing use is allowed, and why not.
package kd.hr.hbp.common.model.org.staff;

import java.util.ArrayList;
import java.util.List;

public class StaffQueryOutParam {

    private final boolean allow;
    private final List<String> reasonList;

    public StaffQueryOutParam(boolean allow, List<String> reasonList) {
        this.allow = allow;
        this.reasonList = reasonList == null ? new ArrayList<>() : reasonList;
    }

    public boolean isAllow() {
        return allow;
    }

    public List<String> getReasonList() {
        return reasonList;
    }
}
