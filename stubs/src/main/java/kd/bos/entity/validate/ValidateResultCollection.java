// Stand-in for the Kingdee platform's validation results of an operation; the stand-in keeps the errors in the result itself.
package kd.bos.entity.validate;

public class ValidateResultCollection {

    @Override
    public String toString() {
        return "";
    }
}
