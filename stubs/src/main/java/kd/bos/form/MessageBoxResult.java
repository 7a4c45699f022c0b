// Stand-in for the Kingdee platform's confirm answers.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
