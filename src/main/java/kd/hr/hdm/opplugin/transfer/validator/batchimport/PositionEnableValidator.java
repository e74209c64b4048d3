/*
 * Writes a row log for each imported transfer row whose selected position is disabled. It first
 * collects position boids from rows whose aposition has an id and returns at once when there are
 * none. It then loads id, boid, number and enable from hbpm_positionhrf7 in one query and maps the
 * results by boid. A second pass over the rows logs each one whose mapped position has an enable
 * value other than "1", naming the position number.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * @description 批量导入任职调动单-校验岗位是否已禁用
 */
public class PositionEnableValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // Sized to the row count because each row adds at most one boid; duplicates are kept,
        // which only repeats values in the in filter.
        List<Long> positionBoidList = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject position = jsonObject.getJSONObject("aposition");
            if (Objects.nonNull(position) && position.containsKey("id")) {
                Long positionBoid = position.getLong("boid");
                positionBoidList.add(positionBoid);
            }
        }
        // The early return avoids running a query with an empty in list.
        if (positionBoidList.isEmpty()) {
            return;
        }

        // 查询岗位
        DynamicObjectCollection dys = ORM.create().query("hbpm_positionhrf7", "id,boid,number,enable",
                new QFilter("id", "in", positionBoidList).toArray());
        // The merge function keeps the first row when two results share a boid, so duplicates do
        // not throw.
        Map<Long, DynamicObject> positionMap = dys.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (a, b) -> a));

        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject position = jsonObject.getJSONObject("aposition");
            if (Objects.nonNull(position) && position.containsKey("id")) {
                Long positionBoid = position.getLong("boid");
                DynamicObject enablePositionDy = positionMap.get(positionBoid);
                // A position not returned by the query gets no log here.
                if (HRObjectUtils.isEmpty(enablePositionDy)) {
                    continue;
                }
                String enable = enablePositionDy.getString("enable");
                // Only a non-null value other than "1" is treated as disabled; a null enable
                // passes.
                if (null != enable && !"1".equals(enable)) {
                    String number = enablePositionDy.getString("number");
                    String msg = ResManager.loadKDString("导入失败，岗位%s已禁用，请进行修改。",
                            "PositionEnableValidator_1", "hr-hdm-opplugin", number);
                    writeRowLog(entryImptBillData, importLog, msg);
                }
            }
        }
    }
}
