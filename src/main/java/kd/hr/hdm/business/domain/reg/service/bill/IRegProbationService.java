/*
 * Contract for two probation fields on regularization bills: the postpone ask result and the
 * probation remark. Each setter takes an update-source enum, which decides whether the field is
 * filled, kept or cleared.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;

/**
 * 试用期相关字段：延期询问结果、试用期备注
 */
public interface IRegProbationService {

    static IRegProbationService getInstance() {
        return RegProbationServiceImpl.INSTANCE;
    }

    /**
     * HR 保存或提交延期转正单时，员工需反馈延期结果（待反馈）；提交并生效、员工自己的单据以及非延期单据无需询问（清空）
     */
    void setPostponeAskResult(DynamicObject[] bills, PostponeAskResultUpdateSourceEnum source);

    /**
     * HR 操作时按延期信息生成试用期备注（非延期单据清空）；员工保存时保留员工填写的备注
     */
    void setProbationRemark(DynamicObject[] bills, ProbationRemarkUpdateSourceEnum source);
}
