// Stand-in for the Kingdee platform's message kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
