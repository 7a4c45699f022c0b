// Stand-in for the Kingdee platform's client: the host shell reads commands, one a line, and prints what the platform would show.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class HostShell {

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /** the view the command of an in command runs on */
    private static FormView focus;

    private HostShell() {
    }

    /** java kd.bos.stub.HostShell [script]: runs the script, or standard input */
    public static void main(String[] args) throws Exception {
        Host.setEcho(true);
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    execute(line);
                }
            }
        }
        // 服务中的宿主一直运行，直到进程结束
        while (WebHost.isServing()) {
            Thread.sleep(1000L);
        }
        System.exit(0);
    }

    /** runs one command; what it shows goes to Host's output */
    public static void execute(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line.trim());
        while (m.find()) {
            t.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (t.isEmpty()) {
            return;
        }
        String rest = line.trim().substring(t.get(0).length()).trim();
        kd.bos.schedule.executor.ExecutorService.getInstance().beginCommand();
        try {
            run(t, rest);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            Host.print("EXCEPTION: " + cause);
        } finally {
            kd.bos.schedule.executor.ExecutorService.getInstance().endCommand();
        }
    }

    private static void run(List<String> t, String rest) {
        FormView view = focus != null ? focus : Host.current();
        switch (t.get(0)) {
            case "open":
                open(t);
                break;
            case "set":
                Object value = t.size() < 3 || "null".equals(t.get(2)) ? null : t.get(2);
                if (t.size() > 3) {
                    String entry = ((FormDataModel) view.getModel()).entryOf(t.get(1));
                    if (entry != null && Integer.parseInt(t.get(3)) == view.getModel().getDataEntity().getDynamicObjectCollection(entry).size()) {
                        view.getModel().createNewEntryRow(entry);
                    }
                    ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(entry, Integer.parseInt(t.get(3)));
                    view.getModel().setValue(t.get(1), value, Integer.parseInt(t.get(3)));
                } else {
                    view.getModel().setValue(t.get(1), value);
                }
                Host.print("SET " + t.get(1) + " = " + format(t.size() > 3 ? view.getModel().getValue(t.get(1), Integer.parseInt(t.get(3)))
                        : view.getModel().getValue(t.get(1))));
                break;
            case "click":
                view.click(t.get(1));
                break;
            case "node":
                ((TreeView) view.getControl(t.get(1))).click(t.get(2));
                break;
            case "tick":
                // 勾选树节点（连同已加载的下级节点）：tick <树> <节点>...
                for (String nodeId : t.subList(2, t.size())) {
                    ((TreeView) view.getControl(t.get(1))).tick(nodeId);
                }
                Host.print("TICKED " + t.get(1) + " " + ((TreeView) view.getControl(t.get(1))).getTreeState().getCheckedNodeIds());
                break;
            case "expand":
                // 展开树节点，插件加载其下级节点：expand <树> <节点>
                ((TreeView) view.getControl(t.get(1))).expandNode(t.get(2));
                break;
            case "listbox":
                ((kd.bos.ext.form.control.Listbox) view.getControl(t.get(1))).click(t.get(2));
                break;
            case "search":
                ((kd.bos.form.control.Search) view.getControl(t.get(1))).enter(rest.substring(t.get(1).length()).trim());
                break;
            case "f7":
                view.f7Select(t.get(1), t.get(2), t.size() > 3 ? Integer.parseInt(t.get(3)) : 0);
                break;
            case "wait":
                Host.waitTasks(t.size() > 1 ? Integer.parseInt(t.get(1)) : 0);
                break;
            case "notice":
                Host.clickNotice(t.size() > 1 ? t.get(1) : null);
                break;
            case "row":
                ((ListView) view).rowClick(Integer.parseInt(t.get(1)));
                break;
            case "link":
                if (view instanceof ListView) {
                    ((ListView) view).hyperLinkClick(t.get(1), Integer.parseInt(t.get(2)));
                } else {
                    // 单据分录中字段的超链接
                    String entryKey = ((FormDataModel) view.getModel()).entryOf(t.get(1));
                    ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).hyperLinkClick(t.get(1), Integer.parseInt(t.get(2)));
                }
                break;
            case "item":
                view.itemClick(t.get(1));
                break;
            case "attach":
                ((kd.bos.form.control.AttachmentPanel) view.getControl(t.get(1))).upload(new java.io.File(t.get(2)));
                break;
            case "op":
                OperateOption option = OperateOption.create();
                for (String variable : t.subList(2, t.size())) {
                    String[] kv = variable.split("=", 2);
                    option.setVariableValue(kv[0], kv.length > 1 ? kv[1] : "true");
                }
                view.invokeOperation(t.get(1), option);
                break;
            case "select":
                if (!(view instanceof ListView)) {
                    // 表单的分录表格：select <表格> <行>...
                    int[] picked = new int[t.size() - 2];
                    for (int i = 0; i < picked.length; i++) {
                        picked[i] = Integer.parseInt(t.get(i + 2));
                    }
                    ((kd.bos.form.control.EntryGrid) view.getControl(t.get(1))).selectRows(picked);
                    if (picked.length > 0) {
                        // 勾选的第一行为焦点行
                        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(t.get(1), picked[0]);
                    }
                    Host.print("SELECTED " + t.get(1) + " " + java.util.Arrays.toString(picked));
                    break;
                }
                List<Integer> rows = new ArrayList<>();
                for (String s : "all".equals(t.get(1)) ? new ArrayList<String>() : t.subList(1, t.size())) {
                    rows.add(Integer.parseInt(s));
                }
                for (int i = 0; "all".equals(t.get(1)) && i < ((ListView) view).getRows().size(); i++) {
                    rows.add(i);
                }
                ((ListView) view).select(rows);
                Host.print("SELECTED " + (rows.size() > 20 ? rows.size() + " rows" : rows.toString()));
                break;
            case "confirm":
                Host.confirm("yes".equalsIgnoreCase(t.get(1)) || "ok".equalsIgnoreCase(t.get(1)));
                break;
            case "close":
                if (!rest.isEmpty()) {
                    view.returnDataToParent(JSON.parse(rest));
                }
                view.close();
                break;
            case "show":
                show(view);
                break;
            case "call":
                String[] parts = rest.split("\\s+", 5);
                Object[] args = parts.length > 4 ? JSON.parseArray(parts[4]).toArray() : new Object[0];
                Host.print("RESULT " + JSON.toJSONString(DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], parts[3], args)));
                break;
            case "serve":
                try {
                    WebHost.serve(Integer.parseInt(t.get(1)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "api":
                try {
                    String body = rest.substring(t.get(1).length()).trim();
                    Host.print("RESULT " + JSON.toJSONString(WebHost.call(t.get(1), body.isEmpty() ? new JSONObject() : JSON.parseObject(body))));
                } catch (Exception e) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
                break;
            case "sql":
                Host.print(Db.shell(rest));
                break;
            case "user":
                DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number",
                        new QFilter("number", "=", t.get(1)).or("id", "=", t.get(1).matches("\\d+") ? Long.parseLong(t.get(1)) : -1L).toArray());
                if (users.isEmpty()) {
                    Host.print("NO USER " + t.get(1));
                } else {
                    RequestContext.get().setCurrUserId(users.get(0).getLong("id"));
                    Host.print("USER " + users.get(0).getString("number"));
                }
                break;
            case "in":
                // 在另一个打开的页面（如嵌入容器的页面）上执行命令：in <表单> <命令>...
                FormView target = null;
                for (FormView one : Host.views()) {
                    target = one.getEntityId().equals(t.get(1)) ? one : target;
                }
                if (target == null) {
                    Host.print("NO VIEW " + t.get(1));
                    break;
                }
                String inner = rest.substring(t.get(1).length()).trim();
                focus = target;
                try {
                    run(t.subList(2, t.size()), inner.substring(t.get(2).length()).trim());
                } finally {
                    focus = null;
                }
                break;
            case "custom":
                // 自定义控件的前端发来事件：custom <控件> <事件名> [<参数>]
                String eventArgs = rest.substring(t.get(1).length()).trim().substring(t.get(2).length()).trim();
                kd.bos.form.events.CustomEventArgs custom = new kd.bos.form.events.CustomEventArgs(view.getControl(t.get(1)), t.get(1), t.get(2),
                        eventArgs);
                for (kd.bos.form.plugin.AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.customEvent(custom);
                }
                break;
            case "cell":
                // 点击分录表格的单元格：cell <表格> <字段> <行>
                ((kd.bos.form.control.EntryGrid) view.getControl(t.get(1))).cellClick(t.get(2), Integer.parseInt(t.get(3)));
                break;
            case "upgrade":
                // 升级服务：先执行升级前的方法，成功后（平台在此执行版本的SQL脚本）再执行升级后的方法
                kd.bos.service.upgrade.IUpgradeService service = (kd.bos.service.upgrade.IUpgradeService) newInstance(t.get(1));
                if (printUpgrade("before", service.beforeExecuteSqlWithResult("1.0", "1", "sys", null))) {
                    printUpgrade("after", service.afterExecuteSqlWithResult("1.0", "1", "sys", null));
                }
                break;
            case "event":
                // 业务事件：把变量JSON交给事件服务插件
                kd.bos.bec.api.IEventServicePlugin eventPlugin = (kd.bos.bec.api.IEventServicePlugin) newInstance(t.get(1));
                Object eventResult = eventPlugin.handleEvent(new kd.bos.bec.model.KDBizEvent(Db.genId(), rest.substring(t.get(1).length()).trim()));
                Host.print("RESULT " + JSON.toJSONString(eventResult));
                break;
            case "cloud":
                // 金蝶云授课服务的替身：cloud <命令> ...（见 TrainCloud）
                TrainCloud.command(t.subList(1, t.size()), rest);
                break;
            default:
                Host.print("UNKNOWN COMMAND " + t.get(0));
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** prints an upgrade hook's result; a hook the service does not have (null) counts as a success */
    private static boolean printUpgrade(String hook, kd.bos.service.upgrade.UpgradeResult result) {
        if (result == null) {
            return true;
        }
        Host.print("UPGRADE " + hook + ": " + (result.isSuccess() ? "success" : "failed"));
        if (result.getLog() != null) {
            Host.print("LOG " + result.getLog());
        }
        if (result.getErrorInfo() != null) {
            Host.print("ERROR " + result.getErrorInfo());
        }
        return result.isSuccess();
    }

    private static void open(List<String> t) {
        Meta.Form form = Meta.form(t.get(1));
        FormShowParameter p;
        if (t.size() > 2 && "list".equals(t.get(2))) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(form.number);
            list.setFormId(form.listForm);
            p = list;
        } else if (form.hasTable) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(form.number);
            if (t.size() > 2) {
                bill.setPkId(Long.parseLong(t.get(2)));
            }
            p = bill;
        } else {
            p = new FormShowParameter();
            p.setFormId(form.number);
        }
        Host.open(p, null);
    }

    private static void show(FormView view) {
        if (view == null) {
            Host.print("NO VIEW OPEN");
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            if (view instanceof TreeListView) {
                printTree(((TreeListView) view).getTreeModel().getRoot(), "");
            }
            Host.print("LIST " + list.getBillFormId() + " (" + list.getRows().size() + " rows)");
            for (int i = 0; i < list.getRows().size(); i++) {
                DynamicObject row = list.getRows().get(i);
                boolean selected = false;
                for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
                    selected |= pk.equals(row.getPkValue());
                }
                Host.print("[" + i + "]" + (selected ? "*" : " ") + fields(row));
            }
            printDisabled(view);
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        Host.print("FORM " + view.getEntityId() + fields(data));
        if (view.getFormShowParameter().getCaption() != null) {
            Host.print("CAPTION " + view.getFormShowParameter().getCaption());
        }
        if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
            Host.print("PARAMS " + JSON.toJSONString(view.getFormShowParameter().getCustomParams()));
        }
        printDisabled(view);
        for (kd.bos.form.control.Control control : view.controls()) {
            if (control instanceof kd.bos.form.control.Html && ((kd.bos.form.control.Html) control).getConent() != null) {
                // HTML控件：表格按行显示，单元格以 | 分隔
                Host.print("HTML " + control.getKey());
                String text = ((kd.bos.form.control.Html) control).getConent().replaceAll("</t[dh]>", " | ").replaceAll("</tr>", "\n")
                        .replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
                for (String line : text.split("\n")) {
                    Host.print("  " + line.trim());
                }
            }
            if (control instanceof TreeView && !((TreeView) control).getNodes().isEmpty()) {
                Host.print("TREE " + control.getKey());
                for (String line : ((TreeView) control).lines()) {
                    Host.print("  " + line);
                }
            }
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection entry = (DynamicObjectCollection) data.get(p);
                kd.bos.form.control.EntryGrid grid = null;
                for (kd.bos.form.control.Control control : view.controls()) {
                    grid = control instanceof kd.bos.form.control.EntryGrid && control.getKey().equals(p.getName()) ? (kd.bos.form.control.EntryGrid) control : grid;
                }
                for (int i = 0; i < entry.size(); i++) {
                    // 单元格的前景色
                    java.util.Map<String, String> colors = grid == null ? new java.util.HashMap<>() : grid.getForeColors(i);
                    Host.print("  " + p.getName() + "[" + i + "]" + fields(entry.get(i)) + (colors.isEmpty() ? "" : " COLORS " + colors));
                    // 子单据体的行
                    for (IDataEntityProperty sub : entry.get(i).getDataEntityType().getProperties()) {
                        if (sub instanceof kd.bos.entity.property.SubEntryProp) {
                            DynamicObjectCollection subRows = (DynamicObjectCollection) entry.get(i).get(sub);
                            for (int j = 0; j < subRows.size(); j++) {
                                Host.print("    " + sub.getName() + "[" + j + "]" + fields(subRows.get(j)));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void printTree(TreeNode node, String indent) {
        Host.print(indent + "NODE " + node.getId() + " " + node.getText());
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            printTree(child, indent + "  ");
        }
    }

    private static void printDisabled(FormView view) {
        List<String> disabled = new ArrayList<>();
        for (java.util.Map.Entry<String, Boolean> e : view.getEnabled().entrySet()) {
            if (!e.getValue()) {
                disabled.add(e.getKey());
            }
        }
        if (!disabled.isEmpty()) {
            Host.print("DISABLED " + String.join(", ", disabled));
        }
    }

    private static String fields(DynamicObject obj) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = p instanceof EntryProp ? null : obj.get(p);
            if (v != null && !"".equals(v)) {
                s.append(' ').append(p.getName()).append('=').append(format(v));
            }
        }
        return s.toString();
    }

    static String format(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return ref.getDataEntityType().getProperty("number") != null && ref.get("number") != null ? ref.getString("number")
                    : String.valueOf(ref.getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }
}
