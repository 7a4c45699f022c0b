// Stand-in machinery: pages opened on the server without a client (FormConfigFactory.createConfig, then the form service's batchInvokeAction).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/**
 * A server page is prepared with its show parameter, opened by the action loadData and closed by the close item
 * (tblclose) or the action close; until then SessionManager finds its view by page id. Pages opened through a form's
 * service (batchInvokeAction) fire no plug-ins: the callers read only their show parameter, page cache and (empty)
 * selection. Pages driven through the app's form service (invoke) are host views with their plug-ins: the actions run on
 * them as the client's would, the forms they show are server pages too, and what they show comes back as client actions.
 */
public final class ServerPages {

    private static final Map<String, FormShowParameter> PREPARED = new ConcurrentHashMap<>();
    private static final Map<String, FormView> OPEN = new ConcurrentHashMap<>();
    /** the client actions of the drive running on this thread; null when the thread drives no page */
    private static final ThreadLocal<JSONArray> DRIVE = new ThreadLocal<>();

    private ServerPages() {
    }

    public static void prepare(FormShowParameter p) {
        PREPARED.put(p.getPageId(), p);
    }

    /** an open server page, or null */
    public static FormView view(String pageId) {
        return pageId == null ? null : OPEN.get(pageId);
    }

    public static void clear() {
        PREPARED.clear();
        OPEN.clear();
    }

