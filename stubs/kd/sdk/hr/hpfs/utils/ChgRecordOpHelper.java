// Stand-in for the HR SDK's ChgRecordOpHelper: the ids of the person-change records (hpfs_chgrecord) that
// have taken effect, i.e. whose billstatus is "C" in the store.
package kd.sdk.hr.hpfs.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class ChgRecordOpHelper {

    private ChgRecordOpHelper() {
    }

    public static Set<Long> getEffectChgRecordIds() {
        return ORM.create().query("hpfs_chgrecord", "id", new QFilter[]{new QFilter("billstatus", "=", "C")})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
    }
}
