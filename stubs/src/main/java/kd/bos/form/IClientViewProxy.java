// Stand-in for the Kingdee platform's client proxy: changes sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
