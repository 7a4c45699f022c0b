/*
 * Holds the input for exporting data into a transfer packet: a local directory, the selected rows,
 * a business parameter map and an optional progress object. A new instance starts with an empty
 * row collection and an empty map, so callers can read or add to them without null checks until a
 * setter replaces them.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * @Description 传输包输入参数
 */
public class SdpInputParams {

    /**
     * Null until setLocalPath is called; there is no default directory.
     */
    private String localPath;
    private ListSelectedRowCollection selectRows = new ListSelectedRowCollection();
    private Map<String, Object> param = new HashMap<>();
    private AddPacketProgress addPacketProgress;

    /**
     * 本地临时目录，导出文件写在此目录下
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * 勾选的数据行，为空时按过滤条件取全部数据
     */
    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        // Accepts null, which replaces the default empty collection, so readers can no longer rely
        // on getSelectRows being non-null after this call.
        this.selectRows = selectRows;
    }

    /**
     * 业务参数
     */
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        // Stores the given map itself, replacing the default empty HashMap; passing null leaves
        // getParam returning null.
        this.param = param;
    }

    /**
     * 添加到传输包任务的进度，不在后台任务中执行时为null
     */
    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }
}
