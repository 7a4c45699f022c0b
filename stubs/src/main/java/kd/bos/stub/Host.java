// Stand-in for the Kingdee platform's host: opens and closes views in the platform's event order, holds confirms, records what is shown.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {

    private static final List<String> OUT = new ArrayList<>();
    private static final List<FormView> VIEWS = new ArrayList<>();
    /** views whose open events are still running, and the forms to embed in them once they are open */
    private static final List<FormView> OPENING = new ArrayList<>();
    private static final List<Object[]> EMBED = new ArrayList<>();
    private static boolean echo;
    private static FormView confirmView;
    private static String confirmId;
    /** the browser's local storage, one per user of the shell */
    private static final Map<String, String> LOCAL_STORAGE = new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean confirmCancel;

    private Host() {
    }

    /** prints every line at once as well as recording it (the shell) */
    public static void setEcho(boolean on) {
        echo = on;
    }

    public static synchronized void print(String line) {
        if (ServerPages.capture(line)) {
            // 服务端驱动的页面所显示的内容是返回给调用方的客户端指令
            return;
        }
        OUT.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /** what was shown since the last call */
    public static synchronized List<String> takeOutput() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    /** an open view by page id, or null */
    public static FormView view(String pageId) {
        for (FormView view : VIEWS) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return ServerPages.view(pageId);
    }

    /** the main window: the first view still open */
    public static FormView mainView() {
        return VIEWS.isEmpty() ? null : VIEWS.get(0);
    }

    /** the open views, oldest first */
    public static synchronized List<FormView> views() {
        return new ArrayList<>(VIEWS);
    }

    /** the view on top: the one the user works in */
    public static FormView current() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    /** a new run: empty database, the preset administrator, no views */
    public static synchronized void reset() {
        Db.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        RequestContext.reset();
        TaskClientProxy.clear();
        ServerPages.clear();
        VIEWS.clear();
        OPENING.clear();
        EMBED.clear();
        OUT.clear();
        confirmView = null;
        LOCAL_STORAGE.clear();
    }

    /** a value of the current user's browser storage, "" when it has none */
    public static String localStorage(String key) {
        return LOCAL_STORAGE.getOrDefault(RequestContext.get().getCurrUserId() + "/" + key, "");
    }

    public static void setLocalStorage(String key, String value) {
        LOCAL_STORAGE.put(RequestContext.get().getCurrUserId() + "/" + key, value == null ? "" : value);
    }

    @SuppressWarnings("unchecked")
    public static FormView open(FormShowParameter p, FormView parent) {
        // 数据对象按其属性传给页面（基础资料为其内码、编码、名称，分录为行的列表）
        Map<String, Object> params = p.getCustomParams() == null ? new java.util.LinkedHashMap<>() : new java.util.LinkedHashMap<>(p.getCustomParams());
        params.replaceAll((key, value) -> value instanceof kd.bos.dataentity.entity.DynamicObject
                ? Orm.toMap((kd.bos.dataentity.entity.DynamicObject) value, true) : value);
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(params), com.alibaba.fastjson.parser.Feature.OrderedField));
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        boolean embedded = parent != null && p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer;
        if (embedded && OPENING.contains(parent)) {
            // 嵌入容器的页面在父页面打开之后由客户端加载
            EMBED.add(new Object[]{p, parent});
            return null;
        }
        Meta.Form form;
        FormView view;
        FormDataModel model;
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            form = Meta.form(((ListShowParameter) p).getBillFormId());
            view = form.treeField == null ? new ListView() : new TreeListView();
            model = new FormDataModel(form.entityType);
        } else {
            form = Meta.form(p.getFormId());
            boolean bill = form.hasTable;
            view = bill ? new BillView() : "report".equals(form.type) ? new kd.bos.mvc.report.ReportView() : new FormView();
            model = bill ? new BillModel(form.entityType) : new FormDataModel(form.entityType);
        }
        view.init(p, form, parent, model);
        for (Plugin registered : p.getFormConfig().getPlugins()) {
            AbstractFormPlugin plugin = Plugins.create(registered.getClassName());
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        String title = form.number + (view instanceof ListView ? " list" : "");
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            print("OPEN REFUSED " + title + ": " + pre.getCancelMessage());
            return null;
        }
        if (ServerPages.driving()) {
            // 服务端驱动的页面及其打开的页面不是用户的页面
            ServerPages.opened(view);
        } else if (embedded && VIEWS.contains(parent)) {
            // 嵌入的页面不是用户操作的当前页面
            VIEWS.add(VIEWS.indexOf(parent), view);
        } else {
            VIEWS.add(view);
        }
        OPENING.add(view);
        print("OPEN " + title + (embedded ? " IN " + p.getOpenStyle().getTargetKey() : ""));
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(e);
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && p.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
            // 复制：以该单据的数据新建
            model.bind(view, Orm.copy(BusinessDataServiceHelper.loadSingle(pk, form.number)));
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCopyData(e);
            }
        } else if (pk != null) {
            model.bind(view, BusinessDataServiceHelper.loadSingle(pk, form.number));
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterLoadData(e);
            }
        } else {
            model.bind(view, Orm.newObject(form.entityType));
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        if (view instanceof ListView) {
            ((ListView) view).opened();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(e);
        }
        OPENING.remove(view);
        for (Object[] child : new ArrayList<>(EMBED)) {
            if (child[1] == view) {
                EMBED.remove(child);
                open((FormShowParameter) child[0], view);
            }
        }
        return view;
    }

    public static void close(FormView view) {
        if (!VIEWS.contains(view) && !ServerPages.isOpen(view)) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel() || !VIEWS.remove(view) && !ServerPages.closed(view)) {
            return;
        }
        for (FormView child : views()) {
            if (child.getParentView() == view && child.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                close(child);
            }
        }
        print("CLOSE " + view.getEntityId() + (view.getReturnData() == null ? "" : " RETURN " + JSON.toJSONString(view.getReturnData())));
        FormView parent = (FormView) view.getParentView();
        FormShowParameter p = view.getFormShowParameter();
        if (parent != null && p.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, p.getCloseCallBack().getActionId(), view.getReturnData());
            boolean told = false;
            for (AbstractFormPlugin plugin : parent.getPlugins()) {
                if (plugin.getClass().getName().equals(p.getCloseCallBack().getClassName())) {
                    plugin.closedCallBack(e);
                    told = true;
                }
            }
            if (!told) {
                // 回调类不是父页面的插件（如后台任务的点击类）：由平台创建其实例
                Object callBack = createCallBack(p.getCloseCallBack().getClassName());
                if (callBack instanceof kd.bos.form.ICloseCallBack) {
                    ((kd.bos.form.ICloseCallBack) callBack).closedCallBack(e);
                }
            }
        }
        if (parent instanceof ListView) {
            ((ListView) parent).childClosed(view);
        }
    }

    /**
     * the client waits: it polls the started progress bars until every task has ended and the bars have had a few more polls
     * to show the result (a minute at most); with a count it polls that many times only
     */
    public static void waitTasks(int polls) {
        long end = System.currentTimeMillis() + 60_000L;
        int afterEnd = 0;
        for (int i = 0; polls <= 0 || i < polls; i++) {
            ExecutorService.getInstance().startCommandTasks();
            boolean polled = false;
            for (FormView view : views()) {
                for (Control control : view.controls()) {
                    if (control instanceof ProgressBar && ((ProgressBar) control).isStarted() && VIEWS.contains(view)) {
                        ((ProgressBar) control).tick();
                        polled = true;
                    }
                }
            }
            boolean ended = ExecutorService.getInstance().getObjectFactory().getTaskDao().allEnded() && kd.bos.threads.ThreadPools.idle();
            endBackgroundTasks();
            afterEnd = ended ? afterEnd + 1 : 0;
            if (polls <= 0 && ended && (!polled || afterEnd > 5)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                print("WAIT: timed out");
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** an instance of a close callback's class; null when the class can't be made (such as a platform operation) */
    private static Object createCallBack(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** a task sent to the background that has ended calls its click class once, as the client's notice of the end */
    private static void endBackgroundTasks() {
        for (Map.Entry<String, JobFormInfo> task : TaskClientProxy.getTasks().entrySet()) {
            if (ExecutorService.getInstance().getObjectFactory().getTaskDao().get(task.getKey()) != null
                    && kd.bos.servicehelper.schedule.ScheduleServiceHelper.queryTask(task.getKey()).isTaskEnd()
                    && TaskClientProxy.markEnded(task.getKey())) {
                AbstractTaskClick click = Plugins.create(task.getValue().getClickClassName());
                click.init(task.getKey(), task.getValue());
                click.click(new ClickEventArgs(click));
            }
        }
    }

    /** the user clicks the notice of a background task (the last one when no id is given) */
    public static void clickNotice(String taskId) {
        Map<String, JobFormInfo> tasks = TaskClientProxy.getTasks();
        String id = taskId;
        for (String one : tasks.keySet()) {
            id = taskId == null ? one : id;
        }
        if (id == null || !tasks.containsKey(id)) {
            print("NO BACKGROUND TASK");
            return;
        }
        AbstractTaskClick click = Plugins.create(tasks.get(id).getClickClassName());
        click.init(id, tasks.get(id));
        click.click(new ClickEventArgs(click));
    }

    /** a confirm with OK and Cancel: the answer no is Cancel */
    public static void askConfirm(FormView view, String callBackId, String message, kd.bos.form.MessageBoxOptions options) {
        askConfirm(view, callBackId, message);
        confirmCancel = options == kd.bos.form.MessageBoxOptions.OKCancel;
    }

    public static void askConfirm(FormView view, String callBackId, String message) {
        if (ServerPages.driving()) {
            ServerPages.confirm(callBackId, message);
            return;
        }
        confirmCancel = false;
        confirmView = view;
        confirmId = callBackId;
        print("CONFIRM: " + message);
    }

    /** the user answers the open confirm */
    public static void confirm(boolean yes) {
        if (confirmView == null) {
            print("NO CONFIRM OPEN");
            return;
        }
        FormView view = confirmView;
        confirmView = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, confirmId, yes ? MessageBoxResult.Yes : confirmCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.confirmCallBack(e);
        }
    }
}
