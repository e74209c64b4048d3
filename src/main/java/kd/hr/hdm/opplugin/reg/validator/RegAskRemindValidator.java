/*
 * Rejects the remind action on regularization inquiry tasks that are no longer current or have
 * already been answered. Regularization process records for all selected employees are loaded in
 * one query keyed by employee id. Each task then looks up its employee's number and name and
 * checks its own flags. A task not marked newest is refused first; otherwise a non-empty opinion
 * means the task was handled.
 */
package kd.hr.hdm.opplugin.reg.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.reg.repository.RegProcessRepository;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * hdm
 * 转正问询催办校验
 */
public class RegAskRemindValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Bill numbers are kept out of the error text, since the messages below name the employee
        // and inquiry person themselves.
        setAddBillNoForContent(false);

        //查询转正流程信息
        List<Long> employeeIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("employee")).collect(Collectors.toList());
        Map<Long, DynamicObject> regProcessMap = RegProcessRepository.getInstance().queryByEmployeeIds(employeeIds,
                new String[]{"regstatus", "employee"});

        Arrays.stream(dataEntities).forEach(dataEntity -> {

            DynamicObject regAskDetail = dataEntity.getDataEntity();


            //询问任务中的信息
            Long employeeId = regAskDetail.getLong("employee");

            // This query runs once per task and gives the employee number and name, which are used
            // only in the multi-task message.
            DynamicObject employeeDy = RepositoryUtils.queryDynamicObject("hrpi_employee", "empnumber,name",
                    new QFilter[]{new QFilter("id", "=", employeeId)});

            String empNumber = employeeDy.getString("empnumber");
            String empName = employeeDy.getString("name");
            String askPersonName = regAskDetail.getString("askperson.name");
            String askPersonNumber = regAskDetail.getString("askperson.number");

            DynamicObject regProcess = regProcessMap.get(employeeId);
            regProcess.getString("regstatus");
            String opinion = regAskDetail.getString("opinion");
            String message = null;

            boolean isNewest = dataEntity.getDataEntity().getBoolean("isnewest");
            if (!isNewest) {
                message = ResManager.loadKDString("问询任务不存在，无法执行“催办”操作。", "RegAskRemindValidator_1",
                        "hr-hdm-opplugin");
            } else if (StringUtils.isNotEmpty(opinion)) {
                message = ResManager.loadKDString("当前问询任务已处理，无法执行“催办”操作。", "RegAskRemindValidator_1",
                        "hr-hdm-opplugin");
            }

            if (HRStringUtils.isNotEmpty(message)) {
                // With a single task the bare message is shown. With several, it is prefixed with
                // the employee name and number and the inquiry person's name and number, so each
                // line says which task failed.
                addFatalErrorMessage(dataEntity,
                        dataEntities.length == 1 ? message : String.format(ResManager.loadKDString("“%1$s，%2$s”的“%3$s，%4$s”问询：%5$s。", "RegAskRemindValidator_2", "hr-hdm-opplugin"), empName, empNumber,
                                askPersonName, askPersonNumber, message));
            }
        });
    }

}
