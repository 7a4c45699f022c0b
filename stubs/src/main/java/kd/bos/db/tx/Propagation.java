// Stand-in for the Kingdee platform's transaction propagation kinds.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED, REQUIRES_NEW, NESTED, NOT_SUPPORTED
}
