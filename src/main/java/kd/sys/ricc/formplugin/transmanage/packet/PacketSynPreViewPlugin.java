/*
 * Builds a paged preview that compares configuration-item data between a source and a target, for
 * one of three modes named by the "previewType" custom param. preOpenForm checks that at least
 * something in the selection can be previewed and cancels opening otherwise. afterCreateNewData
 * fills the left listbox with keys of the form "packNumber$$$row" and loads page 1 of the first
 * previewable row. Listbox clicks, paging buttons and the search box then all re-enter
 * setCurPageValue. That method assembles parameters in beforeProvide, runs a local plugin or the
 * remote API through executeProvide, and fills labels and the grid in afterProvide. The page cache
 * carries the shared state between events: current page, total pages, current listbox key and
 * filter text.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p> 传输包预览插件,显示传输包预览结果表单
 */
public class PacketSynPreViewPlugin extends AbstractFormPlugin implements ListboxClickListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(PacketSynPreViewPlugin.class);
    /** 当前页缓存值 */
    private static final String CUR_PAGE_CACHE = "curPageCache";
    /** 总页数缓存 */
    private static final String TOTAL_PAGE_CACHE = "totalPageCache";
    /** 分录标识 */
    private static final String ENTRY_ENTITY = "entryentity";
    /** 默认批处理大小，1000 */
    private static final int DEFAULT_BATCH_COUNT = 1000;
    /** 当前listbox key 缓存，翻页时确定当前预览的配置项 */
    private static final String CUR_LIST_BOX_KEY_CACHE = "curListBoxKeyCache";
    /**
     * Keys of the four paging buttons. click compares the event source against them, and setEnable
     * uses them to switch the buttons on and off.
     */
    private static final String PRE = "pre";
    private static final String HOME = "home";
    private static final String NEXT = "next";
    private static final String END = "end";
    /**
     * Regex form of the "$$$" separator. It is escaped because "$" is a regex anchor, and
     * String.split takes a regex when it splits the keys that other code builds by plain
     * concatenation with "$$$".
     */
    private static final String SPLIT = "\\$\\$\\$";
    /**
     * Custom-param key whose value is one of the PreviewType strings; most methods branch on it.
     */
    private static final String PREVIEW_TYPE = "previewType";

    /**
     * Runs before the form is shown. In curToTar mode the only id checked is the "guideId" param,
     * a configuration-item id; in the other modes "selectIds" is parsed as a JSON array of packet
     * ids.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        String previewType = (String)e.getFormShowParameter().getCustomParam(PREVIEW_TYPE);
        List<Object> selectPackIds = new ArrayList<>(10);
        if (StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
            Object guideId = e.getFormShowParameter().getCustomParam("guideId");
            selectPackIds.add(guideId);
        } else {
            String selectIdStr = (String)e.getFormShowParameter().getCustomParam("selectIds");
            selectPackIds = JSON.parseObject(selectIdStr, new TypeReference<List<Object>>() {});
        }
        StringBuilder noPreViewStr = new StringBuilder();
        boolean isPreview = checkSupportPreView(selectPackIds, noPreViewStr, previewType);
        // The message is stored even when opening goes ahead, so that afterCreateNewData can show
        // the names of the skipped items as a tip.
        e.getFormShowParameter().setCustomParam("noPreViewStr", noPreViewStr.toString());
        // Opening is cancelled only when nothing in the selection can be previewed at all.
        if (!isPreview) {
            e.setCancelMessage(noPreViewStr.toString());
            e.setCancel(true);
        }

    }

    /**
     * 判断所选传输包或配置项是否支持预览
     * @param selectPackIds 传输包集合
     * @param noPreStr 不支持预览的传输包字符串
     * @param previewType 预览类型
     * @return boolean
     */
    private boolean checkSupportPreView(final List<Object> selectPackIds, final StringBuilder noPreStr, String previewType) {

        // In curToTar mode only the first returned row is checked, since a single guide id was
        // passed in. An empty query returns false without a message, so the cancel message is
        // empty.
        if (StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
            DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield", new QFilter[] {new QFilter("id", "in", selectPackIds)});
            if (queryData.isEmpty()) {
                return false;
            }
            boolean supportPreView = queryData.get(0).getBoolean("supportpreview");
            if (!supportPreView) {
                noPreStr.append(String.format(ResManager.loadKDString("配置项【%s】不支持预览。","PacketSynPreViewPlugin_0", "sys-ricc-platform"), queryData.get(0).getString("name")));
            }
            return supportPreView;
        }
        // Packet mode: gather every configuration item referenced by the selected packets and load
        // it with the same field list used elsewhere in this class.
        DynamicObject[] packets = DataPacketHelper.getSelectedPackets(selectPackIds.toArray(new Object[0]));
        List<Object> itemIdList = DataPacketHelper.getItemIdsByPacket(packets, false);
        if (itemIdList.isEmpty()) {
            noPreStr.append(ResManager.loadKDString("所选传输包内找不到有效的配置项，请检查。", "PacketSynPreViewPlugin_1", "sys-ricc-platform"));
            return false;
        }
        DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield", new QFilter[] {new QFilter("id", "in", itemIdList)});
        List<DynamicObject> supportPreView =
            queryData.stream().filter(config -> config.getBoolean("supportpreview")).collect(Collectors.toList());
        // Opening goes ahead as long as at least one referenced item supports preview.
        if (supportPreView.isEmpty()) {
            noPreStr.append(ResManager.loadKDString("当前传输包内配置项暂不支持预览，请检查。", "PacketSynPreViewPlugin_2", "sys-ricc-platform"));
            return false;
        }
        // Appends each unsupported item's name followed by a comma, and the trailing comma is then
        // removed. For example, items A (supported), B and C (unsupported) give "B,C,", which
        // becomes "B,C", and the method still returns true.
        queryData.stream().filter(config -> !config.getBoolean("supportpreview"))
            .forEach(obj -> noPreStr.append(obj.getString("name")).append(','));
        // Every name appended above is followed by a comma, so a non-empty builder always contains
        // one for lastIndexOf to find.
        if (noPreStr.length() > 0) {
            noPreStr.deleteCharAt(noPreStr.lastIndexOf(","));
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {

        // Wires up the listbox of preview items, the cancel button, the four paging buttons and
        // the search box bound to "filtervalue".
        Listbox box = getView().getControl("listboxap");
        box.addListboxClickListener(this);
        this.addClickListeners("btncancel");
        Button home = getControl(HOME);
        home.addClickListener(this);
        Button pre = getControl(PRE);
        pre.addClickListener(this);
        Button next = getControl(NEXT);
        next.addClickListener(this);
        Button end = getControl(END);
        end.addClickListener(this);
        final Search search = getView().getControl("filtervalue");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Shows the skipped-item tip, builds the listbox and loads the first page of the first
        // previewable entry.
        super.afterCreateNewData(e);
        // 设置不支持预览的配置项提示消息
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String noPreViewStr = (String)customParams.get("noPreViewStr");
        if (StringUtils.isNotBlank(noPreViewStr)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("配置项【%s】不支持预览。","PacketSynPreViewPlugin_0", "sys-ricc-platform"), noPreViewStr));
        }
        // All paging starts disabled. setTotalPageLab turns NEXT and END back on once a result
        // reports more than one page.
        getView().setEnable(Boolean.FALSE, HOME, PRE, NEXT, END);
        // A LinkedHashMap keeps insertion order (packet order, then row order), so the listbox
        // lists items in that same order.
        Map<String, DynamicObject> allItemsMapping = new LinkedHashMap<>(2);
        String previewType = (String)customParams.get(PREVIEW_TYPE);
        if (!StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
            String packNumber = "";
            int rowIndex = 0;
            DynamicObject subDataPackRow = null;
            DynamicObject[] packets = prePareData(allItemsMapping);
            // 找到第一个支持预览的行，本包没有则继续查找下一个包
            packetLoop:
            for (DynamicObject packet : packets) {
                DynamicObjectCollection subDataPack = packet.getDynamicObjectCollection("subdatapacket");
                packNumber = packet.getString("number");
                int row = 0;
                for (DynamicObject rowData : subDataPack) {
                    DynamicObject configItem = allItemsMapping.get(packNumber + "$$$" + row);
                    if (Objects.nonNull(configItem)) {
                        subDataPackRow = rowData;
                        rowIndex = row;
                        break packetLoop;
                    }
                    row++;
                }
            }
            // Loads page 1 for the row that was found. beforeProvide also stores the same
            // "packNumber$$$row" key as the current listbox key.
            setCurPageValue(packNumber, rowIndex, 1, subDataPackRow, false);
        } else {
            DynamicObject configItem = getConfigItemsByCache();
            if (configItem == null) {
                return;
            }
            // curToTar mode previews the configuration item itself: it passes row 1 and sets
            // isItem true.
            setCurPageValue(configItem.getString("number"), 1, 1, configItem, true);
            // In this mode the listbox key is just the item number. listboxClick returns early for
            // curToTar, so this key is never split.
            allItemsMapping.put(configItem.getString("number"), configItem);
        }
        setListBoxValue(allItemsMapping);
        // Resets the current page to 1 after the first load, whether or not that load succeeded.
        getPageCache().put(CUR_PAGE_CACHE, "1");
        setTabAndColumnName();
    }

    /**
     * Reads the "guideId" custom param and queries the configuration item it names. Paging in
     * curToTar mode calls this again each time instead of keeping the item.
     */
    private DynamicObject getConfigItemsByCache() {

        Object guideId = getView().getFormShowParameter().getCustomParam("guideId");
        return getConfigItemById(guideId);
    }

    /**
     * Fills allItemsMapping with "packNumber$$$rowIndex" mapped to the configuration item, for
     * each packet row whose referenced item supports preview. It returns the loaded packets so the
     * caller can scan for the first such row.
     */
    private DynamicObject[] prePareData(Map<String, DynamicObject> allItemsMapping) {

        String selectIdStr = (String)getView().getFormShowParameter().getCustomParam("selectIds");
        List<Object> selectPackIds = JSON.parseObject(selectIdStr, new TypeReference<List<Object>>() {});
        DynamicObject[] packets = DataPacketHelper.getSelectedPackets(selectPackIds.toArray(new Object[0]));
        List<Object> itemIdList = DataPacketHelper.getItemIdsByPacket(packets, false);
        DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield", new QFilter[] {new QFilter("id", "in", itemIdList)});
        // Keyed by item id; the merge function keeps the first item, so a duplicate id does not
        // make toMap throw.
        Map<Object, DynamicObject> allItemsMap = queryData.stream().filter(config -> config.getBoolean("supportpreview"))
            .collect(Collectors.toMap(config -> config.get("id"), Function.identity(), (existing, replacement) -> existing, HashMap::new));
        for (DynamicObject packet : packets) {
            String packNumber = packet.getString("number");
            DynamicObjectCollection subDataPack = packet.getDynamicObjectCollection("subdatapacket");
            // rowIndex counts every row, not only matching ones, so it equals the row's position
            // in "subdatapacket". getSubDataPackRow later relies on that position.
            int rowIndex = 0;
            for (DynamicObject subDataPackRow : subDataPack) {
                DynamicObject item = subDataPackRow.getDynamicObject("bizobject");
                // The same item referenced in two rows, or in two packets, yields two separate
                // listbox entries with different keys.
                if (allItemsMap.get(item.getPkValue()) != null) {
                    allItemsMapping.put(packNumber + "$$$" + rowIndex, allItemsMap.get(item.getPkValue()));
                }
                rowIndex++;
            }
        }
        return packets;
    }

    /**
     * Each mapping entry becomes a listbox item whose id is the key and whose caption is the item
     * name. The id comes back as event.getItemId() in listboxClick.
     */
    private void setListBoxValue(final Map<String, DynamicObject> allItemsMapping) {

        log.info("预览listbox 的 key 为 {}", allItemsMapping.keySet());
        Listbox listBox = getView().getControl("listboxap");
        List<ListboxItem> listBoxList = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObject> itemEntry : allItemsMapping.entrySet()) {
            String key = itemEntry.getKey();
            DynamicObject item = itemEntry.getValue();
            ListboxItem listBoxItem = new ListboxItem(key, item.getString("name"));
            listBoxList.add(listBoxItem);
        }
        listBox.addItems(listBoxList);
    }

    /**
     * 获取传输包指定某行配置项的预览结果，然后设置到表单中
     * @param packNumber 传输包编码
     * @param rowIndex 传输包各配置项的行索引
     * @param curPageIndex 当前页号
     * @param isItem 是否为配置项
     * @return bool
     */
    private boolean setCurPageValue(String packNumber, int rowIndex, int curPageIndex, final DynamicObject subDataPackRow, boolean isItem) {

        Map<String, Object> param = new HashMap<>(2);
        String exportPlugin = beforeProvide(curPageIndex, param, packNumber, rowIndex, subDataPackRow, isItem);
        // The pre-increment makes both log lines show a one-based row. It runs after
        // beforeProvide, so the cached listbox key still holds the zero-based index.
        log.info("传输包 {} 第 {} 行预览微服务调用参数为 {}", packNumber, ++rowIndex, param);
        if (StringUtils.isBlank(exportPlugin)) {
            return true;
        }
        Map<String, Object> result = executeProvide(param, exportPlugin);
        log.info("传输包 {} 第 {} 行预览微服务调用结果为 {}", packNumber, rowIndex, result);
        // executeProvide returns an empty map after showing its own tip. Returning here leaves the
        // grid, counts and page labels as they were.
        if (result == null || result.isEmpty()) {
            return false;
        }
        afterProvide(result);
        setCurPageIndexLab(curPageIndex);
        return true;
    }

    /**
     * 获取当前listbox预览项的key
     * @return key
     */
    private String getCurListBoxKey() {

        return getPageCache().get(CUR_LIST_BOX_KEY_CACHE);
    }

    /**
     * 预览前组装请求参数
     * @param pageIndex 页码
     * @param param 服务入参
     * @param packNumber 传输包编码
     * @param row 传输包第几行
     * @param isItem 是否为配置项
     * @return 预览导出方法全地址
     */
    private String beforeProvide(int pageIndex, Map<String, Object> param, String packNumber, int row, final DynamicObject bizObject, boolean isItem) {

        String curListBoxKey = packNumber + "$$$" + row;
        // Caching the key lets setPageValue reload the same packet row when the user pages later.
        getView().getPageCache().put(CUR_LIST_BOX_KEY_CACHE, curListBoxKey);
        // With isItem true, bizObject is already the configuration item; otherwise it is a packet
        // row whose "bizobject" points to the item.
        DynamicObject curConfigItem = isItem ? bizObject : bizObject.getDynamicObject("bizobject");
        Object pkValue = curConfigItem.get("id");
        // Re-queries the item by id, so the fields read below come from the full field list.
        DynamicObject configItem = getConfigItemById(pkValue);
        String importType = configItem.getString("importtype");
        String filterField = (String)getModel().getValue("filterfield");
        // 对比结果过滤时，将“新增”“修改”转换为 1、0 传给服务
        String filterValue = (String)getView().getPageCache().get("filtervalue");
        String filterValueEx;
        param.put("filterfield", filterField);
        // When filtering on the comparison result ("exist"), the localized words for "new" and
        // "modified" become "1" and "0" for the service. For example, field "exist" with text "修改"
        // sends "0"; any other text is sent unchanged.
        if (StringUtils.equals(filterField, "exist") && StringUtils.equals(filterValue, ResManager.loadKDString("新增", "PacketSynPreViewPlugin_22", "sys-ricc-platform"))) {
            filterValueEx = "1";
        } else {
            if (StringUtils.equals(filterField, "exist")&& StringUtils.equals(filterValue, ResManager.loadKDString("修改", "PacketSynPreViewPlugin_23", "sys-ricc-platform"))) {
                filterValueEx = "0";
            } else {
                filterValueEx = filterValue;
            }
        }
        param.put("filtervalue", filterValueEx);
        try {
            // The plugin class is chosen from the item's import type under the CONFIG packet type.
            String exportPlugin = SubDataPacketDispatch.getPluginByImportType(DataPacketTypeEnum.CONFIG.getVal(), configItem);
            Map<String, Object> params;
            if (isItem) {
                String selectRowsStr = (String)getView().getFormShowParameter().getCustomParam("selectedData");
                ListSelectedRowCollection selectRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
                params = getPreViewParams(configItem, selectRows, exportPlugin, pageIndex);
            } else {
                // Packet rows get their paging parameters from DataPacketHelper, with a page size
                // of 1000. The item's "plugin" value is added as "serviceconfig".
                params = DataPacketHelper.getPreViewParams(bizObject, importType, DEFAULT_BATCH_COUNT, pageIndex);
                params.put("serviceconfig", configItem.getString("plugin"));
            }
            param.put("entityNumber", configItem.getString("entityid"));
            // putAll runs last, so any key in params that also appears above ("filterfield",
            // "filtervalue", "entityNumber") overwrites the earlier value.
            param.putAll(params);
            return exportPlugin;
        } catch (RiccBizException ex) {
            log.error("配置项编码为 {} 获取预览参数时出错", configItem.get("number"), ex);
            StringBuilder builder = new StringBuilder();
            if (isItem) {
                builder.append(String.format(ResManager.loadKDString("预览失败，配置项【%1$s】数据获取预览参数时出错，%2$s,请检查。", "PacketSynPreViewPlugin_3", "sys-ricc-platform"), packNumber, ex.getMessage()));
            } else {
                builder.append(String.format(ResManager.loadKDString("预览失败，传输包【%1$s】第【%2$s】行的数据获取预览参数时出错，%3$s,请检查。", "PacketSynPreViewPlugin_4", "sys-ricc-platform"), packNumber, row + 1, ex.getMessage()));
            }
            getView().showTipNotification(builder.toString());
            return null;
        }
    }

    /**
     * 获取配置项实体信息
     * @param pkValue 配置项id
     * @return 配置项实体
     */
    private DynamicObject getConfigItemById(Object pkValue) {

        return QueryServiceHelper.queryOne("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview,supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield", new QFilter[] {new QFilter("id", "=", pkValue)});
    }

    /**
     * 获取各导入类型预览导出方法需要的参数值
     * @param configItem 配置项实体
     * @param selectRows 选择行
     * @param exportPlugin 配置项预览导出插件
     * @param pageIndex 页码
     * @return map
     */
    private Map<String, Object> getPreViewParams(final DynamicObject configItem, final ListSelectedRowCollection selectRows, final String exportPlugin, int pageIndex) {

        String entityName = configItem.getString("name");
        String entityNumber = configItem.getString("entityid");
        String importType = configItem.getString("importtype");
        Map<String, Object> param = new HashMap<>(2);
        param.put("pageSize", DEFAULT_BATCH_COUNT);
        param.put("pageIndex", pageIndex);
        switch (importType) {
            case "excel":
            case "json":
                Map<String, Object> customParam = new HashMap<>(2);
                String keyFieldItem = configItem.getString("keyfields");
                String keyFields = ConfigItemHelper.disPoseKeyField(entityNumber, keyFieldItem, entityName);
                // Turns the key-field text into a set. For example, if disPoseKeyField returns
                // ",number,name", replaceFirst drops the first comma and splitting gives {number,
                // name}.
                Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
                List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber, selectRows.getPrimaryKeyValues(), null, keyFieldSet);
                customParam.put("previewData", previewData);
                customParam.put("keyFields", keyFieldSet);
                // For excel and json the preview rows for the selected primary keys and the key
                // fields are sent as compressed JSON under "custparam".
                param.put("custparam", StringUtils.compressString(JSON.toJSONString(customParam)));
                break;
            case "microService":
            case "custom":// 自定义
                // For microService and custom, the item's export plugin runs here first and writes
                // an export file into a freshly generated local directory. That file's bytes are
                // then sent, hex-encoded.
                ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
                String localPath = FileUtils.generateLocalPath();
                FileUtils.checkAndCreateDir(localPath);
                SdpInputParams sdpInputParams = new SdpInputParams();
                sdpInputParams.setLocalPath(localPath);
                sdpInputParams.setSelectRows(selectRows);
                Map<String, Object> serviceParam = new HashMap<>(16);
                serviceParam.put("entitynumber", entityNumber);
                // The "guideId" entry carries the whole configuration-item object, not only its
                // id.
                serviceParam.put("guideId", configItem);
                serviceParam.put("entityname", entityName);
                serviceParam.put("pageenterparam", configItem.getString("pageenterparam"));
                serviceParam.put("serviceconfig", configItem.getString("plugin"));
                Map<String, Object> custParam = (Map)getView().getFormShowParameter().getCustomParam("custParam");
                serviceParam.put("custparam", custParam);
                sdpInputParams.setParam(serviceParam);
                SdpOutputParams sdpOutputParams = service.exportPacket(sdpInputParams);
                String exportFilePath = sdpOutputParams.getExportFilePath();
                String dataStream;
                // try-with-resources closes the stream. Any read failure becomes a
                // RiccBizException, which beforeProvide catches and shows as a tip.
                try (InputStream inputStream = Files.newInputStream(Paths.get(exportFilePath))) {
                    byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
                    dataStream = Hex.encode(dataPacketBytes);
                } catch (Exception ex) {
                    throw new RiccBizException(ResManager.loadKDString("预览失败，文件转字符流失败，请重试。","PacketSynPreViewPlugin_5", "sys-ricc-platform"));
                }
                param.put("filePathStream ", dataStream);
                break;
            // Other import types get only the paging parameters.
            default:
                break;
        }
        return param;
    }

    /**
     * 执行预览方法,检查是否抛出异常
     * @param param 参数
     * @param exportPlugin 导出插件
     */
    private Map<String, Object> executeProvide(Map<String, Object> param, String exportPlugin) {

        Map<String, Object> result = null;
        String tips = "";
        try {
            result = execute(param, exportPlugin);
            if (result != null) {
                // A non-null result must carry a boolean "success"; when it is false, "errMessage"
                // becomes the tip.
                boolean success = (boolean)result.get("success");
                if (!success) {
                    tips = (String)result.get("errMessage");
                }
            }
        } catch (Exception ex) {
            log.error("provideData 导出传输包发生异常{} ,插件为 {}", ex, exportPlugin);
            tips = String.format(ResManager.loadKDString("预览失败，%s", "PacketSynPreViewPlugin_6", "sys-ricc-platform"), ex.getMessage());
        }
        // A blank tip counts as success. A result with success false but a blank errMessage is
        // therefore returned as it is.
        if (StringUtils.isNotBlank(tips)) {
            getView().showTipNotification(tips);
            return Collections.emptyMap();
        }
        return result;
    }

    /**
     * 不同的预览类型，预览方法可能不一样
     * @param param 参数
     * @param exportPlugin 导出插件
     */
    private Map<String, Object> execute(Map<String, Object> param, String exportPlugin) {

        String previewType = (String)getView().getFormShowParameter().getCustomParam(PREVIEW_TYPE);
        Map<String, Object> result = new HashMap<>(2);
        if (StringUtils.equals(previewType, PreviewType.PACK_TO_CUR.getValue())) {
            ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            result = service.provideData(param);
        } else if (StringUtils.equals(previewType, PreviewType.PACK_TO_TAR.getValue()) || StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
            result = getApiData(param, exportPlugin);
        }
        return result;
    }

    /**
     * 当预览类型为 PreviewType.PACK_TO_TAR 或 PreviewType.CUR_TO_TAR 时，调用api获取预览数据
     * @param param 接口参数
     * @param exportPlugin 预览插件
     */
    private Map<String, Object> getApiData(Map<String, Object> param, String exportPlugin) {

        Map<String, Object> result = null;
        String loginParams = (String)getView().getFormShowParameter().getCustomParam("loginParams");
        Map<String, Object> loginParamMap = JSON.parseObject(loginParams, new TypeReference<Map<String, Object>>() {});
        param.put("preViewPlugin", exportPlugin);
        String preViewStr = ApiUtil.getDestAccountData(param, loginParamMap, "preview");
        Map<String, Object> apiResult = JSON.parseObject(preViewStr, new TypeReference<Map<String, Object>>() {});
        // The response carries a Boolean "status" and, on success, a "data" string that is itself
        // JSON and is parsed a second time. A false status throws with the response's "message",
        // which executeProvide turns into a tip.
        Boolean success = (Boolean)apiResult.get("status");
        if (success.equals(Boolean.TRUE)) {
            String apiData = (String)apiResult.get("data");
            result = JSON.parseObject(apiData, new TypeReference<Map<String, Object>>() {});
        } else {
            throw new RiccBizException((String)apiResult.get("message"));
        }
        return result;
    }

    /**
     * 预览后对结果进行操作 1.设置总数、新增、修改;2.设置字段名；3.设置页数 4.设置预览值
     * @param result 预览结果
     */
    private void afterProvide(Map<String, Object> result) {

        Integer dataCount = (Integer)result.get("dataCount");
        Integer modifyCount = (Integer)result.get("modifyCount");
        setCountLab(dataCount, dataCount - modifyCount, modifyCount);
        String fieldNameStr = (String)result.get("fieldNames");
        List<Map<String, Object>> data = (List)result.get("previewData");
        // The raw field-name JSON is also kept in the page cache under "fieldNamesCache".
        getView().getPageCache().put("fieldNamesCache", fieldNameStr);
        Map<String, String> fieldNames = JSON.parseObject(fieldNameStr, new TypeReference<Map<String, String>>() {});
        setEntryColumnName(fieldNames);
        // Setting the total page count also decides whether NEXT and END become enabled.
        Integer pageTotal = (Integer)result.get("pageTotal");
        setTotalPageLab(pageTotal);
        setEntryValues(data);
    }

    /**
     * 设置数据中心名称
     */
    private void setTabAndColumnName() {

        String preViewType = (String)getView().getFormShowParameter().getCustomParam(PREVIEW_TYPE);
        String curName;
        String tarName;
        Label dataCenter = getControl("datacenter");
        if (StringUtils.equals(preViewType, PreviewType.PACK_TO_CUR.getValue())) {
            curName = ResManager.loadKDString("传输包", "PacketSynPreViewPlugin_7", "sys-ricc-platform");
            tarName = ResManager.loadKDString("当前数据中心", "PacketSynPreViewPlugin_8", "sys-ricc-platform");
        } else if (StringUtils.equals(preViewType, PreviewType.PACK_TO_TAR.getValue())) {
            curName = ResManager.loadKDString("传输包", "PacketSynPreViewPlugin_7", "sys-ricc-platform");
            tarName = ResManager.loadKDString("目标数据中心", "PacketSynPreViewPlugin_9", "sys-ricc-platform");
        } else {
            curName = ResManager.loadKDString("当前数据中心", "PacketSynPreViewPlugin_8", "sys-ricc-platform");
            tarName = ResManager.loadKDString("目标数据中心", "PacketSynPreViewPlugin_9", "sys-ricc-platform");
        }
        dataCenter.setText(tarName);
        EntryGrid grid = getControl(ENTRY_ENTITY);
        grid.setColumnProperty("curcenter", "header", new LocaleString(curName));
        grid.setColumnProperty("tarcenter", "header", new LocaleString(tarName));

    }

    /**
     * 设置当前页
     * @param pageIndex 当前页索引
     */
    private void setCurPageIndexLab(int pageIndex) {

        getView().getPageCache().put(CUR_PAGE_CACHE, String.valueOf(pageIndex));
        Label totalPage = getControl("pageindex");
        totalPage.setText(String.format(ResManager.loadKDString("第 %s 页", "PacketSynPreViewPlugin_10", "sys-ricc-platform"), pageIndex));
    }

    /**
     * 设置总页数
     * @param totalPage 总页数
     */
    private void setTotalPageLab(int totalPage) {

        getView().getPageCache().put(TOTAL_PAGE_CACHE, String.valueOf(totalPage));
        Label totalPageLab = getControl("totalpage");
        totalPageLab.setText(String.format(ResManager.loadKDString("共 %s 页", "PacketSynPreViewPlugin_11", "sys-ricc-platform"), totalPage));
        // 如果总页数>1 可点击下一页
        getView().setEnable(totalPage > 1, NEXT, END);
    }

    /**
     * 设置预览总数、新增条数、修改条数
     * @param total 预览总数
     * @param newCount 新增条数
     * @param modifyCount 修改条数
     */
    private void setCountLab(int total, int newCount, int modifyCount) {

        // Writes the three counts from afterProvide into their labels.
        Label totalLabel = getControl("total");
        Label newCountLabel = getControl("newcount");
        Label modifyCountLabel = getControl("modifcount");
        totalLabel.setText(String.valueOf(total));
        newCountLabel.setText(String.valueOf(newCount));
        modifyCountLabel.setText(String.valueOf(modifyCount));
    }

    /**
     * 设置显示预览数据的列名
     * @param fieldNames 列名字符串
     */
    private void setEntryColumnName(Map<String, String> fieldNames) {

        EntryGrid grid = getControl(ENTRY_ENTITY);
        grid.setColumnProperty("curid", "header", new LocaleString(fieldNames.get("first")));
        grid.setColumnProperty("tarid", "header", new LocaleString(fieldNames.get("first")));
        grid.setColumnProperty("curnumber", "header", new LocaleString(fieldNames.get("second")));
        grid.setColumnProperty("tarnumber", "header", new LocaleString(fieldNames.get("second")));
        grid.setColumnProperty("curname", "header", new LocaleString(fieldNames.get("third")));
        grid.setColumnProperty("tarname", "header", new LocaleString(fieldNames.get("third")));
        grid.setColumnProperty("curorg", "header", new LocaleString(fieldNames.get("fourth")));
        grid.setColumnProperty("tarorg", "header", new LocaleString(fieldNames.get("fourth")));
    }

    /**
     * 设置显示预览数据的entryentity
     * @param previewList 预览数据
     */
    private void setEntryValues(final List<Map<String, Object>> previewList) {

        getModel().deleteEntryData(ENTRY_ENTITY);
        // An empty page leaves the grid cleared and does not rebuild the filter combo.
        if (previewList.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, previewList.size());
        // Once any row has a blank "curfourth", existOrg stays false for all later rows. Column
        // visibility, however, is set again on every row, so the last row decides whether the org
        // columns show.
        boolean existOrg = true;
        for (int i = 0; i < previewList.size(); i++) {
            Map<String, Object> rowDataStr = previewList.get(i);
            getModel().setValue("curid", rowDataStr.get("curfirst"), i);
            getModel().setValue("tarid", rowDataStr.get("tarfirst"), i);
            getModel().setValue("curnumber", rowDataStr.get("cursecond"), i);
            getModel().setValue("tarnumber", rowDataStr.get("tarsecond"), i);
            getModel().setValue("curname", rowDataStr.get("curthird"), i);
            getModel().setValue("tarname", rowDataStr.get("tarthird"), i);
            String orgValue = (String)rowDataStr.get("curfourth");
            if (StringUtils.isBlank(orgValue)) {
                existOrg = false;
                getView().setVisible(Boolean.FALSE, "curorg", "tarorg");
            } else {
                getView().setVisible(Boolean.TRUE, "curorg", "tarorg");
                getModel().setValue("curorg", orgValue, i);
                getModel().setValue("tarorg", rowDataStr.get("tarfourth"), i);
            }
            // Rebuilds the filter combo on every row, using the existOrg value known so far.
            setFilterFieldValue(existOrg);
            getModel().setValue("result", rowDataStr.get("exist"), i);
        }
    }

    /**
     * 设置下拉字段显示
     * @param existOrg 当前预览的字段是否存在组织
     */
    private void setFilterFieldValue(final boolean existOrg) {

        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(getComboItem(ResManager.loadKDString("源内码", "PacketSynPreViewPlugin_12", "sys-ricc-platform"), "curfirst"));
        comboItems.add(getComboItem(ResManager.loadKDString("源编码", "PacketSynPreViewPlugin_13", "sys-ricc-platform"), "cursecond"));
        comboItems.add(getComboItem(ResManager.loadKDString("源名称", "PacketSynPreViewPlugin_14", "sys-ricc-platform"), "curthird"));
        comboItems.add(getComboItem(ResManager.loadKDString("目标内码", "PacketSynPreViewPlugin_15", "sys-ricc-platform"), "tarfirst"));
        comboItems.add(getComboItem(ResManager.loadKDString("目标编码", "PacketSynPreViewPlugin_16", "sys-ricc-platform"), "tarsecond"));
        comboItems.add(getComboItem(ResManager.loadKDString("目标名称", "PacketSynPreViewPlugin_17", "sys-ricc-platform"), "tarthird"));
        comboItems.add(getComboItem(ResManager.loadKDString("对比结果", "PacketSynPreViewPlugin_18", "sys-ricc-platform"), "exist"));
        if (existOrg) {
            comboItems.add(3, getComboItem(ResManager.loadKDString("源创建组织", "PacketSynPreViewPlugin_19", "sys-ricc-platform"), "curfourth"));
            comboItems.add(7, getComboItem(ResManager.loadKDString("目标创建组织", "PacketSynPreViewPlugin_20", "sys-ricc-platform"), "tarfourth"));
        }
        ComboEdit comboEdit = getControl("filterfield");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Wraps a caption and value into a combo option.
     */
    private ComboItem getComboItem(String caption, String value) {

        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        return comboItem;
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, PRE)) {
            getView().setEnable(Boolean.TRUE, NEXT, END);
            int prePageIndex = pageClick(false);
            // Back on page 1, previous and first page make no sense, so they are disabled.
            if (prePageIndex == 1) {
                getView().setEnable(Boolean.FALSE, PRE, HOME);
            }
        } else if (StringUtils.equals(key, NEXT)) {
            getView().setEnable(Boolean.TRUE, PRE, HOME);
            int nextPageIndex = pageClick(true);
            String totalPage = getView().getPageCache().get(TOTAL_PAGE_CACHE);
            // For example, with a cached total of 3 and a current page of 2, NEXT loads page 3,
            // and since 3 ≥ 3, NEXT and END are disabled.
            if (nextPageIndex >= Integer.parseInt(totalPage)) {
                getView().setEnable(Boolean.FALSE, NEXT, END);
            }
        } else if (StringUtils.equals(key, HOME) || StringUtils.equals(key, END)) {
            setHomeOrEndValue(key);
        }
    }

    /**
     * 点击左右箭头时根据缓存的当前页计算前一页或后一页并加载
     * @param isNext 是否为下一页
     * @return 新的页码
     */
    private int pageClick(boolean isNext) {

        getView().setEnable(Boolean.TRUE, PRE, HOME);
        String curPage = getView().getPageCache().get(CUR_PAGE_CACHE);
        int curPageIndex = Integer.parseInt(curPage);
        int pageIndex = isNext ? curPageIndex + 1 : curPageIndex - 1;
        return setPageValue(pageIndex);
    }

    /**
     * 根据当前listbox key 设置预览展示数据
     * @param pageIndex 当前页
     */
    private Integer setPageValue(int pageIndex) {

        String previewType = (String)getView().getFormShowParameter().getCustomParam(PREVIEW_TYPE);
        if (StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
            DynamicObject configItem = getConfigItemsByCache();
            if (configItem == null) {
                return 1;
            }
            setCurPageValue(configItem.getString("number"), 1, pageIndex, configItem, true);
        } else {
            String curListBoxKey = getCurListBoxKey();
            // The cached key is split on "$$$". For example, "P1$$$3" gives packet "P1" and row 3,
            // and that row is then reloaded from the database.
            String[] split = curListBoxKey.split(SPLIT);
            String packNumber = split[0];
            int rowIndex = Integer.parseInt(split[1]);
            setCurPageValue(packNumber, rowIndex, pageIndex, getSubDataPackRow(packNumber, rowIndex), false);
        }
        // The page label and cache are set to the requested page even when the load above failed.
        setCurPageIndexLab(pageIndex);
        return pageIndex;
    }

    /**
     * 点击末页或首页时进行接口调用
     * @param key 当前元素key
     */
    private void setHomeOrEndValue(String key) {

        if (StringUtils.equals(key, END)) {
            String totalPage = getView().getPageCache().get(TOTAL_PAGE_CACHE);
            int index = Integer.parseInt(totalPage);
            setPageValue(index);
            getView().setEnable(Boolean.TRUE, PRE, HOME);
            getView().setEnable(Boolean.FALSE, NEXT, END);
        } else {
            int index = 1;
            setPageValue(index);
            getView().setEnable(Boolean.TRUE, NEXT, END);
            getView().setEnable(Boolean.FALSE, PRE, HOME);
        }

    }

    /**
     * 点击左侧列表项，刷新分录区域的预览数据
     * @param event 点击事件
     */
    @Override
    public void listboxClick(ListboxEvent event) {

        String itemId = event.getItemId();
        if (StringUtils.isNotBlank(itemId)) {
            getModel().setValue("filterfield", null);
            getView().getPageCache().remove("filtervalue");
            // 当前数据中心到目标数据中心的预览只有一个配置项，无需切换
            String previewType = (String)getView().getFormShowParameter().getCustomParam(PREVIEW_TYPE);
            if (StringUtils.equals(previewType, PreviewType.CUR_TO_TAR.getValue())) {
                return;
            }
            String[] split = itemId.split(SPLIT);
            String packNumber = split[0];
            // The listbox item id is the "packNumber$$$row" key built in prePareData, so the row
            // is zero-based.
            int rowIndex = Integer.parseInt(split[1]);
            DynamicObject subDataPackRow = getSubDataPackRow(packNumber, rowIndex);
            // Starts the newly chosen item at page 1 with PRE and HOME disabled. The load then
            // recalculates the total pages and the NEXT and END state.
            getView().getPageCache().put(CUR_PAGE_CACHE, "1");
            getView().setEnable(Boolean.FALSE, PRE, HOME);
            setCurPageValue(packNumber, rowIndex, 1, subDataPackRow, false);
        }
    }

    /**
     * 获取单个subDataPackRow
     * @param packNumber 传输包编码
     * @param rowIndex 行索引
     * @return subdatapack
     */
    private DynamicObject getSubDataPackRow(String packNumber, int rowIndex) {

        List<Object> packId = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket", new QFilter[] {new QFilter("number", "=", packNumber)}, null, -1);
        DynamicObject[] selectedPackets = DataPacketHelper.getSelectedPackets(packId.toArray(new Object[0]));
        DynamicObjectCollection subDataPackets = selectedPackets[0].getDynamicObjectCollection("subdatapacket");
        return subDataPackets.get(rowIndex);
    }

    @Override
    public void search(SearchEnterEvent evt) {

        // Runs a filtered reload from page 1. If no filter field is chosen, a tip is shown but the
        // search still continues.
        String value = evt.getText();
        String filterField = (String)getModel().getValue("filterfield");
        if (StringUtils.isBlank(filterField)) {
            String tip = ResManager.loadKDString("请先选择过滤字段。", "PacketSynPreViewPlugin_21", "sys-ricc-platform");
            getView().showTipNotification(tip);
        }
        // The text is cached, even when blank, because beforeProvide reads the filter text from
        // the cache rather than from the event.
        getView().getPageCache().put("filtervalue", value);
        String filterFieldCache = getView().getPageCache().get("filtervalue");
        boolean filterIsBlank = StringUtils.isBlank(value);
        if (filterIsBlank && filterFieldCache == null) {
            return;
        }
        // A filtered search always restarts at page 1 with PRE and HOME disabled.
        getView().setEnable(Boolean.FALSE, PRE, HOME);
        setPageValue(1);
    }

    /**
     * Values of the "previewType" custom param. PACK_TO_CUR compares packet data with the current
     * center through a local plugin. PACK_TO_TAR and CUR_TO_TAR go through the remote API, and
     * CUR_TO_TAR previews a single configuration item instead of packets.
     */
    private enum PreviewType {

        PACK_TO_CUR("packetToCur"), PACK_TO_TAR("packetToTar"), CUR_TO_TAR("curToTar");

        private final String value;

        PreviewType(final String value) {

            this.value = value;
        }

        public String getValue() {

            return value;
        }

    }

}
