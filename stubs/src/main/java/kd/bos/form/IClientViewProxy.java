// Stand-in for the Kingdee platform's client proxy: changes sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);

    /** asks the browser for a value of its local storage; the answer comes back in clientCallBack (name = key, actonResult) */
    default void getClientLocalStorage(String key) {
        throw new UnsupportedOperationException("this client has no local storage");
    }

    /** keeps a value in the browser's local storage */
    default void setClientLocalStorage(String key, String value) {
        throw new UnsupportedOperationException("this client has no local storage");
    }

    /** a method of a control called on the browser, such as an entry column's editor property; the shell prints it */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        kd.bos.stub.Host.print("CLIENT " + key + "." + methodName + " " + java.util.Arrays.toString(args));
    }

    /** an action sent to the browser, such as download with its URL; the shell prints it */
    default void addAction(String action, Object param) {
        kd.bos.stub.Host.print("ACTION " + action + " " + param);
    }
}
