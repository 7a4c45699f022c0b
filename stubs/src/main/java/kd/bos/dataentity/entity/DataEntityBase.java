// Stand-in for the Kingdee platform's data entity base class.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
