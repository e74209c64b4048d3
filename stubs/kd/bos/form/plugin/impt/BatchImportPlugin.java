// Stand-in for the host platform's batch import: a plug-in gets the context, then saves the rows read
// from a sheet through the entity's "save" operation, one bill at a time; failed bills are logged
// against their rows.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    private ImportContext context;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext context, List<String> errorPropertyList) {
        this.context = context;
        return this;
    }

    /** The host's entry: hands the rows of a sheet to the plug-in's save. */
    public ApiResult importData(List<ImportBillData> rowDatas, ImportLogger importLogger) {
        return save(rowDatas, importLogger);
    }

    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger importLogger) {
        int failed = 0;
        for (ImportBillData row : rowDatas) {
            DynamicObject bill = SerializationUtils.fromJson(context.getEntityNumber(), row.getData());
            OperationResult result = OperationServiceHelper.executeOperate("save", context.getEntityNumber(),
                    new DynamicObject[]{bill}, context.getOption());
            if (!result.isSuccess()) {
                failed++;
                importLogger.log(row.getStartIndex(), result.getAllErrorOrValidateInfo().stream()
                        .map(IOperateInfo::getMessage).collect(Collectors.joining("\n"))).fail();
            }
        }
        return new ApiResult(failed == 0, (rowDatas.size() - failed) + " saved, " + failed + " failed");
    }
}