    /** runs the client actions (JSON array of {key, methodName, args}) on the page; answers the page's client actions (none) */
    public static String batchInvokeAction(String pageId, String actions) {
        for (Object one : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) one;
            String method = action.getString("methodName");
            JSONArray args = action.getJSONArray("args");
            if ("loadData".equals(method)) {
                open(pageId);
            } else if ("close".equals(method) || "itemClick".equals(method) && args != null && args.contains("tblclose")) {
                OPEN.remove(pageId);
                PREPARED.remove(pageId);
            }
        }
        return "[]";
    }

    private static void open(String pageId) {
        FormShowParameter p = PREPARED.get(pageId);
        if (p == null || OPEN.containsKey(pageId)) {
            return;
        }
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        p.setRootPageId(pageId);
        Meta.Form form;
        FormView view;
        FormDataModel model;
        if (p instanceof ListShowParameter) {
            form = Meta.form(((ListShowParameter) p).getBillFormId());
            view = form.treeField == null ? new ListView() : new TreeListView();
            model = new FormDataModel(form.entityType);
        } else {
            form = Meta.form(p.getFormId());
            view = form.hasTable ? new BillView() : new FormView();
            model = form.hasTable ? new BillModel(form.entityType) : new FormDataModel(form.entityType);
        }
        view.init(p, form, null, model);
        model.bind(view, Orm.newObject(form.entityType));
        OPEN.put(pageId, view);
    }

    /** whether this thread drives a server page: the views it opens are server pages, what it shows is a client action */
    public static boolean driving() {
        return DRIVE.get() != null;
    }

    /** a view opened while driving is a server page; one shown by another view is the client action showForm */
    public static void opened(FormView view) {
        OPEN.put(view.getPageId(), view);
        if (view.getParentView() != null) {
            JSONObject page = new JSONObject();
            page.put("pageId", view.getPageId());
            page.put("formId", view.getFormShowParameter().getFormId());
            DRIVE.get().add(action("showForm", page));
        }
    }

    /** a server page closes; false when the view is not one */
    public static boolean closed(FormView view) {
        PREPARED.remove(view.getPageId());
        return OPEN.remove(view.getPageId(), view);
    }

    public static boolean isOpen(FormView view) {
        return OPEN.get(view.getPageId()) == view;
    }

    /** what a driven page shows (a message, a notification, an opened form) is a client action of the drive */
    public static boolean capture(String line) {
        JSONArray drive = DRIVE.get();
        if (drive == null) {
            return false;
        }
        int colon = line.indexOf(": ");
        String kind = colon > 0 ? line.substring(0, colon) : "";
        if (kind.matches("TIP|SUCCESS|ERROR")) {
            JSONObject note = new JSONObject();
            note.put("type", kind.toLowerCase());
            note.put("content", line.substring(colon + 2));
            drive.add(action("showNotification", note));
        } else {
            drive.add(action("showMessage", line));
        }
        return true;
    }

    /** a confirm of a driven page: the client action showConfirm, answered by the action afterConfirm */
    public static void confirm(String callBackId, String message) {
        JSONObject confirm = new JSONObject();
        confirm.put("callBackId", callBackId);
        confirm.put("msg", message);
        DRIVE.get().add(action("showConfirm", confirm));
    }

    /** runs the client actions (JSON array of {key, methodName, args, postData}) on the page with its plug-ins; answers the client actions they gave */
    public static String invoke(String pageId, String actions) {
        JSONArray outer = DRIVE.get();
        JSONArray out = new JSONArray();
        DRIVE.set(out);
        try {
            for (Object one : JSON.parseArray(actions)) {
                try {
                    apply(pageId, (JSONObject) one);
                } catch (RuntimeException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    JSONObject error = new JSONObject();
                    error.put("errorInfo", String.valueOf(cause));
                    out.add(action("showErrMsg", error));
                }
            }
        } finally {
            DRIVE.set(outer);
        }
        return out.toJSONString();
    }

    private static JSONObject action(String name, Object param) {
        JSONObject action = new JSONObject(true);
        action.put("a", name);
        JSONArray p = new JSONArray();
        p.add(param);
        action.put("p", p);
        return action;
    }

    private static void apply(String pageId, JSONObject action) {
        String method = action.getString("methodName");
        String key = action.getString("key");
        JSONArray args = action.getJSONArray("args") == null ? new JSONArray() : action.getJSONArray("args");
        JSONArray post = action.getJSONArray("postData") == null ? new JSONArray() : action.getJSONArray("postData");
        if (pageId == null) {
            throw new IllegalStateException("页面不存在或已关闭：" + pageId);
        }
        FormShowParameter prepared = PREPARED.get(pageId);
        if ("loadData".equals(method)) {
            if (!OPEN.containsKey(pageId) && prepared != null) {
                PREPARED.remove(pageId);
                kd.bos.stub.Host.open(prepared, null);
            }
            return;
        }
        FormView view = OPEN.get(pageId);
        if (view == null) {
            throw new IllegalStateException("页面不存在或已关闭：" + pageId);
        }
        switch (method) {
            case "getGridDataByFilter":
            case "commonSearch":
                // 列表按客户端的过滤条件（字段、值）重新取数：一组字段为“或”，按值包含匹配；比较符 67 为等于
                for (Object one : args.getJSONArray(0)) {
                    JSONObject filter = (JSONObject) one;
                    String value = filter.getJSONArray("Value").getString(0);
                    boolean equal = filter.getJSONArray("Compare") != null && "67".equals(filter.getJSONArray("Compare").getString(0));
                    QFilter q = null;
                    for (Object field : filter.getJSONArray("FieldName")) {
                        QFilter f = equal ? new QFilter(field.toString(), "=", value) : new QFilter(field.toString(), "like", "%" + value + "%");
                        q = q == null ? f : q.or(f);
                    }
                    if (q != null && value != null && !value.isEmpty()) {
                        ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters().add(q);
                    }
                }
                ((ListView) view).refresh();
                break;
            case "entryRowClick":
                JSONObject state = post.isEmpty() ? null : post.getJSONObject(0).getJSONObject(key);
                if (view instanceof ListView) {
                    List<Integer> rows = new ArrayList<>();
                    JSONArray picked = state == null ? null : state.getJSONArray("selDatas");
                    for (int i = 0; picked != null && i < picked.size(); i++) {
                        for (int r = 0; r < ((ListView) view).getRows().size(); r++) {
                            if (String.valueOf(((ListView) view).getRows().get(r).getPkValue()).equals(picked.getJSONArray(i).getString(0))) {
                                rows.add(r);
                            }
                        }
                    }
                    if (rows.isEmpty() && ((ListView) view).getRows().size() > args.getIntValue(0)) {
                        rows.add(args.getIntValue(0));
                    }
                    ((ListView) view).select(rows);
                } else {
                    ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(key, args.getIntValue(0));
                    ((kd.bos.form.control.EntryGrid) view.getControl(key)).selectRows(new int[]{args.getIntValue(0)});
                }
                break;
            case "hyperLinkClick":
                if (view instanceof ListView) {
                    ((ListView) view).hyperLinkClick(args.getString(0), args.getIntValue(1));
                } else {
                    ((kd.bos.form.control.EntryGrid) view.getControl(key)).hyperLinkClick(args.getString(0), args.getIntValue(1));
                }
                break;
            case "itemClick":
                if ("tblclose".equals(args.getString(0))) {
                    view.close();
                } else {
                    view.itemClick(args.getString(0), args.size() > 1 ? args.getString(1) : "");
                }
                break;
            case "updateValue":
                JSONArray values = post.size() > 1 ? post.getJSONArray(1) : new JSONArray();
                for (Object one : values) {
                    JSONObject v = (JSONObject) one;
                    if (v.getIntValue("r") < 0) {
                        view.getModel().setValue(v.getString("k"), v.get("v"));
                    } else {
                        view.getModel().setValue(v.getString("k"), v.get("v"), v.getIntValue("r"));
                    }
                }
                break;
            case "click":
                view.click(key);
                break;
            case "afterConfirm":
                // 确认框的答复：6 是，7 否，其他为取消
                int answer = args.getIntValue(1);
                kd.bos.form.events.MessageBoxClosedEvent closed = new kd.bos.form.events.MessageBoxClosedEvent(view, args.getString(0),
                        answer == 6 ? kd.bos.form.MessageBoxResult.Yes : answer == 7 ? kd.bos.form.MessageBoxResult.No : kd.bos.form.MessageBoxResult.Cancel);
                for (kd.bos.form.plugin.AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.confirmCallBack(closed);
                }
                break;
            case "close":
                view.close();
                break;
            case "getPercent":
                // 客户端取进度条的进度，如同轮询
                ((kd.bos.form.control.ProgressBar) view.getControl(key)).tick();
                break;
            default:
                // 客户端的其他请求（如进度条取进度、定时器）不改变页面
                break;
        }
    }
}
