/*
 * Checks an end-part-time confirmation for each assignment record. The end date is either one
 * value in the "partenddate" option shared by all records or, in batch mode, a per-record date
 * parsed from the JSON in "returnData". A record whose enddate already lies before today is
 * rejected as already ended and is not checked further. Otherwise a fatal error is raised when the
 * chosen end date falls on a day before the record's start date. preparePropertys declares the
 * fields that validate reads.
 */
package kd.hr.hdm.opplugin.parttime.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.time.StopWatch;

public class EndPartConfirmValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(EndPartConfirmValidator.class);

    public EndPartConfirmValidator() {
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the fields read in validate, so the data entities carry enddate, startdate,
        // employee and id.
        Set<String> fields = super.preparePropertys();
        fields.add("enddate");
        fields.add("startdate");
        fields.add("employee");
        fields.add("id");
        return fields;
    }

    @Override
    public void validate() {
        LOG.info("EndPartConfirmValidator.validate start");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Map<Long, Date> partenddateMap = new HashMap<>(16);
        // Batch mode applies only when "batchEndParttime" is exactly "1". "returnData" is read as
        // a JSON object whose keys are record ids and whose values hold a "partenddate" string, so
        // a key "123" maps record 123L to its parsed date.
        if (getOption().containsVariable("batchEndParttime") && getOption()
            .getVariableValue("batchEndParttime").equals("1")) {
            String returnDataStr = getOption().getVariableValue("returnData", "");
            JSONObject returnData = JSONObject.parseObject(returnDataStr);
            Set<Map.Entry<String, Object>> entries = returnData.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                JSONObject value = (JSONObject)entry.getValue();
                Long id = Long.parseLong(entry.getKey());
                String partEndDateStr = value.getString("partenddate");
                Date partEndDate = DateUtils.stringToDate(partEndDateStr);
                partenddateMap.put(id, partEndDate);
            }
        }
        // A unified end date from this option takes priority; only when it comes out null is the
        // per-record batch date used below.
        String partEndDateStr = getOption().getVariableValue("partenddate", "");
        Date partenddate = DateUtils.stringToDate(partEndDateStr);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject empPosOrgRelDy = dataEntity.getDataEntity();
            Long empPosOrgId = empPosOrgRelDy.getLong("id");
            // 未统一指定结束日期时，按每条兼职取批量结束日期
            Date entityPartEndDate = partenddate;
            if (null == entityPartEndDate) {
                // If neither source supplies a date, entityPartEndDate stays null when it reaches
                // the start-date comparison.
                entityPartEndDate = partenddateMap.get(empPosOrgId);
            }
            String empnumber = empPosOrgRelDy.getDynamicObject("employee").getString("empnumber");
            Date startDate = empPosOrgRelDy.getDate("startdate");
            Date endDate = empPosOrgRelDy.getDate("enddate");
            // Compares day-truncated enddate with today: a record ending yesterday is already
            // ended, one ending today is not. The bill number is set to the employee number so the
            // message names the employee. This is a non-fatal error, and continue skips the
            // start-date check.
            if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(endDate), HRDateTimeUtils.getNowDate())) {
                dataEntity.setBillNo(empnumber);
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前兼职已终止，请勿重复操作。", "EndPartConfirmValidator_0",
                    "hr-hdm-opplugin", new Object[0]));
                continue;
            }
            // 兼职结束日期应晚于或等于兼职开始日期
            if (HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(startDate), entityPartEndDate)) {
                this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("兼职结束日期应晚于或等于兼职开始日期“{0}”。", "EndPartConfirmValidator_1", "hr-hdm-opplugin",
                        HRDateTimeUtils.format(startDate, "yyyy-MM-dd")));
            }
        }
        stopWatch.stop();
        // Elapsed time is logged in milliseconds.
        LOG.info("EndPartConfirmValidator.validate end, cost: {} ms", stopWatch.getTime());
    }
}
