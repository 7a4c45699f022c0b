// Stand-in for the Kingdee platform's simple (single-value) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
