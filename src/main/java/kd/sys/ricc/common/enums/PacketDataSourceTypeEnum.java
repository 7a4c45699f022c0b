/*
 * Packet data sources with stored codes "0" to "2": manual, upload and online transfer.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包数据来源（ricc_datapacket.datasource）
 */
public enum PacketDataSourceTypeEnum {

    /**
     * 手工新增
     */
    DATASOURCE_NEW("0"),

    /**
     * 上传导入
     */
    DATASOURCE_UPLOAD("1"),

    /**
     * 在线传输
     */
    DATASOURCE_TRANSFER("2");

    private String val;

    PacketDataSourceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
