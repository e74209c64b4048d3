// Stand-in for the host platform's operation service: runs one operation of an entity as
// operations.properties lists it ("<entity>.<key> = <type>[, <plug-in or validator class>]..."):
// plug-ins' hooks, validators by ascending seq (warnings that block also go to the interaction context),
// then the type's own step in a transaction on the store (a save stamps modifytime).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class OperationServiceImpl implements OperationService {

    private static final Properties OPERATIONS = EntityMetadataCache.load("operations.properties");

    @Override
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds,
                                                OperateOption option) {
        ORM orm = ORM.create();
        DynamicObject[] bills = Arrays.stream(pkIds).map(pk -> orm.loadSingle(pk, entityNumber))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
        return invoke(operationKey, entityNumber, bills, option);
    }

    public static OperationResult invoke(String operationKey, String entityNumber, DynamicObject[] bills,
                                         OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<String> listed = EntityMetadataCache.split(OPERATIONS.getProperty(entityNumber + "." + operationKey));
        if (listed.isEmpty()) {
            return fail(result, null, "operation " + operationKey + " of " + entityNumber + " is not listed in operations.properties");
        }
        String type = listed.get(0);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : listed.subList(1, listed.size())) {
            Object instance = newInstance(className);
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                plugIn.initialize(opt, operationKey, entityNumber, result);
                plugIns.add(plugIn);
            }
        }
        Object snapshot = null;
        DynamicObject[] valid = bills;
        try {
            // Plug-ins may add field keys to this argument, but the stub never reads them, because
            // the bills come in fully loaded; the platform loads only the prepared fields.
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(bills);
            plugIns.forEach(p -> p.onAddValidators(add));
            validators.addAll(add.getValidators());
            if (!"true".equals(opt.getVariableValue("ignoreValidation"))) {
                valid = validate(validators, bills, entityNumber, operationKey, opt, result);
            }
            if ("true".equals(opt.getVariableValue("onlyvalidate"))) {
                Arrays.stream(valid).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
                return result;
            }
            if (valid.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return result;
                }
            }
            // The stub copies the whole in-memory store here and restores it in the catch, in
            // place of the platform's database transaction.
            snapshot = ORM.snapshot();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    return result;
                }
            }
            valid = begin.getDataEntities();
            runType(type, entityNumber, valid);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(end);
            }
            snapshot = null;
            Arrays.stream(valid).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
            AfterOperationArgs after = new AfterOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            if (snapshot != null) {
                ORM.restore(snapshot);
            }
            result.getSuccessPkIds().clear();
            DynamicObject[] failed = valid.length == 0 ? new DynamicObject[]{null} : valid;
            for (DynamicObject bill : failed) {
                fail(result, bill == null ? null : bill.getPkValue(), String.valueOf(e.getMessage()));
            }
        } finally {
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            plugIns.forEach(p -> p.onReturnOperation(ret));
        }
        return result;
    }

    /** Runs the validators; returns the bills that may go on. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] bills, String entityNumber,
                                            String operationKey, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i], i);
        }
        boolean ignoreWarn = "true".equals(option.getVariableValue("ignorewarn"));
        Set<Integer> stopped = new LinkedHashSet<>();
        validators.sort(Comparator.comparingInt(AbstractValidator::getSeq));
        for (AbstractValidator validator : validators) {
            validator.setContext(new ValidateContext(entityNumber, operationKey, operationKey), extended, option);
            validator.initialize();
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
            }
            for (Map.Entry<Integer, ErrorLevel> level : validator.getLevels().entrySet()) {
                if (level.getValue() != ErrorLevel.Warning || !ignoreWarn) {
                    stopped.add(level.getKey());
                }
            }
        }
        if (!stopped.isEmpty()) {
            result.setSuccess(false);
        }
        if (!ignoreWarn) {
            // Warnings ask the user to confirm: they are handed back in the interaction context too.
            List<OperateErrorInfo> warnings = new ArrayList<>();
            result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().stream()
                    .filter(info -> info.getLevel() == ErrorLevel.Warning).forEach(warnings::add));
            if (!warnings.isEmpty()) {
                InteractionContext interaction = new InteractionContext();
                interaction.setCustOperateInfos(warnings);
                result.setInteractionContext(interaction);
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!stopped.contains(i)) {
                valid.add(bills[i]);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static void runType(String type, String entityNumber, DynamicObject[] bills) {
        ORM orm = ORM.create();
        switch (type) {
            case "save":
                setStatusWhenEmpty(bills);
                stampModifyTime(entityNumber, bills);
                orm.save(bills);
                break;
            case "submit":
                setStatus(bills, "B");
                orm.save(bills);
                Arrays.stream(bills).forEach(b -> WorkflowServiceHelper.start(entityNumber, b));
                break;
            case "unsubmit":
                setStatus(bills, "A");
                orm.save(bills);
                break;
            case "audit":
                setStatus(bills, "C");
                orm.save(bills);
                break;
            case "delete":
                orm.delete(entityNumber, new kd.bos.orm.query.QFilter("id", "in",
                        Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()).toArray());
                break;
            case "donothing":
                break;
            // Only these six types run in this stub, so any other platform operation type, such as
            // unaudit, ends in this exception.
            default:
                throw new IllegalStateException("unknown operation type " + type);
        }
    }

    private static void setStatusWhenEmpty(DynamicObject[] bills) {
        Arrays.stream(bills).filter(b -> b.getString("billstatus") == null || b.getString("billstatus").isEmpty())
                .forEach(b -> b.set("billstatus", "A"));
    }

    /** The modify time of the saved bills, and of their entry rows stored as bills ("...:modifytime"). */
    private static void stampModifyTime(String entityNumber, DynamicObject[] bills) {
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("modifytime", now);
            bill.getValues().forEach((entry, rows) -> {
                Map<String, String> renames = EntityMetadataCache.getStoredEntryFields(entityNumber, entry);
                if (renames != null && rows instanceof DynamicObjectCollection) {
                    renames.entrySet().stream().filter(rename -> "modifytime".equals(rename.getValue())).forEach(
                            rename -> ((DynamicObjectCollection) rows).forEach(row -> row.set(rename.getKey(), now)));
                }
            });
        }
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        Arrays.stream(bills).forEach(b -> b.set("billstatus", status));
    }

    private static OperationResult fail(OperationResult result, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("operation", ErrorLevel.Error, pk);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setSuccess(false);
        return result;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
