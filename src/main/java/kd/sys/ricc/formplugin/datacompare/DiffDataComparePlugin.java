/*
 * Builds an HTML table that compares a source map with a target map field by field and shows it in
 * the "content" Html control, with a row per scalar difference. The maps, and the entity name used
 * for field labels, come from the form's custom parameters. appendContent, dataCompare and the
 * handle/append helpers recurse through nested maps and lists, writing into one shared
 * StringBuilder. A ViewCondition decides which row kinds are written and counts new, updated and
 * deleted values. beforeBindData, the new/update/delete checkboxes and the search box each rebuild
 * the whole table. A page-cache flag keeps checkbox resets made by the code from re-rendering the
 * table.
 */
package kd.sys.ricc.formplugin.datacompare;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.FieldValueConverter;

/**
 * desc: 动态表单插件数据比较
 *
 */
public class DiffDataComparePlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * 最大的文本输出长度
     */
    private final static int MAX_TEXT_LENGTH_FOR_SHOW = 255;
    //查询控件id
    private static final String SEARCHAP = "searchap";

    /**
     * Model keys of the filter checkboxes; propertyChanged reads and writes them, and search
     * clears them.
     */
    private static final String NEW = "new";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String ALL = "all";

    /**
     * Each count key is used twice: as a page-cache entry and as the model field that shows the
     * count.
     */
    private static final String NEWCOUNT = "newcount";
    private static final String UPDATECOUNT = "updatecount";
    private static final String DELETECOUNT = "deletecount";

    /**
     * 数据entity
     */
    private static final String ENTITY = "entity";
    /**
     * 源数据
     */
    private static final String SRCDATA = "srcData";
    /**
     * 目标数据
     */
    private static final String TARGETDATA = "targetData";
    //防止radio和检索框同时触发事件
    private static final String BREAK_FLAG = "breakFlag";


    /**
     * Registers this plugin as the Enter listener of the search control, so that search(...) runs
     * when the user presses Enter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给控件添加常规事件响应
        Search search = (Search) this.getControl(SEARCHAP);
        //自定义检索文本框输入内容onEnterEvent触发事件
        search.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The first render shows every row kind with no keyword, so the counts cached by showCount
        // cover all differences.
        ViewCondition viewCondition = new ViewCondition(true, true, true, true);
        //展示表单
        this.showForm(viewCondition);

    }

    /**
     * 表单展示
     */
    private void showForm(ViewCondition viewCondition) {

        // showForm, showContent and search build the table in the same way; only the ViewCondition
        // differs.
        IDataEntityType entity = getDataEntityType();
        //表单参数
        Map<String, Object> srcData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(SRCDATA);
        Map<String, Object> targetData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(TARGETDATA);

        //HTML中的表格数据
        StringBuilder html = new StringBuilder();
        html.append("<table padding='5' border='1'>");

        appendHeader(html);
        appendContent("", srcData, targetData, html, entity, viewCondition);
        html.append("</table>");
        ((Html) this.getControl("content")).setConent(html.toString());

        // The counts are computed only if the page cache has none yet, so on later renders this
        // reuses the cached numbers.
        showCount(viewCondition);

    }

    private IDataEntityType getDataEntityType() {
        String entityName = (String) this.getView().getFormShowParameter()
                .getCustomParam(ENTITY);
        // The entity name comes from the custom parameter; it is used only for display names and
        // sub-entity lookup.
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * 输出头
     */
    private void appendHeader(StringBuilder html) {
        // The localized string already contains the row opening and the first header cell, so only
        // the two data-center cells and the closing tr are added here.
        String thField = ResManager
                .loadKDString("<tr height='25px'><th width='30%'>字段</th>", "DiffDataComparePlugin_0",
                        "sys-ricc-platform", new Object[0]);
        String thCurr = ResManager
                .loadKDString("当前数据中心", "DiffDataComparePlugin_1", "sys-ricc-platform", new Object[0]);
        String thTar = ResManager
                .loadKDString("目标数据中心", "DiffDataComparePlugin_2", "sys-ricc-platform", new Object[0]);
        html.append(thField);
        html.append("<th width='336px'>").append(thCurr).append("</th>");
        html.append("<th width='336px'>").append(thTar).append("</th>");
        html.append("</tr>");
    }

    /**
     * 输出内容
     */
    private void appendContent(String prefix, Map<String, Object> srcData, Map<String, Object> targetData,
                               StringBuilder html, IDataEntityType entity, ViewCondition viewCondition) {
        // Keys come from both maps, so a key present on only one side is still visited; its other
        // value is null from get.
        String[] array = collectKeys(srcData, targetData);
        for (String key : array) {
            Object srcField = srcData.get(key);
            Object targetField = targetData.get(key);
            // The label may be HTML (a span with the key in its title attribute), and the keyword
            // test below runs on that markup as well as on the prefix path.
            String label = getFieldName(entity, key);
            //如果输入框有内容。在搜索字段中进行输入对比
            boolean isNotSearchField =
                    !(srcField instanceof Map || srcField instanceof List
                            || targetField instanceof Map || targetField instanceof List) && viewCondition.isSearch()
                            && !(prefix + label).contains(viewCondition.getKeyWord());

            // Scalar fields that fail the keyword test are skipped, but maps and lists are always
            // entered so that nested matches can still show; any "$" key is skipped.
            if (isNotSearchField || key.startsWith("$")) {
                continue;
            }
            dataCompare(prefix, html, entity, viewCondition, key, srcField, targetField);
        }
    }

    /**
     * 如果key值相等都是List的情况下，可能：
     * 1、有部分存在，部分不存在
     * 2、两边都不存在
     * 3、相同的
     * 4、被修改的
     */
    private void appendContent(String prefix, List<Map<String, Object>> src, List<Map<String, Object>> target,
                               StringBuilder html, IDataEntityType entity,
                               ViewCondition viewCondition) {

        // If either list holds a non-map element, the two lists are compared as whole text in one
        // update row, with a null key for the label.
        if (isNotMap(src) || isNotMap(target)) {
            appendDiffContent(prefix, html, entity, null, FieldValueConverter.toText(src), FieldValueConverter.toText(target), viewCondition);
            return;
        }
        int srcSize = src.size();
        int targetSize = target.size();
        int index = 0;
        // Elements are paired by index, and the longer list's extra elements are compared with an
        // empty map. For example, with 3 source and 1 target elements, [1] is compared normally
        // and [2], [3] appear as deleted.
        int size = srcSize > targetSize ? srcSize : targetSize;
        if (srcSize > targetSize) {
            //不对等的list数据。判断增删改
            for (Map<String, Object> targetMap : target) {
                index++;
                Map<String, Object> srcMap = src.get(index - 1);
                appendContent(generatePrefix(prefix, index), srcMap, targetMap, html, entity, viewCondition);
            }
            for (int i = index; i < size; i++) {
                index++;
                appendContent(generatePrefix(prefix, index), src.get(index - 1), Collections.emptyMap(),
                        html, entity, viewCondition);
            }
        } else {
            for (Map<String, Object> srcMap : src) {
                index++;
                Map<String, Object> targetMap = target.get(index - 1);
                appendContent(generatePrefix(prefix, index), srcMap, targetMap, html, entity, viewCondition);
            }
            for (int i = index; i < size; i++) {
                index++;
                appendContent(generatePrefix(prefix, index), Collections.emptyMap(), target.get(index - 1),
                        html, entity, viewCondition);
            }
        }

    }

    /**
     * Returns true as soon as one element is not a Map; an empty list returns false.
     */
    private boolean isNotMap(List<Map<String, Object>> list) {
        boolean flag = false;
        for (Object map : list) {
            if (!(map instanceof Map)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 输出修改的内容
     */
    private void appendDiffContent(String prefix, StringBuilder html, IDataEntityType entity, String key,
                                   Object srcField, Object targetField, ViewCondition viewCondition) {
        // Both values are compared by their toString text, so values of different types that print
        // the same give no row.
        String srcStr = srcField.toString();
        String targetStr = targetField.toString();
        // The update count only goes up when update rows are shown.
        if (viewCondition.showUpdate() && !srcStr.equals(targetStr)) {
            viewCondition.incUpdateCount(1);
            html.append("<tr><td class='updatedA'>").append(prefix).append(getFieldName(entity, key))
                    .append("</td>");
            html.append("<td class='updatedA'>");
            html.append(escape(srcStr));
            html.append("</td>");
            html.append("<td class='updatedA'>");
            html.append("<span style='").append("color:blue").append("'>");
            html.append(escape(targetStr));
            html.append("</span>");
            html.append("</td>");
            html.append("</tr>");
        }
    }

    /**
     * 输出相同的内容
     */
    private void appendSameContent(String prefix, StringBuilder html, IDataEntityType entity, String key,
                                   Object srcField, Object targetField) {
        // Unchanged values are written in plain cells with no status class.
        html.append("<tr><td>").append(prefix).append(getFieldName(entity, key)).append("</td>");
        html.append("<td>").append(escape(srcField.toString())).append("</td>");
        html.append("<td>").append(escape(targetField.toString())).append("</td>");
        html.append("</tr>");
    }

    /**
     * 目录index前缀生成
     */
    private String generatePrefix(String prefix, int index) {
        // Builds index paths: "" with index 2 gives "[2]", and "Entries." gives "Entries[2]."
        // because the trailing dot is moved after the index.
        StringBuilder s = new StringBuilder();
        if (prefix.length() == 0) {
            s.append('[').append(index).append(']');
        } else {
            s.append(prefix.substring(0, prefix.length() - 1));
            s.append('[').append(index).append(']').append('.');
        }
        return s.toString();
    }

    /**
     * The union removes duplicate keys before sorting.
     */
    private String[] collectKeys(Map<String, Object> srcData, Map<String, Object> targetData) {
        HashSet<String> keys = new HashSet<>(srcData.size() + targetData.size());
        keys.addAll(srcData.keySet());
        keys.addAll(targetData.keySet());
        String[] array = keys.toArray(new String[keys.size()]);
        // Arrays.sort on objects is stable, so keys with the same priority keep the HashSet's
        // iteration order.
        Arrays.sort(array, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int p1 = getPriorities(s1);
                int p2 = getPriorities(s2);
                return Integer.compare(p1, p2);
            }

            private int getPriorities(String s) {
                Integer p1 = PRIORITIES.get(s);
                // A key that is not listed gets PRIORITIES.size() (11). It therefore sorts after
                // "id" (7) and before "coordinate", "$id" and "$pk".
                return p1 == null ? PRIORITIES.size() : p1;
            }
        });
        return array;
    }

    /**
     * 获取字段名
     */
    private String getFieldName(IDataEntityType entity, String key) {
        // Falls back to the escaped raw key when there is no entity, no matching property or no
        // display name. Otherwise the display name is shown and the key goes in a hover title.
        if (entity == null) {
            return escapeText(key);
        }
        IDataEntityProperty property = entity.getProperties().get(key);
        if (property == null) {
            return escapeText(key);
        }
        String s = FieldValueConverter.toText(property.getDisplayName());
        return s == null ? escapeText(key)
                : "<span title='" + escapeText(key) + "'>" + escapeText(s) + "</span>";
    }

    /**
     * 文本及属性值的html转义
     */
    private static String escapeText(String s) {
        // Attribute-safe escaping for labels; it has no length limit, and unlike escape it leaves
        // whitespace alone.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 具体的对比动作分支 里面产生分支递归
     */
    private void dataCompare(String prefix, StringBuilder html, IDataEntityType entity,
                             ViewCondition viewCondition, String key, Object srcField, Object targetField) {
        // The order of checks matters. Blanks are handled first, so a missing side is read as
        // added or deleted. Only when both sides hold containers of the same kind does the
        // comparison go deeper. Anything else falls to the scalar comparison.
        String label = getFieldName(entity, key);

        if (StringUtils.isBlank(srcField)) {
            handleSrcIsNull(prefix, html, entity, viewCondition, key, targetField, label);
        } else if (StringUtils.isBlank(targetField)) {
            handleTargetIsNull(prefix, html, entity, viewCondition, key, srcField, label);
        } else if (srcField instanceof Map && targetField instanceof Map) {
            //判断是否Map，递归进入下层目录
            appendContent(prefix + label + ".", (Map<String, Object>) srcField, (Map<String, Object>) targetField,
                    html, getSubEntity(entity, key), viewCondition);
        } else if (srcField instanceof List && targetField instanceof List) {
            appendContent(prefix + label + ".", (List<Map<String, Object>>) srcField,
                    (List<Map<String, Object>>) targetField, html, getSubEntity(entity, key), viewCondition);
        } else if (srcField.equals(targetField) && viewCondition.showSame()) {
            appendSameContent(prefix, html, entity, key, srcField, targetField);
        } else {
            appendDiffContent(prefix, html, entity, key, srcField, targetField, viewCondition);
        }
    }

    /**
     * Handles a blank source. Rows only appear if showSame or showAppend allows them.
     */
    private void handleSrcIsNull(String prefix, StringBuilder html, IDataEntityType entity,
                                 ViewCondition viewCondition, String key, Object targetField, String label) {
        //两边都为空
        if (StringUtils.isBlank(targetField)) {
            // If both sides are blank, they count as equal and get an empty row only when same
            // rows are shown.
            if (viewCondition.showSame()) {
                appendEmptyRow(prefix, label, html, entity);
            }
            return;
        }
        // A container on the target side is walked against an empty source, so each nested scalar
        // shows as new.
        if (targetField instanceof Map) {
            appendContent(prefix + label + ".", Collections.emptyMap(), (Map<String, Object>) targetField, html,
                    getSubEntity(entity, key), viewCondition);
        } else if (targetField instanceof List) {
            appendContent(prefix + label + ".", Collections.emptyList(),
                    (List<Map<String, Object>>) targetField, html, getSubEntity(entity, key),
                    viewCondition);
        } else if (viewCondition.showAppend()) {
            // New values are counted only when they are shown.
            viewCondition.incNewCount(1);
            appendColumnTarget(prefix, html, key, targetField, entity);
        }
    }

    private void handleTargetIsNull(String prefix, StringBuilder html, IDataEntityType entity,
                                    ViewCondition viewCondition, String key, Object srcField, String label) {
        // A blank target is the mirror case: containers are walked against an empty target, so
        // each nested scalar shows as deleted.
        if (srcField instanceof Map) {
            appendContent(prefix + label + ".", (Map<String, Object>) srcField, Collections.emptyMap(), html,
                    getSubEntity(entity, key), viewCondition);
        } else if (srcField instanceof List) {
            appendContent(prefix + label + ".", (List<Map<String, Object>>) srcField,
                    Collections.emptyList(), html, getSubEntity(entity, key), viewCondition);
        } else if (viewCondition.showDelete()) {
            // Deleted values are counted only when they are shown.
            viewCondition.incDeleteCount(1);
            appendColumnSrc(prefix, html, key, srcField, entity);
        }
    }

    /**
     * The entity parameter is not used; the label is passed in already resolved.
     */
    private void appendEmptyRow(String prefix, String label, StringBuilder html, IDataEntityType entity) {
        html.append("<tr><td>").append(prefix).append(label).append("</td>");
        html.append("<td>").append("</td>");
        html.append("<td>").append("</td>");
        html.append("</tr>");
    }

    /**
     * 获取子目录的Entity结构
     *
     * @param entity 当前的Entity
     * @param key    孩子的key
     * @return 孩子的Entity
     */
    private IDataEntityType getSubEntity(IDataEntityType entity, String key) {
        // Without a sub-entity, labels for nested keys fall back to raw keys.
        if (entity == null) {
            return null;
        }
        Object property = entity.getProperties().get(key);
        if (property == null) {
            return null;
        }
        // Base-data fields resolve to the referenced entity type by its id, and entry fields
        // resolve to their row type; other property kinds give null.
        if (property instanceof BasedataProp) {
            String id = ((BasedataProp) property).getBaseEntityId();
            return EntityMetadataCache.getDataEntityType(id);
        } else if (property instanceof EntryProp) {
            return ((EntryProp) property).getItemType();
        }
        return null;
    }

    /**
     * Deleted row: the value goes in the source column, wrapped in "deleted" spans, and the target
     * column is left empty.
     */
    private void appendColumnSrc(String prefix, StringBuilder html, String key, Object src,
                                 IDataEntityType entity) {
        html.append("<tr><td class='deletedA'>").append(prefix).append(getFieldName(entity, key))
                .append("</td>");
        html.append("<td class='deletedA'><span class='deleted'>")
                .append("<span class='").append("deleted").append("'>").append(escape(src.toString()))
                .append("</span>").append("</span>")
                .append("</td>");
        html.append("<td class='deletedA'>")
                .append("</td>");
        html.append("</tr>");
    }

    /**
     * Appended row: the source column is empty and the value goes in the target column inside an
     * "appended" span.
     */
    private void appendColumnTarget(String prefix, StringBuilder html, String key, Object target,
                                    IDataEntityType entity) {
        html.append("<tr><td class='appendedA'>").append(prefix).append(getFieldName(entity, key))
                .append("</td>");
        html.append("<td class='appendedA'>")
                .append("</td>");
        html.append("<td class='appendedA'>").append("<span class='").append("appended")
                .append("'>").append(escape(target.toString())).append("</span>").append("</td>");
        html.append("</tr>");
    }

    /**
     * html特殊字符转义
     */
    private static String escape(String s) {
        // Display escaping for cell values: it replaces overlong text and also keeps line breaks
        // and spacing visible in HTML.
        if (s == null) {
            return "";
        }
        // Text over 255 characters is replaced by a localized placeholder rather than cut short.
        if (s.length() > MAX_TEXT_LENGTH_FOR_SHOW) {
            return ResManager.loadKDString("<B>#内容太长，不显示#</B>", "DiffDataComparePlugin_3",
                    "sys-ricc-platform", new Object[0]);
        }
        StringBuilder sb = new StringBuilder();
        // These flags remember the previous character, for CRLF folding and for runs of spaces.
        boolean priorIsCr = false;
        boolean priorIsBlank = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\n':
                    // "\r\n" gives a single <br/> because the \r already wrote one; a lone \n or
                    // \r also gives one.
                    if (!priorIsCr) {
                        sb.append("<br/>");
                    }
                    break;
                case '\r':
                    sb.append("<br/>");
                    break;
                case ' ':
                    // In a run of spaces, the first stays a normal space and each following one
                    // becomes &nbsp;, so "a  b" becomes "a &nbsp;b" and keeps its width.
                    if (priorIsBlank) {
                        sb.append("&nbsp;");
                    } else {
                        sb.append(' ');
                    }
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\t':
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
            // The flags are updated after each character, so they always describe the character
            // just handled.
            priorIsCr = c == '\r';
            priorIsBlank = c == ' ';
        }
        return sb.toString();
    }

    /**
     * The counts are shared with the page cache so that filtered renders, which count only visible
     * rows, still show the totals from the first render.
     */
    private void showCount(ViewCondition viewCondition) {
        IPageCache pagecache = this.getPageCache();
        String newC = pagecache.get(NEWCOUNT);
        String upC = pagecache.get(UPDATECOUNT);
        String delC = pagecache.get(DELETECOUNT);
        // The three values are written together, so the new count alone stands for "cache filled".
        if (StringUtils.isEmpty(newC)) {
            newC = FieldValueConverter.toText(viewCondition.getNewCount());
            upC = FieldValueConverter.toText(viewCondition.getUpdateCount());
            delC = FieldValueConverter.toText(viewCondition.getDeleteCount());
            //计数缓存
            pagecache.put(NEWCOUNT, newC);
            pagecache.put(UPDATECOUNT, upC);
            pagecache.put(DELETECOUNT, delC);
        }
        //将计数缓存值给到模型中
        this.getModel().setValue(NEWCOUNT, newC);
        this.getModel().setValue(UPDATECOUNT, upC);
        this.getModel().setValue(DELETECOUNT, delC);
    }

    /**
     * Keeps the "all" checkbox in step with the three filter checkboxes and re-renders for the
     * chosen row kinds.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Set to "1" while this plugin writes checkbox values itself; those changes are ignored
        // here.
        String breakFlag = this.getPageCache().get(BREAK_FLAG);
        if ("1".equals(breakFlag)) {
            return;
        }
        //获取当前操作的字段标识
        String name = e.getProperty().getName();
        //变化数据(更新值、老值)
        ChangeData[] changeSet = e.getChangeSet();
        //取值 (提前转)
        Boolean newValue = FieldValueConverter.toBoolean(changeSet[0].getNewValue());
        // Only the first change entry is read.
        boolean oldValue = FieldValueConverter.toBoolean(changeSet[0].getOldValue());

        //获取三种操作
        boolean showUpdate = false;
        boolean showDelete = false;
        boolean showAppend = false;
        // For the changed checkbox, its new value is used; the other two are read from the model.
        if (NEW.equals(name)) {
            showUpdate = FieldValueConverter.toBoolean(this.getModel().getValue(UPDATE));
            showDelete = FieldValueConverter.toBoolean(this.getModel().getValue(DELETE));
            showAppend = newValue;
        } else if (UPDATE.equals(name)) {
            showAppend = FieldValueConverter.toBoolean(this.getModel().getValue(NEW));
            showDelete = FieldValueConverter.toBoolean(this.getModel().getValue(DELETE));
            showUpdate = newValue;
        } else if (DELETE.equals(name)) {
            showUpdate = FieldValueConverter.toBoolean(this.getModel().getValue(UPDATE));
            showAppend = FieldValueConverter.toBoolean(this.getModel().getValue(NEW));
            showDelete = newValue;
        } else if (ALL.equals(name)) {
            // For "all", the three individual boxes are set to its value. The flags here stay
            // false, and the table is not rebuilt in this call.
            this.getModel().setValue(NEW, newValue);
            this.getModel().setValue(UPDATE, newValue);
            this.getModel().setValue(DELETE, newValue);
        }
        //所有的都是勾选，那么全选
        if (showAppend && showDelete && showUpdate) {
            // This setValue is made without the break flag.
            this.getModel().setValue(ALL, Boolean.TRUE);
        }
        //被修改的字段原本是勾选的，现在不是全部勾选，那么取消全选勾选
        else if (oldValue) {
            //设置标识，防止触发重复事件
            this.getPageCache().put(BREAK_FLAG, "1");
            // The changed box was checked before and not all three are now set, so "all" is
            // cleared under the break flag, which stops this handler from running again for it.
            this.getModel().setValue(ALL, Boolean.FALSE);
            this.getPageCache().put(BREAK_FLAG, "0");
        }
        // For example, checking only "new" gives showAppend true and the other two false, so only
        // new rows are rendered.
        if (!ALL.equals(name)) {
            showContent(showDelete, showUpdate, showAppend);
        }
    }

    /**
     * 展示表单内容
     *
     * @param showDelete 是否展示删除
     * @param showUpdate 是否展示更新
     * @param showAppend 是否展示新增
     */
    private void showContent(boolean showDelete, boolean showUpdate, boolean showAppend) {
        //是否显示相同
        boolean showSame = false;
        //都不勾选
        if (!(showAppend || showDelete || showUpdate)) {
            // With no box checked, every row kind is shown, including unchanged rows; with any box
            // checked, unchanged rows are hidden.
            showSame = true;
            showAppend = true;
            showUpdate = true;
            showDelete = true;
        }
        //取出传入的表单参数
        String entityName = (String) this.getView().getFormShowParameter()
                .getCustomParam(ENTITY);
        IDataEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, Object> srcData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(SRCDATA);
        Map<String, Object> targetData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(TARGETDATA);

        StringBuilder html = new StringBuilder();
        html.append("<table padding='5' border='1'>");
        //添加头
        appendHeader(html);
        // The arguments follow the constructor's order: same, update, delete, append.
        ViewCondition viewCondition = new ViewCondition(showSame, showUpdate, showDelete, showAppend);
        //添加内容
        appendContent("", srcData, targetData, html, entity, viewCondition);
        html.append("</table>");
        //内容刷新
        ((Html) this.getControl("content")).setConent(html.toString());

        showCount(viewCondition);

    }

    /**
     * 搜索框回车事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        //搜素关键词获取
        String searchText = evt.getText();

        // Searching always shows every row kind; only the keyword filter narrows the scalar rows.
        IDataEntityType entity = getDataEntityType();

        //表单参数
        Map<String, Object> srcData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(SRCDATA);
        Map<String, Object> targetData = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam(TARGETDATA);

        //HTML中的表格数据
        StringBuilder html = new StringBuilder();
        html.append("<table padding='5' border='1'>");

        appendHeader(html);
        ViewCondition viewCondition = new ViewCondition(true, true, true, true);
        // With an empty search text the keyword filter stays off, so the full table comes back.
        if (StringUtils.isNotEmpty(searchText)) {
            viewCondition.setKeyWord(searchText);
            viewCondition.setSearch(true);
        }
        appendContent("", srcData, targetData, html, entity, viewCondition);
        html.append("</table>");
        ((Html) this.getControl("content")).setConent(html.toString());

        showCount(viewCondition);
        //选择框值重置
        // 设置标识为1
        this.getPageCache().put(BREAK_FLAG, "1");
        //  "new" "update" "delete" "all" 这几个字段的值赋值false
        this.getModel().setValue(NEW, Boolean.FALSE);
        // The checkboxes are cleared while the break flag is "1", so propertyChanged returns early
        // and does not redraw over the search result.
        this.getModel().setValue(UPDATE, Boolean.FALSE);
        this.getModel().setValue(DELETE, Boolean.FALSE);
        this.getModel().setValue(ALL, Boolean.FALSE);
        // 将标识重置为0
        this.getPageCache().put(BREAK_FLAG, "0");

    }

    /**
     * Sort ranks for collectKeys; a lower rank means the row is shown earlier.
     */
    private static final HashMap<String, Integer> PRIORITIES = new HashMap<>(16);

    static {
        // Each rank is the map size before its put, giving name 0, title 1 and so on up to id 7.
        PRIORITIES.put("name", PRIORITIES.size());
        PRIORITIES.put("title", PRIORITIES.size());
        PRIORITIES.put("number", PRIORITIES.size());
        PRIORITIES.put("full_name", PRIORITIES.size());
        PRIORITIES.put("type", PRIORITIES.size());
        PRIORITIES.put("version", PRIORITIES.size());
        PRIORITIES.put("modifytime", PRIORITIES.size());
        PRIORITIES.put("id", PRIORITIES.size());
        // These fixed large ranks push the keys below every unlisted key, which ranks 11.
        PRIORITIES.put("coordinate", Integer.MAX_VALUE - 100);
        PRIORITIES.put("$id", Integer.MAX_VALUE - 10);
        PRIORITIES.put("$pk", Integer.MAX_VALUE - 9);
    }
}
