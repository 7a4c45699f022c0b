// Stand-in for the Kingdee platform's data-entity type interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
