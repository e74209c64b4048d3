// Stand-in for the HR platform's IFunctionVersionApplicationService: the function version in effect for
// an entity, read from hpfs_functionversion rows (entitynumber, version); "0" is the legacy version.
package kd.hr.hpfs.business.application.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IFunctionVersionApplicationService {

    static IFunctionVersionApplicationService getInstance() {
        return FunctionVersionApplicationService.INSTANCE;
    }

    /** The version configured for the entity, null when none is. */
    String getCurrentEffectVersion(String entityNumber);
}

final class FunctionVersionApplicationService implements IFunctionVersionApplicationService {

    static final FunctionVersionApplicationService INSTANCE = new FunctionVersionApplicationService();

    @Override
    public String getCurrentEffectVersion(String entityNumber) {
        DynamicObject[] rows = new HRBaseServiceHelper("hpfs_functionversion")
            .queryOriginalArray("version", new QFilter("entitynumber", "=", entityNumber).toArray());
        return rows.length == 0 ? null : rows[0].getString("version");
    }
}
