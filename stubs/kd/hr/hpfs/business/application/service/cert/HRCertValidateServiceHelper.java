// Stand-in for the HR platform's HRCertValidateServiceHelper: the licence server. It ALWAYS refuses:
// it finds no licensed person, so no employee id appears in its answer.
package kd.hr.hpfs.business.application.service.cert;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HRCertValidateServiceHelper {

    /**
     * Licence state per employee id ({"status", "name", "number"}) for the licensed persons among
     * empIds; there are none, so the answer is empty.
     */
    public static Map<Long, Map<String, Object>> checkPersonLicenses(Set<Long> empIds) {
        return new HashMap<>();
    }
}
