// Stand-in for the Kingdee platform's multi-language string interface.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);
}
