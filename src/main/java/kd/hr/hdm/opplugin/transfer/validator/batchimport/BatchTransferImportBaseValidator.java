/*
 * Parent class for the batch transfer import checks. It registers each check with the DEFAULT
 * validator order and has an empty validate that subclasses override. It also has helpers: one
 * logs a row error, and the others read or build the id objects that imported reference fields are
 * stored as. Subclasses read each row's data, decide whether it is valid, and call writeRowLog, so
 * each failure is tied to the row's sheet and row range.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Optional;

import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/**
 * <p>批量调动导入自定义校验基类</p>
 */
public class BatchTransferImportBaseValidator extends AbstractEntryValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Empty on purpose here, so a subclass that does not override it accepts every row.
     */
    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
    }

    /**
     * 处理错误
     *
     * @param entryImptBillData
     * @param importLog
     * @param errMsg
     */
    protected void writeRowLog(EntryImptBillData entryImptBillData, ImportLog importLog, String errMsg) {
        // The row's start index is passed twice: once as the start of the start–end range and once
        // as a separate position. After it come the fixed 200 and the message.
        WriteRowLogParam param = new WriteRowLogParam(entryImptBillData.getSheetName(),
                entryImptBillData.getStartIndex(), entryImptBillData.getEndIndex(),
                entryImptBillData.getStartIndex(), 200, errMsg);
        importLog.writeRowLog(param);
    }

    /**
     * json转id
     * baseDataField是业务对象json一层里的key，value是json：{"id":"","name":"","number":"","boid":""}
     * @param jsonObject json数据
     * @param baseDataField key
     * @return id
     */
    protected long getJsonBaseDataDyId(JSONObject jsonObject, String baseDataField) {
        // Returns 0 when the key is absent. A nested object without "id" makes getLong return
        // null, which map turns into an empty Optional, so that case also gives 0. Callers can
        // therefore treat 0 as "not filled".
        return Optional.ofNullable(jsonObject.getJSONObject(baseDataField))
                .map(baseData -> baseData.getLong("id")).orElse(0L);
    }

    /**
     * 历史版本读取boid
     * baseDataField是业务对象json一层里的key，value是json：{"id":"","name":"","number":"","boid":""}
     * @param jsonObject json数据
     * @param baseDataField 字段值
     * @return 对应基础资料的boid值
     */
    protected long getJsonBaseDataDyIdForHis(JSONObject jsonObject, String baseDataField) {
        // Works like the id reader above but reads "boid", with the same 0 result when the key or
        // the value is missing.
        return Optional.ofNullable(jsonObject.getJSONObject(baseDataField))
                .map(baseData -> baseData.getLong("boid")).orElse(0L);
    }

    /**
     * long转基础资料
     *
     * @param id 基础资料id
     * @return null 或 json
     */
    protected JSONObject genJSONObject(Long id) {
        // Null and 0 both mean "no reference". No object is built for them, so the caller gets
        // null rather than an object with id 0.
        if (id == null || id == 0L) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        //导入匹配属性
        jsonObject.put("importprop", "id");
        jsonObject.put("id", id);
        return jsonObject;
    }
}
