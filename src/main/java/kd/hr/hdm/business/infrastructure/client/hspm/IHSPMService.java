package kd.hr.hdm.business.infrastructure.client.hspm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Client of the personnel file service (hspm).
 */
public interface IHSPMService {

    static IHSPMService getInstance() {
        return HSPMService.INSTANCE;
    }

    /**
     * The primary personnel files (hspm_ermanfile with isprimary) of the employees with these
     * numbers: id and number.
     */
    DynamicObject[] listPrimaryErManFilesByEmpNumber(List<String> empNumbers);

    /**
     * Reads the personnel files from the store.
     */
    final class HSPMService implements IHSPMService {

        private static final HSPMService INSTANCE = new HSPMService();

        private HSPMService() {
        }

        @Override
        public DynamicObject[] listPrimaryErManFilesByEmpNumber(List<String> empNumbers) {
            return ORM.create().query("hspm_ermanfile", "id,number", new QFilter[]{
                new QFilter("number", "in", empNumbers), new QFilter("isprimary", "=", "1")})
                    .toArray(new DynamicObject[0]);
        }
    }
}
