/*
 * Sub-packet entry states with stored codes: "0" normal and "1" void.
 */
package kd.sys.ricc.common.enums;

/**
 * 子传输包分录状态（ricc_datapacket.subdatapacket.entrystatus）
 */
public enum PacketEntryStatusEnum {

    /**
     * 正常
     */
    NORMAL("0"),

    /**
     * 作废（数据忽略）
     */
    INVALID("1");

    private String val;

    PacketEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
