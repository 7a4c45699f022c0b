// Stand-in for the Kingdee platform's data-entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
