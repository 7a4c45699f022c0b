/*
 * Packet lock states with stored codes: "0" unlocked and "1" locked.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包锁定状态（ricc_datapacket.lockedstatus）：同步中的传输包锁定
 */
public enum PacketLockEnum {

    /**
     * 未锁定
     */
    NOT_LOCKED("0"),

    /**
     * 已锁定
     */
    IS_LOCKED("1");

    private String val;

    PacketLockEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
