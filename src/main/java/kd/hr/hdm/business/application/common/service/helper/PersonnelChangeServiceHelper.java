package kd.hr.hdm.business.application.common.service.helper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Personnel change data shared by the change bills.
 */
public final class PersonnelChangeServiceHelper {

    private PersonnelChangeServiceHelper() {
    }

    /**
     * The change actions (hpfs_chgaction) whose field (number or name) holds one of these
     * values, keyed by that value.
     */
    public static Map<String, DynamicObject> getNewAffactionMap(String keyField, Set<String> values) {
        DynamicObject[] actions = ORM.create().load("hpfs_chgaction",
                new QFilter[]{new QFilter(keyField, "in", values)});
        return Arrays.stream(actions).collect(Collectors.toMap(action -> action.getString(keyField),
                Function.identity(), (first, other) -> first));
    }
}
