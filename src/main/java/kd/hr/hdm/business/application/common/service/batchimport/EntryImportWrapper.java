package kd.hr.hdm.business.application.common.service.batchimport;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hdm.business.application.transfer.dto.ValidateContext;

/**
 * One imported entry row after the import pipeline: the processed row data and the messages its
 * checks left.
 */
public class EntryImportWrapper {

    private final JSONObject jsonObject;

    private final ValidateContext validateContext;

    public EntryImportWrapper(JSONObject jsonObject, ValidateContext validateContext) {
        this.jsonObject = jsonObject;
        this.validateContext = validateContext;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }
}
