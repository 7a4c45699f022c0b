// Stand-in machinery: runs an operation of an entity: its op plug-ins and validators from the metadata, then the database action.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OpRunner {

    private OpRunner() {
    }

    /** the operation type of an operation key of a form: its metadata type, or the key itself */
    public static String typeOf(Meta.Form form, String opKey) {
        Meta.Op op = form.operations.get(opKey.toLowerCase());
        return op == null ? opKey : op.type;
    }

    public static OperationResult run(String entity, String opKey, DynamicObject[] objs, OperateOption option) {
        Meta.Form form = Meta.form(entity);
        Meta.Op op = form.operations.get(opKey.toLowerCase());
        String type = typeOf(form, opKey);
        option = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : op == null ? Collections.<String>emptyList() : op.plugins) {
            AbstractOperationServicePlugIn plugin = Plugins.create(cls);
            plugin.initialize(opKey, option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(add);
        }
        List<AbstractValidator> validators = new ArrayList<>(add.getValidators());
        validators.add(0, new StatusValidator(type, statusField(form.entityType)));
        ExtendedDataEntity[] entities = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            entities[i] = new ExtendedDataEntity(objs[i], i);
        }
        OperationResult result = new OperationResult();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOperationResult(result);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.initialize(entities, opKey, option);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                failed.add(((ExtendedDataEntity) error[0]).getDataEntity());
                result.getAllErrorOrValidateInfo().add((OperateErrorInfo) error[1]);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (!failed.contains(obj)) {
                passed.add(obj);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.format("%d条数据中%d条未通过校验", objs.length, failed.size()));
        }
        if (passed.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        try (TXHandle tx = TX.required()) {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, before.getDataEntities());
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            // Unlike the platform, which raises endOperationTransaction inside the transaction and
            // afterExecuteOperationTransaction after it, this stub calls no plug-in event once the
            // database action has run.
            execute(form, type, begin.getDataEntities());
            if (tx.isRollback()) {
                result.setSuccess(false);
                return result;
            }
            for (DynamicObject obj : begin.getDataEntities()) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    private static String statusField(DynamicObjectType type) {
        return type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
    }

    private static void execute(Meta.Form form, String type, DynamicObject[] objs) {
        String status = statusField(form.entityType);
        switch (type) {
            case "save":
                for (DynamicObject obj : objs) {
                    stamp(obj);
                    treeLevel(obj, objs);
                    if (status != null && obj.get(status) == null) {
                        obj.set(status, "A");
                    }
                }
                Orm.save(objs);
                break;
            case "submit":
            case "audit":
            case "unaudit":
                for (DynamicObject obj : objs) {
                    stamp(obj);
                    if (status != null) {
                        obj.set(status, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                    }
                }
                Orm.save(objs);
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : objs) {
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                }
                Orm.save(objs);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    pks.add(obj.getPkValue());
                }
                Orm.delete(form.entityType, pks);
                break;
            default:
                break;
        }
    }

    /** creator, create time, modifier and modify time, where the entity has them */
    private static void stamp(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (type.getProperty("creator") != null && obj.get("creator") == null) {
            obj.set("creator", user);
        }
        if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        if (type.getProperty("modifier") != null) {
            obj.set("modifier", user);
        }
        if (type.getProperty("modifytime") != null) {
            obj.set("modifytime", now);
        }
    }

    /**
     * a tree base-data row: level is the parent's plus one (a root 1), long number the parent's long number "." number;
     * the parent may be saved in the same batch
     */
    private static void treeLevel(DynamicObject obj, DynamicObject[] batch) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type.getProperty("longnumber") == null || type.getProperty("level") == null || type.getProperty("parent") == null) {
            return;
        }
        String parentId = String.valueOf(obj.get("parent_id"));
        DynamicObject parent = null;
        for (DynamicObject other : batch) {
            parent = other != obj && !"0".equals(parentId) && parentId.equals(String.valueOf(other.getPkValue())) ? other : parent;
        }
        parent = parent == null ? obj.getDynamicObject("parent") : parent;
        String top = parent == null ? null : parent.getString("longnumber");
        obj.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        obj.set("longnumber", parent == null ? obj.getString("number")
                : (top == null || top.isEmpty() ? parent.getString("number") : top) + "." + obj.getString("number"));
    }

    /** the platform's own check that submit, audit and unaudit start from the right status */
    private static final class StatusValidator extends AbstractValidator {
        private final String type;
        private final String field;

        StatusValidator(String type, String field) {
            this.type = type;
            this.field = field;
        }

        @Override
        public void validate() {
            String need = "submit".equals(type) ? "A" : "audit".equals(type) ? "B" : "unaudit".equals(type) ? "C" : null;
            if (need == null || field == null) {
                return;
            }
            for (ExtendedDataEntity e : getDataEntities()) {
                Object status = e.getValue(field);
                if (!need.equals(status == null ? "A" : status.toString())) {
                    addErrorMessage(e, "submit".equals(type) ? "数据不是暂存状态，不能提交。"
                            : "audit".equals(type) ? "数据不是已提交状态，不能审核。" : "数据不是已审核状态，不能反审核。");
                }
            }
        }
    }
}
