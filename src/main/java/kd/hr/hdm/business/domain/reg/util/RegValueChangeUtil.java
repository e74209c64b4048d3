package kd.hr.hdm.business.domain.reg.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;

/**
 * 转正单字段联动：试用期信息带出、延期信息计算、保存时暂存延期询问结果与试用期备注
 */
public final class RegValueChangeUtil {

    /** 试用期单位：天、周、月、年 */
    private static final String UNIT_DAY = "1";

    private static final String UNIT_WEEK = "2";

    private static final String UNIT_MONTH = "3";

    private static final String UNIT_YEAR = "4";

    private RegValueChangeUtil() {
    }

    /**
     * 保存时按来源写入延期询问结果与试用期备注；直接转正的单据保存后即生效，按“提交并生效”处理延期询问
     */
    public static void setTempData(DynamicObject[] bills, boolean isDirectReg,
                                   PostponeAskResultUpdateSourceEnum postponeAskSource,
                                   ProbationRemarkUpdateSourceEnum probationRemarkSource) {
        IRegProbationService probationService = IRegProbationService.getInstance();
        probationService.setPostponeAskResult(bills,
                isDirectReg ? PostponeAskResultUpdateSourceEnum.HR_SUBMIT_AND_EFFECT_BILL : postponeAskSource);
        probationService.setProbationRemark(bills, probationRemarkSource);
    }

    /**
     * 员工 id → 试用期中的转正信息：trialstartdate、preactualdate（预计转正日期）、probation、probationunit、assignment_id；
     * 不在试用期的员工不在结果中
     */
    public static Map<Long, Map<String, Object>> batchBuildRegInfo(List<Long> employeeIds) {
        Map<Long, Map<String, Object>> regInfos = new HashMap<>(employeeIds.size());
        for (DynamicObject trialPeriod : IPersonAboutService.getInstance().queryTrialPeriodByEmployeeId(employeeIds, true)) {
            Map<String, Object> regInfo = new HashMap<>(8);
            regInfo.put("trialstartdate", trialPeriod.getDate("trialstartdate"));
            regInfo.put("preactualdate", trialPeriod.getDate("preenddate"));
            regInfo.put("probation", trialPeriod.get("probation"));
            regInfo.put("probationunit", trialPeriod.get("probationunit"));
            regInfo.put("assignment_id", trialPeriod.getLong("assignment"));
            regInfos.putIfAbsent(trialPeriod.getLong("employee"), regInfo);
        }
        return regInfos;
    }

    /**
     * 把转正信息写到单据上（试用任职写入 bb_a_tid）；无转正信息时不改单据
     */
    public static void buildRegInfo(DynamicObject bill, Map<String, Object> regInfo) {
        if (regInfo == null || regInfo.isEmpty()) {
            return;
        }
        bill.set("trialstartdate", regInfo.get("trialstartdate"));
        bill.set("preactualdate", regInfo.get("preactualdate"));
        bill.set("probation", regInfo.get("probation"));
        bill.set("probationunit", regInfo.get("probationunit"));
        bill.set("bb_a_tid_id", regInfo.get("assignment_id"));
    }

    /**
     * 延期转正：延长试用期长度/单位未填时取 postponeprobation/postponeprobationunit，
     * 延期后的转正日期 postponedate = 预计转正日期 + 延长的试用期
     */
    public static void setPostponeInfo(DynamicObject bill) {
        if (bill.get("probationex") == null || bill.get("probationunitex") == null) {
            bill.set("probationex", bill.get("postponeprobation"));
            bill.set("probationunitex", bill.get("postponeprobationunit"));
        }
        Object length = bill.get("probationex");
        String unit = bill.getString("probationunitex");
        Date preActualDate = bill.getDate("preactualdate");
        if (length == null || unit == null || preActualDate == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(preActualDate);
        int amount = Integer.parseInt(String.valueOf(length).trim());
        switch (unit) {
            case UNIT_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case UNIT_WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, amount);
                break;
            case UNIT_MONTH:
                calendar.add(Calendar.MONTH, amount);
                break;
            case UNIT_YEAR:
                calendar.add(Calendar.YEAR, amount);
                break;
            default:
                return;
        }
        bill.set("postponedate", calendar.getTime());
    }
}
