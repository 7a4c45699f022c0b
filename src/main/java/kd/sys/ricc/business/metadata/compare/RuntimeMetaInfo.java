/*
 * Describes one runtime form metadata record by id, number, name, developer, version, modify date
 * and parent id. It nests its extension records, which are of the same type, in a map keyed by
 * developer, so the whole tree can travel as one JSON value. The map is never null: it starts
 * empty and the setter swaps null for a new empty map.
 */
package kd.sys.ricc.business.metadata.compare;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时元数据信息（表单元数据及其扩展），在源、目标环境之间以JSON传递用于元数据对比
 */
public class RuntimeMetaInfo {

    private String id;

    private String number;

    private String name;

    private String isv;

    private String version;

    private String modifyDate;

    private String parentId;

    /**
     * 扩展元数据：开发商 -> 扩展元数据
     */
    private Map<String, RuntimeMetaInfo> extendMeta = new HashMap<>(4);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Map<String, RuntimeMetaInfo> getExtendMeta() {
        return extendMeta;
    }

    public void setExtendMeta(Map<String, RuntimeMetaInfo> extendMeta) {
        // The null guard keeps getExtendMeta non-null after JSON binding sets null; for example,
        // setExtendMeta(null) followed by addExtendMeta(x) stores x in a fresh map.
        this.extendMeta = extendMeta == null ? new HashMap<>(4) : extendMeta;
    }

    /**
     * 添加一个扩展元数据，按其开发商存放
     *
     * @param runtimeMetaInfo 扩展元数据
     */
    public void addExtendMeta(RuntimeMetaInfo runtimeMetaInfo) {
        // The key is the extension's own isv, read at the moment it is added; a second extension
        // with the same isv replaces the first, a null isv goes under HashMap's null key, and a
        // null argument throws NullPointerException at getIsv.
        this.extendMeta.put(runtimeMetaInfo.getIsv(), runtimeMetaInfo);
    }
}
