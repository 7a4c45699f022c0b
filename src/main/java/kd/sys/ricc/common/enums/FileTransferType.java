/*
 * File transfer methods with stored codes: "1" for a temp file path and "2" for a byte array.
 */
package kd.sys.ricc.common.enums;

/**
 * 微服务打包时的文件传输方式（ricc_microservice.filetransfertype）
 */
public enum FileTransferType {

    /**
     * 临时文件：通过临时文件地址传递文件
     */
    TempFile("1"),

    /**
     * 字节数组：通过byte数组传递文件
     */
    ByteArray("2");

    private String value;

    FileTransferType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
