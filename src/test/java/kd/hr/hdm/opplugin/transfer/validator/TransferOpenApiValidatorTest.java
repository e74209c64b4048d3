/*
 * Checks that TransferOpenApiValidator turns the failed parameter results into fatal errors on the
 * bills they belong to. Results are paired with bills by position, so of results (ok, failed,
 * failed) only the second bill fails. The third result has no bill and gives no message.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.hr.hdm.business.helper.transfer.TransferOpenApiSaveParamsHelper.ProcessResult;

class TransferOpenApiValidatorTest {

    @Test
    void failsTheBillsWhoseParametersFailed() {
        // Two apply bills with ids 101 and 102 and data indexes 0 and 1; the indexes are the keys
        // that getLevels reports.
        ExtendedDataEntity[] bills = new ExtendedDataEntity[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject bill = new DynamicObject("hdm_transferapply");
            bill.set("id", 101L + i);
            bills[i] = new ExtendedDataEntity(bill, i);
        }
        // Three results for two bills; the expected map and message list show that the extra
        // result is ignored.
        TransferOpenApiValidator validator = new TransferOpenApiValidator(Arrays.asList(new ProcessResult(true, null),
                new ProcessResult(false, "调入部门编码不存在"), new ProcessResult(false, "多余的结果")));
        validator.setContext(new ValidateContext("hdm_transferapply", "save", "save"), bills, OperateOption.create());
        validator.validate();
        assertEquals(Collections.singletonMap(1, ErrorLevel.FatalError), validator.getLevels());
        assertEquals(Collections.singletonList("调入部门编码不存在"), validator.getValidateResult().getAllErrorInfo().stream()
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
    }
}
