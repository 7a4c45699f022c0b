// Stand-in for the Kingdee platform's result of a base-data reference check: the first reference found.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
