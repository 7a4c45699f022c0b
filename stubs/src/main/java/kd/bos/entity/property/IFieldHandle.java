// Stand-in for the Kingdee platform's field-handle interface of field properties.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isImportable();
}
