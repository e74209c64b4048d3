/*
 * Customizes batch import of part-time application bills. When the context is set, it hides two
 * radio fields on the import view. At save time it loads change-operation metadata and primary
 * employee files in bulk once, then runs every row through validateImportBillData. That method
 * rewrites references and calls isCorrectAffaction, the position/job check and validateRepeat;
 * rejected rows are logged and removed before the rest reach the base save. Duplicate detection
 * keeps its state in an application cache keyed by the request trace id, so it spans every row
 * checked under that trace.
 */
package kd.hr.hdm.opplugin.parttime;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hdm.business.application.common.service.helper.PersonnelChangeServiceHelper;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.business.infrastructure.client.hspm.IHSPMService;

/**
 * 兼职申请单数据导入自定义反写导入模板插件
 *
 */
public class PartPersonInfoImportOp extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(PartPersonInfoImportOp.class);
    public static final String APP_KEY = "hdm_parttimeapplybill_import";
    /**
     * Combined with the trace id in validateRepeat to form the cache key, inside the APP_KEY
     * cache.
     */
    public static final String REPEAT_KEY = "KEY_PartPersonInfoImportOp_NUMBER_";

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext context, List<String> errorPropertyList) {
        try {
            // getDeclaredField only sees fields declared on the runtime class of context itself,
            // not inherited ones. If there is no view field, the exception is wrapped in a
            // KDException and super.setContext is never reached.
            Field viewField = context.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(viewField);
            FormView importView;
            try {
                importView = (FormView) viewField.get(context);
                importView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");
            } catch (IllegalAccessException illegalAccessException) {
                LOGGER.error("PartPersonInfoImportOp IllegalAccessException error", illegalAccessException);
                throw new KDException(illegalAccessException, BosErrorCode.systemError);
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error("PartPersonInfoImportOp NoSuchFieldException error", e);
            throw new KDException(e, BosErrorCode.systemError);
        }
        return super.setContext(rc, context, errorPropertyList);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger importLogger) {
        // The first row alone decides whether change operations are matched by number or by name.
        // A row using the other key contributes null to affactions, and later fails its own lookup
        // in isCorrectAffaction.
        String affactionKey = "number";
        if (!((JSONObject) rowDatas.get(0).getData().get("affaction")).containsKey(affactionKey)) {
            affactionKey = "name";
        }
        String finalAffactionKey = affactionKey;
        // 获取所有导入模板的变动操作
        Set<String> affactions = rowDatas.stream()
                .map(billData -> billData.getData().getJSONObject("affaction")
                        .getString(finalAffactionKey))
                .collect(Collectors.toSet());
        // 根据变动操作获取对应的变动操作元数据
        Map<String, DynamicObject> newAffactionMap = PersonnelChangeServiceHelper.getNewAffactionMap(affactionKey,
                affactions);

        Set<String> numbers = rowDatas.stream()
                .map(billData -> billData.getData().getJSONObject("bb_em_tid").getString("number"))
                .collect(Collectors.toSet());
        DynamicObject[] ermanFiles = IHSPMService.getInstance().listPrimaryErManFilesByEmpNumber(
                new ArrayList<>(numbers));
        // Collectors.toMap throws IllegalStateException if two returned files share a number.
        Map<String, DynamicObject> ermanFileMap = Arrays.stream(ermanFiles)
                .collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity()));
        // An explicit Iterator is used because removing from a standard list inside a for-each
        // loop throws ConcurrentModificationException. Every row is checked before any survivor is
        // saved.
        for (Iterator<ImportBillData> it = rowDatas.iterator(); it.hasNext(); ) {
            ImportBillData billData = it.next();
            boolean needRemoved = validateImportBillData(billData, ermanFileMap, importLogger, newAffactionMap);
            if (needRemoved) {
                it.remove();
            }
        }
        return super.save(rowDatas, importLogger);
    }

    /**
     * Returns true when the row must be dropped. The employee reference is rewritten before any
     * check, so it changes even on rows that are later rejected.
     */
    private boolean validateImportBillData(ImportBillData billData, Map<String, DynamicObject> ermanFileMap,
                                           ImportLogger importLogger, Map<String, DynamicObject> newAffactionMap) {
        String message = null;
        JSONObject data = billData.getData();

        // 设置人员信息
        JSONObject ermanFile = data.getJSONObject("bb_em_tid");
        // 员工编号
        String number = ermanFile.getString("number");
        // A matching primary file switches bb_em_tid to reference by id: importprop becomes id and
        // the file's id is stored. Unmatched numbers are left as typed.
        if (ermanFileMap != null && ermanFileMap.containsKey(number)) {
            DynamicObject ermanFileDy = ermanFileMap.get(number);
            ermanFile.put("importprop", "id");
            ermanFile.put("id", ermanFileDy.getLong("id"));
            ermanFile.put("number", number);
        }

        // 判重逻辑  员工编号 + 任职经历所在行政组织 + 任职经历所在岗位（无岗位时取职位）
        StringBuilder repeatBuilder = new StringBuilder();
        // 岗位
        JSONObject position = data.getJSONObject("ba_po_position");
        // 职位
        JSONObject job = data.getJSONObject("ba_po_job");
        // 任职经历所在行政组织
        repeatBuilder.append(number).append(data.getJSONObject("ba_po_adminorg")
                .getString("number"));

        // 岗位和职位不能同时为空
        if (position == null && job == null) {
            message = ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。",
                    "PartPersonInfoImportOp_4",
                    "hr-hdm-opplugin", new Object[0]);
        } else {
            if (position != null) {
                repeatBuilder.append(position.getString("number"));
            } else {
                repeatBuilder.append(job.getString("number"));
            }
        }

        // The change operation is checked first, so a row failing both checks reports only the
        // change-operation error, which isCorrectAffaction logs itself.
        if (!isCorrectAffaction(billData, importLogger, newAffactionMap)) {
            return true;
        }
        if (message != null) {
            addErrorMsg(billData, importLogger, message);
            return true;
        }

        // 借助缓存中当前导入批次对应的判重集合进行判重
        return validateRepeat(billData, repeatBuilder.toString(), importLogger);
    }

    /**
     * Chooses number or name per row and looks the value up in newAffactionMap. On a match, the
     * affaction object is replaced by one built by JsonObjectUtil.genJSONObject from the record's
     * id. Otherwise it logs an error and returns false.
     */
    private boolean isCorrectAffaction(ImportBillData billData, ImportLogger importLogger,
                                       Map<String, DynamicObject> newAffactionMap) {
        JSONObject data = billData.getData();
        JSONObject affaction = data.getJSONObject("affaction");
        String affactionKey = "number";
        if (!affaction.containsKey(affactionKey)) {
            affactionKey = "name";
        }
        // 获取行数据中的变动操作值
        String affactionValue = data.getJSONObject("affaction").getString(affactionKey);
        // 查看是否存在对应的变动操作
        if (!newAffactionMap.isEmpty() && newAffactionMap.containsKey(affactionValue)) {
            DynamicObject affactionDynamic = newAffactionMap.get(affactionValue);
            data.put("affaction", JsonObjectUtil.genJSONObject.apply(affactionDynamic.getLong("id")));
            return true;
        } else {
            addErrorMsg(billData, importLogger, ResManager.loadKDString("变动操作填写有误，请修改。",
                    "EntryImportDataBuilder_9", "hr-hdm-business", new Object[0]));
        }
        return false;
    }

    /**
     * Reads the trace's list of keys, accepts the first row carrying a key, and writes the
     * extended list back. Any later row with the same key is logged and returns true, so it is
     * dropped.
     */
    private boolean validateRepeat(ImportBillData billData, String repeatKey, ImportLogger importLogger) {
        String key = REPEAT_KEY + RequestContext.get().getTraceId();
        IHRAppCache hrAppCache = HRAppCache.get(APP_KEY);
        List<String> repeatNumberList = hrAppCache.get(key, List.class);
        if (CollectionUtils.isEmpty(repeatNumberList)) {
            repeatNumberList = new ArrayList<>();
        }
        if (!repeatNumberList.contains(repeatKey)) {
            repeatNumberList.add(repeatKey);
            hrAppCache.put(key, repeatNumberList);
        } else {
            addErrorMsg(billData, importLogger,
                    ResManager.loadKDString("在当前导入模板中存在重复的兼职申请，请修改。",
                            "PartPersonInfoImportOp_3",
                            "hr-hdm-opplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Logs the message at the row's start index and counts one failure in the import logger.
     */
    private void addErrorMsg(ImportBillData billData, ImportLogger importLogger, String tips) {
        int idx = billData.getStartIndex();
        importLogger.log(idx, tips);
        importLogger.fail();
    }
}
