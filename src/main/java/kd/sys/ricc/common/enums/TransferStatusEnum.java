/*
 * Transfer outcomes with codes "0" to "5", used both in the task entry and as the transfer
 * interface's data. Each constant also carries a default message and a resource id, which getName
 * uses to return localized text.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 传输状态（ricc_transfertask.datapackettrans.transferstatus、传输接口返回的data）
 */
public enum TransferStatusEnum {

    /**
     * 传输成功
     */
    SUCCESS("0", "传输成功。", "TransferStatusEnum_0"),

    /**
     * 传输失败
     */
    FAILED("1", "传输失败。", "TransferStatusEnum_1"),

    /**
     * 未传输
     */
    NOTSTART("2", "未传输。", "TransferStatusEnum_2"),

    /**
     * 传输成功，同步失败
     */
    SYN_FAILED("3", "传输成功，同步失败。", "TransferStatusEnum_3"),

    /**
     * 传输成功，同步成功
     */
    SYN_SUCCESS("4", "传输成功，同步成功。", "TransferStatusEnum_4"),

    /**
     * 执行中
     */
    Excuting("5", "执行中。", "TransferStatusEnum_5");

    private String val;

    private String displayName;

    private String resourceId;

    TransferStatusEnum(String val, String displayName, String resourceId) {
        this.val = val;
        this.displayName = displayName;
        this.resourceId = resourceId;
    }

    public String getVal() {
        return this.val;
    }

    /**
     * @return java.lang.String 状态名称
     */
    public String getName() {
        // The display name is the fallback when no translation exists for the resource id.
        return ResManager.loadKDString(displayName, resourceId, "sys-ricc-platform");
    }
}
