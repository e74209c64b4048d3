/*
 * Fills two computed columns in an export of trial period rows before they are written. It reads
 * each row's primary key from rowDataPkIds and loads the matching hrpi_trialperiod records with
 * their assignment and preenddate. It also asks RegAskDetailsRepository for consultation progress
 * per assignment. Columns are found by key: preregdateremaindays gets the day count from today to
 * preenddate, and askcompprogress gets the progress text. Any exception is logged, and the rows
 * keep whatever values they had at that point.
 */
package kd.hr.hdm.opplugin.web.reg.ask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.domain.reg.repository.RegAskDetailsRepository;
import kd.hr.hdm.common.reg.util.RegCommonUtil;

/**
 * 转正征询导出插件：填充距预计转正剩余天数与征询完成进度
 */
public class RegAskImportOp implements HRExportPlugin {

    private static final Log LOG = LogFactory.getLog(RegAskImportOp.class);

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        try {
            Map<Integer, Map<String, Object>> rowDataPkIds = args.getRowDataPkIds();
            // Rows without a "default" key are left out, and the set removes duplicates, so each
            // trial period is queried once.
            Set<Object> ids = rowDataPkIds.values().stream().filter(map -> map.get("default") != null)
                    .map(map -> map.get("default")).collect(Collectors.toSet());

            DynamicObject[] dys = new HRBaseServiceHelper("hrpi_trialperiod").queryOriginalArray(
                    "id,assignment,preenddate",
                    new QFilter[] {new QFilter("id", "in", ids)});

            // If the query returns the same id twice, the first record is kept.
            Map<Long, DynamicObject> trialPeriodById = Arrays.stream(dys)
                    .collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
            List<Long> assignmentIds = trialPeriodById.values().stream().map(item -> item.getLong("assignment"))
                    .collect(Collectors.toList());

            Map<Long, String> askCompProgressMap = RegAskDetailsRepository.getRepository().getAskCompProgress(assignmentIds);

            for (int col = 0; col < args.getFieldCaptions().size(); col++) {
                KeyValue fieldCaption = args.getFieldCaptions().get(col);
                if ("preregdateremaindays".equals(fieldCaption.key)) {
                    for (int row = 0; row < args.getListDataRows().size(); row++) {
                        List<Object> listDataRow = args.getListDataRows().get(row);
                        // rowDataPkIds is indexed from 1 while listDataRows is indexed from 0, so
                        // data row 0 matches key 1.
                        DynamicObject trialPeriod = trialPeriodById.get((Long)rowDataPkIds.get(row + 1).get("default"));
                        Date preRegularDate = trialPeriod.getDate("preenddate");
                        if (preRegularDate != null) {
                            // dateDiff with "d" counts the days from the current date to
                            // preenddate. For example, a preenddate ten days ahead puts 10 into
                            // the localized text. Rows without a preenddate keep their exported
                            // value.
                            listDataRow.set(col, ResManager.loadKDString("%s天", "RegAskQueryListPlugin_1", "hr-hdm-formplugin",
                                    HRDateTimeUtils.dateDiff("d", RegCommonUtil.getNowDate(), preRegularDate)));
                        }
                    }
                } else if ("askcompprogress".equals(fieldCaption.key)) {
                    for (int row = 0; row < args.getListDataRows().size(); row++) {
                        List<Object> listDataRow = args.getListDataRows().get(row);
                        DynamicObject trialPeriod = trialPeriodById.get((Long)rowDataPkIds.get(row + 1).get("default"));
                        Long assignmentId = trialPeriod.getLong("assignment");
                        // If the repository has no progress for the assignment, get returns null
                        // and the cell is set to null.
                        listDataRow.set(col, askCompProgressMap.get(assignmentId));
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("beforeWriteData##exception", exception);
        }
    }
}
