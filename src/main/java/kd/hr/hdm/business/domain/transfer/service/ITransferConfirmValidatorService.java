/*
 * Reads the per-side field configuration for transfer confirmation from hdm_transferfieldconfig
 * and returns it as a map from field key to enabled flag, through a shared package-private
 * implementation.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 调动核调校验服务
 */
public interface ITransferConfirmValidatorService {

    static ITransferConfirmValidatorService getInstance() {
        return TransferConfirmValidatorServiceImpl.INSTANCE;
    }

    /**
     * 某一方（out 调出 / in 调入）表单的字段配置：字段 → 是否启用
     */
    Map<String, Boolean> getDevConfigFields(String side);
}

final class TransferConfirmValidatorServiceImpl implements ITransferConfirmValidatorService {

    static final ITransferConfirmValidatorService INSTANCE = new TransferConfirmValidatorServiceImpl();

    /** 调动字段配置：side（out/in）、fieldkey、enable */
    private static final String FIELD_CONFIG_ENTITY = "hdm_transferfieldconfig";

    @Override
    public Map<String, Boolean> getDevConfigFields(String side) {
        Map<String, Boolean> devConfigFields = new HashMap<>(16);
        // Only fieldkey and enable are queried, filtered by side; if two rows share a fieldkey the
        // later row's flag replaces the earlier, and a side with no rows gives an empty map.
        for (DynamicObject row : ORM.create().query(FIELD_CONFIG_ENTITY, "fieldkey,enable",
                new QFilter[]{new QFilter("side", "=", side)})) {
            devConfigFields.put(row.getString("fieldkey"), row.getBoolean("enable"));
        }
        return devConfigFields;
    }
}
