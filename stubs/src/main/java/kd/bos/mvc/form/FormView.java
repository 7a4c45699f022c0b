// Stand-in for the Kingdee platform's form view: fires plug-in events, records what it shows, runs operations.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.OpRunner;
import kd.bos.stub.Orm;

public class FormView implements IFormView {

    private static final String[] SERVICE_OPS = {"save", "submit", "audit", "unaudit", "delete", "enable", "disable"};

    private FormShowParameter param;
    private Meta.Form form;
    private FormView parent;
    private FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private kd.bos.bill.OperationStatus status;

    /** set by the host when the view opens */
    public void init(FormShowParameter param, Meta.Form form, FormView parent, FormDataModel model) {
        this.param = param;
        this.form = form;
        this.parent = parent;
        this.model = model;
    }

    /** the controls made so far */
    public List<Control> controls() {
        return new ArrayList<>(controls.values());
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta.Form getForm() {
        return form;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        if (!itemClickListeners.contains(plugin)) {
            itemClickListeners.add(plugin);
        }
    }

    /** the user clicks a toolbar item; its operation key is the operation of the same key, if the form has one */
    public void itemClick(String itemKey) {
        if (itemClickListeners.isEmpty() && !form.operations.containsKey(itemKey.toLowerCase())) {
            Host.print("NO ITEM CLICK LISTENER: " + itemKey);
            return;
        }
        itemClick(itemKey, form.operations.containsKey(itemKey.toLowerCase()) ? itemKey : "");
    }

    /** a toolbar item bound to an operation (none when the key is empty) is clicked */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(itemKey), itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(itemClickListeners)) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(getControl(itemKey), itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(itemClickListeners)) {
            plugin.itemClick(e);
        }
        if (!operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** the user picks a base-data row by primary key in a field's list (F7); F7 listeners may filter the list or cancel */
    public void f7Select(String key, String pkOrNumber, int row) {
        String entry = model.entryOf(key);
        BasedataProp p = (BasedataProp) (entry == null ? form.entityType.getProperty(key)
                : ((EntryProp) form.entityType.getProperty(entry)).getItemType().getProperty(key));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(p.getBaseEntityId());
        Control control = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, p, row, list);
        for (BeforeF7SelectListener listener : control instanceof BasedataEdit ? ((BasedataEdit) control).getBeforeF7SelectListeners()
                : new ArrayList<BeforeF7SelectListener>()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.print("F7 " + key + ": cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(pkOrNumber.matches("\\d+") ? new QFilter("id", "=", Long.parseLong(pkOrNumber)) : new QFilter("number", "=", pkOrNumber));
        List<DynamicObject> found = Orm.query(p.getBaseEntityId(), filters.toArray(new QFilter[0]), null, 1);
        if (found.isEmpty()) {
            Host.print("F7 " + key + ": " + pkOrNumber + " is not in the list");
            return;
        }
        Object pk = found.get(0).getPkValue();
        if (entry == null) {
            model.setValue(key, pk);
        } else {
            model.setValue(key, pk, row);
        }
        Host.print("F7 " + key + " = " + pk);
    }

    /** the user clicks a control */
    public void click(String key) {
        getControl(key); // a control added at run time gets its listeners in the plug-ins' onGetControl
        List<AbstractFormPlugin> listeners = clickListeners.get(key.toLowerCase());
        String operationKey = form.controlOps.get(key.toLowerCase());
        if (listeners == null && operationKey == null) {
            Host.print("NO CLICK LISTENER: " + key);
            return;
        }
        EventObject e = new EventObject(getControl(key));
        for (AbstractFormPlugin plugin : listeners == null ? new ArrayList<AbstractFormPlugin>() : listeners) {
            plugin.click(e);
        }
        if (operationKey != null) {
            // 绑定了操作的按钮：点击后执行该操作
            invokeOperation(operationKey);
        }
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return form.number;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        String lower = key.toLowerCase();
        if (!controls.containsKey(lower) && !form.controls.containsKey(lower) && form.entityType.getProperty(lower) == null) {
            // not in the metadata: a plug-in may have added it at run time and creates it in onGetControl
            kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(e);
            }
            if (e.getControl() != null) {
                e.getControl().bind(lower, this);
                controls.put(lower, e.getControl());
            }
        }
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control control = newControl(k);
            control.bind(k, this);
            return control;
        });
    }

    /** a control of the type the metadata names; a plain control for a type the stand-in has no class for */
    private Control newControl(String key) {
        String type = form.controls.get(key);
        if (type == null && "billlistap".equals(key) && this instanceof kd.bos.list.IListView) {
            // 列表的表格控件
            type = "BillList";
        }
        if (type != null) {
            for (String pkg : new String[]{"kd.bos.form.field.", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list."}) {
                try {
                    return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // 下一个包
                }
            }
            return new Control();
        }
        Object p = form.entityType.getProperty(key);
        String entry = model.entryOf(key);
        if (entry != null) {
            p = ((EntryProp) form.entityType.getProperty(entry)).getItemType().getProperty(key);
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) {
            return "combo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getFieldType()) ? new ComboEdit() : new FieldEdit();
        }
        return new Control();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    Host.print("CLIENT " + key + "." + property + " = " + value);
                }

                /** the stand-in's browser answers at once */
                @Override
                public void getClientLocalStorage(String key) {
                    Map<String, String> param = new HashMap<>();
                    param.put("actonResult", Host.localStorage(key));
                    kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(FormView.this, key, param);
                    for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                        plugin.clientCallBack(e);
                    }
                }

                @Override
                public void setClientLocalStorage(String key, String value) {
                    Host.setLocalStorage(key, value);
                }
            };
        }
        if (type == kd.bos.permission.api.IUserService.class) {
            return (T) new kd.bos.service.IUserService() {
            };
        }
        throw new IllegalArgumentException("服务不存在：" + type.getName());
    }

    @Override
    public void showTipNotification(String msg) {
        Host.print("TIP: " + msg);
    }

    /**
     * The duration is ignored in this stub, which prints the tip once, unlike the platform, which
     * shows the tip for that long.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.print("SUCCESS: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.print("ERROR: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        Host.print("MESSAGE: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        Host.print("MESSAGE: " + msg + (detail == null ? "" : "\n  " + detail.split("\n")[0]));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.askConfirm(this, listener.getCallBackId(), msg, options);
    }

    @Override
    public void showErrMessage(String errorCode, String title) {
        Host.print("ERROR MESSAGE: " + title + "\n  " + errorCode.split("\n")[0]);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg + (detail == null ? "" : "\n  " + detail.replace("\n", "\n  ")), options, listener);
    }

    /** the status the view's data is edited in */
    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    /**
     * An empty body in this stub: the title stays as it is, unlike the platform, which sets the
     * page's title on the client.
     */
    @Override
    public void setFormTitle(LocaleString title) {
    }

    /**
     * An empty body in this stub: no loading mask is shown, unlike the platform.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    /**
     * An empty body in this stub, unlike the platform, which removes the loading mask from the
     * page.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        Host.open(parameter, this);
    }

    @Override
    public void close() {
        Host.close(this);
    }

    /** the stand-in shows one view at a time: nothing to bring forward */
    @Override
    public void activate() {
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /** the stand-in has no client: the other view's changes are already in it */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        Host.print("DOWNLOAD " + url);
    }

    @Override
    public void openUrl(String url) {
        Host.print("OPEN URL " + url);
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /** the result as the platform's dialog shows it: its message and the message of each error */
    @Override
    public void showOperationResult(OperationResult result) {
        Host.print("OPERATION RESULT: " + result);
    }

    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** the fields of one entry row: kept as key#row */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /**
     * An empty body in this stub: no control is hidden or shown, unlike the platform, which sends
     * the visibility of the controls to the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
    }

    private boolean binding;

    /** the client shows the data anew: the bind events fire again, as the platform's */
    @Override
    public void updateView() {
        if (binding) {
            return;
        }
        binding = true;
        try {
            java.util.EventObject e = new java.util.EventObject(this);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.beforeBindData(e);
            }
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterBindData(e);
            }
        } finally {
            binding = false;
        }
    }

    /**
     * An empty body in this stub, unlike the platform, which shows that one field's or control's
     * current value anew on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Host.print("CONTROL " + key + " " + JSON.toJSONString(config));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = OpRunner.typeOf(form, operateKey);
        FormOperate operate = new FormOperate(operateKey, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof kd.bos.list.IListView) {
            before.setListSelectedData(((kd.bos.list.IListView) this).getSelectedRows());
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Host.print("OP " + operateKey + ": cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperate(operateKey, type, option);
        Host.print("OP " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** the operation itself: service operations run on the data entities of the view */
    protected OperationResult doOperate(String operateKey, String type, OperateOption option) {
        for (String serviceOp : SERVICE_OPS) {
            if (serviceOp.equals(type)) {
                OperationResult result = OpRunner.run(form.number, operateKey, dataForOperation(), option);
                afterServiceOperate(type, result);
                return result;
            }
        }
        if ("close".equals(type)) {
            close();
        }
        Meta.Op op = form.operations.get(operateKey.toLowerCase());
        if ("donothing".equals(type) && op != null && !op.plugins.isEmpty()) {
            // 无操作的操作也在服务端执行其操作插件
            return OpRunner.run(form.number, operateKey, dataForOperation(), option);
        }
        return new OperationResult();
    }

    protected DynamicObject[] dataForOperation() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected void afterServiceOperate(String type, OperationResult result) {
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
    }
}
