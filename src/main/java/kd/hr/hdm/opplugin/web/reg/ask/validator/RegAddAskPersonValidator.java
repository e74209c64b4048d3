/*
 * Rejects starting an inquiry when the askperson option, parsed as a JSON array of Long ids, is
 * empty.
 */
package kd.hr.hdm.opplugin.web.reg.ask.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 问询发起时校验
 */
public class RegAddAskPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // The option holds a JSON array such as [101,102]; the text [] gives size 0 and triggers
        // the error below.
        List<Long> askPersons = JSON.parseObject(this.getOption().getVariableValue("askperson"),
                new TypeReference<ArrayList<Long>>() {
                }, new Feature[0]);
        if (askPersons.size() == 0) {
            // The check concerns the option rather than any single bill, so the error is attached
            // only to the first data entity.
            addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("请先选择需要发送的问询人。",
                    "RegAddAskPersonValidator_0", "hr-hdm-opplugin"));
        }
    }
}
