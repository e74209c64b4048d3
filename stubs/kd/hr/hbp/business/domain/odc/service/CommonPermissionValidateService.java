// Stand-in for the HR platform's CommonPermissionValidateService: the user's planning permission on the
// org fields of bills. The hrcs_odc_field_perm row of the entity (entitynum) names the bill fields
// (adminorgfieldname, jobscmorgfieldname, ...); hrcs_userdataperm rows (user, app, adminorg) give
// the admin orgs a user may plan in (a row without app counts for every app). An entity without a
// hrcs_odc_field_perm row is not checked.
package kd.hr.hbp.business.domain.odc.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CommonPermissionValidateService {

    private final DynamicObject fieldPerm;
    private final Set<Long> permittedOrgIds;

    public CommonPermissionValidateService(List<DynamicObject> bills, String entityNumber) {
        this(bills, entityNumber, null, RequestContext.get().getCurrUserId());
    }

    public CommonPermissionValidateService(List<DynamicObject> bills, String entityNumber, String appId, long userId) {
        this.fieldPerm = new HRBaseServiceHelper("hrcs_odc_field_perm")
            .loadDynamicObject(new QFilter("entitynum", "=", entityNumber).toArray());
        this.permittedOrgIds = Stream.of(new HRBaseServiceHelper("hrcs_userdataperm")
                .queryOriginalArray("app,adminorg", new QFilter("user", "=", userId).toArray()))
            .filter(row -> HRStringUtils.isEmpty(row.getString("app")) || HRStringUtils.equals(row.getString("app"), appId))
            .map(row -> row.getLong("adminorg")).collect(Collectors.toSet());
    }

    public String validate(DynamicObject bill) {
        return validate(bill, false);
    }

    /**
     * Empty when the user may plan in the bill's admin org (and, when the job is controlled, in the
     * org of its job scheme); otherwise the message naming the first org refused.
     */
    public String validate(DynamicObject bill, boolean evaluationJobIsCtrl) {
        if (fieldPerm == null) {
            return "";
        }
        String refused = refusedOrg(bill, fieldPerm.getString("adminorgfieldname"));
        if (refused == null && evaluationJobIsCtrl) {
            refused = refusedOrg(bill, fieldPerm.getString("jobscmorgfieldname"));
        }
        return refused == null ? "" : String.format("No planning permission on the organization %s.", refused);
    }

    private String refusedOrg(DynamicObject bill, String field) {
        if (HRStringUtils.isEmpty(field)) {
            return null;
        }
        long orgId = bill.getLong(field);
        if (orgId == 0L || permittedOrgIds.contains(orgId)) {
            return null;
        }
        DynamicObject org = bill.getDynamicObject(field);
        String number = org == null ? null : org.getString("number");
        return number == null ? String.valueOf(orgId) : number;
    }
}
