// Stand-in machinery: pages opened on the server without a client (FormConfigFactory.createConfig, then the form service's batchInvokeAction).
package kd.bos.stub;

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

/**
 * A server page is prepared with its show parameter, opened by the action loadData and closed by the close item
 * (tblclose) or the action close; until then SessionManager finds its view by page id. The stand-in's server pages fire
 * no plug-ins: the callers read only their show parameter, page cache and (empty) selection.
 */
public final class ServerPages {

    private static final Map<String, FormShowParameter> PREPARED = new ConcurrentHashMap<>();
    private static final Map<String, FormView> OPEN = new ConcurrentHashMap<>();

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
}
