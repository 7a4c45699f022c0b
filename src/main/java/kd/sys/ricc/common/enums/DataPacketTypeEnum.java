/*
 * Packet and packing types with their stored codes; BASEDATA's "3" is used only for dispatching
 * the packing work.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包类型（ricc_datapacket.packettype）及打包类型
 */
public enum DataPacketTypeEnum {

    /**
     * 配置项
     */
    CONFIG("1"),

    /**
     * 元数据
     */
    METADATA("2"),

    /**
     * 基础数据项（仅用于打包分发，不写入传输包类型）
     */
    BASEDATA("3");

    private String val;

    DataPacketTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
